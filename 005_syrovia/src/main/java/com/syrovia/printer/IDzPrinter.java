/*
 * Declares the printer API, whose instance Factory.getInstance obtains from
 * DzPrinterImpl.getInstance2, together with the value types, enums and callbacks the API
 * exchanges. PrinterAddress identifies a device by MAC address and address type. PrinterInfo is
 * parsed from the first record of an NFC NDEF message. Factory walks the supported Bluetooth
 * devices reported by BluetoothUtils and turns the ones whose names match into PrinterAddress
 * values. Print settings are passed in a Bundle keyed by the PrintParamName strings, with the
 * suggested ranges given in PrintParamValue.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * @interface IDzPrinter<p>
 *         打印机操作接口定义。
 */
public interface IDzPrinter {

    /**
     * @class PrinterAddress
     *        <p>Description:打印机地址信息</p>
     */
    public static class PrinterAddress implements Cloneable {
        /**
         * All three fields are final and are set only by the four-argument constructor, which the
         * other constructors delegate to. Any of them may be null.
         */
        public final AddressType addressType;
        public final String macAddress;
        public final String shownName;

        /**
         * Copies every field from aAddress, which must not be null because its fields are read
         * directly.
         */
        public PrinterAddress(final PrinterAddress aAddress) {
            this(aAddress.shownName, aAddress.macAddress, aAddress.addressType);
        }

        /**
         * Builds an address with no shown name. Such an address still passes isValid if the MAC is
         * non-empty.
         */
        public PrinterAddress(final String aMacAddress, final AddressType aAddrType) {
            this(null, aMacAddress, aAddrType);
        }

        /**
         * Keeps the shown name and type of aAddress but replaces the MAC, for example to point an
         * existing entry at a different address.
         */
        public PrinterAddress(final PrinterAddress aAddress, final String aMacAddress) {
            this(aAddress.shownName, aMacAddress, aAddress.addressType);
        }

        public PrinterAddress(final String aShownName, final String aMacAddress, final AddressType aAddrType) {
            macAddress = aMacAddress;
            addressType = aAddrType;
            shownName = aShownName;
        }

        /**
         * Only the MAC is checked, so an address with a null type or name still counts as valid,
         * while null or "" does not.
         */
        public boolean isValid() {
            if (TextUtils.isEmpty(macAddress)) return false;

            return true;
        }

