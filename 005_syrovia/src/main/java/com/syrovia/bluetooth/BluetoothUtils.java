/*
 * Classifies paired or named Bluetooth devices as supported printers and offers guarded wrappers
 * around the default adapter for device lookup, bonding, PIN entry, socket closing and discovery.
 * Support is decided from the shown name alone: parseDeviceName first checks the configured list
 * of known names, then the digit code after the last '-', verified by a checksum, and hands
 * anything it cannot read to FallbackParser. getConnectionType, isSupportedDevice,
 * getAddressTypeByName, toPrinterAddress and getSupportedDevices all build on that one parse.
 * Nearly every wrapper catches Throwable and returns null, false, an empty set or BOND_NONE
 * instead of throwing.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.printer.DzPrinterImpl;
import com.syrovia.printer.DzPrinterTypes;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.ResourceIds;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙工具集
 */
public final class BluetoothUtils {
    private static Logger log = Logger.getLogger("Bluetooth.Utils");

    // 已知打印机名称列表（分隔符分开），匹配时按 LSPP 处理
    private static String knownNames = DzPrinterTypes.Resources.getString(ResourceIds.knownPrinterNames);
    /*
     * SPP 串口服务 UUID
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // getBondedDevices
    private static Set<BluetoothDevice> getBondedDevices() {
        // Any failure, or a missing adapter, gives an empty set rather than null, so callers can
        // iterate the result without a check.
        try {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a != null) return a.getBondedDevices();
        } catch (Throwable e) {
            log.info("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }
        return new HashSet<BluetoothDevice>();
    }

    /*
     * 已配对且受支持的设备
     */
    public static Set<BluetoothDevice> getSupportedDevices() {
        // Keeps only bonded devices whose names parse to a type other than None, so a paired
        // device with an unrecognised name is left out.
        Set<BluetoothDevice> temp = getBondedDevices();
        Set<BluetoothDevice> r = new HashSet<BluetoothDevice>();
        if (temp != null) {
            for (BluetoothDevice i : temp)
                if (isSupportedDevice(i)) r.add(i);
            return r;
        }
        return r;
    }

    // getRemoteDevice by address
    public static BluetoothDevice getRemoteDeviceByAddress(String address) {
        try {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a == null) return null;
            return getRemoteDevice(a, address);
        } catch (Throwable e) {
            log.info("BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
        }
        return null;
    }

