/*
 * Checks the link rather than the commands. It covers how a close and a refused connection are
 * reported, how get_state reads the status byte, and how the send limits set MessageError and hold
 * back data until page_creat starts a new page.
 */
package com.belnonex.mpl3000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class PrinterLinkTest extends LoopbackPrinter {

    /**
     * The two texts MessageError is expected to hold: the first after sends within one page
     * overflow, the second after a single over-long send.
     */
    private static final String OVERFLOW = "\u6253\u5370\u673a\u7f13\u5b58\u6ea2\u51fa";
    private static final String TOO_LONG = "\u6307\u4ee4\u6570\u636e\u6ea2\u51fa";

    @Test
    public void closeIsReported_andNoListenerIsAnError() throws Exception {
        printer.close();
        assertEquals(Printer._msgClose, nextMessage());

        server.close();
        newPrinter().initSocket("127.0.0.1");
        assertEquals(Printer._msgWait, nextMessage());
        assertEquals(Printer._msgError, nextMessage());
    }

    @Test
    public void getStateReturnsTheStatusByte_orZeroWithoutReply() throws Exception {
        peer.getOutputStream().write(new byte[]{0x1d, (byte) 0x99, 0x02});
        assertEquals(2, printer.get_state());
        // No reply comes within the socket's read timeout, so 0; each query sends three bytes.
        assertEquals(0, printer.get_state());
        assertArrayEquals(new byte[]{0x1d, (byte) 0x99, 0, 0x1d, (byte) 0x99, 0}, sent());
    }

    @Test
    public void bufferLimitsStopSending_untilTheNextPage() throws Exception {
        String header = "! 0 200 200 400 1\r\nPAGE-WIDTH 576\r\n";
        String page = "A".repeat(20000);
        printer.page_creat(72, 50, 1);
        printer.send_byte(new byte[16000], 16000);
        assertEquals(TOO_LONG, Printer.MessageError);

        printer.page_creat(72, 50, 1);
        assertEquals("", Printer.MessageError);
        printer.send_str(page);
        printer.send_str("B".repeat(20000));
        assertEquals(OVERFLOW, Printer.MessageError);
        printer.send_byte((byte) 'C');

        printer.page_creat(72, 50, 1);
        // Only the three headers and the 20000 As arrive; the 16000 zero bytes, the Bs and the C
        // never do.
        assertEquals(header + header + page + header, new String(sent(), StandardCharsets.US_ASCII));
    }
}
