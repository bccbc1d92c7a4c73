// A stand-in for the Wi-Fi label printer, a device that is not rebuilt here. It listens on
// 127.0.0.1:9100, appends all that each connection sends to a file, and answers each status query
// (0x1d 0x99) with 0x1d 0x99 and the status byte given at start. It does not parse or draw CPCL.
// Run: java stubs/PrinterStandIn.java [status] [file]   (defaults: 0, printer-out.prn)

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn {

    public static void main(String[] args) throws IOException {
        int status = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String file = args.length > 1 ? args[1] : "printer-out.prn";
        try (ServerSocket server = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("printer stand-in on 127.0.0.1:9100, status " + status + ", writing " + file);
            while (true) {
                try (Socket socket = server.accept();
                     FileOutputStream out = new FileOutputStream(file, true)) {
                    System.out.println("connection from " + socket.getRemoteSocketAddress());
                    InputStream in = socket.getInputStream();
                    OutputStream reply = socket.getOutputStream();
                    byte[] buf = new byte[4096];
                    long total = 0;
                    int previous = -1;
                    for (int len; (len = in.read(buf)) > 0; total += len) {
                        out.write(buf, 0, len);
                        for (int i = 0; i < len; i++) {
                            int b = buf[i] & 0xff;
                            if (previous == 0x1d && b == 0x99) {
                                reply.write(new byte[]{0x1d, (byte) 0x99, (byte) status});
                                System.out.println("answered a status query with " + status);
                            }
                            previous = b;
                        }
                    }
                    System.out.println("connection closed after " + total + " bytes");
                } catch (IOException e) {
                    System.out.println("connection failed: " + e.getMessage());
                }
            }
        }
    }
}
