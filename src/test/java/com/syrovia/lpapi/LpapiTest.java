package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.stubs.PrinterStandIn;
import com.syrovia.testing.RealTime;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Each LPAPI job, as an app calls it, with the printer stand-in bonded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LpapiTest {
    static final String NAME = PrinterStandIn.nameFor("SV", 1, "2468");
    static final String ADDRESS = "00:11:22:33:44:66";

    PrinterStandIn printer;
    LPAPI api;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before anything touches Bluetooth, so the bond and the API's
        // discovery run with BLUETOOTH_CONNECT and BLUETOOTH_SCAN held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Started before the SDK exists, so its worker threads' delayed messages and the waits of
        // up to 5000 ms below fall due in wall-clock time.
        RealTime.start();
        printer = new PrinterStandIn(NAME, ADDRESS);
        // bond() returns the device that listenSpp then serves, so the printer is both bonded and
        // reachable before LPAPI is created.
        printer.listenSpp(printer.bond());
        api = LPAPI.Factory.createInstance();
    }

    @After
    public void tearDown() {
        api.quit();
        printer.stop();
        RealTime.stop();
    }

    @Test
    public void findsBondedPrinters() {
        // With one bonded printer, getAllPrinters(null) yields exactly its name.
        assertEquals(NAME, api.getAllPrinters(null));
        assertEquals(ADDRESS, api.getFirstPrinter().macAddress);
        assertEquals(IDzPrinter.AddressType.SPP, api.getAllPrinterAddresses(null).get(0).addressType);
        // A name that matches no bonded printer gives an empty string, not null.
        assertEquals("", api.getAllPrinters("SV-90000000"));
    }

    @Test
    public void opensByNameAndAddressSyncAndAsync() {
        // Each close is followed by a wait for Disconnected because the next open expects a closed
        // link; the async opens further down return before the link is up, so they wait for
        // Connected.
        assertTrue(api.openPrinterSync(NAME));
        api.closePrinter();
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        assertTrue(api.openPrinterByAddressSync(api.getFirstPrinter()));
        api.closePrinter();
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        assertTrue(api.openPrinter(""));
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Connected, 5000));
        api.closePrinter();
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        assertTrue(api.openPrinterByAddress(new IDzPrinter.PrinterAddress(NAME, ADDRESS, IDzPrinter.AddressType.SPP)));
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Connected, 5000));
    }

    @Test
    public void reportsStateAndInfo() {
        assertFalse(api.isPrinterOpened());
        assertTrue(api.openPrinterSync(NAME));
        assertTrue(api.isPrinterOpened());
        assertEquals(IDzPrinter.PrinterState.Connected, api.getPrinterState());
        assertEquals(NAME, api.getPrinterName());
        // Manufacturer and DPI are reported once connected; 203 dpi is also the resolution that
        // inkAt and the page-size checks assume.
        assertEquals("Syrovia", api.getPrinterInfo().manufacturer);
        assertEquals(203, api.getPrinterInfo().deviceDPI);
    }

    @Test
    public void closesAndReopens() {
        assertTrue(api.openPrinterSync(NAME));
        api.closePrinter();
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        assertFalse(api.isPrinterOpened());
        // reopenPrinterSync reuses the last opened printer, so it needs no name after the close.
        assertTrue(api.reopenPrinterSync());
        assertTrue(api.isPrinterOpened());
        api.closePrinter();
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        assertTrue(api.reopenPrinter());
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Connected, 5000));
    }

    static boolean waitForPages(PrinterStandIn printer, int count) throws InterruptedException {
        for (int i = 0; i < 500 && (printer.pages.size() < count || !printer.lastPage().ended); i++) {
            Thread.sleep(10);
        }
        return printer.pages.size() == count && printer.lastPage().ended;
    }

    @Test
    public void printsABitmapWithItsParameters() throws Exception {
        assertTrue(api.openPrinterSync(NAME));
        // A 64 × 20 px all-black bitmap: 64 px at 8 dots per byte gives the 8 widthBytes checked
        // below.
        Bitmap bitmap = Bitmap.createBitmap(64, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000);
        Bundle params = new Bundle();
        // The same params apply to both bitmaps, so 2 copies of each makes 4 pages.
        params.putInt(IDzPrinter.PrintParamName.PRINT_COPIES, 2);
        params.putInt(IDzPrinter.PrintParamName.PRINT_SPEED, 3);
        Bitmap taller = Bitmap.createBitmap(64, 30, Bitmap.Config.ARGB_8888);
        taller.eraseColor(0xFF000000);
        assertTrue(api.printBitmap(bitmap, params));
        assertTrue(api.printBitmap(taller, params));
        assertTrue(waitForPages(printer, 4));
        assertEquals(8, printer.lastPage().widthBytes);
        // printed in the order asked, each copy after the other
        List<Integer> lines = new java.util.ArrayList<>();
        printer.pages.forEach(page -> lines.add(page.lines.size()));
        // Line counts follow the bitmap heights: two pages of 20 lines, then two of 30.
        assertEquals(List.of(20, 20, 30, 30), lines);
        assertEquals(3, printer.settings[0x44]);
    }

    /** Whether the page has ink at (x mm, y mm). */
    static boolean inkAt(Bitmap page, double x, double y) {
        // Converts mm to pixels at 203 dpi and reads the low (blue) byte, where a value below 128
        // counts as ink; for example 20 mm → 20 × 203 / 25.4 ≈ 159.8, rounded to pixel 160.
        return (page.getPixel((int) Math.round(x * 203 / 25.4), (int) Math.round(y * 203 / 25.4)) & 0xFF) < 128;
    }

    @Test
    public void composesALabelIntoPages() {
        // A 60 × 20 mm label; the drawing calls take millimetre coordinates, which is what the
        // inkAt samples below rely on.
        assertTrue(api.startJob(60, 20, 0));
        assertTrue(api.drawText("Syrovia", 1, 1, 38, 5, 4));
        assertTrue(api.draw1DBarcode("12345678", LPAPI.BarcodeType.CODE128, 1, 7, 25, 8, 2));
        assertTrue(api.draw2DQRCode("SV", 28, 7, 10));
        assertTrue(api.fillCircle(20, 18, 1));
        assertTrue(api.drawRoundRectangle(41, 2, 17, 12, 0.5, 3, 3));
        assertTrue(api.drawDashLine(41, 17, 59, 17, 0.5, new double[] {2, 2}, 0));
        assertTrue(api.drawRectangle(2, 16, 10, 3, 1));
        api.endJob();
        List<Bitmap> pages = api.getJobPages();
        assertEquals(1, pages.size());
        Bitmap page = pages.get(0);
        // 60 × 203 / 25.4 ≈ 479.5 px rounds to 480; the delta of 1 lets the renderer round the
        // other way.
        assertEquals(Math.round(60 * 203 / 25.4f), page.getWidth(), 1);
        // the circle is centred on (20 mm, 18 mm)
        assertTrue(inkAt(page, 20, 18));
        // 21.5 mm lies 1.5 mm from the centre, beyond the 1 mm radius, so no ink.
        assertFalse(inkAt(page, 21.5, 18));
        // a 0.5 mm pen with 3 mm corners
        assertTrue(inkAt(page, 49.5, 2.1));
        // The top edge is at y = 2 mm, and the 0.5 mm pen covers 1.75 to 2.25 mm, so y = 3.2 mm is
        // in the unfilled interior.
        assertFalse(inkAt(page, 49.5, 3.2));
        // (41.4, 2.4) sits in the top-left corner, where the 3 mm radius curves the outline away.
        assertFalse(inkAt(page, 41.4, 2.4));
        // 2 mm dashes, 2 mm gaps
        assertTrue(inkAt(page, 42, 17.1));
        // The dash line starts at x = 41 mm, so with 2 mm on and 2 mm off, ink spans 41–43 and
        // 45–47 mm and 44 mm falls in a gap.
        assertFalse(inkAt(page, 44, 17.1));
        assertTrue(inkAt(page, 46, 17.1));
        // a 1 mm pen is centred on the rectangle's outline
        assertTrue(inkAt(page, 12.2, 17.5));
        // The right edge is at 2 + 10 = 12 mm, so the 1 mm pen spans 11.5 to 12.5 mm, and 10.8 mm
        // is inside the unfilled box.
        assertFalse(inkAt(page, 10.8, 17.5));
        // The bottom edge is at 16 + 3 = 19 mm, and the pen covers 18.5 to 19.5 mm.
        assertTrue(inkAt(page, 7, 19.3));
    }

    @Test
    public void commitsAJobToThePrinter() throws Exception {
        assertTrue(api.openPrinterSync(NAME));
        // A 40 × 15 mm job, which commitJobWithParam sends to the printer with density 12.
        assertTrue(api.startJob(40, 15, 0));
        assertTrue(api.drawRectangle(0, 0, 40, 15, 1));
        assertTrue(api.draw1DBarcode("SV-12", LPAPI.BarcodeType.CODE128, 4, 3, 32, 9, 0));
        Bundle params = new Bundle();
        params.putInt(IDzPrinter.PrintParamName.PRINT_DENSITY, 12);
        assertTrue(api.commitJobWithParam(params));
        assertTrue(waitForPages(printer, 1));
        assertEquals(12, printer.settings[0x43]);
        PrinterStandIn.Page received = printer.lastPage();
        // 15 × 203 / 25.4 ≈ 119.9, so about 120 lines, give or take one.
        assertEquals(Math.round(15 * 203 / 25.4f), received.lines.size(), 1);
        // the barcode reads back from the dots the printer received
        Bitmap dots = Bitmap.createBitmap(received.widthBytes * 8, received.lines.size(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < dots.getHeight(); y++) {
            for (int x = 0; x < dots.getWidth(); x++) {
                // Unpacks each 1-bit line MSB first: pixel x is bit (0x80 >> x % 8) of byte x / 8,
                // so x = 10 tests mask 0x20 of byte 1; set bits become black.
                dots.setPixel(x, y, (received.lines.get(y)[x / 8] & (0x80 >> x % 8)) != 0 ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        assertEquals("SV-12", LabelCanvasTest.read(dots));
    }

    @Test
    public void registersItselfWithAWebView() {
        WebView webView = new WebView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // Creating the instance with a WebView is expected to turn JavaScript on and to register
        // the instance itself under the name DzLPAPI.
        LPAPI bridged = LPAPI.Factory.createInstance(webView, null);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(bridged, shadowOf(webView).getJavascriptInterface("DzLPAPI"));
    }

    @Test
    public void aPrinterThatIsNotThereDoesNotOpen() {
        assertFalse(api.openPrinterSync(PrinterStandIn.nameFor("SV", 1, "1357")));
        assertFalse(api.isPrinterOpened());
        // Even without a connection, getPrinterInfo returns an object rather than null.
        assertNotNull(api.getPrinterInfo());
    }
}
