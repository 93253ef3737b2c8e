/*
 * Draws real pages through the label canvas in Robolectric's native graphics mode and checks the
 * pixels: ink counts inside and outside regions, the bounding box of the ink, and zxing decoding
 * of every barcode type. Each test builds pages through the page helper, which runs one full job
 * with one page and returns that page's bitmap. A fresh canvas is made before every test, but the
 * orientation and alignment a test sets carry over to its later pages. The decode helper reduces a
 * page to pure black and white before zxing sees it, so each code must be readable at one bit per
 * dot.
 */
package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The label canvas drawing real pages, checked pixel by pixel and with zxing's readers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelCanvasTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    IAtBitmap canvas;

    @Before
    public void setUp() {
        canvas = IAtBitmap.Factory.createInstance();
    }

    /** A page of the given size in pixels, with what draw does on it. */
    Bitmap page(int width, int height, Runnable draw) {
        // Pixel units with no offsets, so draw coordinates are page pixels; every call must return
        // OK, so a broken job fails here rather than as a blank page.
        assertEquals(IAtBitmap.ResultCode.OK, canvas.startJob(width, height, 0, 0, IAtBitmap.LabelScaleUnit.PIXEL, null));
        assertEquals(IAtBitmap.ResultCode.OK, canvas.startPage());
        draw.run();
        assertEquals(IAtBitmap.ResultCode.OK, canvas.endPage());
        assertEquals(IAtBitmap.ResultCode.OK, canvas.endJob());
        List<Bitmap> pages = new ArrayList<>();
        assertEquals(IAtBitmap.ResultCode.OK, canvas.getJobPages(pages));
        // One startPage and endPage pair must yield exactly one bitmap.
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    static boolean dark(Bitmap page, int x, int y) {
        return dark(page, x, y, 128);
    }

    static boolean dark(Bitmap page, int x, int y, int level) {
        int c = page.getPixel(x, y);
        // Compares the sum of the three channels with three times the level, so a pixel is dark
        // when its mean is below the level; alpha is ignored, and a 128 grey is light at the
        // default level.
        return ((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF) < 3 * level;
    }

    /**
     * Bounds are half-open: columns left to right - 1 and rows top to bottom - 1.
     */
    static int darkIn(Bitmap page, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (dark(page, x, y)) n++;
            }
        }
        return n;
    }

    /** The smallest box holding every dark pixel: {left, top, right, bottom}. */
    static int[] inkBox(Bitmap page) {
        // The box starts inverted, so a page without ink comes back with left greater than right;
        // right and bottom are the last dark column and row themselves, unlike darkIn's exclusive
        // bounds.
        int[] box = {page.getWidth(), page.getHeight(), -1, -1};
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (dark(page, x, y)) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    static String read(Bitmap page) throws Exception {
        return read(page, false);
    }

    static String read(Bitmap page, boolean fullAscii39) throws Exception {
        // Code39Reader(false, true) reads without a check digit and in full ASCII mode, which the
        // extended Code 39 type needs; all other codes go through MultiFormatReader.
        return decode(page, fullAscii39 ? new com.google.zxing.oned.Code39Reader(false, true) : new MultiFormatReader()).getText();
    }

    static com.google.zxing.Result decode(Bitmap page, com.google.zxing.Reader reader) throws Exception {
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        for (int i = 0; i < pixels.length; i++) { // one bit a dot, as the printer prints it: grey 192 or darker
            // Level 193 makes a mean of 192 count as dark, which matches the threshold in the
            // comment above.
            pixels[i] = dark(page, i % page.getWidth(), i / page.getWidth(), 193) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels)));
        // An unreadable page makes zxing throw, which fails the test rather than returning text.
        return reader.decode(image, hints);
    }

    @Test
    public void textIsDrawnInEveryStyleAndWraps() {
        int[] styles = {IAtBitmap.FontStyle.REGULAR, IAtBitmap.FontStyle.BOLD, IAtBitmap.FontStyle.ITALIC,
                IAtBitmap.FontStyle.BOLDITALIC, IAtBitmap.FontStyle.UNDERLINE, IAtBitmap.FontStyle.STRIKEOUT};
        int[] ink = new int[styles.length];
        for (int i = 0; i < styles.length; i++) {
            final int style = styles[i];
            // Draws "Label" at size 30 in a 280 by 40 area at 10,10; a return of 0 means success.
            Bitmap page = page(300, 60, () -> assertEquals(0, canvas.drawText("Label", 10, 10, 280, 40, 30, style)));
            ink[i] = darkIn(page, 0, 0, 300, 60);
            assertTrue("style " + style, ink[i] > 50);
            // The area ends at x 290 and y 50, so ink in the last eight columns or in the rows
            // from 52 down would mean the style spilled out of it.
            assertEquals(0, darkIn(page, 0, 52, 300, 60) + darkIn(page, 292, 0, 300, 60));
        }
        assertTrue("bold is heavier", ink[1] > ink[0]);

        // text too long for its width wraps; with labels on, the lines after "Name:" are indented
        String text = "Name:abcdefghijklmnopqrstuvwxyz";
        // The last argument turns on the label indent.
        Bitmap plain = page(200, 200, () -> canvas.drawText(text, 0, 0, 200, 200, 24, 0, false));
        Bitmap labelled = page(200, 200, () -> canvas.drawText(text, 0, 0, 200, 200, 24, 0, true));
        int[] box = inkBox(plain);
        // At size 24, ink more than 40 pixels tall means at least two lines.
        assertTrue("two lines or more", box[3] - box[1] > 40);
        // Rows 32 to 55 hold the second line, and the leftmost ink there gives its indent.
        int plainIndent = inkBox(Bitmap.createBitmap(plain, 0, 32, 200, 24))[0];
        int labelIndent = inkBox(Bitmap.createBitmap(labelled, 0, 32, 200, 24))[0];
        assertTrue(plainIndent + " < " + labelIndent, plainIndent < 5 && labelIndent > 40);

        // rich text: "\\b" turns bold on for what follows and is not drawn itself
        Bitmap rich = page(300, 60, () -> assertEquals(0, canvas.drawRichText("HHHH\\bHHHH", 0, 0, 300, 60, 30, 0)));
        int[] richBox = inkBox(rich);
        int middle = (richBox[0] + richBox[2]) / 2;
        // The bold right half must carry over 1.1 times the ink of the left half; 11 / 10 keeps
        // the arithmetic in ints.
        assertTrue(darkIn(rich, middle, 0, richBox[2] + 1, 60) > darkIn(rich, richBox[0], 0, middle, 60) * 11 / 10);
    }

    @Test
    public void everyBarcodeTypeReadsBackToItsText() throws Exception {
        // Columns: type, input text, and what zxing reads back. The third column gains a check
        // digit where the input lacks one, loses the Codabar start and stop characters, and gives
        // the ISBN as its 13-digit form.
        Object[][] codes = {
                {IAtBitmap.BarcodeType1D.UPC_A, "01234567890", "012345678905"},
                {IAtBitmap.BarcodeType1D.UPC_E, "0123456", "01234565"},
                {IAtBitmap.BarcodeType1D.EAN13, "690123456789", "6901234567892"},
                {IAtBitmap.BarcodeType1D.EAN8, "1234567", "12345670"},
                {IAtBitmap.BarcodeType1D.CODE39, "SYROVIA-39", "SYROVIA-39"},
                {IAtBitmap.BarcodeType1D.ITF25, "12345678", "12345678"},
                {IAtBitmap.BarcodeType1D.CODABAR, "A123456A", "123456"},
                {IAtBitmap.BarcodeType1D.CODE93, "CODE-93", "CODE-93"},
                {IAtBitmap.BarcodeType1D.CODE128, "Syrovia 128", "Syrovia 128"},
                {IAtBitmap.BarcodeType1D.ISBN, "0-306-40615-2", "9780306406157"},
                {IAtBitmap.BarcodeType1D.ECODE39, "Full ascii", "Full ascii"},
        };
        // an area narrower than the code keeps one dot a module, as a printer prints it
        for (Object[] code : codes) {
            final int type = (Integer) code[0];
            // The code is drawn in a 40 by 120 area at 120,20, which is narrower than the code
            // needs.
            Bitmap page = page(800, 160, () -> assertEquals(0, canvas.draw1DBarcode((String) code[1], type, 120, 20, 40, 120, 0)));
            assertEquals("type " + type, code[2], read(page, type == IAtBitmap.BarcodeType1D.ECODE39));
        }
        Bitmap qr = page(300, 300, () -> assertEquals(0, canvas.draw2DQRCode("https://syrovia.example/label", 50, 50, 200)));
        assertEquals("https://syrovia.example/label", read(qr));
        Bitmap pdf = page(400, 300, () -> assertEquals(0, canvas.draw2DPdf417("PDF 417 text", 50, 50, 300, 200)));
        assertEquals("PDF 417 text", read(pdf));
        // MultiFormatReader could match other formats, so the format is checked as well as the
        // text.
        assertEquals(com.google.zxing.BarcodeFormat.PDF_417, decode(pdf, new MultiFormatReader()).getBarcodeFormat());
    }

    @Test
    public void writersWorkOnTheirOwn() throws Exception {
        com.syrovia.lpapi.helper.EncodeHelper helper = new com.syrovia.lpapi.helper.EncodeHelper("Syrovia PDF417");
        // The bitmap is framed in white so the reader has quiet zones around the code.
        helper.setBarcodeFormat(43);
        assertEquals("Syrovia PDF417", read(framed(helper.encodeAsBitmap(300, 90))));
        com.syrovia.lpapi.helper.EncodeHelper auto = new com.syrovia.lpapi.helper.EncodeHelper("12345670");
        auto.setBarcodeFormat(IAtBitmap.BarcodeType1D.AUTO);
        // AUTO picks the format from the content, and the eight digits "12345670" become EAN-8.
        assertEquals(com.google.zxing.BarcodeFormat.EAN_8, auto.getmBarcodeFormat());
        // UPC-E keeps number system 0 or 1 and replaces any other first digit with 0
        assertEquals("1234567", new com.syrovia.lpapi.helper.EncodeHelper("1234567").setBarcodeFormat(21));
        assertEquals("0234567", new com.syrovia.lpapi.helper.EncodeHelper("9234567").setBarcodeFormat(21));
        // Codabar gets start and stop characters of one set; one Codabar character auto-detects as Code 39
        com.syrovia.lpapi.helper.EncodeHelper codabar = new com.syrovia.lpapi.helper.EncodeHelper("123456");
        codabar.setBarcodeFormat(26);
        // Bare digits get Codabar start and stop characters added, and the digits read back
        // unchanged.
        assertEquals("123456", read(framed(codabar.encodeAsBitmap(300, 60))));
        com.syrovia.lpapi.helper.EncodeHelper one = new com.syrovia.lpapi.helper.EncodeHelper("A");
        one.setBarcodeFormat(IAtBitmap.BarcodeType1D.AUTO);
        assertEquals(com.google.zxing.BarcodeFormat.CODE_39, one.getmBarcodeFormat());
        com.syrovia.lpapi.helper.EncodeHelper guarded = new com.syrovia.lpapi.helper.EncodeHelper("B1234B");
        // Matching Codabar guard letters at both ends make AUTO choose Codabar.
        guarded.setBarcodeFormat(IAtBitmap.BarcodeType1D.AUTO);
        assertEquals(com.google.zxing.BarcodeFormat.CODABAR, guarded.getmBarcodeFormat());

        // ITF-14 gets its check digit before zxing encodes it
        com.syrovia.barcode.writer.EncodeResult itf = new com.syrovia.barcode.writer.OneDimWriter(
                com.syrovia.codec.BarcodeFormat.ITF_14, null).encode("1234567890123", 0, 0);
        Bitmap code = com.syrovia.barcode.writer.BarcodeWriter.toBitmap(itf.matrix);
        Bitmap tall = Bitmap.createBitmap(code.getWidth() + 80, 40, Bitmap.Config.ARGB_8888);
        tall.eraseColor(0xFFFFFFFF);
        // Only the top row of the matrix is stretched to 30 pixels high, with 40 pixels of white
        // on each side as quiet zone.
        new android.graphics.Canvas(tall).drawBitmap(code, new android.graphics.Rect(0, 0, code.getWidth(), 1),
                new android.graphics.Rect(40, 5, 40 + code.getWidth(), 35), null);
        // The reader returns all fourteen digits, with 1 as the appended check digit.
        assertEquals("12345678901231", read(tall));
    }

    private static Bitmap framed(Bitmap code) {
        // Adds a white margin of 20 pixels on every side.
        Bitmap page = Bitmap.createBitmap(code.getWidth() + 40, code.getHeight() + 40, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xFFFFFFFF);
        new android.graphics.Canvas(page).drawBitmap(code, 20, 20, null);
        return page;
    }

    @Test
    public void shapesLeaveInkWhereDrawnAndNowhereElse() {
        // The arguments are left, top, width, height and pen width, so the box runs from 40 to 160
        // on both axes.
        Bitmap rect = page(200, 200, () -> canvas.drawRectangle(40, 40, 120, 120, 4));
        // The top edge is 120 pixels wide and 4 thick, 480 dark pixels, comfortably over 400.
        assertTrue(darkIn(rect, 40, 40, 160, 44) > 400);
        // The interior and everything outside the box stay white, so the pen lies within the box.
        assertEquals(0, darkIn(rect, 50, 50, 150, 150) + darkIn(rect, 0, 0, 200, 36) + darkIn(rect, 0, 164, 200, 200));

        Bitmap round = page(200, 200, () -> canvas.drawRoundRectangle(40, 40, 120, 120, 30, 30, 4));
        assertTrue(darkIn(round, 80, 40, 120, 44) > 100);
        // A corner radius of 30 leaves the 6 by 6 corner square empty.
        assertEquals("corners are cut", 0, darkIn(round, 40, 40, 46, 46));

        // The bounding box is 40 to 160 across and 60 to 140 down; the top of the curve at x 100
        // has ink, while the cut corner and the middle stay white.
        Bitmap ellipse = page(200, 200, () -> canvas.drawEllipse(40, 60, 120, 80, 3));
        assertTrue(darkIn(ellipse, 95, 60, 105, 64) > 0);
        assertEquals(0, darkIn(ellipse, 40, 60, 55, 70) + darkIn(ellipse, 70, 80, 130, 120));

        // Centre 100,100 and radius 60: point 130,130 lies about 42 from the centre, so it is
        // filled, and 10,10 lies outside.
        Bitmap filled = page(200, 200, () -> canvas.drawFillEllipse(100, 100, 60));
        assertTrue(dark(filled, 130, 130));
        assertFalse(dark(filled, 10, 10));

        Bitmap line = page(200, 40, () -> canvas.drawLine(10, 20, 190, 20, 4));
        // Every pixel from x 10 to 189 in rows 20 to 23 is dark, 180 × 4 = 720, and nothing lies
        // outside those rows.
        assertEquals(180 * 4, darkIn(line, 10, 20, 190, 24)); // the pen lies inside, below y = 20
        assertEquals(0, darkIn(line, 0, 0, 200, 20) + darkIn(line, 0, 24, 200, 40));

        // Dashes and gaps are 20 pixels each from x 0: x 10 falls in the first dash, x 30 in the
        // first gap and x 50 in the second dash.
        Bitmap dashes = page(200, 40, () -> canvas.drawDashLine(0, 20, 200, 20, 4, 20, 20));
        assertTrue(dark(dashes, 10, 20));
        assertFalse(dark(dashes, 30, 20));
        assertTrue(dark(dashes, 50, 20));
    }

    @Test
    public void orientationAndAlignmentPlaceAnItem() {
        Bitmap flat = page(300, 300, () -> canvas.drawText("HHHHHHHH", 50, 50, 200, 40, 30, 0));
        // The orientation stays set for every later item until it is changed.
        canvas.setItemOrientation(90);
        // The area is given as 40 wide by 200 tall, to fit the turned text.
        Bitmap turned = page(300, 300, () -> canvas.drawText("HHHHHHHH", 50, 50, 40, 200, 30, 0));
        int[] a = inkBox(flat), b = inkBox(turned);
        // Flat text is over twice as wide as it is tall, and turned text is over twice as tall as
        // it is wide.
        assertTrue(a[2] - a[0] > 2 * (a[3] - a[1]));
        assertTrue(b[3] - b[1] > 2 * (b[2] - b[0]));

        canvas.setItemOrientation(0);
        canvas.setItemHorizontalAlignment(IAtBitmap.ItemAlignment.RIGHT);
        int[] right = inkBox(page(300, 60, () -> canvas.drawText("H", 0, 0, 300, 60, 30, 0)));
        canvas.setItemHorizontalAlignment(IAtBitmap.ItemAlignment.CENTER);
        int[] centre = inkBox(page(300, 60, () -> canvas.drawText("H", 0, 0, 300, 60, 30, 0)));
        // With right alignment the ink ends past x 280 and starts after x 250.
        assertTrue(right[2] > 280 && right[0] > 250);
        // With centre alignment the middle of the ink lies within 10 pixels of 150.
        assertTrue(Math.abs((centre[0] + centre[2]) / 2 - 150) < 10);
    }

    @Test
    public void imagesComeFromFileBitmapAndStream() throws Exception {
        Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFF000000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = dir.newFile("square.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }
        // A file path, a Bitmap and a PNG stream each draw the same black square into a 40 by 40
        // area.
        Bitmap page = page(300, 100, () -> {
            assertEquals(0, canvas.drawImage(file.getAbsolutePath(), 10, 10, 40, 40));
            assertEquals(0, canvas.drawBitmap(square, 110, 10, 40, 40));
            assertEquals(0, canvas.drawBitmap(new ByteArrayInputStream(png.toByteArray()), 210, 10, 40, 40));
        });
        for (int x : new int[] {30, 130, 230}) {
            assertTrue(dark(page, x, 30));
        }
        // x 80 lies between the first two areas, so no image spreads past its area.
        assertFalse(dark(page, 80, 30));
    }

    @Test
    public void errorsGiveTheDefinedResultCodes() {
        // Unit 7 is not a valid unit, so the job is refused.
        assertEquals(IAtBitmap.ResultCode.PARAM_ERROR, canvas.startJob(100, 100, 0, 0, 7, null));
        assertEquals(IAtBitmap.ResultCode.OK, canvas.startJob(100, 100, 0, 0, 0, null));
        // Pages are not ready until endJob has run.
        assertEquals(IAtBitmap.ResultCode.PRINTDATANOTREADY, canvas.getJobPages(new ArrayList<>()));
        // Text of only spaces is refused instead of drawing an empty item.
        assertEquals(IAtBitmap.ResultCode.PARAM_ERROR, canvas.drawText("  ", 0, 0, 50, 20, 10, 0));
        // Two bytes are not an image, so the stream is refused as an invalid file.
        assertEquals(IAtBitmap.ResultCode.INVALID_FILE, canvas.drawBitmap(new ByteArrayInputStream(new byte[] {1, 2}), 0, 0, 10, 10));
        // Aborting drops the open job, so the next startJob succeeds.
        canvas.abortJob();
        assertEquals(IAtBitmap.ResultCode.OK, canvas.startJob(100, 100, 0, 0, 0, null));
        // endJob without any startPage reports that there is no print data.
        assertEquals("a job without pages", IAtBitmap.ResultCode.NOPRINTDATA, canvas.endJob());
        // drawing outside a job opens one with the last settings, and ending the page ends it
        assertEquals(IAtBitmap.ResultCode.OK, canvas.drawLine(0, 50, 100, 50, 2));
        assertEquals(IAtBitmap.ResultCode.OK, canvas.endPage());
        List<Bitmap> pages = new ArrayList<>();
        assertEquals(IAtBitmap.ResultCode.OK, canvas.getJobPages(pages));
        // The implicit job reuses the 100-pixel width from the last startJob.
        assertEquals(100, pages.get(0).getWidth());
    }
}
