/*
 * Robolectric test that grants the Bluetooth permissions, bonds a PrinterStandIn that listens for
 * SPP connections, and runs PrintLabelExample with a solid black 16 × 16 logo. It then reports
 * what the printer received and asserts that the example reported success.
 */
package com.syrovia.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;

import com.syrovia.stubs.PrinterStandIn;
import com.syrovia.testing.RealTime;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs PrintLabelExample with Robolectric as the host and the printer stand-in bonded as a
 * Bluetooth printer: mvn test -Dtest=PrintLabelExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintLabelExampleRunner {
    @Test
    public void printsALabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the example runs so its Bluetooth connect and scan calls are permitted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RealTime.start();
        PrinterStandIn printer = new PrinterStandIn(PrinterStandIn.nameFor("SV", 0, "0001"), "00:11:22:33:44:01");
        printer.listenSpp(printer.bond());

        Bitmap logo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFF000000);
        File png = new File("target/example-label.png");
        boolean ok = new PrintLabelExample().run(png, logo, System.out);

        PrinterStandIn.Page page = printer.lastPage();
        // Width in dots is widthBytes × 8, e.g. 48 bytes give 384 dots; when no page arrived, 0 ×
        // 0 is printed.
        System.out.println("The printer received " + printer.pages.size() + " page(s); the last is "
                + (page == null ? 0 : page.widthBytes * 8) + " x " + (page == null ? 0 : page.lines.size())
                + " dots, printed at density " + printer.settings[0x43]);
        // The printer and RealTime are stopped before the assertion so they are shut down even
        // when it fails.
        printer.stop();
        RealTime.stop();
        assertTrue(ok);
    }
}
