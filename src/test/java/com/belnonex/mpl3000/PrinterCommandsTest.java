/*
 * Checks the bytes each drawing call puts on the wire, read at the peer after the printer closes.
 * Text, line, box and barcode commands are compared as whole strings. Images from a device
 * typeface or a bitmap are walked with header and data, which move pos through out one "CG w h x y
 * " header and w times h bytes at a time. In the page test every value is scaled by 8:
 * page_creat(70, 50, 2) gives PAGE-WIDTH 560 and a height of 400, and 1, 2, 3, 4 give 8 16 24 32.
 */
package com.belnonex.mpl3000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PrinterCommandsTest extends LoopbackPrinter {

    /**
     * The bytes sent, and a read cursor into them that header and data share across one test.
     */
    private byte[] out;
    private int pos;

    private String sentText() throws Exception {
        return new String(sent(), StandardCharsets.ISO_8859_1);
    }

    // the words of an image header ("CG w h x y ") from pos on; pos then stands at its data
    private String[] header() {
        String[] words = new String[5];
        for (int i = 0; i < 5; i++) {
            // Each word ends at the next space, which is skipped; data bytes are never scanned, so
            // pos must stand at a header.
            int end = pos;
            while (out[end] != ' ') end++;
            words[i] = new String(out, pos, end - pos, StandardCharsets.US_ASCII);
            pos = end + 1;
        }
        return words;
    }

    private byte[] data(String[] header) {
        // The width word counts bytes per row: a 20-dot bitmap gives "3" and "10", so 30 bytes.
        int len = Integer.parseInt(header[1]) * Integer.parseInt(header[2]);
        pos += len;
        return Arrays.copyOfRange(out, pos - len, pos);
    }

    private static boolean anySet(byte[] bits) {
        for (byte b : bits) if (b != 0) return true;
        return false;
    }

    @Test
    public void page() throws Exception {
        printer.page_creat(70, 50, 2);
        printer.draw_line(1, 2, 3, 4, 2);
        printer.draw_box(1, 2, 3, 4, 1);
        // MarkLabel adds GAP-SENSE and FORM before PRINT; MarkNone sends PRINT alone.
        printer.page_print(Printer.MarkLabel);
        printer.page_print(Printer.MarkNone);
        assertEquals("! 0 200 200 400 2\r\nPAGE-WIDTH 560\r\nLINE 8 16 24 32 2\r\nBOX 8 16 24 32 1\r\n"
                + "GAP-SENSE\r\nFORM\r\nPRINT\r\nPRINT\r\n", sentText());
    }

    @Test
    public void textInResidentFont() throws Exception {
        printer.set_font_style(Printer.FontName.FontLocal_GBK24x24, Printer.StyleBlod);
        printer.draw_text(2.0, 3.0, 24, "\u4e2d\u6587", 90);
        printer.draw_text(16, 24, 1, "AB", 0, true, false);
        printer.set_font_style(Printer.FontName.FontLocal_GBK16x16, Printer.StyleNormal);
        printer.draw_text(16, 24, 16, "AB", 0, true, false);
        // Bold appears once, as SETBOLD, from set_font_style. Each text is wrapped in SETMAG and
        // SETMAG 0 0. The double overload turns 2.0, 3.0 into 16 24, while the int overload passes
        // 16, 24 unchanged. Its first flag adds an INVERSE-LINE.
        byte[] expected = ("SETBOLD 1\r\nSETMAG 1 1\r\nTEXT90 56 0 16 24 \u4e2d\u6587\r\nSETMAG 0 0\r\n"
                + "SETMAG 1 1\r\nTEXT 56 0 16 24 AB\r\nINVERSE-LINE 16 24 64 24 24\r\nSETMAG 0 0\r\n"
                + "SETBOLD 0\r\nSETMAG 0 0\r\nTEXT 55 0 16 24 AB\r\nINVERSE-LINE 16 24 64 24 24\r\nSETMAG 0 0\r\n")
                .getBytes("GBK");
        assertArrayEquals(expected, sent());
    }

    @Test
    public void textInDeviceTypeface() throws Exception {
        printer.set_font_style(Printer.FontName.FontSans, Printer.StyleNormal);
        printer.draw_text(1.0, 2.0, 24, "Hi", 0);
        printer.draw_text(8, 16, 24, "Hi", 90, false, true);
        printer.draw_text_watermark(1.0, 2.0, 24, "Hi", 0);
        String text = "a few words wrapped in a narrow box";
        int height = printer.get_text_box_height(24, 4, 20, text);
        printer.draw_text_box(1.0, 2.0, 24, 4, 20, text);
        out = sent();

        // The rotated call arrives as VCG and the watermark as CG, each at 8 16.
        for (String command : new String[]{"CG", "VCG", "CG"}) {
            String[] words = header();
            assertEquals(command, words[0]);
            assertEquals(Arrays.asList("8", "16"), Arrays.asList(words).subList(3, 5));
            assertTrue(anySet(data(words)));
        }
        String[] box = header();
        // The width word is the 20 passed in, and the height is what get_text_box_height returned;
        // above 48 means more than two 24-dot lines.
        assertEquals(Arrays.asList("CG", "20", String.valueOf(height), "8", "16"), Arrays.asList(box));
        assertTrue(height > 24 * 2);
        assertTrue(anySet(data(box)));
        // pos at the end shows these four images were all that was sent.
        assertEquals(out.length, pos);
    }

    @Test
    public void textImagesHoldAllThatIsDrawn() throws Exception {
        printer.set_font_style(Printer.FontName.FontSans, Printer.StyleNormal);
        printer.draw_text(0.0, 0.0, 24, "Hi", 0);
        printer.draw_text(0, 0, 8, "-", 0, false, true);
        printer.draw_text(0.0, 0.0, 24, "Hi", 0);
        printer.draw_text(0.0, 0.0, 24, "_", 0);
        printer.draw_text(0, 0, 10, "Hi", 0, true, false);
        printer.draw_text(0, 0, 10, "Hi", 0, false, false);
        printer.draw_text(0, 0, 10, "a line of text far wider than the 576 dots of the printer's head", 0, false, false);
        String text = new String(new char[60]).replace("\0", "word ");
        int height = printer.get_text_box_height(24, 4, 20, text);
        printer.draw_text_box(0, 0, 24, 4, 20, text);
        out = sent();

        byte[][] images = new byte[7][];
        for (int i = 0; i < 7; i++) {
            String[] words = header();
            images[i] = data(words);
            assertTrue(anySet(images[i]));
            // The long line is clipped to 72 bytes a row, 576 dots.
            if (i == 6) assertEquals("72", words[1]);
        }
        assertArrayEquals(images[0], images[2]);    // the underline of the call between is not carried over
        // The first flag yields an image sharing no set bit with the same text drawn plain.
        for (int i = 0; i < images[4].length; i++) assertEquals(0, images[4][i] & images[5][i]);
        String[] box = header();
        assertEquals(Arrays.asList("CG", "20", String.valueOf(height)), Arrays.asList(box).subList(0, 3));
        assertTrue(height > 800);
    }

    @Test
    public void barcodes() throws Exception {
        printer.draw_barcode1d(1, 2, Printer.BarcodeEAN13, 2, 80, "690123456789", false);
        // Integer coordinates 1, 2 also become 8 16 here. true turns QR into VBARCODE. The
        // expected lines record QR size 12 as U 10, and the PDF417 values 5 and 7 as XD 4 and YD
        // 6.
        printer.draw_barcode_QRcode(1, 2, 12, "hello", true);
        printer.draw_barcode_PDF417(1, 2, 5, 7, 3, 1, "data", false);
        assertEquals("BARCODE EAN13 2 1 80 8 16 690123456789\r\n"
                + "VBARCODE QR 8 16 M 2 U 10\r\nMA,hello\r\nENDQR\r\n"
                + "BARCODE PDF-417 8 16 XD 4 YD 6 C 3 S 1\r\ndata\r\nENDPDF\r\n", sentText());
    }

    @Test
    public void bitmapsSetOnlyTheBlackBits() throws Exception {
        // 20 x 10: a black square over columns 14..17 of rows 2..5, a transparent corner, white elsewhere
        Bitmap bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                if (y >= 2 && y <= 5 && x >= 14 && x <= 17) bmp.setPixel(x, y, Color.BLACK);
                else if (y >= 6 && x < 8) bmp.setPixel(x, y, Color.TRANSPARENT);
            }
        }
        // High bit leftmost: columns 14 and 15 are the low two bits of byte 1 (0x03), and columns
        // 16 and 17 are the high two of byte 2 (0xc0). White and transparent pixels stay 0.
        byte[] expected = new byte[30];
        for (int y = 2; y <= 5; y++) {
            expected[y * 3 + 1] = 0x03;
            expected[y * 3 + 2] = (byte) 0xc0;
        }
        StringBuilder nibbles = new StringBuilder();
        // Each nibble is written as '0' plus its value, so 0xc0 becomes "<0".
        for (byte b : expected) nibbles.append((char) ('0' + ((b >> 4) & 15))).append((char) ('0' + (b & 15)));

        printer.draw_bitmap(1, 2, bmp, false);
        printer.draw_2bitmap(1, 2, bmp, false);
        printer.draw_bitmap_eg(1, 2, bmp, true);
        out = sent();
        // draw_bitmap and draw_2bitmap send the same CG image; draw_bitmap_eg with true sends VEG
        // with the data as text.
        for (int i = 0; i < 2; i++) {
            String[] words = header();
            assertEquals(Arrays.asList("CG", "3", "10", "8", "16"), Arrays.asList(words));
            assertArrayEquals(expected, data(words));
        }
        assertEquals("VEG 3 10 8 16 " + nibbles + "\r\n",
                new String(out, pos, out.length - pos, StandardCharsets.US_ASCII));
    }

    @Test
    public void markFeedsHeadAndSelfTest() throws Exception {
        printer.goto_mark_left();
        printer.goto_mark_right();
        printer.goto_mark_label();
        printer.set_head_active(3);
        printer.print_self();
        // Five calls with no page around them: their bytes reach the peer back to back, in call
        // order.
        assertArrayEquals(new byte[]{0x0c, 0x0e, 0x1d, 0x0c, 0x1d, (byte) 0x98, 0x01,
                0x1d, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02}, sent());
    }
}
