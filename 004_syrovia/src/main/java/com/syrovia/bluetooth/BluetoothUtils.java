/*
 * Finds and classifies Bluetooth printers by their advertised names. It also wraps a few adapter
 * and device calls so that failures come back as null, empty or false instead of exceptions.
 * getPrinterDevices and isPrinterDevice pass each bonded device's name to parseDeviceTypeInternal.
 * That method accepts a name in the LSPP list, or a name ending in '-' plus a digit code whose
 * digits carry a check digit, the link type and the print resolution. findPrinterAddress resolves
 * a MAC address or a list of names against the printers the factory reports, using
 * stripAddressSuffix for loose name matches.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrinterConstants;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BluetoothUtils {
    /**
     * Link kinds a name can decode to. None marks an unrecognised name, and LSPP comes only from
     * the name list, never from the digit code.
     */
    public static enum ConnectType {
        None,
        LSPP,
        SPP,
        BLE,
        Dual
    }

    private static Logger log = Logger.getInstance("Bluetooth.Utils");
    /**
     * Decoded once at class load; parseDeviceTypeInternal splits it on every call and compares
     * names against its trimmed entries.
     */
    private static String lsppNameList = com.syrovia.resource.text.NameDecoder.toName(PrinterConstants.lsppNames);

    /**
     * Returns null rather than an empty set when there is no adapter or the call throws, so
     * callers must check for null.
     */
    private static Set<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return null;

            return adapter.getBondedDevices();
        } catch (Throwable e) {
            log.info("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }

        return null;
    }

    /**
     * Never returns null: a missing adapter or a failure gives an empty set, otherwise the bonded
     * devices whose names decode to a type other than None.
     */
    public static Set<BluetoothDevice> getPrinterDevices() {
        Set<BluetoothDevice> devices = getBondedDevices();

        Set<BluetoothDevice> ret = new HashSet<BluetoothDevice>();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (isPrinterDevice(device)) {
                    ret.add(device);
                }
            }
        }

        return ret;
    }

    public static BluetoothDevice getRemoteDevice(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return null;

            return getRemoteDevice(adapter, address);
        } catch (Throwable e) {
            log.info("BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
        }

        return null;
    }

    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address) {
        if (adapter == null) return null;

        try {
            return adapter.getRemoteDevice(address);
        } catch (Exception e) {
            log.info("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
        }
        return null;
    }

    public static String getDeviceName(String address) {
        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
    }

    private static String getDeviceName(BluetoothAdapter adapter, String address) {
        try {
            BluetoothDevice device = getRemoteDevice(adapter, address);
            return device == null ? "" : device.getName();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Calls the device's public createBond method by reflection; a missing method, an invocation
     * failure or a null result ends in false.
     */
    public static boolean createBond(BluetoothDevice device) {
        Method method = null;
        try {
            method = device.getClass().getMethod("createBond");
            return (Boolean) method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The PIN is passed as its UTF-8 bytes; any failure here or in setPinBytes returns false.
     */
    public static boolean setPin(BluetoothDevice device, String pin) {
        try {
            return setPinBytes(device, pin.getBytes("UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean setPinBytes(BluetoothDevice device, byte[] pinBytes) {
        Method method = null;
        try {
            method = device.getClass().getMethod("setPin", byte[].class);
            return (Boolean) method.invoke(device, new Object[]{pinBytes});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each close sits in its own try block, so a failure on one stream still lets the later ones
     * close; errors are swallowed.
     */
    public static void closeSocket(BluetoothSocket socket) {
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

    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Cuts from the last '-' onwards, e.g. "Printer-1234" becomes "Printer"; a name with no dash
     * or only a leading one comes back unchanged.
     */
    public static String stripAddressSuffix(String bluetoothName) {
        if (TextUtils.isEmpty(bluetoothName)) return bluetoothName;

        int index = bluetoothName.lastIndexOf('-');
        if (index > 0) {
            return bluetoothName.substring(0, index);
        }

        return bluetoothName;
    }


    public final static class DeviceInfo {
        public int dpi = 203;
    }

    public static ConnectType getDeviceType(BluetoothDevice device) {
        return device == null ? ConnectType.None : parseDeviceTypeInternal(device.getName(), true, null);
    }

    public static ConnectType parseDeviceType(String deviceName) {
        return parseDeviceTypeInternal(deviceName, true, null);
    }

    public static ConnectType parseDeviceType(String deviceName, DeviceInfo info) {
        return parseDeviceTypeInternal(deviceName, true, info);
    }

    private static ConnectType parseDeviceTypeInternal(String deviceName, boolean allowLspp, DeviceInfo info) {
        if (TextUtils.isEmpty(deviceName)) return ConnectType.None;

        // The name list is checked before the code, so an exact case-insensitive match wins even
        // without a valid code, and info is left untouched on this path.
        if (allowLspp && DzPrinter.isLsppSupported()) {
            // 根据打印机类别，判断是否是LSPP打印机
            String sBluetoothNameList[] = StringUtils.splitAny(lsppNameList);
            if (sBluetoothNameList != null && sBluetoothNameList.length > 0) {
                for (String s : sBluetoothNameList) {
                    if (deviceName.equalsIgnoreCase(s.trim())) {
                        return ConnectType.LSPP;
                    }
                }
            }
        }

        int index = deviceName.lastIndexOf('-');
        // The suffix after the last '-' needs at least 8 characters: "P-12345678" has the dash at
        // 1, and 1 + 8 = 9 is below the length 10, so it passes.
        if (index <= 0 || index + 8 >= deviceName.length()) {
            return ConnectType.None;
        }

        String codeName = deviceName.substring(index + 1);
        if (!TextUtils.isDigitsOnly(codeName)) {
            return ConnectType.None;
        }

        // 校验位：长代码或第4位非0时需要校验
        if (codeName.length() >= 9 || codeName.charAt(3) != '0') {
            // Weighted digit sum with digit 3 left out as the check digit: position 0 ×2, 1 ×3, 2
            // ×5, then ×7 at even and ×9 at odd positions from 4. For "123145678": 2 + 6 + 15 =
            // 23, plus 28 + 45 + 42 + 63 + 56, gives 257.
            int sum = (codeName.charAt(0) - '0') << 1;
            int capacity = sum + ((codeName.charAt(1) - '0') * 3);
            sum = capacity + ((codeName.charAt(2) - '0') * 5);

            for (int i = 4; i < codeName.length(); ++i) {
                sum += (codeName.charAt(i) - '0') * ((i & 1) == 0 ? 7 : 9);
            }

            String verifyCode = "5682904137";
            // sum % 10 selects a character of verifyCode that must equal digit 3; for 257 it
            // selects index 7, '1', which matches. Eight-digit codes with '0' at position 3 skip
            // this check.
            if (verifyCode.charAt(sum % 10) != codeName.charAt(3)) {
                return ConnectType.None;
            }
        }

        ConnectType type;
        // Digits 1–2 give 0–99, and dividing by 20 picks the type: 00–19 SPP, 20–39 Dual, 40–59
        // BLE, 60–99 None. "23" gives Dual.
        switch (Integer.parseInt(codeName.substring(1, 3)) / 20) {
            case 0:
                // SPP经典蓝牙
                type = ConnectType.SPP;
                break;
            case 1:
                // 双模蓝牙
                type = ConnectType.Dual;
                break;
            case 2:
                // BLE蓝牙
                type = ConnectType.BLE;
                break;
            default:
                return ConnectType.None;
        }

        if (info != null) {
            // Only codes of 9 or more digits carry a resolution, read from digit 4 modulo 5 ("4"
            // gives 600). Eight-digit codes reset dpi to 203.
            if (codeName.length() >= 9) {
                switch ((codeName.charAt(4) - '0') % 5) {
                    case 0:
                        info.dpi = 305;
                        break;
                    case 1:
                        info.dpi = 180;
                        break;
                    case 2:
                        info.dpi = 203;
                        break;
                    case 3:
                        info.dpi = 300;
                        break;
                    case 4:
                        info.dpi = 600;
                        break;
                    default:
                        break;
                }
            } else {
                info.dpi = 203;
            }
        }

        return type;
    }

    public static boolean isPrinterDevice(BluetoothDevice device) {
        return getDeviceType(device) != ConnectType.None;
    }

    public static IDzPrinter.PrinterAddress findPrinterAddress(String addressOrName) {
        List<IDzPrinter.PrinterAddress> allPrinters = IDzPrinter.Factory.getAllPrinters();
        if (allPrinters == null || TextUtils.isEmpty(addressOrName)) {
            return null;
        }

        // A ':' after the first character marks a MAC address, matched only against macAddress,
        // ignoring case.
        if (addressOrName.indexOf(':') > 0) {
            // 表示传入的是MAC地址，精确匹配
            for (IDzPrinter.PrinterAddress pa : allPrinters) {
                if (addressOrName.equalsIgnoreCase(pa.macAddress)) {
                    return pa;
                }
            }
            return null;
        }

        IDzPrinter.PrinterAddress ret = null;

        // Each split name matches shownName either whole or without its '-' suffix. The outer loop
        // keeps going, so the last name that matches decides the result.
        String[] addresses = StringUtils.splitAny(addressOrName);
        for (String address : addresses) {
            if (TextUtils.isEmpty(address)) continue;
            for (IDzPrinter.PrinterAddress pa : allPrinters) {
                if (address.equalsIgnoreCase(pa.shownName)) {
                    ret = pa;
                    break;
                }

                if (address.equalsIgnoreCase(BluetoothUtils.stripAddressSuffix(pa.shownName))) {
                    ret = pa;
                    break;
                }
            }
        }
        return ret;
    }
}
