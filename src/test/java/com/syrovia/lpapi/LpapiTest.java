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
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RealTime.start();
        printer = new PrinterStandIn(NAME, ADDRESS);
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
        assertEquals(NAME, api.getAllPrinters(null));
        assertEquals(ADDRESS, api.getFirstPrinter().macAddress);
        assertEquals(IDzPrinter.AddressType.SPP, api.getAllPrinterAddresses(null).get(0).addressType);
        assertEquals("", api.getAllPrinters("SV-90000000"));
    }

    @Test
    public void opensByNameAndAddressSyncAndAsync() {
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
        assertEquals("Syrovia", api.getPrinterInfo().manufacturer);
        assertEquals(203, api.getPrinterInfo().deviceDPI);
    }

    @Test
    public void closesAndReopens() {
        assertTrue(api.openPrinterSync(NAME));
        api.closePrinter();
        assertTrue(api.waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        assertFalse(api.isPrinterOpened());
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
        Bitmap bitmap = Bitmap.createBitmap(64, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000);
        Bundle params = new Bundle();
        params.putInt(IDzPrinter.PrintParamName.PRINT_COPIES, 2);
        params.putInt(IDzPrinter.PrintParamName.PRINT_SPEED, 3);
        assertTrue(api.printBitmap(bitmap, params));
        assertTrue(waitForPages(printer, 2));
        assertEquals(8, printer.lastPage().widthBytes);
        assertEquals(20, printer.lastPage().lines.size());
        assertEquals(3, printer.settings[0x44]);
    }

    @Test
    public void composesALabelIntoPages() {
        assertTrue(api.startJob(40, 20, 0));
        assertTrue(api.drawText("Syrovia", 1, 1, 38, 5, 4));
        assertTrue(api.draw1DBarcode("12345678", LPAPI.BarcodeType.CODE128, 1, 7, 25, 8, 2));
        assertTrue(api.draw2DQRCode("SV", 28, 7, 10));
        assertTrue(api.fillCircle(20, 18, 1));
        api.endJob();
        List<Bitmap> pages = api.getJobPages();
        assertEquals(1, pages.size());
        Bitmap page = pages.get(0);
        assertEquals(Math.round(40 * 203 / 25.4f), page.getWidth(), 1);
        // the circle is centred on (20 mm, 18 mm)
        assertTrue((page.getPixel(Math.round(20 * 203 / 25.4f), Math.round(18 * 203 / 25.4f)) & 0xFF) < 128);
        assertTrue((page.getPixel(Math.round(21.5f * 203 / 25.4f), Math.round(18 * 203 / 25.4f)) & 0xFF) > 128);
    }

    @Test
    public void commitsAJobToThePrinter() throws Exception {
        assertTrue(api.openPrinterSync(NAME));
        assertTrue(api.startJob(30, 10, 0));
        assertTrue(api.drawRectangle(0, 0, 30, 10, 1));
        Bundle params = new Bundle();
        params.putInt(IDzPrinter.PrintParamName.PRINT_DENSITY, 12);
        assertTrue(api.commitJobWithParam(params));
        assertTrue(waitForPages(printer, 1));
        assertEquals(12, printer.settings[0x43]);
        assertEquals(Math.round(10 * 203 / 25.4f), printer.lastPage().lines.size(), 1);
    }

    @Test
    public void registersItselfWithAWebView() {
        WebView webView = new WebView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        LPAPI bridged = LPAPI.Factory.createInstance(webView, null);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(bridged, shadowOf(webView).getJavascriptInterface("DzLPAPI"));
    }

    @Test
    public void aPrinterThatIsNotThereDoesNotOpen() {
        assertFalse(api.openPrinterSync(PrinterStandIn.nameFor("SV", 1, "1357")));
        assertFalse(api.isPrinterOpened());
        assertNotNull(api.getPrinterInfo());
    }
}
