/*
 * Builds printer parameter objects from one default that is set up in a static block. buildParam
 * clones that default. When a device is given, it overwrites the clone's address, address type and
 * name, then sets the printer DPI by parsing the device name.
 */
package com.syrovia.data;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

public final class PrinterParamFactory {
    private final static int EXT_FIELD_TYPE_SERIAL = 2;
    private final static int EXT_FIELD_TYPE_DATE = 3;

    /**
     * Extension field types, passed with fieldWidths and fieldIndexes when the default parameter
     * is built.
     */
    private static int fieldTypes[] = new int[] {
            EXT_FIELD_TYPE_SERIAL,
            EXT_FIELD_TYPE_DATE,
            0,
    };

    private static int fieldWidths[] = new int[] {
            22,
            12,
    };

    private static int fieldIndexes[] = new int[] {
            17,
            1,
    };

    /** 缺省打印参数 */
    private static IDzPrinter2.PrinterParam defaultParam = null;

    static {
        // Arguments follow PrinterParam's constructor order. This runs once when the class loads,
        // before any buildParam call.
        defaultParam = new IDzPrinter2.PrinterParam(
                2,
                "DPXX-XXXXXXXX",
                "2.0",
                "2.0.20160118",
                "",
                0,
                203,
                384,
                5,
                2,
                2,
                300,
                0,
                15,
                17,
                fieldTypes,
                fieldWidths,
                fieldIndexes,
                "",
                "",
                "",
                0,
                0,
                0
        );
    }

    /**
     * @param device 打印机地址，可为null
     * @return 缺省打印参数的副本；device不为null时填入其地址、地址类型、名称及由名称得到的DPI
     */
    public static IDzPrinter2.PrinterParam buildParam(IDzPrinter.PrinterAddress device) {
        // Fields are set on the clone, not on defaultParam itself.
        IDzPrinter2.PrinterParam p = defaultParam.clone();
        // With a null device, the clone keeps the default address, name and DPI.
        if (null != device) {
            p.deviceAddress = device.macAddress;
            p.deviceAddrType = IDzPrinter2.DeviceAddrTypeConverter.type(device.addressType);
            p.deviceName = device.shownName;
            BluetoothUtils.DeviceConfig dpi = new BluetoothUtils.DeviceConfig();
            // parseConnectionType fills the DeviceConfig from the device name. Only its dpi is
            // copied, replacing the default printerDPI.
            BluetoothUtils.parseConnectionType(p.deviceName, dpi);
            p.printerDPI = dpi.dpi;
        }
        return p;
    }

}
