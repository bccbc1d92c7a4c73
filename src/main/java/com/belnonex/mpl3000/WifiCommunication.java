package com.belnonex.mpl3000;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

// the TCP link to the printer; tells the app's handler the link's state with Printer's _msg codes
public class WifiCommunication {

    private final Handler mHandler;
    private volatile Socket socket;

    public WifiCommunication(Handler handler) {
        mHandler = handler;
    }

    // connects off the caller's thread, as Android allows no network on the main thread
    public void initSocket(final String ip, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(Printer._msgWait);
                try {
                    Socket s = new Socket();
                    // Connect timeout of 5000 ms, so an unreachable host gives _msgError after
                    // about 5 s instead of leaving the thread hanging.
                    s.connect(new InetSocketAddress(ip, port), 5000);
                    // Read timeout of 1000 ms, so a read with no reply throws
                    // SocketTimeoutException, which revMsg turns into null.
                    s.setSoTimeout(1000);
                    // The field is set only after connect succeeds, so until then sndByte and
                    // revMsg see null. The field is volatile so other threads see the new socket.
                    socket = s;
                    mHandler.sendEmptyMessage(Printer._msgConnect);
                } catch (IOException e) {
                    mHandler.sendEmptyMessage(Printer._msgError);
                }
            }
        }).start();
    }

    public void sendMsg(String msg, String charset) {
        try {
            // An unknown charset throws UnsupportedEncodingException, which is an IOException, so
            // it is also reported as _msgError.
            sndByte(msg.getBytes(charset));
        } catch (IOException e) {
            mHandler.sendEmptyMessage(Printer._msgError);
        }
    }

    public void sndByte(byte[] data) {
        try {
            if (socket == null) throw new IOException("not connected");
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            mHandler.sendEmptyMessage(Printer._msgError);
        }
    }

    // the printer's reply, or null when none comes within the socket's timeout
    public byte[] revMsg() {
        if (socket == null) return null;
        // A reply longer than 64 bytes is cut, and the rest waits for the next read.
        byte[] buf = new byte[64];
        try {
            int len = socket.getInputStream().read(buf);
            return len > 0 ? Arrays.copyOf(buf, len) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // _msgClose goes out even when close failed or no connection was ever made.
        mHandler.sendEmptyMessage(Printer._msgClose);
    }
}
