package com.syrovia.lpapi;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.BitmapProvider;
import com.syrovia.view.MainThreadHandler;

public class LPAPI {

    /**
     * Get a single instance
     * @return
     */
    public static LPAPI getApi(){return getApi(null);};

    /**
     * Get a single instance
     * @param cb
     *
     * @return
     */
    public static LPAPI getApi(Callback cb){
        // Only the first call builds the instance and registers its callback. Later cb arguments
        // are ignored, and a first call to getApi() registers a null callback.
        if(sApi==null){
            sApi = new LPAPI(cb);
        }
        return sApi;
    };

    //Singleton instance of LPAPI
    private static LPAPI sApi = null;

    /**
     * printer
     */
    protected final IDzPrinter mPrinter;

    /**
     * bitmap
     */
    protected final BitmapProvider mBitmapProvider;

    /**
     * callback event
     */
    public interface Callback extends IDzPrinter.IDzPrinterCallback{

    }

    /**
     * Print parameter list;
     */
    public interface PrintParamName extends IDzPrinter.PrintParamName {}

    /**
     * These extend the printer's parameter names and values, so callers can use them without
     * referring to IDzPrinter.
     */
    public interface PrintParamValue extends IDzPrinter.PrintParamValue {}

    /**
     * The callback passed here is the one handed to the printer's init, with null as the first
     * argument.
     */
    protected LPAPI(final Callback cb){
        MainThreadHandler.getMainHandler();
        mPrinter = IDzPrinter.Factory.getInstance();
        mBitmapProvider = new BitmapHolder(mPrinter);
        mPrinter.init(null, cb);
    }

    /**
     * Connect to printer
     * @param device
     * @return
     */
    public boolean openPrinter(BluetoothDevice device) {
        return mPrinter.connect(device);
    }

    /**
     * Get the current status of the printer
     * @return
     */
    public IDzPrinter.PrinterState getPrinterState(){
        return mPrinter.getPrinterState();
    }

    /**
     * Disconnect printer
     */
    @JavascriptInterface
    public void closePrinter() {
        mPrinter.disconnect();
    }

    /**
     * Print a bitmap with the given print parameters.
     * @param data
     * @param printParam
     */
    public boolean printBitmap(Bitmap data, Bundle printParam) {
        // The Bundle is passed through unchanged, and the printer's result is returned.
        return mPrinter.print(data, printParam);
    }

}
