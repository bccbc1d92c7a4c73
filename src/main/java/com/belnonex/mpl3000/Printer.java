/*
 * Builds print jobs for a label printer over a Wi-Fi socket, sending text commands and raw bitmap
 * bytes. A caller opens the socket with initSocket, starts a page with page_creat, adds text,
 * barcodes, bitmaps, lines and boxes, then ends the page with page_print. Millimetre coordinates
 * are multiplied by 8 and truncated to dots. Text in a device typeface is drawn with an Android
 * Canvas, thresholded to one bit per pixel and packed into rows most significant bit first;
 * printer-resident fonts go as TEXT commands instead. Every send goes through the send_* helpers,
 * which add to a byte count that page_creat resets and refuse output once it passes 35840, setting
 * MessageError.
 */
package com.belnonex.mpl3000;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Holds one shared Paint and a font selection, so a set_font_style call affects every later text,
 * watermark and text-box call on the same instance.
 */
public class Printer {

    public static final String Version = "";

    // barcode type names
    public static final String BarcodeCODE39 = "39";
    /**
     * The barcode names are inserted verbatim as the type field of the BARCODE command built by
     * draw_barcode1d.
     */
    public static final String BarcodeCODE93 = "93";
    public static final String BarcodeCODE128 = "128";
    public static final String BarcodeCODABAR = "CODABAR";
    public static final String BarcodeEAN8 = "EAN8";
    public static final String BarcodeEAN13 = "EAN13";
    public static final String BarcodeUPCA = "UPCA";
    public static final String BarcodeUPCE = "UPCE";
    public static final String BarcodeITF = "I2OF5";

    public static final String BarcodeQRCODE = "QRCODE";
    public static final String BarcodePDF417 = "PDF417";
    public static final String BarcodeDATAMATRIX = "DATAMATRIX";

    // paper mark sensing modes
    public static int MarkNone = 0;
    /**
     * page_print compares its argument against these values, and any value above zero also
     * triggers FORM; these fields are static but not final, so reassigning them changes that
     * matching.
     */
    public static int MarkLabel = 1;
    public static int MarkLeft = 2;
    public static int MarkRight = 3;

    /**
     * Running total of bytes handed to the send helpers since the last page_creat. Each helper
     * adds its length before checking the 35840 limit, so a refused send still counts, and every
     * later send stays refused until page_creat resets the total.
     */
    public int CountBTData = 0;

    /**
     * Static, so it is shared by all Printer instances; the send helpers set it on overflow, and
     * page_creat and get_state clear it.
     */
    public static String MessageError = "";

    /**
     * The two local values choose printer-resident fonts 56 and 55; FontCustom has no case of its
     * own and falls into the default branch with FontDefault.
     */
    public enum FontName {
        FontLocal_GBK24x24,
        FontLocal_GBK16x16,
        FontDefault,
        FontCustom,
        FontSerif,
        FontSans,
        FontMonospace
    }

    /**
     * These match the Typeface style constants NORMAL, BOLD, ITALIC and BOLD_ITALIC, which is why
     * set_font_style can pass style straight to Typeface.create.
     */
    public static int StyleBlod = 1;
    public static int StyleItalic = 2;
    public static int StyleNormal = 0;
    public static int StyleBlodItalic = 3;

    /**
     * Every byte this class sends or receives goes through this object.
     */
    private WifiCommunication wfComm;
    private String PrinterAddress;

    /**
     * Shared by all the text-to-bitmap methods; its typeface persists between calls, while color,
     * size and underline are reset on each render.
     */
    private Paint _paint;
    /**
     * A negative value means text is rendered into a bitmap with _paint; otherwise it is the font
     * number placed in TEXT commands.
     */
    private int _fontID;
    private int _fontSizeMax;

    static final int _msgConnect = 0;
    static final int _msgClose = 1;
    static final int _msgWait = 2;
    static final int _msgError = 3;

    /**
     * The handler goes only to WifiCommunication. _fontID starts at -1, so text is drawn as
     * bitmaps until set_font_style selects a printer font.
     */
    public Printer(Handler mHandler) {

        wfComm = new WifiCommunication(mHandler);

        _paint = new Paint();
        _paint.setColor(Color.BLACK);
        _paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        _fontID = -1;
    }

