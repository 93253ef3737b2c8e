/*
 * Static helpers for a Bluetooth printer client. They wrap the default BluetoothAdapter so that a
 * missing adapter or a thrown error yields null, an empty string, BOND_NONE or false instead of an
 * exception. They also reach hidden BluetoothDevice pairing methods by reflection and classify
 * devices as printers purely from their advertised names. Classification runs from
 * getBondedPrinters and isPrinterDevice into getPrinterType, which first checks a configurable
 * legacy name list and then validates a digit serial after the last hyphen. isNameMatched adds a
 * further check on top of that serial rule, and decodeScannedURL turns a scanned QR URL into a
 * type code and a value.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.R;
import com.syrovia.view.DzResource;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils {

    public static final DzLog Log = DzLog.getLog("Bluetooth.Utils");

    // 旧包的蓝牙打印机名称列表
    public static String LegacyPrinterNames = DzResource.getString(R.string.DzPrinter_legacy_printer_names);

    /**
     * Matches the action string of the platform's Bluetooth pairing-request broadcast.
     */
    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    public static final int BOND_PAIRING_REQUEST = 10000;

    //UUID，名称为Bluetooth Serial Port Service Class ID
    public static final UUID BLUETOOTH_SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Both a missing adapter and any Throwable are reported as disabled; the Throwable is logged
     * first.
     */
    public static boolean isAdapterEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return false;
            return adapter.isEnabled();
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.isAdapterEnabled() failed for %s", e.toString());
        }
        return false;
    }

    /**
     * 获取所有已绑定的设备列表
     *
     * @return 如果没有任何异常，返回已绑定的设备列表；否则返回null
     */
    public static Set<BluetoothDevice> getBondedDevices() {
        // Returns null both when the device has no adapter and when the query throws, so callers
        // must null-check; getBondedPrinters does.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return null;
            return adapter.getBondedDevices();
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }
        return null;
    }

    /**
     * 从已绑定的设备列表中获取所有打印机设备
     *
     * @return 返回已绑定的打印机设备列表；没有时返回空列表
     */
    public static Set<BluetoothDevice> getBondedPrinters() {
        // Keeps only bonded devices whose name passes getPrinterType; a null bonded set yields an
        // empty set, never null.
        Set<BluetoothDevice> allDevices = getBondedDevices();
        Set<BluetoothDevice> printers = new HashSet<BluetoothDevice>();
        if (allDevices != null) {
            for (BluetoothDevice device : allDevices) {
                if (isPrinterDevice(device))
                    printers.add(device);
            }
        }
        return printers;
    }

    /**
     * 根据给定的蓝牙设备地址，创建远程设备
     *
     * @return 如果没有任何异常，返回远程设备；否则返回null
     */
    public static BluetoothDevice getRemoteDevice(String address) {
        // Delegates to the two-argument overload, which catches its own exceptions; this outer
        // catch only covers errors in obtaining the default adapter.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return null;
            return getRemoteDevice(adapter, address);
        } catch (Throwable e) {
            Log.e("", "BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
        }
        return null;
    }

    /**
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address;
     * that exception is logged and becomes null, as does a null adapter.
     */
    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address) {
        try {
            if (adapter == null) return null;
            return adapter.getRemoteDevice(address);
        } catch (Exception e) {
            Log.e("", "BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
        }
        return null;
    }

    /**
     * 根据给定的蓝牙设备地址，创建蓝牙设备，再获取该设备名称
     *
     * @return 如果没有异常，返回打印机设备名称；否则返回空字符串
     */
    public static String getDeviceName(String address) {
        // A null default adapter is passed straight through and ends up as an empty name.
        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * 根据给定的蓝牙适配器和蓝牙地址，创建蓝牙设备，再获取该设备名称
     *
     * @return 如果没有异常，返回打印机设备名称；否则返回空字符串
     */
    public static String getDeviceName(BluetoothAdapter adapter, String address) {
        // Gives an empty string for a null adapter, a bad address or any thrown error; otherwise
        // device.getName() is returned as is.
        try {
            BluetoothDevice device = getRemoteDevice(adapter, address);
            if (device == null) return "";
            return device.getName();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 根据给定的蓝牙设备地址，获取该设备绑定状态
     *
     * @return 如果没有异常，返回打印机设备的绑定状态；否则返回 BluetoothDevice.BOND_NONE
     */
    public static int getDeviceBondState(String address) {
        return getDeviceBondState(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * 根据给定的蓝牙适配器和蓝牙地址，创建蓝牙设备，再获取该设备绑定状态
     *
     * @return 如果没有异常，返回打印机设备的绑定状态；否则返回 BluetoothDevice.BOND_NONE
     */
    public static int getDeviceBondState(BluetoothAdapter adapter, String address) {
        // Every failure collapses into BOND_NONE, so an error cannot be told apart from a device
        // that is really unbonded.
        try {
            BluetoothDevice device = getRemoteDevice(adapter, address);
            if (device == null) return BluetoothDevice.BOND_NONE;
            return device.getBondState();
        } catch (Throwable e) {
            return BluetoothDevice.BOND_NONE;
        }
    }

    /**
     * 通过反射开始一个配对操作
     *
     * @return 返回 createBond 的调用结果；出现异常时返回false
     */
    public static boolean createBond(BluetoothDevice btDevice) {
        // createBond is looked up by name on the device's runtime class and invoked reflectively.
        // If it returns null, unboxing throws a NullPointerException inside the try, and the
        // method returns false.
        try {
            Method createBondMethod = btDevice.getClass().getMethod("createBond");
            Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 通过反射解除与设备的配对
     *
     * @return 返回 removeBond 的调用结果；出现异常时返回false
     */
    public static boolean removeBond(BluetoothDevice btDevice) {
        try {
            // Same reflective pattern as createBond, applied to removeBond, including false on a
            // null result.
            Method removeBondMethod = btDevice.getClass().getMethod("removeBond");
            Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 对于还没有配对的设备，需要自动设置配对码
     *
     * @param btDevice 蓝牙设备
     * @param pin     配对码
     *
     * @return 如果没有任何异常，返回setPin的调用结果；否则返回false
     */
    public static boolean setPin(BluetoothDevice btDevice, String pin) {
        try {
            // The PIN string is encoded as UTF-8 bytes and passed to the byte-array overload; a
            // null pin throws inside the try and yields false without logging.
            return setPin(btDevice, pin.getBytes("UTF-8"));
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 对于还没有配对的设备，需要自动设置配对码
     *
     * @param btDevice 蓝牙设备
     * @param pin     配对码
     *
     * @return 如果没有任何异常，返回setPin的调用结果；否则返回false
     */
    public static boolean setPin(BluetoothDevice btDevice, byte[] pin) {
        try {
            // The hidden setPin is looked up with a byte[] parameter type, and the array is passed
            // as the single element of an Object[] argument list.
            Method removeBondMethod = btDevice.getClass().getMethod("setPin", byte[].class);
            Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice, new Object[] { pin });
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 通过反射取消配对时的用户输入
     */
    public static boolean cancelPairingUserInput(BluetoothDevice device) {
        // Reflectively calls the hidden cancelPairingUserInput; a failure or a null result both
        // end as false.
        try {
            Method createBondMethod = device.getClass().getMethod("cancelPairingUserInput");
            //cancel
            Boolean returnValue = (Boolean) createBondMethod.invoke(device);
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reflectively calls the hidden cancelBondProcess, with the same false-on-failure rule as
     * createBond.
     */
    public static boolean cancelBondProcess(BluetoothDevice device) {
        try {
            Method createBondMethod = device.getClass().getMethod("cancelBondProcess");
            //cancel
            Boolean returnValue = (Boolean) createBondMethod.invoke(device);
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭一个蓝牙连接
     */
    public static void closeSocket(BluetoothSocket socket) {
        // The input stream, output stream and socket are closed in separate try blocks, so a
        // failure on one still lets the others close; a null socket is ignored.
        if (socket != null) {
            try {
                socket.getInputStream().close();
            } catch (Throwable e) {
            }
            try {
                socket.getOutputStream().close();
            } catch (Throwable e) {
            }
            try {
                socket.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 取消蓝牙扫描
     */
    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Cancels only while a scan is active; any error is silently dropped.
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 获取蓝牙打印机的型号，即去掉打印机名称中最后一个减号及其后面部分
     *
     * @return 如果名称中有减号，返回蓝牙设备的型号；否则返回名称本身
     */
    public static String getPrinterModel(String name) {
        // Null or empty names come back unchanged. pos > 0 keeps a name that starts with a hyphen
        // whole, so "AB-12304567" gives "AB" while "-123" stays "-123".
        if (TextUtils.isEmpty(name)) return name;
        int pos = name.lastIndexOf('-');
        if (pos > 0)
            return name.substring(0, pos);
        return name;
    }

    // 蓝牙打印机类型
    public enum PrinterType {
        None, // 不是一个有效的蓝牙打印机名称
        SPP, // 传统蓝牙打印机
        BLE, // BLE蓝牙打印机
        Dual, // 既支持传统蓝牙也支持BLE蓝牙的打印机
    }

    /**
     * 判断一个蓝牙设备是否是打印机，如果是打印机，还需要再判断是传统蓝牙打印机或是BLE蓝牙打印机
     *
     * @return 如果是打印机，返回蓝牙设备的类型；否则返回PrinterType.None
     */
    public static PrinterType getPrinterType(BluetoothDevice device) {
        // A null device, or a device whose name is null or empty, is not a printer.
        if (device == null) return PrinterType.None;
        String printerName = device.getName();
        return getPrinterType(printerName);
    }

    /**
     * 判断一个名称是否是蓝牙打印机的名称，如果是打印机，还需要再判断是传统蓝牙打印机或是BLE蓝牙打印机
     *
     * @return 如果是打印机，返回蓝牙设备的类型；否则返回PrinterType.None
     */
    public static PrinterType getPrinterType(String printerName) {
        // By default the legacy name list is accepted as well.
        return getPrinterType(printerName, true);
    }

    /**
     * 判断一个名称是否是蓝牙打印机的名称，如果是打印机，还需要再判断是传统蓝牙打印机或是BLE蓝牙打印机
     *
     * @return 如果是打印机，返回蓝牙设备的类型；否则返回PrinterType.None
     */
    public static PrinterType getPrinterType(String printerName, boolean supportOldPackage) {
        if (TextUtils.isEmpty(printerName)) return PrinterType.None;

        // 检查是否是旧包的打印机。旧包的名称是直接匹配打印机名称，按传统蓝牙处理
        if (supportOldPackage && DzPrinter.getSupportOldPackage()) {
            // Legacy names must match the whole printer name, case-insensitively after trimming,
            // and are typed as SPP without any serial check. Both the caller's flag and
            // DzPrinter.getSupportOldPackage() must allow this.
            String[] names = DzString.split(LegacyPrinterNames);
            if (names != null && names.length > 0) {
                for (String name : names) {
                    if (printerName.equalsIgnoreCase(name.trim()))
                        return PrinterType.SPP;
                }
            }
        }

        // 检查最后一个减号之后的数字串是否是合法的打印机编号：
        // 第4位为校验位（为0时不校验），其余各位分别按 2、3、5，以及之后交替的 7、9 加权求和，
        // 和的个位数在 sDeTongCheckSum 中对应的字符即为校验位；第2、3位除以20得到蓝牙类型
        int pos = printerName.lastIndexOf('-');
        // The suffix after the last hyphen must have at least 8 characters (pos + 8 < length),
        // which keeps charAt(3) and substring(1, 3) in range. For example, "AB-12304567" has pos 2
        // and length 11, giving the suffix "12304567".
        if (pos > 0 && pos + 8 < printerName.length()) {
            printerName = printerName.substring(pos + 1);
            // The suffix is all digits past this point, so subtracting '0' and the parseInt below
            // cannot fail.
            if (!TextUtils.isDigitsOnly(printerName)) return PrinterType.None;
            // A '0' at index 3 skips the checksum, so "12304567" goes straight to the type step.
            if (printerName.charAt(3) != '0') {
                // 因为字符键值从0-9连续的，所以直接使用值减去0的键值得到数字
                int checkSum = 0;
                checkSum += (printerName.charAt(0) - '0') * 2;
                checkSum += (printerName.charAt(1) - '0') * 3;
                checkSum += (printerName.charAt(2) - '0') * 5;
                // Worked example for suffix "12345678": 1*2 + 2*3 + 3*5 = 23, then 5*7 + 6*9 + 7*7
                // + 8*9 = 210, for a total of 233. The table character at index 3 must therefore
                // equal the digit at index 3, '4'.
                for (int i = 4; i < printerName.length(); i++)
                    checkSum += (printerName.charAt(i) - '0') * ((i & 1) == 0 ? 7 : 9);
                if (sDeTongCheckSum.charAt(checkSum % 10) != printerName.charAt(3)) return PrinterType.None;
            }
            // The digits at indices 1 and 2 form a value from 0 to 99. Dividing by 20 maps 0-19 to
            // SPP, 20-39 to Dual, 40-59 to BLE and 60-99 to None, so "12304567" gives 23 and hence
            // Dual.
            int btType = Integer.parseInt(printerName.substring(1, 3));
            switch (btType / 20) {
            case 0:
                return PrinterType.SPP;
            case 1:
                return PrinterType.Dual;
            case 2:
                return PrinterType.BLE;
            default:
                return PrinterType.None;
            }
        }
        return PrinterType.None;
    }

    /**
     * Indexed by checkSum % 10 to obtain the expected check digit.
     */
    static final String sDeTongCheckSum = "5682904137";

    /**
     * 判断一个蓝牙设备是否是打印机
     *
     * @return 如果是打印机，返回true；否则返回false
     */
    public static boolean isPrinterDevice(BluetoothDevice device) {
        // True for any type other than None, legacy names included.
        if (getPrinterType(device) != PrinterType.None) return true;
        return false;
    }

    /**
     * 判断一个打印机名称是否是蓝牙打印机
     *
     * @return 如果是打印机，返回true；否则返回false
     */
    public static boolean isPrinterDevice(String printerName) {
        // Same rule as the device overload, with the legacy list allowed.
        if (getPrinterType(printerName) != PrinterType.None) return true;
        return false;
    }

    /**
     * 判断一个打印机名称是否是蓝牙打印机
     *
     * @return 如果是打印机，返回true；否则返回false
     */
    public static boolean isPrinterDevice(String printerName, boolean supportOldPackage) {
        // With supportOldPackage false, only names that pass the serial rule count; isNameMatched
        // relies on this.
        if (getPrinterType(printerName, supportOldPackage) != PrinterType.None) return true;
        return false;
    }

    /**
     * 判断打印机名称与标记名称是否匹配，规则是：
     * 标记名称（36进制字符串）最后六个字符中的后三个，与打印机名称的最后三个字符相同；
     * 打印机名称各字符按位置加权求和后对36取余，其36进制字符与标记名称最后六个字符中的第三个相同
     *
     * @return 如果匹配，返回true；否则返回false
     */
    public static boolean isNameMatched(String printerName, String markName) {
        // Requires a printer name of at least 10 characters that passes the serial rule without
        // the legacy list, and a mark name of at least 6 characters.
        if (TextUtils.isEmpty(printerName)) return false;
        if (printerName.length() < 10) return false;
        if (TextUtils.isEmpty(markName)) return false;
        if (markName.length() < 6) return false;
        if (!isPrinterDevice(printerName, false)) return false;
        // The mark is upper-cased before the base-36 check, so lower-case marks are accepted; for
        // example, "xyzk567" becomes "XYZK567" and then keeps its last six characters, "YZK567".
        markName = DzString.toUpperCase(markName);
        if (!DzString.isHex36(markName)) return false;
        markName = markName.substring(markName.length() - 6);
        // The last three characters of the printer name, which are serial digits, must equal the
        // mark's last three characters, "567" in that example.
        if (!printerName.substring(printerName.length() - 3).equals(markName.substring(3))) return false;
        int checkSum = 0;
        // Each character code is weighted by its 1-based position. The first character of
        // DzString.toHex36 of the sum modulo 36 must equal the character at index 2 of the six
        // kept, 'K' in the example.
        for (int i = 0; i < printerName.length(); i++)
            checkSum += printerName.charAt(i) * (i + 1);
        if (DzString.toHex36(checkSum % 36).charAt(0) != markName.charAt(2)) return false;
        return true;
    }


    /**
     * 解析普通蓝牙通信二维码扫描结果，可以识别的内容格式为：http[s]://PRINTER.EXAMPLE/[tt/]yyy
     */
    public static String[] decodeScannedURL(String result) {
        // Uses the default host.
        return decodeScannedURL(result, null);
    }

    /**
     * 解析普通蓝牙通信二维码扫描结果，可以识别的内容格式为：http[s]://host/[tt/]yyy
     *
     * @param result 扫描结果
     * @param host   主机名，为空时使用默认主机名
     */
    public static String[] decodeScannedURL(String result, String host) {
        if (TextUtils.isEmpty(result)) return null;
        // Because the whole input is upper-cased, the returned parts also come back in upper case.
        result = DzString.toUpperCase(result.trim()); // 将所有的英文字母换成大写

        try {
            // A string that is not a valid URL throws MalformedURLException, which is caught below
            // and gives null.
            URL url = new URL(result);
            if (TextUtils.isEmpty(host)) host = "PRINTER.EXAMPLE";
            if (!DzString.equalsIgnoreCase(host, url.getHost())) return null;
            // getFile() holds the path plus any query string, so a query ends up inside the last
            // split part.
            result = url.getFile();
            String[] results = DzString.split(result, '/');
            if (results != null && results.length > 0) {
                // A single part is treated as the value and paired with the default type "P".
                if (results.length == 1) {
                    if (TextUtils.isEmpty(results[0])) return null;
                    return new String[] { "P", results[0] };
                }
                // With two or more parts, the first is the type and must have one or two
                // characters, and the second must be non-empty. The whole array is returned,
                // including any extra parts.
                if (TextUtils.isEmpty(results[0]) || results[0].length() > 2) return null; // tt为非空且最多两个字符，yyy为非空字符串
                if (!TextUtils.isEmpty(results[1])) return results;
            }
        } catch (Exception e) {
        }
        // Every rejected form ends here as null.
        return null;
    }
}
