/*
 * Runs one label print through the LPAPI: it lists printers, opens the first one, composes a
 * label, saves the first rendered page as a PNG, commits the job and waits for the outcome. The
 * callback and run share the printed latch and printResult. The callback writes the result and
 * then counts down, and run reads it only after await returns. Once the printer is open, the
 * finally block closes it and quits the API whether printing succeeds, fails or throws.
 */
package com.syrovia.example;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part in printing a label: find a printer, open it, compose a label, keep a picture of
 * the first page, print it and wait for the printer to finish.
 */
public final class PrintLabelExample {
    /**
     * Released once, by the first Success or Failed progress, so a later terminal report has no
     * further effect.
     */
    private final CountDownLatch printed = new CountDownLatch(1);
    /**
     * Volatile because the callback thread writes it and run reads it; it stays "no answer" when
     * no terminal progress arrives before the wait ends.
     */
    private volatile String printResult = "no answer";

    /**
     * The API is created with the object, so every instance owns one API and must be used for a
     * single run, since run quits it at the end.
     */
    private final LPAPI api = LPAPI.Factory.createInstance(new LPAPI.Callback() {
        @Override
        public void onProgressInfo(IDzPrinter.ProgressInfo info, Object param) {
        }

        @Override
        public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
        }

        @Override
        public void onPrintProgress(IDzPrinter.PrinterAddress address, Object data, IDzPrinter.PrintProgress progress, Object param) {
            // Intermediate progress values are ignored; only the two terminal outcomes end the
            // wait.
            if (progress == IDzPrinter.PrintProgress.Success || progress == IDzPrinter.PrintProgress.Failed) {
                // A failure keeps the callback's param for the log, e.g. "Failed (x)"; success
                // gives exactly "Success", the only text run counts as printed.
                printResult = progress + (progress == IDzPrinter.PrintProgress.Failed ? " (" + param + ")" : "");
                printed.countDown();
            }
        }

        @Override
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
        }
    });

    /** Runs the example; the first page is saved as pagePng. Returns whether the label was printed. */
    public boolean run(File pagePng, Bitmap logo, PrintStream out) throws Exception {
        out.println("Printers: " + api.getAllPrinters(null));
        IDzPrinter.PrinterAddress first = api.getFirstPrinter();
        // The printer is opened by its shown name, which getFirstPrinter supplies.
        if (first == null || !api.openPrinterSync(first.shownName)) {
            out.println("No printer could be opened.");
            return false;
        }
        IDzPrinter.PrinterInfo info = api.getPrinterInfo();
        out.println("Opened: " + api.getPrinterName() + ", " + info.deviceDPI + " dpi, " + info.deviceWidth
                + " dots wide, software " + info.softwareVersion + ", by " + info.manufacturer);

        try {
            // Drawing calls between startJob and endJob make up the job; its pages can be read
            // only after endJob.
            api.startJob(48, 30, 0);
            api.drawText("Syrovia label", 2, 1, 44, 5, 4);
            api.draw1DBarcode("SV-0001", LPAPI.BarcodeType.CODE128, 2, 7, 30, 10, 3);
            api.draw2DQRCode("https://syrovia.example/SV-0001", 34, 7, 12);
            api.drawRectangle(1, 20, 30, 8, 0.3);
            api.drawLine(1, 29, 47, 29, 0.3);
            api.drawBitmap(logo, 34, 20, 8, 8);
            api.endJob();

            // The first page is taken as the label's picture; an empty list would throw here,
            // inside the try, so the printer is still closed.
            List<Bitmap> pages = api.getJobPages();
            Bitmap page = pages.get(0);
            try (FileOutputStream png = new FileOutputStream(pagePng)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                page.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            out.println("Page: " + page.getWidth() + " x " + page.getHeight() + " dots, saved as " + pagePng);

            Bundle params = new Bundle();
            params.putInt("PRINT_DENSITY", 8);
            boolean committed = api.commitJobWithParam(params);
            // The await's own result is ignored; on timeout printResult keeps its default and run
            // returns false.
            printed.await(10, TimeUnit.SECONDS);
            // A job the API refused is reported as "not accepted", but the return value still
            // comes only from printResult.
            out.println("Print: " + (committed ? printResult : "not accepted"));
            return printResult.equals("Success");
        } finally {
            api.closePrinter();
            api.quit();
        }
    }
}
