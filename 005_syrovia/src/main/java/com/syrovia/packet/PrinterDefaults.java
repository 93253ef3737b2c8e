/*
 * Builds printer parameter objects from one static template: each call to settingsFor starts from
 * a copy of it and overwrites the device-specific fields from a printer address.
 */
package com.syrovia.packet;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.DzPrinterTypes;
import com.syrovia.printer.IDzPrinter;

@SuppressWarnings("WeakerAccess")
public final class PrinterDefaults {

    private static int[] supportedTypes = new int[] { 2, 3, 0 };
    private static int[] defaultSizes = { 22, 12 };
    private static int[] offsetTable = { 17, 1 };

    /**
     * Shared template; settingsFor does not assign to it, so every caller starts from the same
     * values.
     */
    private static DzPrinterTypes.PrinterParam settings = new DzPrinterTypes.PrinterParam(
            2,
            "DPXX-XXXXXXXX",
            "2.0",
            "2.0.20160118",
            "",
            0,
            203, 384,
            5, 15,
            (int) (0.5 * 10), 2,
            (int) (0.5 * 10), 2, 300,
            0, 15,
            17,
            supportedTypes,
            defaultSizes,
            offsetTable,
            "", "", "", 0, 0, 0, 0);

    /**
     * Fills the object returned by settings.copy(). A null address returns it with the template
     * values unchanged.
     */
    public static DzPrinterTypes.PrinterParam settingsFor(IDzPrinter.PrinterAddress address) {
        DzPrinterTypes.PrinterParam ps = settings.copy();
        if (address != null) {
            ps.deviceAddress = address.macAddress;
            ps.deviceAddrType = DzPrinterTypes.PrinterHelper.getPacketSize(address.addressType);
            ps.deviceName = address.shownName;
            BluetoothUtils.PrinterOptions options = new BluetoothUtils.PrinterOptions();
            // parseConnectionType reads the device name into options, and the width it sets is
            // stored as printerDPI.
            BluetoothUtils.parseConnectionType(ps.deviceName, options);
            ps.printerDPI = options.width;
        }
        return ps;
    }

}
