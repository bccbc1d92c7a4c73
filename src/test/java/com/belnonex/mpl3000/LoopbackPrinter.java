/*
 * Each test of a subclass starts with a Printer connected over TCP to a ServerSocket it holds as
 * the peer, and with the handler's messages queued in order. The listener is bound before
 * initSocket so the connection is accepted rather than refused. sent closes the printer so the
 * peer can read everything written, up to end of stream.
 */
package com.belnonex.mpl3000;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// a Printer joined as an app joins it, to a loopback peer on 127.0.0.1:9100 that stands for the printer
@RunWith(RobolectricTestRunner.class)
public abstract class LoopbackPrinter {

    protected ServerSocket server;
    protected Socket peer;
    protected Printer printer;
    protected final BlockingQueue<Integer> messages = new LinkedBlockingQueue<>();
    private HandlerThread thread;

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"));
        thread = new HandlerThread("app");
        thread.start();
        printer = newPrinter();
        printer.initSocket("127.0.0.1");
        peer = server.accept();
        // Bounds each peer read at 5 s, so a reply that never comes fails the test instead of
        // hanging it.
        peer.setSoTimeout(5000);
        assertEquals(Printer._msgWait, nextMessage());
        assertEquals(Printer._msgConnect, nextMessage());
    }

    @After
    public void release() throws IOException {
        printer.close();
        peer.close();
        server.close();
        thread.quit();
    }

    protected Printer newPrinter() {
        // The handler runs on the HandlerThread's looper and only records each message's what in
        // the queue.
        return new Printer(new Handler(thread.getLooper(), msg -> messages.add(msg.what)));
    }

    protected int nextMessage() throws InterruptedException {
        // A timeout becomes -1, so assertEquals reports a wrong value rather than failing on a
        // null Integer.
        Integer what = messages.poll(5, TimeUnit.SECONDS);
        return what == null ? -1 : what;
    }

    // closes the printer's side and returns all that reached the peer
    protected byte[] sent() throws IOException {
        printer.close();
        return peer.getInputStream().readAllBytes();
    }
}