    public void initSocket(String strAddressIp) {
        // The port is fixed at 9100; only the address varies.
        wfComm.initSocket(strAddressIp, 9100);
    }

    public void close() {
        wfComm.close();
    }

    // selects the active print head
    public void set_head_active(int index) {
        // For non-negative input this keeps 0 or 1, e.g. 3 gives 1; a negative odd index gives -1,
        // which the byte cast sends as 0xFF.
        index = index % 2;
        byte[] buf = new byte[3];
        buf[0] = 0x1d;
        buf[1] = (byte) 0x98;
        buf[2] = (byte) index;
        send_byte(buf, 3);
    }

    // creates a page in the printer; sizes are in mm (8 dots per mm)
    public void page_creat(double width, double height, int count) {
        // Clearing the error and the byte count here makes the 35840 limit apply per page, so
        // page_creat must precede the drawing calls of each page.
        MessageError = "";
        CountBTData = 0;
        // Height is converted to dots with truncation, e.g. 30.5 mm becomes 244; count is the last
        // field of the header.
        send_str(String.format("! 0 200 200 %d %d\r\n", (int) (height * 8.0), count));
        send_str(String.format("PAGE-WIDTH %d\r\n", (int) (width * 8.0)));
    }

    // prints the page, optionally sensing the given mark first
    public void page_print(int mark) {
        // Only the three mark values send a sense command; MarkNone or any negative value sends
        // just PRINT.
        if (mark == MarkLeft) {
            send_str("BAR-SENSE-LEFT\r\n");
        } else if (mark == MarkRight) {
            send_str("BAR-SENSE\r\n");
        } else if (mark == MarkLabel) {
            send_str("GAP-SENSE\r\n");
        }
        // Values above 3 also reach this branch, so they send FORM with no preceding sense
        // command.
        if (mark > 0) {
            send_str("FORM\r\n");
        }
        send_str("PRINT\r\n");
    }

    /**
     * Selects either a printer-resident font or a device typeface used to render text as an image.
     * @param fontName
     * @param style
     */
    public void set_font_style(Printer.FontName fontName, int style) {
        // Printer fonts send SETBOLD immediately, so bold becomes printer state and italic is not
        // applied to them; device typefaces send nothing and only change _paint, with _fontID back
        // at -1.
        switch (fontName) {
            case FontLocal_GBK24x24:
                _fontID = 56;
                _fontSizeMax = 1;
                if ((StyleBlod == style) || (StyleBlodItalic == style)) {
                    send_str("SETBOLD 1\r\n");
                } else {
                    send_str("SETBOLD 0\r\n");
                }
                break;
            case FontLocal_GBK16x16:
                _fontID = 55;
                _fontSizeMax = 1;
                if ((StyleBlod == style) || (StyleBlodItalic == style)) {
                    send_str("SETBOLD 1\r\n");
                } else {
                    send_str("SETBOLD 0\r\n");
                }
                break;
            case FontSerif:
                _paint.setTypeface(Typeface.create(Typeface.SERIF, style));
                _fontID = -1;
                break;
            case FontSans:
                _paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
                _fontID = -1;
                break;
            case FontMonospace:
                _paint.setTypeface(Typeface.create(Typeface.MONOSPACE, style));
                _fontID = -1;
                break;
            case FontDefault:
            default:
                _paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
                _fontID = -1;
                break;
        }
    }

