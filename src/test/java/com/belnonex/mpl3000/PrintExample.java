/*
 * Connects a Printer to the address in the printer.ip property and waits for the connection result
 * on the handler's queue. It then builds and prints one label: text in a resident font and in a
 * device typeface, a CODE128 barcode, a QR code and a frame. Finally it prints the status read
 * back. When connection fails, or no message arrives within 10 s, it prints the message and
 * returns without failing.
 */
package com.belnonex.mpl3000;

import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The library driven as an app drives it, under Robolectric as the Android host:
// mvn -q test -Dtest=PrintExample [-Dprinter.ip=...]
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void print() throws Exception {
        BlockingQueue<Integer> messages = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("app");
        thread.start();
        Printer printer = new Printer(new Handler(thread.getLooper(), msg -> messages.add(msg.what)));

        printer.initSocket(System.getProperty("printer.ip", "127.0.0.1"));
        Integer what;
        do {
            // Messages of value 2 are skipped; the loop stops on any other value or after 10 s of
            // silence, and only 0 goes on to printing.
            what = messages.poll(10, TimeUnit.SECONDS);
        } while (what != null && what == 2);
        if (what == null || what != 0) {
            System.out.println("could not connect: message " + what);
            return;
        }

        printer.page_creat(72, 50, 1);
        printer.set_font_style(Printer.FontName.FontLocal_GBK24x24, Printer.StyleNormal);
        printer.draw_text(2, 2, 24, "Resident font", 0);
        printer.set_font_style(Printer.FontName.FontSans, Printer.StyleBlod);
        printer.draw_text(2, 7, 24, "Device typeface", 0);
        printer.draw_barcode1d(2, 13, Printer.BarcodeCODE128, 2, 60, "MPL3000", false);
        printer.draw_barcode_QRcode(45, 13, 4, "https://example.com", false);
        printer.draw_box(1, 1, 71, 49, 2);
        printer.page_print(Printer.MarkLabel);

        System.out.println("status: " + printer.get_state());
        System.out.println("MessageError: " + Printer.MessageError);
        printer.close();
        thread.quitSafely();
    }
}
