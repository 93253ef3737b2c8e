package com.syrovia.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.data.DataBuffer;
import com.syrovia.stubs.PrinterStandIn;
import com.syrovia.testing.RealTime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The printer driver, reached as LPAPI reaches it, talking to the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrinterDriverTest {
    /**
     * Both names share a serial but differ in the second nameFor argument; the driver is expected
     * to take SPP for the first and BLE for the second.
     */
    static final String SPP_NAME = PrinterStandIn.nameFor("SV", 0, "5678");
    static final String BLE_NAME = PrinterStandIn.nameFor("SV", 4, "5678");

    Application app;
    PrinterStandIn printer;
    IDzPrinter driver;
    /**
     * Copy-on-write because the driver's threads append while the test thread reads.
     */
    final List<String> printProgress = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Declaring BLE support lets the driver take the BLE path in connectsOverBleForABleName.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        RealTime.start();
        // init must succeed before any connect; the callback registered here serves every call in
        // the test.
        driver = IDzPrinter.Factory.getInstance();
        assertTrue(driver.init(app, new IDzPrinter.IDzPrinterCallback() {
            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo info, Object param) {
            }

            @Override
            public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress address, Object data, IDzPrinter.PrintProgress progress, Object param) {
                printProgress.add(progress + " " + param);
            }

            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
            }
        }));
    }

    @After
    public void tearDown() {
        driver.quit();
        if (printer != null) printer.stop();
        RealTime.stop();
    }

    PrinterStandIn sppPrinter() throws Exception {
        printer = new PrinterStandIn(SPP_NAME, "00:11:22:33:44:55");
        // Bonded and listening over SPP at a fixed address, which the async connect in the first
        // test passes explicitly.
        printer.listenSpp(printer.bond());
        return printer;
    }

    /**
     * Each round runs up to 10 ms of main-looper tasks, where callbacks may be posted, then sleeps
     * 10 ms; after 500 rounds (about 5 s) it just returns, so callers assert the outcome
     * themselves.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void connectsOverSppByNameAndAddressSyncAndAsync() throws Exception {
        sppPrinter();
        // Set before connecting, since the info read during connect is what getPrinterInfo
        // returns.
        printer.softwareVersion = "3.1.4";
        assertTrue(driver.connectSync(SPP_NAME));
        IDzPrinter.PrinterInfo info = driver.getPrinterInfo();
        assertEquals(SPP_NAME, info.deviceName);
        assertEquals("3.1.4", info.softwareVersion);
        assertEquals("Syrovia", info.manufacturer);
        assertEquals(384, info.deviceWidth);

        driver.disconnect();
        assertTrue(driver.waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        final List<String> progress = new CopyOnWriteArrayList<>();
        // The per-call callback must see exactly Start, then Success, for this connect.
        assertTrue(driver.connect(new IDzPrinter.PrinterAddress(SPP_NAME, "00:11:22:33:44:55", IDzPrinter.AddressType.SPP),
                (p, param) -> progress.add(p.toString())));
        assertTrue(driver.waitPrinterState(IDzPrinter.PrinterState.Connected, 5000));
        assertEquals(List.of("Start", "Success"), progress);

        // An unbonded name makes the sync connect return false.
        assertFalse("a printer that is not bonded", driver.connectSync(PrinterStandIn.nameFor("SV", 0, "9999")));
    }

    @Test
    public void keepsTheLinkWhenTheExtendedReadGoesUnanswered() throws Exception {
        // the first 0x77 ends the first read; the second, which ends the extended read, is not answered
        final AtomicInteger freeBufferReplies = new AtomicInteger();
        // getAndIncrement returns 0 only on the first 0x77, so that one is answered and every
        // later 0x77 is dropped; all other types are always answered.
        sppPrinter().answers = type -> type != 0x77 || freeBufferReplies.getAndIncrement() == 0;
        assertTrue(driver.connect(SPP_NAME));
        // The wait is longer than elsewhere to leave room for the unanswered extended read before
        // Connected is reached.
        assertTrue(driver.waitPrinterState(IDzPrinter.PrinterState.Connected, 8000));
        assertEquals(SPP_NAME, driver.getPrinterInfo().deviceName);
        // Answering everything again shows that the kept link still prints a page.
        printer.answers = type -> true;
        final List<String> progress = new CopyOnWriteArrayList<>();
        assertTrue(driver.print(label(), null, (p, param) -> progress.add(p.toString())));
        await(() -> progress.contains("Success"));
        assertEquals(List.of("Start", "Success"), progress);
        assertEquals(1, printer.pages.size());
    }

    @Test
    public void connectsOverBleForABleName() throws Exception {
        printer = new PrinterStandIn(BLE_NAME, "00:13:04:33:44:55");
        BluetoothDevice device = printer.bond();
        // listenBle serves the bonded device over BLE instead of SPP.
        printer.listenBle(device);
        assertTrue(driver.connect(BLE_NAME));
        // connect returns before the link is up, so the looper is idled until the state turns
        // Connected.
        await(() -> driver.getPrinterState() == IDzPrinter.PrinterState.Connected);
        assertEquals(IDzPrinter.PrinterState.Connected, driver.getPrinterState());
        assertEquals(BLE_NAME, driver.getPrinterInfo().deviceName);
        assertTrue(printer.commands.contains(0x77));
    }

    /**
     * A 40 × 10 px white bitmap with a black block at x 8–23, y 2–5.
     */
    static Bitmap label() {
        Bitmap bitmap = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        for (int y = 2; y < 6; y++) {
            for (int x = 8; x < 24; x++) bitmap.setPixel(x, y, 0xFF000000);
        }
        return bitmap;
    }

    @Test
    public void printsABitmapInCopiesWithItsSettings() throws Exception {
        sppPrinter();
        assertTrue(driver.connectSync(SPP_NAME));
        Bundle params = new Bundle();
        // Parameters are given by their string keys here, not by the PrintParamName constants.
        params.putInt("PRINT_COPIES", 2);
        params.putInt("PRINT_DENSITY", 9);
        final List<String> progress = new CopyOnWriteArrayList<>();
        assertTrue(driver.print(label(), params, (p, param) -> progress.add(p.toString())));
        // The shared callback's "Success 2" is the wait target, while the per-call list gets a
        // single Start and Success for the whole job.
        await(() -> printProgress.contains("Success 2"));

        assertEquals(List.of("Start", "Success"), progress);
        assertEquals(2, printer.pages.size());
        for (PrinterStandIn.Page page : printer.pages) {
            assertTrue(page.ended);
            // 40 px at 8 dots per byte gives 5 bytes per line, and the 10 px height gives 10
            // lines.
            assertEquals(5, page.widthBytes);
            assertEquals(10, page.lines.size());
            assertArrayEquals(new byte[5], page.lines.get(1));
            // Pixels 8–23 fill bytes 1 and 2 completely; 0xFF reads as -1 in a Java byte.
            assertArrayEquals(new byte[] {0, -1, -1, 0, 0}, page.lines.get(2));
        }
        assertEquals(9, printer.settings[0x43]);
    }

    @Test
    public void aPrinterErrorFailsThePrint() throws Exception {
        sppPrinter();
        assertTrue(driver.connectSync(SPP_NAME));
        // The status changes only after connecting, so the connect itself succeeds; print still
        // returns true, and the failure arrives through the callback with no page printed.
        printer.status = 0x23;
        assertTrue(driver.print(label(), null));
        await(() -> printProgress.contains("Failed No_Paper"));
        assertTrue(printProgress.toString(), printProgress.contains("Failed No_Paper"));
        assertTrue(printer.pages.isEmpty());
    }

    @Test
    public void parametersAreSetAndReadBackAndDataPackagesSent() throws Exception {
        sppPrinter();
        // The factory instance is expected to implement IDzPrinter2 as well.
        IDzPrinter2 driver2 = (IDzPrinter2) driver;
        assertTrue(driver.connectSync(SPP_NAME));
        Bundle params = new Bundle();
        params.putInt("PRINT_SPEED", 4);
        params.putInt("GAP_LENGTH_01MM", 250);
        assertTrue(driver2.setPrinterParam(params));
        // setPrinterParam returns before the printer confirms, so the test waits until the
        // read-back speed shows 4.
        await(() -> driver2.getPrinterParam().printSpeed == 4);
        assertEquals(4, driver2.getPrinterParam().printSpeed);
        assertEquals(250, driver2.getPrinterParam().gapLength);
        assertEquals(250, printer.settings[0x45]);
        // a cancel ends the wait for the printer's confirmation
        // the 0x77 that follows the parameters (0x4F) confirms them: it goes unanswered
        final boolean[] sent = {false};
        // The |= latches sent[0] once a 0x4F is seen: before that everything is answered, after it
        // only 0x77 goes unanswered; e.g. 0x4F sets sent and is answered because it is not 0x77,
        // while a later 0x77 makes both sides false and is dropped.
        printer.answers = type -> !(sent[0] |= type == 0x4F) || type != 0x77;
        final List<String> progress = new CopyOnWriteArrayList<>();
        assertTrue(driver2.setPrinterParam(params, (p, param) -> progress.add(p.toString())));
        await(() -> progress.contains("Start"));
        // Cancelling the pending wait must end with Cancelled and leave the driver Connected
        // within 1 s.
        driver2.cancel(0x400);
        assertTrue(driver.waitPrinterState(IDzPrinter.PrinterState.Connected, 1000));
        assertEquals(List.of("Start", "Cancelled"), progress);
        // Full answering is restored for the raw-package part.
        printer.answers = type -> true;

        // A byte pair and a short packet go out as one ChunkList; the wait watches 0x48, the later
        // of the two.
        DataBuffer.ChunkList data = new DataBuffer.ChunkList();
        data.appendBytePair((byte) 0x47, (byte) 1);
        data.appendShortPacket((byte) 0x48, (short) 300, true);
        // Cleared so that the order check below sees only this package's commands.
        printer.commands.clear();
        assertTrue(driver2.sendDataPackage(data));
        await(() -> printer.settings[0x48] == 300);
        assertEquals(1, printer.settings[0x47]);
        assertEquals(300, printer.settings[0x48]);
        // chunks that do not fit in the printer's free buffer wait until it has room again
        printer.freeBlocks = 2;
        DataBuffer.ChunkList big = new DataBuffer.ChunkList();
        for (int i = 0; i < 3; i++) big.appendDataPacket((byte) 0x5A, new byte[600]);
        printer.commands.clear();
        assertTrue(driver2.sendDataPackage(big));
        await(() -> printer.commands.stream().filter(c -> c == 0x5A).count() == 3);
        List<Integer> order = new java.util.ArrayList<>(printer.commands);
        // Keeping only 0x5A and 0x77 and starting at the first 0x5A drops anything sent earlier; a
        // 0x77 must then sit between each pair of data packets.
        order.retainAll(List.of(0x5A, 0x77));
        assertEquals(List.of(0x5A, 0x77, 0x5A, 0x77, 0x5A), order.subList(order.indexOf(0x5A), order.size()));
    }

    @Test
    public void reconnectsAndCancelsAPrint() throws Exception {
        sppPrinter();
        assertTrue(driver.connectSync(SPP_NAME));
        driver.disconnect();
        assertTrue(driver.waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        // reconnectSync reuses the address of the earlier connection.
        assertTrue(driver.reconnectSync());
        assertEquals(IDzPrinter.PrinterState.Connected, driver.getPrinterState());

        // The print therefore stays in Printing long enough for the cancel to land.
        printer.status = 0x14; // busy: the driver keeps asking
        assertTrue(driver.print(label(), null));
        assertTrue(driver.waitPrinterState(IDzPrinter.PrinterState.Printing, 3000));
        driver.cancel();
        await(() -> printProgress.contains("Failed Cancelled"));
        assertTrue(printProgress.toString(), printProgress.contains("Failed Cancelled"));
        assertTrue(printer.pages.isEmpty());
    }
}