        @Override
        public PrinterAddress clone() {
            try {
                return (PrinterAddress) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String toString() {
            return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType="
                    + addressType + "]";
        }

        /**
         * Compares only the MAC, ignoring case, so "aa:bb:cc:dd:ee:ff" matches
         * "AA:BB:CC:DD:EE:FF". A null or empty argument is always unequal, even if this MAC is
         * also null.
         */
        public boolean equals(final String aMacAddr) {
            if (TextUtils.isEmpty(aMacAddr)) return false;
            return aMacAddr.equalsIgnoreCase(macAddress);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null) return false;

            try {
                if (o instanceof PrinterAddress) {
                    final PrinterAddress ad = (PrinterAddress) o;
                    // Two addresses are equal only when both the type and the MAC (ignoring case)
                    // match. shownName plays no part, so the same device seen under different
                    // names compares equal.
                    if (addressType != ad.addressType) return false;
                    return equals(ad.macAddress);
                }

                // Also equal to a plain String holding the same MAC. This comparison is not
                // symmetric, because String.equals never returns true for a PrinterAddress.
                if (o instanceof String) {
                    return equals((String) o);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Starts from the type's hash, or 0 for a null type, mirroring the type check in
            // equals.
            int h = addressType == null ? 0 : addressType.hashCode();
            if (macAddress != null) {
                for (int i = 0; i < macAddress.length(); i++) {
                    // Folds each character's case before hashing so that MACs differing only in
                    // letter case, which equals treats as the same, produce the same hash.
                    h = 31 * h + Character.toLowerCase(Character.toUpperCase(macAddress.charAt(i)));
                }
            }
            return h;
        }
    }

    /**
     * @class PrinterInfo
     *        <p>Description:打印机信息，可从NFC的NdefRecord里解析得到</p>
     */
    public static class PrinterInfo implements Cloneable {
        /**
         * Protected, so outside code normally gets instances from valueOf or from the printer
         * implementation. The arguments map one-to-one onto the final fields in the order given.
         */
        protected PrinterInfo(final int aTag, final String aDeviceName, final String aDeviceVersion, final String aSoftwareVersion, final String aMacAddress, final int aAddrType,
                              final int aPrintDpi, final int aPrinterWidth, final String aManufacturer, final String aSeriesName, final String aDevIntName, final int aPeripheralFlags,
                              final int aHardwareFlags, final int aSoftwareFlags) {
            deviceType = aTag;
            deviceName = aDeviceName;
            deviceVersion = aDeviceVersion;
            softwareVersion = aSoftwareVersion;
            deviceAddress = aMacAddress;
            deviceAddrType = aAddrType;
            deviceDPI = aPrintDpi;
            deviceWidth = aPrinterWidth;
            manufacturer = aManufacturer;
            seriesName = aSeriesName;
            devIntName = aDevIntName;
            peripheralFlags = aPeripheralFlags;
            hardwareFlags = aHardwareFlags;
            softwareFlags = aSoftwareFlags;
        }

        /**
         * Shallow copy. It is sufficient because every field is a final primitive or String.
         */
        public PrinterInfo clone() {
            try {
                return (PrinterInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Converts the stored raw address-type code into an AddressType through
         * PrinterHelper.parseAddressType.
         */
        public AddressType getAddressType() {
            return DzPrinterTypes.PrinterHelper.parseAddressType(deviceAddrType);
        }

        public PrinterAddress getPrinterAddress() {
            // Builds a new PrinterAddress on every call, using deviceName as the shown name and
            // deviceAddress as the MAC.
            return new PrinterAddress(deviceName, deviceAddress, DzPrinterTypes.PrinterHelper.parseAddressType(deviceAddrType));
        }

        /**
         * Returns null when the intent is null, carries no NDEF messages, or its first record does
         * not hold a well-formed payload. Otherwise it decodes fixed byte offsets of that record.
         */
        public static PrinterInfo valueOf(final Intent intent) {
            if (intent == null) return null;

            // 读取NDEF消息
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first NDEF message is used. Any further messages in the array are ignored.
            if (rawMsgs == null || rawMsgs.length <= 0 || rawMsgs[0] == null) return null;

            // Parse the intent
            final NdefMessage msg = (NdefMessage) rawMsgs[0];
            final NdefRecord[] records = msg.getRecords();

            // 校验数据包格式
            byte[] bytearray = records[0].getPayload();
            // The frame must be at least 9 bytes, start with 0xAA, end with 0xBB, and have byte 1
            // equal to the total length minus 3. For example, a 30-byte payload needs byte 1 to be
            // 27.
            if (bytearray == null || bytearray.length < 9 || bytearray[0] != (byte) 0xAA || bytearray[bytearray.length - 1] != (byte) 0xBB || (bytearray[1] & 0xFF) != bytearray.length - 3)
                return null;

            // A frame that passes the format check but is 25 bytes or shorter is still rejected,
            // since the name field starts at offset 0x18 (24).
            if (bytearray.length <= 25) return null;

            // 读取通用信息
            final String dName = StringUtils.readString(bytearray, 0x18, bytearray.length - 1);
            final String dVersion = null;
            final String sVersion = null;
            // The six MAC bytes are stored in reverse order at offsets 2 to 7. For example, bytes
            // 01 02 03 04 05 06 there produce "06:05:04:03:02:01".
            final String mAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", bytearray[7] & 0xFF, bytearray[6] & 0xFF, bytearray[5] & 0xFF, bytearray[4] & 0xFF, bytearray[3] & 0xFF,
                    bytearray[2] & 0xFF);
            // Byte 15 holds the raw address-type code. It is masked to 0 to 255 and later mapped
            // by getAddressType.
            final int addrType = bytearray[15] & 0xFF;
            // Width is combined from bytes 13 and 14, and DPI from bytes 11 and 12, by
            // IntValue.fromBytes. Byte 10 gives the device type.
            final int pwidth = IntValue.fromBytes(bytearray[13], bytearray[14]);
            final int pdpi = IntValue.fromBytes(bytearray[11], bytearray[12]);

            final int dType = bytearray[10] & 0xFF;

            // The NFC payload provides no versions, manufacturer, series, internal name or flags.
            // These come back as null or 0, so two tags differ in equals only by the decoded
            // fields.
            String manufacturerExt = null;
            String seriesNameExt = null;
            String devIntName = null;
            final int peripheralFlags = 0;
            final int hardwareFlags = 0;
            final int softwareFlags = 0;

            return new PrinterInfo(dType, dName, dVersion, sVersion, mAddress, addrType, pdpi, pwidth, manufacturerExt, seriesNameExt, devIntName, peripheralFlags, hardwareFlags,
                    softwareFlags);
        }

        public final int deviceType; // 设备类型
        public final String deviceName; // 设备名称
        public final String deviceVersion; // 硬件版本
        public final String softwareVersion; // 软件版本
        public final String deviceAddress; // 设备地址
        public final int deviceAddrType; // 地址类型
        public final int deviceDPI; // 打印分辨率
        public final int deviceWidth; // 打印宽度
        public final String manufacturer; // 生产厂家
        public final String seriesName; // 系列
        public final String devIntName; // 内部产品名称
        // 外设标志
        public final int peripheralFlags;
        // 硬件功能支持标志
        public final int hardwareFlags;
        // 软件功能支持标志
        public final int softwareFlags;

        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            return String.format("PrinterNfcInfo [deviceType=%s, deviceName=%s, deviceVersion=%s, softwareVersion=%s, "
                                 + "deviceAddress=%s, deviceAddrType=%s, deviceDPI=%s, deviceWidth=%s, manufacturer=%s, seriesName=%s, " + "devIntName=%s, peripheralFlags=%s, hardwareFlags=%s, softwareFlags=%s]",
                    deviceType, deviceName, deviceVersion, softwareVersion, deviceAddress, deviceAddrType, deviceDPI, deviceWidth, manufacturer, seriesName, devIntName, peripheralFlags,
                    hardwareFlags, softwareFlags);
        }

        /**
         * Any non-PrinterInfo argument makes the cast throw a ClassCastException. It is caught and
         * the method returns false.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null) return false;

            try {
                final PrinterInfo oInfo = (PrinterInfo) o;
                if (deviceAddrType != oInfo.deviceAddrType) return false;
                // Name and address use StringUtils.isEqual, while the other strings use
                // TextUtils.equals, which is null-safe and exact. The two kinds of comparison may
                // therefore treat case differently.
                if (!StringUtils.isEqual(deviceName, oInfo.deviceName)) return false;
                if (!TextUtils.equals(deviceVersion, oInfo.deviceVersion)) return false;
                if (!TextUtils.equals(softwareVersion, oInfo.softwareVersion)) return false;
                if (!StringUtils.isEqual(deviceAddress, oInfo.deviceAddress)) return false;
                if (deviceDPI != oInfo.deviceDPI) return false;
                if (deviceType != oInfo.deviceType) return false;
                if (deviceWidth != oInfo.deviceWidth) return false;
                if (!TextUtils.equals(manufacturer, oInfo.manufacturer)) return false;
                if (!TextUtils.equals(seriesName, oInfo.seriesName)) return false;
                if (!TextUtils.equals(devIntName, oInfo.devIntName)) return false;
                if (peripheralFlags != oInfo.peripheralFlags) return false;
                if (hardwareFlags != oInfo.hardwareFlags) return false;
                if (softwareFlags != oInfo.softwareFlags) return false;
                return true;
            } catch (final Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The name and address are left out because they are compared with StringUtils.isEqual.
            return Arrays.hashCode(new Object[] { deviceAddrType, deviceVersion, softwareVersion, deviceDPI, deviceType, deviceWidth, manufacturer, seriesName,
                    devIntName, peripheralFlags, hardwareFlags, softwareFlags });
        }
    }

    /**
     * @enum AddressType
     *       <p>Description:地址类型枚举定义</p>
     */
    public static enum AddressType {
        SPP,
        BLE,
        DUAL,
        WiFi;

        /**
         * Returns true for SPP, BLE and DUAL. Both WiFi and null return false.
         */
        public static boolean isBluetooth(final AddressType addrType) {
            if (addrType == null) return false;

            switch (addrType) {
            case SPP:
            case BLE:
            case DUAL:
                return true;
            default:
                return false;
            }

        }
    };

    /**
     * @enum GeneralProgress
     *       <p>Description:操作进度</p>
     */
    public static enum GeneralProgress {
        /**
         * Info is the value the discovery paths use when they report each found device as an
         * RssiPrinterAddress.
         */
        Start,
        Success,
        Success2,
        Failed,
        Cancelled,
        Timeout,
        Info
    }

    /**
     * @enum PrintFailReason
     *       <p>Description:打印失败原因</p>
     */
    public static enum PrintFailReason {
        OK,
        IsPrinting,
        IsRotating,
        VolTooLow,
        VolTooHigh,
        TphNotFound,
        TphTooHot,
        TphTooCold,
        TphOpened,
        CoverOpened,
        No_Paper,
        No_Ribbon,
        Unmatched_Ribbon,
        Usedup_Ribbon,
        Usedup_Ribbon2,
        Cancelled,
        Timeout,
        Other
    }

    /**
     * @enum PrintProgress
     *       <p>Description:回调进度</p>
     */
    public static enum PrintProgress {
        Connected, // 设备已连接
        StartCopy, // 开始下载数据
        Success, // 打印成功
        Failed, // 打印失败
    }

    /**
     * @enum PrinterState
     *       <p>Description:打印机状态</p>
     */
    public static enum PrinterState {
        Connecting,
        Connected,
        Connected2,
        Printing,
        Working,
        Disconnected
    }

    /**
     * @enum ProgressInfo
     *       <p>Description:过程信息</p>
     */
    public static enum ProgressInfo {
        AdapterEnabling, // 正在启用蓝牙
        AdapterEnabled, // 蓝牙已启用
        AdapterDisabled, // 蓝牙已disable
        DeviceBonding, // 蓝牙设备进入配对状态
        DeviceBonded, // 蓝牙设备已配对
        DeviceUnbonded,
    };

    /**
     * @class Factory
     *        <p>Description:打印机接口实例化类</p>
     */
    public static class Factory {
        /**
         * Each call delegates to DzPrinterImpl.getInstance2. Whether the same object comes back
         * every time is decided there.
         */
        public static IDzPrinter getInstance() {
            return DzPrinterImpl.getInstance2();
        }

        /**
         * A device is supported whenever BluetoothUtils resolves a connection type other than
         * None. The name-based overload applies the same rule to an address or name string.
         */
        public static boolean isPrinterSupported(final BluetoothDevice dev) {
            return BluetoothUtils.getConnectionType(dev) != BluetoothUtils.ConnectionType.None;
        }

        public static boolean isPrinterSupported(final String addrOrName) {
            return BluetoothUtils.getConnectionTypeByName(addrOrName) != BluetoothUtils.ConnectionType.None;
        }

        /**
         * Find the first supported printer (if any).
         *
         * @return PrinterAddress
         */
        public static PrinterAddress getFirstPrinter() {
            // Returns the first device produced by the set's iterator, or null when the set is
            // null or empty. Which device comes first depends on the order of the set
            // BluetoothUtils returns.
            Set<BluetoothDevice> devices = BluetoothUtils.getSupportedDevices();
            if (devices == null || devices.size() <= 0) return null;

            for (BluetoothDevice dev : devices) {
                return new PrinterAddress(dev.getName(), BluetoothUtils.getDeviceAddress(dev), BluetoothUtils.getAddressTypeByName(dev.getName()));
            }
            return null;
        }

        /**
         * Find the first printer matched the specify prefixes.
         *
         * @param prefixes
         *            The printer names to match; if empty, the first supported printer is returned.
         *
         * @return PrinterAddress
         */
        public static PrinterAddress getFirstPrinter(final String prefixes) {
            // The string is split into distinct entries. If that leaves nothing, the search falls
            // back to the first supported printer with no name filtering.
            List<String> prefixList = StringUtils.splitDistinct(prefixes);
            if (prefixList == null || prefixList.size() <= 0) { return getFirstPrinter(); }

            Set<BluetoothDevice> devices = BluetoothUtils.getSupportedDevices();
            if (devices == null || devices.size() <= 0) return null;

            for (BluetoothDevice device : devices) {
                final String bName = BluetoothUtils.removeAddressSuffix(device.getName());
                for (String prefix : prefixList) {
                    // Despite the name "prefixes", each entry must equal the whole device name,
                    // ignoring case. The match is tried against the name with its address suffix
                    // removed and against the raw name.
                    if (prefix.equalsIgnoreCase(bName) || prefix.equalsIgnoreCase(device.getName())) {
                        return new PrinterAddress(device.getName(), BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getAddressTypeByName(device.getName()));
                    }
                }
            }
            return null;
        }

        /**
         * Get all supported printers.
         *
         * @return List<PrinterAddress>
         */
        public static List<PrinterAddress> getAllPrinters() {
            return getAllPrinters(null);
        }

        /**
         * Get the printer list matched the specify prefixes.
         *
         * @param prefixes
         *            The printer names to match; if empty, all supported printers are returned.
         *
         * @return List<PrinterAddress>
         */
        public static List<PrinterAddress> getAllPrinters(final String prefixes) {
            // A null or empty prefix list means every supported device is included. The returned
            // list is never null and is empty when there are no devices.
            List<String> prefixList = StringUtils.splitDistinct(prefixes);

            Set<BluetoothDevice> devices = BluetoothUtils.getSupportedDevices();
            List<PrinterAddress> results = new ArrayList<PrinterAddress>();
            if (devices != null) {
                main: for (BluetoothDevice device : devices) {
                    if (prefixList != null && prefixList.size() > 0) {
                        final String bName = BluetoothUtils.removeAddressSuffix(device.getName());
                        for (String prefix : prefixList) {
                            if (prefix.equalsIgnoreCase(bName) || prefix.equalsIgnoreCase(device.getName())) {
                                results.add(new PrinterAddress(device.getName(), BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getAddressTypeByName(device.getName())));
                                // Jumping to the next device once an entry matches ensures a
                                // device is added at most once, even if several entries match it.
                                continue main;
                            }
                        }
                    } else {
                        results.add(new PrinterAddress(device.getName(), BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getAddressTypeByName(device.getName())));
                    }
                }
            }
            return results;
        }

    }

    /**
     * @interface IDzPrinterCallback
     *            <p>Description:注册接口</p>
     */
    public static interface IDzPrinterCallback {

        /**
         * <p>
         * 打印机连接过程回调。
         * <p>
         *
         * @param infoType : 过程信息
         * @param info : 附加信息。
         */
        public void onProgressInfo(ProgressInfo infoType, Object info);

        /**
         * 打印机状态变化回调。
         *
         * @param address : 打印机地址。
         * @param state : 通道状态
         */
        public void onStateChange(PrinterAddress address, PrinterState state);

        /**
         * 打印机打印过程回调。
         *
         * @param progress : 打印过程信息。
         * @param data : 附加数据。
         */
        public void onPrintProgress(PrinterAddress address, Object printObject, PrintProgress progress, Object data);

        /**
         * <p>
         * 打印机发现回调。
         * <p>
         *
         * @param address : 打印机信息。
         * @param deviceInfo 打印机更多信息。
         */
        public void onPrinterDiscovery(PrinterAddress address, PrinterInfo deviceInfo);
    }

    /**
     * @interface IActionCallback
     *            <p>Description:发送/读取数据过程回调</p>
     */
    public static interface IActionCallback {
        /**
         * 发送/读取数据过程回调
         *
         * @param progress : 操作进度信息
         * @param info : 附加信息。
         */
        public void onProgress(GeneralProgress progress, Object info);
    }

    /**
     * 带应答操作结果回调
     */
    public static interface IActionWithResponseCallback extends IActionCallback {
        /**
         * 操作应答回调
         *
         * @param aResponse : 操作后打印机应答的数据包。
         */
        public void onResponse(byte[] aResponse);
    }

    /**
     * 注册打印机操作回调
     *
     * @param ctx 应用程序上下文。
     *
     * @param dzPrinterCallback 打印进度回调对象接口
     *
     * @return 完成注册。
     */
    public abstract boolean init(Context ctx, IDzPrinterCallback dzPrinterCallback);

    /**
     * 反初始化
     */
    public abstract void quit();

    /**
     * 连接打印机
     *
     * @param address 打印机地址信息，参见 PrinterAddress
     * @return 连接设备的发起操作结果
     */
    public abstract boolean connect(PrinterAddress address);

    /**
     * 连接打印机
     *
     * @param address 打印机地址信息，参见 PrinterAddress
     * @param callback 连接进度回调
     * @return 连接设备的发起操作结果
     */
    public abstract boolean connect(PrinterAddress address, IActionCallback callback);

    /**
     * 连接并认识设备
     *
     * @param device 打印机地址信息
     * @return 连接设备的发起操作结果
     */
    public abstract boolean connect(BluetoothDevice device);

    /**
     * 连接并认识设备
     *
     * @param device 打印机地址信息
     * @param callback 连接进度回调
     * @return 连接设备的发起操作结果
     */
    public abstract boolean connect(BluetoothDevice device, IActionCallback callback);

    /**
     * 连接打印机
     *
     * @param address 打印机的mac地址（蓝牙模式），或者是ip地址（WiFi模式）。
     * @return 连接设备的发起操作结果
     */
    public abstract boolean connect(String address);

    /**
     * 连接打印机
     *
     * @param address 打印机的mac地址（蓝牙模式），或者是ip地址（WiFi模式）。
     * @param callback 连接进度回调
     * @return 连接设备的发起操作结果
     */
    public abstract boolean connect(String address, final IActionCallback callback);

    /**
     * 同步连接并认识设备。
     *
     * @param address 打印机地址信息
     * @return 连接设备的发起操作结果
     */
    public abstract boolean connectSync(PrinterAddress address);

    /**
     * 同步连接并认识设备。
     *
     * @param address 打印机的mac地址。
     */
    public abstract boolean connectSync(String address);

    /**
     * 断开已连接打印机
     *
     */
    public abstract void disconnect();

    /**
     * 重新连接设备
     *
     * @return 是否能进行设备连接
     */
    public abstract boolean reconnect();

    /**
     * 重新连接设备
     *
     * @param callback 连接进度回调
     * @return 是否能进行设备连接
     */
    public abstract boolean reconnect(IActionCallback callback);

    /**
     * 同步重新连接设备
     *
     * @return 是否能进行设备连接
     */
    public abstract boolean reconnectSync();

    /**
     * <p>
     * 得到打印机连接状态。
     * <p>
     *
     * @return 打印机状态.
     */
    public abstract PrinterState getPrinterState();

    /**
     * <p>
     * 得到打印机信息对象
     * <p>
     *
     * @return 打印机信息。
     */
    public abstract PrinterInfo getPrinterInfo();

    /**
     * 等待打印机到指定状态。
     *
     * @param printerState: 指定打印机状态
     * @param timeout: 指定超时时间。
     *
     * @return 操作结果。
     */
    public abstract boolean waitPrinterState(PrinterState printerState, long timeout);

    /**
     * 打印图片
     *
     * @param bmp : 要打印的bitmap对象
     * @param bundle : 打印对象的的配置参数
     * @return 是否可以开始进行数据传输
     */
    public abstract boolean print(Bitmap bmp, Bundle bundle);

    /**
     * 打印图片
     *
     * @param bmp : 要打印的bitmap对象
     * @param bundle : 打印对象的的配置参数
     * @param callback : 打印进度回调
     * @return 是否可以开始进行数据传输
     */
    public abstract boolean print(Bitmap bmp, Bundle bundle, IActionCallback callback);

    /**
     * 打印图片
     *
     * @param bmpProvider : 要打印的bitmap对象的提供者，对应{@link BitmapProvider}
     * @param bundle : 打印对象的的配置参数
     * @return 是否可以开始进行数据传输
     */
    public abstract boolean print(BitmapProvider bmpProvider, Bundle bundle);

    /**
     * 打印图片
     *
     * @param bmpProvider : 要打印的bitmap对象的提供者，对应{@link BitmapProvider}
     * @param bundle : 打印对象的的配置参数
     * @param callback : 打印进度回调
     * @return 是否可以开始进行数据传输
     */
    public abstract boolean print(BitmapProvider bmpProvider, Bundle bundle, IActionCallback callback);

    /**
     * 打印命令
     *
     * @param cmdProvider : 数据命令的提供者，对应{@link PrintSettingsProvider}
     * @param bundle : 打印对象的参数配置
     *
     * @return 是否可以开始进行数据传输
     */
    public abstract boolean print(PrintSettingsProvider cmdProvider, Bundle bundle);

    /**
     * 打印命令
     *
     * @param cmdProvider : 数据命令的提供者，对应{@link PrintSettingsProvider}
     * @param bundle : 打印对象的的配置参数
     * @param callback : 打印进度回调
     *
     * @return 是否可以开始进行数据传输
     */
    public abstract boolean print(PrintSettingsProvider cmdProvider, Bundle bundle, IActionCallback callback);

    /**
     * 发送命令数据
     *
     * @param data : 数据命令
     * @return 是否可以开始发送数据
     */
    public abstract boolean command(byte[] data);

    /**
     * 发送命令数据
     *
     * @param data : 数据命令
     * @param callback : 进度回调
     * @return 是否可以开始发送数据
     */
    public abstract boolean command(byte[] data, IActionCallback callback);

    /**
     * 通过路径升级
     *
     * @param path : 升级固件的路径名称
     * @return 是否可以开始进行升级
     */
    public abstract boolean upgrade(String path);

    /**
     * 通过路径升级
     *
     * @param path : 升级固件的路径名称
     * @param callback : 升级进度回调
     * @return 是否可以开始进行升级
     */
    public abstract boolean upgrade(String path, IActionCallback callback);

    /**
     * 取消当前已发送的数据
     *
     */
    public abstract void cancel();

    /**
     * PRINT_DARKNESS and PRINT_DENSITY hold the same key string, and so do GAP_LENGTH and
     * GAP_LENGTH_01MM. Each pair therefore names one and the same Bundle entry, and writing either
     * overwrites the other.
     */
    public static interface PrintParamName {
        // 打印浓度的配置名称
        public static final String PRINT_DARKNESS = "PRINT_DENSITY";
        public static final String PRINT_DENSITY = "PRINT_DENSITY";

        // 打印速度的配置名称
        public static final String PRINT_SPEED = "PRINT_SPEED";

        // 打印方向的配置名称
        public static final String PRINT_DIRECTION = "PRINT_DIRECTION";

        // 打印份数的配置名称
        public static final String PRINT_COPIES = "PRINT_COPIES";

        // 打印间隔类型配置名称
        public static final String GAP_TYPE = "GAP_TYPE";

        // 打印间隔长度（单位：0.1毫米）配置名称
        public static final String GAP_LENGTH_01MM = "GAP_LENGTH_01MM";
        // 打印间隔长度（单位：pixel）配置名称
        public static final String GAP_LENGTH_PX = "GAP_LENGTH_PX";
        // 打印间隔长度（单位：0.1毫米）配置名称
        public static final String GAP_LENGTH = "GAP_LENGTH_01MM";

        // 打印区域的右边距（单位：0.1毫米）配置名称
        public static final String RIGHT_MARGIN_01MM = "RIGHT_MARGIN_01MM";
        // 打印区域的右边距（单位：像素）配置名称
        public static final String RIGHT_MARGIN_PX = "RIGHT_MARGIN_PX";

        // 打印区域的上边距（单位：0.1毫米）配置名称
        public static final String TOP_MARGIN_01MM = "TOP_MARGIN_01MM";
        // 打印区域的上边距（单位：像素）配置名称
        public static final String TOP_MARGIN_PX = "TOP_MARGIN_PX";

        // 打印区域的底边距（单位：0.1毫米）配置名称
        public static final String BOTTOM_MARGIN_01MM = "BOTTOM_MARGIN_01MM";
        // 打印区域的底边距（单位：像素）配置名称
        public static final String BOTTOM_MARGIN_PX = "BOTTOM_MARGIN_PX";

        // 图片灰度化的阈值
        public static final String IMAGE_THRESHOLD = "IMAGE_THRESHOLD";

    }

    /**
     * Darkness runs from 0 to 14 with a default of 5, and speed from 0 to 4 with a default of 2.
     * PrintSettingsCommand checks these values only against 0 to 255, not against these limits.
     */
    public static interface PrintParamValue {
        // 最小的打印浓度
        public static final int MIN_PRINT_DARKNESS = 0;

        // 默认的打印浓度
        public static final int DEFAULT_PRINT_DARKNESS = 5;

        // 最大的打印浓度
        public static final int MAX_PRINT_DARKNESS = 14;

        // 最小的打印速度
        public static final int MIN_PRINT_SPEED = 0;

        // 默认的打印速度
        public static final int DEFAULT_PRINT_SPEED = 2;

        // 最大的打印速度
        public static final int MAX_PRINT_SPEED = 4;

        // 标签无间隔模式
        public static final int GAP_NONE = 0;

        // 标签打孔间隔模式
        public static final int GAP_HOLE = 1;

        // 标签间隙间隔模式
        public static final int GAP_GAP = 2;

        // 标签黑标间隔模式
        public static final int GAP_BLACK = 3;

    }
}