    /**
     * Prints text at (x, y) in mm, using the font chosen with set_font_style.
     */
    public void draw_text(double x, double y, int fontSize, String text, int rotate) {
        // Empty text sends nothing; null text throws from equals.
        if (text.equals("")) return;
        String str = "";
        // This suffix is used only in the printer-font branch; rotations other than 90, 180 and
        // 270 produce a plain TEXT command.
        if (rotate == 90) str = "90";
        else if (rotate == 180) str = "180";
        else if (rotate == 270) str = "270";

        if (_fontID < 0)    // use default font (device's font)
        {
            // In the bitmap branch any positive rotation, 90, 180 or 270 alike, becomes the single
            // V prefix.
            if (rotate > 0) str = "V";
            else str = "";

            // The rendered bitmap is at most 576 pixels wide, since get_text_image caps the crop.
            Bitmap bmp = get_text_image(fontSize, text);
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();

            // Bytes per row rounded up; a 100-pixel row takes 13 bytes and its last 4 bits stay 0
            // as padding.
            int bw = (bmpWidth + 7) / 8;
            // The header has no line ending; the single space byte sent next separates it from the
            // raw row data.
            send_str(String.format("%sCG %d %d %d %d", str, bw, bmpHeight, (int) (x * 8), (int) (y * 8)));

            send_byte((byte) 0x20);

            byte[] buf = new byte[bw * bmpHeight + 1];
            for (int i = 0; i < bw * bmpHeight + 1; i++) {
                buf[i] = 0;
            }

            int[] RowData = new int[bmpWidth * bmpHeight];
            bmp.getPixels(RowData, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

            for (int y0 = 0; y0 < bmpHeight; y0++) {
                for (int x0 = 0; x0 < bmpWidth; x0++) {
                    int color = RowData[y0 * bmpWidth + x0];
                    // Channel average below 128 sets a black bit. For example a pixel 0x606060 has
                    // grey 96; at x0 = 10 it sets bit 0x20 in byte y0 * bw + 1.
                    int b = color & 255;
                    int g = (color >> 8) & 255;
                    int r = (color >> 16) & 255;
                    int grey = (r + g + b) / 3;
                    if (grey < 128) {
                        buf[y0 * bw + x0 / 8] |= (byte) (1 << (7 - x0 % 8));
                    }
                }
            }
            send_byte(buf, bw * bmpHeight);
        } else  // user assigned font
        {
            int size = 0;
            // Magnification from point size by integer division: for font 56, size 24 gives 1 and
            // size 48 gives 2; for font 55, size 32 gives 1 and size 16 gives 0.
            if (_fontID == 56) size = (fontSize - 12) / 24 + 1;
            else if (_fontID == 55) size = (fontSize - 8) / 16;
            send_str(String.format("SETMAG %d %d\r\n", size, size));

            send_str(String.format("TEXT%s %d %d %d %d %s\r\n", str, _fontID, 0, (int) (x * 8), (int) (y * 8), text));

            // Magnification is reset so it does not carry into later commands.
            send_str(String.format("SETMAG %d %d\r\n", 0, 0));
        }
    }

    /**
     * Unlike the double overload, x and y are passed as dots without scaling, and in the bitmap
     * branch the font size is multiplied by 2.5, e.g. 10 becomes 25 pixels.
     */
    public void draw_text(int x, int y, int fontSize, String text, int rotate, boolean reverse, boolean underLine) {
        if (text.equals("")) return;
        String str = "";
        if (rotate == 90) str = "90";
        else if (rotate == 180) str = "180";
        else if (rotate == 270) str = "270";

        if (_fontID < 0)    // use default font (device's font)
        {
            if (rotate > 0) str = "V";
            else str = "";

            Bitmap bmp = get_text_image((int) (fontSize * 2.5), text, underLine);
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();

            int bw = (bmpWidth + 7) / 8;
            send_str(String.format("%sCG %d %d %d %d", str, bw, bmpHeight, x, y));

            send_byte((byte) 0x20);

            byte[] buf = new byte[bw * bmpHeight + 1];
            for (int i = 0; i < bw * bmpHeight + 1; i++) {
                buf[i] = 0;
            }

            int[] RowData = new int[bmpWidth * bmpHeight];
            bmp.getPixels(RowData, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

            for (int y0 = 0; y0 < bmpHeight; y0++) {
                for (int x0 = 0; x0 < bmpWidth; x0++) {
                    int color = RowData[y0 * bmpWidth + x0];
                    int b = color & 255;
                    int g = (color >> 8) & 255;
                    int r = (color >> 16) & 255;
                    int grey = (r + g + b) / 3;
                    // Comparing with reverse swaps the test: with reverse true, light pixels set
                    // bits and the text prints white on black.
                    if ((grey < 128) != reverse) {
                        buf[y0 * bw + x0 / 8] |= (byte) (1 << (7 - x0 % 8));
                    }
                }
            }
            send_byte(buf, bw * bmpHeight);
        } else              // user assigned font
        {
            int size = 0;
            // For font 56 fontSize is used as the magnification directly, unlike the other
            // overload.
            if (_fontID == 56) size = fontSize;
            else if (_fontID == 55) size = (fontSize - 8) / 16;
            send_str(String.format("SETMAG %d %d\r\n", size, size));

            send_str(String.format("TEXT%s %d %d %d %d %s\r\n", str, _fontID, 0, x, y, text));

            if (reverse) {
                // The inverted area is estimated from character count: "AB" at size 2 spans 2 * 24
                // * 2 = 96 dots and is 48 dots high.
                send_str(String.format("INVERSE-LINE %d %d %d %d %d\r\n", x, y, x + text.length() * 24 * Math.max(size, 1),
                        y, Math.max(size, 1) * 24));
            }

            send_str(String.format("SETMAG %d %d\r\n", 0, 0));
        }
    }

    /**
     * Always renders through _paint as a bitmap, whatever _fontID is, and only the V prefix or
     * none is used for rotation.
     */
    public void draw_text_watermark(double x, double y, int fontSize, String text, int rotate) {
        if (text.equals("")) return;
        String str = "";
        if (rotate == 90) str = "90";
        else if (rotate == 180) str = "180";
        else if (rotate == 270) str = "270";

        if (rotate > 0) str = "V";
        else str = "";

        Bitmap bmp = get_text_image(fontSize, text);

        // gray2Binary thins dark pixels so the text prints lighter.
        bmp = gray2Binary(bmp);
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        int bw = (bmpWidth + 7) / 8;
        send_str(String.format("%sCG %d %d %d %d", str, bw, bmpHeight, (int) (x * 8), (int) (y * 8)));

        send_byte((byte) 0x20);
        byte[] buf = new byte[bw * bmpHeight + 1];
        for (int i = 0; i < bw * bmpHeight + 1; i++) {
            buf[i] = 0;
        }

        int[] RowData = new int[bmpWidth * bmpHeight];
        bmp.getPixels(RowData, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        for (int y0 = 0; y0 < bmpHeight; y0++) {
            for (int x0 = 0; x0 < bmpWidth; x0++) {
                int color = RowData[y0 * bmpWidth + x0];
                int b = color & 255;
                int g = (color >> 8) & 255;
                int r = (color >> 16) & 255;
                int grey = (r + g + b) / 3;
                if (grey < 128) {
                    buf[y0 * bw + x0 / 8] |= (byte) (1 << (7 - x0 % 8));
                }
            }
        }
        send_byte(buf, bw * bmpHeight);
    }

    /**
     * Prints text wrapped into a box of the given width, with the given line spacing.
     */
    public void draw_text_box(double x, double y, int fontSize, int lineSpace, int boxWidthMM, String text) {
        int boxWidth = boxWidthMM * 8;

        // Size comes from fontSize but typeface and style come from _paint, so set_font_style
        // still matters here.
        Bitmap bmp = get_text_image_multi_line(fontSize, lineSpace, boxWidth, text);
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        int bw = (bmpWidth + 7) / 8;
        int[] RowData = new int[bmpWidth * bmpHeight];
        bmp.getPixels(RowData, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        send_str(String.format("CG %d %d %d %d", bw, bmpHeight, (int) (x * 8), (int) (y * 8)));
        send_byte((byte) 0x20);

        byte[] buf = new byte[bw * bmpHeight + 1];
        for (int i = 0; i < bw * bmpHeight + 1; i++) {
            buf[i] = 0;
        }
        for (int y0 = 0; y0 < bmpHeight; y0++) {
            for (int x0 = 0; x0 < bmpWidth; x0++) {
                int color = RowData[y0 * bmpWidth + x0];
                int b = color & 255;
                int g = (color >> 8) & 255;
                int r = (color >> 16) & 255;
                int grey = (r + g + b) / 3;
                if (grey < 128) {
                    buf[y0 * bw + x0 / 8] |= (byte) (1 << (7 - x0 % 8));
                }
            }
        }
        send_byte(buf, bw * bmpHeight);
    }

    /**
     * Prints a one-dimensional barcode of the given type (e.g. BarcodeCODE39).
     */
    public void draw_barcode1d(double x, double y, String type, int width, int height, String text,
                               boolean rotate) {
        String str;
        if (rotate) str = "V";
        else str = "";

        // The field after width is fixed at 1; x and y are converted to dots, and text ends the
        // line.
        send_str(String.format("%sBARCODE %s %d 1 %d %d %d %s\r\n", str, type, width, height, (int) (x * 8), (int) (y * 8), text));
    }

    public void draw_barcode_PDF417(double x, double y, int pointWidth, int pointHeight, int columns,
                                    int levelError, String text, boolean rotate) {
        // Only upper bounds are applied; smaller or negative values pass through unchanged.
        if (pointWidth > 4) pointWidth = 4;
        if (pointHeight > 6) pointHeight = 6;

        String str;
        if (rotate) str = "V";
        else str = "";
        send_str(String.format("%sBARCODE PDF-417 %d %d XD %d YD %d C %d S %d\r\n", str, (int) (x * 8), (int) (y * 8), pointWidth, pointHeight, columns,
                levelError));
        // The data is sent as its own string between the header and ENDPDF, and still counts
        // toward the buffer limit.
        send_str(text);
        send_str("\r\nENDPDF\r\n");
    }

    public void draw_barcode_QRcode(double x, double y, int pointSize, String text, boolean rotate) {
        // Capped at 10; the other fixed fields of the QR header are constant for every call.
        if (pointSize > 10) pointSize = 10;

        String str;
        if (rotate) str = "V";
        else str = "";
        send_str(String.format("%sBARCODE QR %d %d M %d U %d\r\nMA,%s\r\nENDQR\r\n", str, (int) (x * 8), (int) (y * 8), 2, pointSize, text));
    }

    /**
     * Prints a bitmap converted to greyscale and thresholded to black and white.
     */
    public void draw_bitmap(double x, double y, Bitmap bmpSrc, boolean rotate) {
        // Sources 576 pixels or wider are refused with nothing sent and no error set; the widest
        // accepted, 575, pads to 576 and gives 72 bytes per row.
        if (bmpSrc.getWidth() > 575) return;
        String str = "";
        if (rotate) str = "V";

        Bitmap bmp = bitmap_converter(bmpSrc);

        // bitmap_converter pads the width to a multiple of 8, so this division is exact.
        int bw = bmp.getWidth() / 8;
        int height = bmp.getHeight();
        send_str(String.format("%sCG %d %d %d %d", str, bw, height, (int) (x * 8), (int) (y * 8)));
        send_byte((byte) 0x20);

        byte[] buf = new byte[bw * height + 1];
        for (int i = 0; i < bw * height; i++) {
            buf[i] = 0;
        }
        for (int y0 = 0; y0 < height; y0++) {
            for (int x0 = 0; x0 < bmp.getWidth(); x0++) {
                // Opaque pixels all have alpha 0xff, so this orders their RGB parts as one number;
                // a grey pixel sets a bit when its level is at most 0xcc, e.g. 0xff808080 does and
                // 0xffdddddd does not.
                if (bmp.getPixel(x0, y0) <= 0xffcccccc) {
                    buf[y0 * bw + x0 / 8] |= (byte) (1 << (7 - x0 % 8));
                }
            }
        }
        send_byte(buf, bw * height);
    }

    // prints a bitmap that is already black and white
    public void draw_2bitmap(double x, double y, Bitmap bmpSrc, boolean rotate) {
        if (bmpSrc.getWidth() > 575) return;
        String str = "";
        if (rotate) str = "V";

        bmpSrc = bitmap_converter(bmpSrc);

        int bw = bmpSrc.getWidth() / 8;
        int height = bmpSrc.getHeight();
        send_str(String.format("%sCG %d %d %d %d", str, bw, height, (int) (x * 8), (int) (y * 8)));
        send_byte((byte) 0x20);

        byte[] buf = new byte[bw * height + 1];
        for (int i = 0; i < bw * height; i++) {
            buf[i] = 0;
        }
        for (int y0 = 0; y0 < height; y0++) {
            for (int x0 = 0; x0 < bmpSrc.getWidth(); x0++) {
                // Only exactly black pixels set a bit; after greyscale conversion any grey stays
                // white.
                if (bmpSrc.getPixel(x0, y0) == Color.BLACK) {
                    buf[y0 * bw + x0 / 8] |= (byte) (1 << (7 - x0 % 8));
                }
            }
        }

        send_byte(buf, bw * height);
    }

    // sends the bitmap data as ASCII, one character per nibble
    public void draw_bitmap_eg(double x, double y, Bitmap bmpSrc, boolean rotate) {
        // Same width limit and padding as draw_bitmap, but the data goes after an EG header.
        if (bmpSrc.getWidth() > 575) return;
        String str = "";
        if (rotate) str = "V";

        Bitmap bmp = bitmap_converter(bmpSrc);
        int bw = bmp.getWidth() / 8;
        int height = bmp.getHeight();
        send_str(String.format("%sEG %d %d %d %d", str, bw, height, (int) (x * 8), (int) (y * 8)));
        send_byte((byte) 0x20);

        byte[] buf = new byte[bw * height + 1];
        for (int i = 0; i < bw * height; i++) {
            buf[i] = 0;
        }
        for (int y0 = 0; y0 < height; y0++) {
            for (int x0 = 0; x0 < bmp.getWidth(); x0++) {
                if (bmp.getPixel(x0, y0) == Color.BLACK) {
                    buf[y0 * bw + x0 / 8] |= (byte) (1 << (7 - x0 % 8));
                }
            }
        }

        byte tem;
        byte tem1;
        for (int i = 0; i < bw * height; i++) {
            // Each nibble is sent as 0x30 plus its value, e.g. byte 0xA5 becomes ':' (0x3A) and
            // '5' (0x35). Each character is a separate one-byte send counting 1, so the data costs
            // twice its raw size toward the limit.
            tem = (byte) (((buf[i] & 0xf0) >> 4) + 0x30);
            tem1 = (byte) ((buf[i] & 0x0f) + 0x30);

            send_byte(tem);
            send_byte(tem1);
        }
        // The character stream ends with CR LF.
        send_byte((byte) 0x0d);
        send_byte((byte) 0x0a);
    }

    /**
     * Draws a line; coordinates are in mm, the width is in dots.
     */
    public void draw_line(double x0, double y0, double x1, double y1, int width) {

        // Only coordinates are scaled; width passes through in dots.
        send_str(String.format("LINE %d %d %d %d %d\r\n", (int) (x0 * 8), (int) (y0 * 8),
                (int) (x1 * 8), (int) (y1 * 8), width));
    }

    /**
     * Draws a rectangle; coordinates are in mm, the width is in dots.
     */
    public void draw_box(double x0, double y0, double x1, double y1, int width) {
        send_str(String.format("BOX %d %d %d %d %d\r\n", (int) (x0 * 8), (int) (y0 * 8), (int) (x1 * 8),
                (int) (y1 * 8), width));
    }


    /**
     * These three methods send raw control bytes at once rather than text commands, and still
     * count toward CountBTData.
     */
    public void goto_mark_left() {
        send_byte((byte) 0x0c);
    }

    public void goto_mark_right() {
        send_byte((byte) 0x0e);
    }

    public void goto_mark_label() {
        send_byte(new byte[]{0x1d, 0x0c});
    }

    public void print_self() {
        send_byte(new byte[]{0x1d, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02});
    }

    /**
     * Queries the printer status and returns the status byte, or 0 when there is no reply.
     */
    public int get_state() {
        // The third byte of the query stays 0.
        byte[] buf = new byte[3];
        buf[0] = 0x1d;
        buf[1] = (byte) 0x99;
        send_byte(buf);
        // The status is the third byte of the reply, if one arrives.
        byte[] readData = wfComm.revMsg();
        if (readData != null) {
            byte status = readData[2];
            // ORing a bit that is already set leaves status unchanged, so every branch returns the
            // raw reply byte; the only effect is clearing MessageError when any of the three low
            // bits is set.
            if ((status & 0x1) != 0) {
                status |= 0x1;
                MessageError = "";
            } else if ((status & 0x2) != 0) {
                status |= 0x2;
                MessageError = "";
            } else if ((status & 0x4) != 0) {
                status |= 0x4;
                MessageError = "";
            } else {
                status |= 0;
            }
            Log.e("", status + "");
            // The byte is sign-extended, so 0x80 returns -128; a reply byte of 0 and no reply both
            // return 0.
            return status;
        }
        return 0;
    }

    /**
     * Returns the height in pixels of the text as laid out by draw_text_box.
     *
     * @param fontSizePix
     * @param lineSpacePix
     * @param boxWidthMM
     * @param text
     * @return
     */
    public int get_text_box_height(int fontSizePix, int lineSpacePix, int boxWidthMM, String text) {
        // Uses the same layout as draw_text_box, so the height matches only under the same _paint
        // typeface and arguments; nothing is sent or counted.
        Bitmap bmp = get_text_image_multi_line(fontSizePix, lineSpacePix, boxWidthMM * 8, text);
        return bmp.getHeight();
    }

    // renders a single line of text into a bitmap
    private Bitmap get_text_image(int fontSize, String text, boolean underLine) {
        int len = text.length();
        Bitmap bmp = Bitmap.createBitmap(576, 300, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);

        _paint.setColor(Color.BLACK);
        _paint.setUnderlineText(underLine);
        _paint.setTextSize(fontSize);

        Rect rect = new Rect();
        _paint.getTextBounds(text, 0, len, rect);

        int newWidth = Math.min(rect.width() + 7, 576);
        canvas.drawText(text, 0, fontSize, _paint);
        Bitmap bmpRes = Bitmap.createBitmap(bmp, 0, 0, newWidth, fontSize + (int) Math.ceil(_paint.descent()));
        return bmpRes;
    }

    private Bitmap get_text_image(int fontSize, String text) {
        int len = text.length();
        Bitmap bmp = Bitmap.createBitmap(576, 300, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);

        _paint.setColor(Color.BLACK);
        // Underline is reset here because _paint keeps it from an earlier underlined call.
        _paint.setUnderlineText(false);
        _paint.setTextSize(fontSize);

        Rect rect = new Rect();
        _paint.getTextBounds(text, 0, len, rect);

        int newWidth = Math.min(rect.width() + 7, 576);
        canvas.drawText(text, 0, fontSize, _paint);
        Bitmap bmpRes = Bitmap.createBitmap(bmp, 0, 0, newWidth, fontSize + (int) Math.ceil(_paint.descent()));
        return bmpRes;
    }

    private Bitmap get_text_image_reverse(int fontSize, String text) {
        int len = text.length();
        Bitmap bmp = Bitmap.createBitmap(576, 300, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);

        _paint.setColor(Color.WHITE);
        _paint.setTextSize(fontSize);

        Rect rect = new Rect();
        _paint.getTextBounds(text, 0, len, rect);

        int newWidth = rect.width() + 7;
        canvas.drawText(text, 0, fontSize, _paint);
        Bitmap bmpRes = Bitmap.createBitmap(bmp, 0, 0, newWidth, rect.height() - rect.top - 15);
        return bmpRes;
    }

    /**
     * Returns a new mutable ARGB_8888 copy and leaves the input unchanged.
     */
    public Bitmap gray2Binary(Bitmap graymap) {
        int width = graymap.getWidth();
        int height = graymap.getHeight();

        Bitmap binarymap = graymap.copy(Bitmap.Config.ARGB_8888, true);
        int col;
        int ColorAlpha = 0;
        int ColorRed = 0;
        int ColorGreen = 0;
        int ColorBlue = 0;

        int newColor = 0;
        int gray = 0;
        boolean isBlack = false;
        // Scans column by column, so isBlack toggles down each column and carries over into the
        // next.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                col = binarymap.getPixel(i, j);
                ColorAlpha = col & 0xff000000;
                ColorRed = (col & 0x00ff0000) >> 16;
                ColorGreen = (col & 0x0000ff00) >> 8;
                ColorBlue = (col & 0x000000ff);
                // Luminance with weights 0.3, 0.59 and 0.11. A run of four dark pixels becomes
                // black, white, black, white; a pixel above 200 becomes white and resets the
                // toggle.
                gray = (int) (ColorRed * 0.3 + ColorGreen * 0.59 + ColorBlue * 0.11);
                // dark pixels alternate with white ones, giving a lighter watermark look
                if (gray <= 200 && (!isBlack))
                {
                    gray = 0;
                    isBlack = true;
                } else {
                    gray = 255;
                    isBlack = false;
                }
                // Alpha is kept; only the colour channels become 0 or 255.
                newColor = ColorAlpha | (gray << 16) | (gray << 8) | gray;
                binarymap.setPixel(i, j, newColor);
            }
        }
        return binarymap;
    }

    // renders text wrapped to the box width into a bitmap
    private Bitmap get_text_image_multi_line(int fontSizePix, int lineSpacePix, int boxWidthPix, String text) {
        // A separate TextPaint copies style and typeface from _paint but takes its size from the
        // argument.
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSizePix);
        textPaint.setStyle(_paint.getStyle());
        textPaint.setTypeface(_paint.getTypeface());
        // Line spacing is the normal height times 1.0 plus lineSpacePix, wrapped at boxWidthPix.
        StaticLayout layout = new StaticLayout(text, textPaint, boxWidthPix, Layout.Alignment.ALIGN_NORMAL,
                1.0f, lineSpacePix, true);

        // The bitmap is exactly the box width and the laid-out height, so it needs no crop to
        // measured text.
        Bitmap bmp = Bitmap.createBitmap(boxWidthPix, layout.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        canvas.save();
        _paint.setColor(Color.BLACK);
        layout.draw(canvas);

        Bitmap bmpRes = Bitmap.createBitmap(bmp, 0, 0, boxWidthPix, layout.getHeight());
        return bmpRes;
    }

    // converts to greyscale and pads the width to a multiple of 8
    private Bitmap bitmap_converter(Bitmap bmpSrc) {
        // Rounds width up to a multiple of 8, e.g. 100 becomes 104; the added right-hand columns
        // stay white.
        int width = ((bmpSrc.getWidth() + 7) / 8) * 8;
        Bitmap bmp = Bitmap.createBitmap(width, bmpSrc.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Zero saturation draws the source in grey; transparent source pixels show the white
        // background.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixFilter);

        canvas.drawBitmap(bmpSrc, 0, 0, paint);
        return bmp;
    }

    public void send_str(String str) {
        try {
            // Counts the GBK-encoded length, the same encoding passed to sendMsg. If GBK is
            // unsupported, nothing is counted but the string is still sent.
            CountBTData += str.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (CountBTData > 35840) {
            MessageError = "\u6253\u5370\u673a\u7f13\u5b58\u6ea2\u51fa";
            return;
        }
        wfComm.sendMsg(str, "GBK");
    }

    // sends the data in 1024-byte chunks with a pause after each
    public void send_byte(byte[] bytes, int len) {
        CountBTData += len;
        if (CountBTData > 35840) {
            MessageError = "\u6253\u5370\u673a\u7f13\u5b58\u6ea2\u51fa";
            return;
        }

        // Commands over 15360 bytes are refused after their length has already been added to the
        // count.
        if (len > 15360) {
            MessageError = "\u6307\u4ee4\u6570\u636e\u6ea2\u51fa";
            return;
        }
        int sendPos = 0;
        int sendCnt = 1024;
        int countLeft = len - sendPos;
        // Sends full 1024-byte chunks, sleeping 100 ms after each, then the remainder with a 50 ms
        // sleep; 2500 bytes goes as 1024, 1024 and 452. The calling thread blocks throughout, and
        // an interrupt only prints a stack trace.
        while (countLeft >= sendCnt) {
            byte[] tem = new byte[sendCnt];
            System.arraycopy(bytes, sendPos, tem, 0, sendCnt);
            wfComm.sndByte(tem);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendPos += sendCnt;
            countLeft -= sendCnt;
        }
        if (countLeft > 0) {
            byte[] tem = new byte[countLeft];
            System.arraycopy(bytes, sendPos, tem, 0, countLeft);
            wfComm.sndByte(tem);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the whole array in one call with no size check or pacing; used for short fixed
     * commands.
     */
    private void send_byte(byte[] bytes) {
        CountBTData += bytes.length;
        if (CountBTData > 35840) {
            MessageError = "\u6253\u5370\u673a\u7f13\u5b58\u6ea2\u51fa";
            return;
        }
        wfComm.sndByte(bytes);
    }

    /**
     * Wraps a single byte for sndByte after the same limit check.
     */
    public void send_byte(byte by) {
        CountBTData++;
        if (CountBTData > 35840) {
            MessageError = "\u6253\u5370\u673a\u7f13\u5b58\u6ea2\u51fa";
            return;
        }
        byte[] tem = new byte[1];
        tem[0] = by;
        wfComm.sndByte(tem);
    }

    /**
     * An interrupt ends the sleep early and is swallowed, clearing the thread's interrupt flag.
     */
    public void wait_ms(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Same effect as close.
     */
    protected void onDestroy() {
        wfComm.close();
    }

}