    public static BluetoothDevice getRemoteDevice(BluetoothAdapter ba, String address) {
        if (ba == null) return null;
        try {
            // The platform throws for a malformed address; that is caught here and turns into
            // null.
            return ba.getRemoteDevice(address);
        } catch (Throwable e) {
            log.info("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
        }
        return null;
    }

    // 设备名称，失败时返回空串
    public static String getDeviceName(String address) {
        return getDeviceNameFromAdapter(BluetoothAdapter.getDefaultAdapter(), address);
    }

    // 设备名称，失败时返回空串
    private static String getDeviceNameFromAdapter(BluetoothAdapter a, String address) {
        try {
            BluetoothDevice device = getRemoteDevice(a, address);
            if (device == null) return "";
            // Returns whatever the device reports as its name; the empty string is used only when
            // no device could be obtained or a call threw.
            return device.getName();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getDeviceAddress(BluetoothDevice device) {
        if (device == null) return null;
        try {
            // Upper-cases the address so that comparisons between addresses do not depend on case.
            return StringUtils.toUpperCase(device.getAddress());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static IDzPrinter.AddressType getAddressType(BluetoothDevice device) {
        if (device == null) return null;
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return IDzPrinter.AddressType.SPP;
            case BluetoothDevice.DEVICE_TYPE_LE:
                return IDzPrinter.AddressType.BLE;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return IDzPrinter.AddressType.DUAL;
        }
        // Device types outside the three listed, such as an unknown type, are treated as classic
        // SPP.
        return IDzPrinter.AddressType.SPP;
    }

    public static IDzPrinter.AddressType getAddressTypeByName(String name) {
        ConnectionType type = parseDeviceName(name, true, null);
        // LSPP, a known-name match, is reported as SPP. None, including a null or empty name,
        // falls through the switch and gives null.
        switch (type) {
            case BLE:
                return IDzPrinter.AddressType.BLE;
            case LSPP:
            case SPP:
                return IDzPrinter.AddressType.SPP;
            case Dual:
                return IDzPrinter.AddressType.DUAL;
        }
        return null;
    }

    public static IDzPrinter.PrinterAddress toPrinterAddress(BluetoothDevice device) {
        // A null device or an unsupported name gives null. The address type comes from the name's
        // code, not from the device's own reported type.
        ConnectionType type = getConnectionType(device);
        if (type == ConnectionType.None) return null;
        return new IDzPrinter.PrinterAddress(device.getName(), device.getAddress(), getAddressTypeByName(device.getName()));
    }

    /**
     * 获取蓝牙配对状态
     * 
     * @param address
     *            蓝牙地址
     * @return 蓝牙配对状态，{@link BluetoothDevice#BOND_BONDED}, {@link BluetoothDevice#BOND_BONDING},
     *         {@link BluetoothDevice#BOND_NONE}
     */
    public static int getBondState(String address) {
        return getBondStateFromAdapter(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * 获取蓝牙配对状态
     * 
     * @param a
     *            BluetoothAdapter对象
     * @param address
     *            蓝牙地址
     * @return 蓝牙配对状态，{@link BluetoothDevice#BOND_BONDED}, {@link BluetoothDevice#BOND_BONDING},
     *         {@link BluetoothDevice#BOND_NONE}
     */
    private static int getBondStateFromAdapter(BluetoothAdapter a, String address) {
        try {
            BluetoothDevice device = getRemoteDevice(a, address);
            // An unknown or unreadable address is reported as BOND_NONE rather than as an error.
            if (device == null) return BluetoothDevice.BOND_NONE;
            return device.getBondState();
        } catch (Throwable e) {
            return BluetoothDevice.BOND_NONE;
        }
    }

    // 配对蓝牙
    public static boolean createBond(BluetoothDevice device) {
        try {
            // Calls createBond by reflection. A null device throws inside the try and so gives
            // false, as does any reflection failure.
            Method m = device.getClass().getMethod("createBond");
            return (Boolean) (m.invoke(device));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    // 设置配对PIN码
    public static boolean setPin(BluetoothDevice device, String pin) {
        try {
            // The PIN is sent as its UTF-8 bytes; a null PIN throws inside the try and gives
            // false.
            return setPinBytes(device, pin.getBytes("UTF-8"));
        } catch (Throwable e) {
        }
        return false;
    }

    // 设置配对PIN码
    private static boolean setPinBytes(BluetoothDevice device, byte[] pin) {
        try {
            Method m = device.getClass().getMethod("setPin", new Class[] { byte[].class });
            return (Boolean) (m.invoke(device, new Object[] { pin }));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void closeSocket(BluetoothSocket socket) {
        if (socket == null) return;
        // Each close has its own try, so a failure closing the input stream still lets the output
        // stream and the socket itself be closed.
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

    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery is cancelled only while it is running, so the call does nothing when the
            // adapter is idle.
            if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 去除名称中最后一个'-'及其后的后缀
     * 
     * @param address
     *            名称
     * @return 去除后缀的名称
     */
    public static String removeAddressSuffix(String address) {
        if (TextUtils.isEmpty(address)) return address;
        int i = address.lastIndexOf('-');
        // The check i > 0 leaves a name that starts with '-' unchanged. For example "LP-1234"
        // becomes "LP", and "-1234" stays as it is.
        if (i > 0) return address.substring(0, i);
        return address;
    }

    /*
     * 根据设备名称获取连接类型
     * 
     * @param device
     * @return ConnectionType
     */
    public static ConnectionType getConnectionType(BluetoothDevice device) {
        if (device == null) return ConnectionType.None;
        String shownName = device.getName();
        return parseDeviceName(shownName, true, null);
    }

    /*
     * 根据名称获取连接类型
     * 
     * @param name
     * @return ConnectionType
     */
    public static ConnectionType getConnectionTypeByName(String name) {
        return parseDeviceName(name, true, null);
    }

    /*
     * 解析特征码
     * 
     * @param shownName
     * @param out 解析结果，可为null
     * @return ConnectionType
     */
    public static ConnectionType parseConnectionType(String shownName, PrinterOptions out) {
        return parseDeviceName(shownName, true, out);
    }

    /*
     * 解析特征码
     * 
     * @param shownName
     * @param checkKnown 是否检查已知名称列表
     * @param out 解析结果，可为null
     * @return ConnectionType
     */
    private static ConnectionType parseDeviceName(String shownName, boolean checkKnown, PrinterOptions out) {
        // An empty or null name is never supported.
        if (TextUtils.isEmpty(shownName)) return ConnectionType.None;

        // 名称在已知列表中
        if (checkKnown && DzPrinterImpl.isEnabled()) {
            // When the printer layer is enabled, a case-insensitive match against any trimmed
            // entry of the known-name list returns LSPP at once, whatever suffix the name carries.
            String[] sa = StringUtils.splitByDelimiters(knownNames);
            if (sa != null && sa.length > 0) {
                for (String s : sa)
                    if (shownName.equalsIgnoreCase(s.trim())) return ConnectionType.LSPP;
            }
        }
        int pos = shownName.lastIndexOf('-');
        // The '-' must not be the first character, and at least eight characters must follow it.
        // For "AB-12345678" pos is 2, and 2 + 8 = 10 is less than the length 11, so parsing goes
        // on with an 8-character code.
        if (pos <= 0 || pos + 8 >= shownName.length()) return FallbackParser.parseFallback(shownName, out);

        // '-' 之后的特征码
        String s = shownName.substring(pos + 1);
        // From here on the fallback parser gets only the code after the '-', not the whole name.
        if (!TextUtils.isDigitsOnly(s)) return FallbackParser.parseFallback(s, out);
        // Because of the length check above, s has at least 8 digits, so charAt(3) is in range. An
        // 8-digit code with '0' as its fourth digit skips the checksum.
        if (s.length() < 9 && s.charAt(3) == '0') { // 短特征码且校验位为'0'时不校验
        } else {
            // checksum
            int checkSum = ((s.charAt(0) - '0') << 1) + ((s.charAt(1) - '0') * 3) + ((s.charAt(2) - '0') * 5);
            for (int j = 4; j < s.length(); j++)
                checkSum += ((s.charAt(j) - '0') * ((j & 1) == 0 ? 7 : 9));
            // The sum's last decimal digit picks the expected check character from this fixed
            // table, and a mismatch sends the code to the fallback parser.
            char c = "5682904137".charAt(checkSum % 10);
            if (c != s.charAt(3)) return FallbackParser.parseFallback(s, out);
        }

        ConnectionType type;

        // 第2、3位决定连接类型
        switch (Integer.parseInt(s.substring(1, 3)) / 20) {
            case 0:
                type = ConnectionType.SPP;
                break;
            case 1:
                type = ConnectionType.Dual;
                break;
            case 2:
                type = ConnectionType.BLE;
                break;
            default:
                return FallbackParser.parseFallback(s, out);
        }

        // out is filled only after a code parses successfully; the fallback paths leave it to
        // FallbackParser.
        if (out != null) {
            out.type = type;
            if (s.length() >= 9) {
                // 第5位决定高速标志和数值
                int pos2 = s.charAt(4) - '0';
                out.highSpeed = pos2 >= 5;
                switch (pos2 % 5) {
                    case 0:
                        out.width = 305;
                        break;
                    case 1:
                        out.width = 180;
                        break;
                    case 2:
                        out.width = 203;
                        break;
                    case 3:
                        out.width = 300;
                        break;
                    case 4:
                        out.width = 600;
                        break;
                }

            } else {
                // Codes shorter than 9 digits carry no speed or width digit and get the defaults.
                out.highSpeed = false;
                out.width = 203;
            }
        }
        return type;
    }

    /*
     * 是否为受支持的设备
     * 
     * @param device
     * @return 受支持返回true，否则false
     */
    public static boolean isSupportedDevice(BluetoothDevice device) {
        return getConnectionType(device) != ConnectionType.None;
    }

    /*
     * 是否为受支持的名称
     * 
     * @param shownName
     * @return boolean
     */
    public static boolean isSupportedName(String shownName) {
        return parseDeviceName(shownName, true, null) != ConnectionType.None;
    }

    /*
     * 按MAC地址或名称查找打印机
     * 
     * @param name
     * @return PrinterAddress，未找到返回null
     */
    public static IDzPrinter.PrinterAddress findPrinterByName(String name) {
        // With no printer list or an empty name there is nothing to search, so the result is null.
        List<IDzPrinter.PrinterAddress> all = IDzPrinter.Factory.getAllPrinters();
        if (all == null || TextUtils.isEmpty(name)) return null;
        // A ':' after the first character marks the input as a MAC address, which must match a
        // printer's address exactly, ignoring case.
        if (name.indexOf(':') > 0) {
            for (IDzPrinter.PrinterAddress pa : all)
                if (name.equalsIgnoreCase(pa.macAddress)) return pa;
            return null;
        }

        IDzPrinter.PrinterAddress found = null;
        // Each delimited token is tried in turn, and found is not reset between tokens. The result
        // is the match for the last token that matched anything; for "A,B" where only A matches,
        // A's printer is returned.
        for (String s : StringUtils.splitByDelimiters(name)) {
            if (TextUtils.isEmpty(s)) {
            } else {
                // Within a token the first printer in list order wins, matching either its full
                // shown name or that name with its last '-' suffix removed.
                for (IDzPrinter.PrinterAddress pa : all)
                    if (s.equalsIgnoreCase(pa.shownName)) {
                        found = pa;
                        break;
                    } else if (s.equalsIgnoreCase(BluetoothUtils.removeAddressSuffix(pa.shownName))) {
                        found = pa;
                        break;
                    }
            }
        }
        return found;
    }

    /**
     * 连接类型
     */
    public static enum ConnectionType {
        /**
         * None marks a name that is not supported; the other four are the parsed connection kinds.
         */
        None,
        LSPP,
        SPP,
        BLE,
        Dual
    }

    /**
     * 从特征码解析出的打印机参数
     */
    public static final class PrinterOptions implements Cloneable {
        public ConnectionType type;
        public String pin = "0000";
        public byte mode = 0;
        public short flags = (short) 0x99999999L;
        public boolean highSpeed = false;
        public int width = 203;

        /**
         * Any non-zero flags value counts as enabled.
         */
        public final boolean isEnabled() {
            return flags != 0;
        }

        /**
         * super.clone gives a shallow field copy. Since the class implements Cloneable, the catch
         * branch does not run in practice.
         */
        private PrinterOptions copy() {
            try {
                return (PrinterOptions) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public final Object clone() {
            return copy();
        }
    }
}
