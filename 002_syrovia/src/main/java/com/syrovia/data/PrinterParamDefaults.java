/*
 * Builds printer parameter sets from a single default template created when the class loads.
 * createParams() works on a clone of the template and, when given an address, fills in the device
 * address, its type and its shown name. It then takes the printer DPI from what DeviceNameParser
 * reads out of that name. With a null address, the clone keeps every default.
 */
package com.syrovia.data;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.printer.PrinterRes;

/**
 * 打印机参数缺省值
 */
public final class PrinterParamDefaults
{
    /**
     * These three arrays are passed into the template once.
     */
    private static int[] supportedCommands = { 2, 3, 0 };
    private static int[] supportedLanguages = { 22, 12 };
    private static int[] supportedFormats = { 17, 1 };

    private static IDzPrinter2.PrinterParam defaultParam = new IDzPrinter2.PrinterParam(//
            2,
            "DPXX-XXXXXXXX",
            "2.0",
            "2.0.20160118",
            "",
            0,
            com.syrovia.barcode.writer.BarcodeWriter.getIntResource( PrinterRes.imageWidth, 203 ),
            com.syrovia.barcode.writer.BarcodeWriter.getIntResource( PrinterRes.lineWidth, 384 ),
            5,
            15,
            5,
            2,
            5,
            2,
            300,
            0,
            15,
            17,
            supportedCommands,
            supportedLanguages,
            supportedFormats,
            "",
            "",
            "",
            0,
            0,
            0,
            0,
            0
    );

    public static IDzPrinter2.PrinterParam createParams( IDzPrinter.PrinterAddress addr )
    {
        // The clone is changed, not defaultParam, so repeated calls start from the same defaults.
        IDzPrinter2.PrinterParam param = defaultParam.clone();
        if( addr != null )
        {
            param.deviceAddress = addr.macAddress;
            param.deviceAddrType = IDzPrinter.AddressType.value( addr.addressType );
            param.deviceName = addr.shownName;

            com.syrovia.bluetooth.DeviceNameParser.DeviceInfo printer = new com.syrovia.bluetooth.DeviceNameParser.DeviceInfo();
            // The name just copied from the address is parsed into a fresh DeviceInfo, and only
            // its dpi is kept.
            com.syrovia.bluetooth.DeviceNameParser.parse( param.deviceName, printer );
            param.printerDPI = printer.dpi;
        }
        return param;
    }
}
