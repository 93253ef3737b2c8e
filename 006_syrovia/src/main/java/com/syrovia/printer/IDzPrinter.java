/*
 * Declares the printer API that the rest of the program uses. It holds enums for connection state,
 * Bluetooth and bonding progress, print progress and failure reasons, plus the callback that
 * reports them, string keys for the print options Bundle, and lifecycle methods that run from init
 * through connect to print or cancel. PrinterAddress identifies a printer to connect to.
 * PrinterInfo describes a printer, and valueOf can build one by parsing the first NDEF record of
 * an NFC intent. Factory returns the DzPrinter instance and builds SPP PrinterAddress values from
 * the bonded Bluetooth printers that BluetoothUtils lists.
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
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public interface IDzPrinter {
    /**
     * 名称：打印机状态
     */
    enum PrinterState {
        Connecting,     // 正在连接打印机
        Connected,      // 与打印机连接成功
        Connected2,     // 与打印机连接成功
        Printing,       // 正在打印任务，通过IDzPrinterCallback.onPrintProgress方法获取进度和结果
        Working,        // 正在执行其他指令
        Disconnected,   // 与打印机断开
    }

    /**
     * 名称：蓝牙适配器状态
     */
    enum ProgressInfo {
        AdapterEnabling,     // 正在打开蓝牙适配器
        AdapterEnabled,      // 成功打开蓝牙适配器
        AdapterDisabled,     // 蓝牙适配器被关闭
        DeviceBonding,       // 正在绑定打印机
        DeviceBonded,        // 成功绑定打印机
        DeviceUnbonded,      // 取消绑定打印机
    }

    /**
     * 名称：打印进度
     */
    enum PrintProgress {
        Connected,      // 与打印机连接成功
        StartCopy,      // 开始复制下一份
        Success,        // 打印成功
        Failed,         // 打印失败
    }

    /**
     * 名称：打印失败详细原因
     */
    enum PrintFailReason {
        OK,             // 成功
        IsPrinting,     // 正在打印
        IsRotating,     // 正在走纸
        VolTooLow,      // 电压过低
        VolTooHigh,     // 电压过高
        TphNotFound,    // 未检测到打印头
        TphTooHot,      // 打印头太热
        TphOpened,      // 打印头未关闭
        CoverOpened,    // 盖子未关闭
        No_Paper,       // 纸用完
        No_Ribbon,      // 碳带用完
        Unmatched_Ribbon,    // 碳带不匹配
        Cancelled,      // 取消打印
        Timeout,        // 超时
        Other           // 其他
    }

    /**
     * 名称：打印机回调接口
     */
    interface IDzPrinterCallback {
        /**
         * 获取到蓝牙适配器或者打印机的进度信息时触发
         *
         * @param pi：进度信息
         * @param data：附加数据
         */
        void onProgressInfo(ProgressInfo pi, Object data);

        /**
         * 打印机状态改变时触发
         *
         * @param address：打印机信息
         * @param state：打印机状态
         */
        void onStateChange(PrinterAddress address, PrinterState state);

        /**
         * 打印进度通知
         *
         * @param address：打印机信息
         * @param task：当前打印任务
         * @param progress：当前打印进度
         * @param data：附加数据
         */
        void onPrintProgress(PrinterAddress address, Object task, PrintProgress progress, Object data);

        /**
         * 新发现打印机时触发
         *
         * @param address：打印机地址(包括地址类型和显示名称)
         * @param pi：打印机信息(包括打印机类型，DPI和宽度)
         */
        void onPrinterDiscovery(PrinterAddress address, PrinterInfo pi);
    }

    /**
     * 此接口列出了print接口的options参数所支持的名称
     */
    interface PrintParamName {
        /**
         * PRINT_DARKNESS and PRINT_DENSITY hold the same string, so a value stored under either
         * name is read back under the other from the same Bundle entry.
         */
        String PRINT_DARKNESS = "PRINT_DENSITY"; /* 打印浓度，与PRINT_DENSITY相同 */
        String PRINT_DENSITY = "PRINT_DENSITY"; /* 打印浓度 */
        String PRINT_SPEED = "PRINT_SPEED"; /* 打印速度 */
        String PRINT_DIRECTION = "PRINT_DIRECTION"; /* 打印方向 */
        String PRINT_COPIES = "PRINT_COPIES"; /* 打印复制份数 */
        String GAP_TYPE = "GAP_TYPE"; /* 间隙类型 */
        String GAP_LENGTH_01MM = "GAP_LENGTH_01MM"; /* 间隙长度。单位 0.1毫米。 */
        String GAP_LENGTH_PX = "GAP_LENGTH_PX"; /* 间隙长度。单位 像素。 */
        /**
         * GAP_LENGTH holds the same key string as GAP_LENGTH_01MM, so its value is taken in 0.1 mm
         * units; for example, 30 requests a 3 mm gap.
         */
        String GAP_LENGTH = "GAP_LENGTH_01MM"; /* 间隙长度。单位 0.1毫米。 */
        String RIGHT_MARGIN_01MM = "RIGHT_MARGIN_01MM"; /* 右边间隙长度。单位 0.1毫米。 */
        String RIGHT_MARGIN_PX = "RIGHT_MARGIN_PX"; /* 右边间隙长度。单位 像素。 */
        String TOP_MARGIN_01MM = "TOP_MARGIN_01MM"; /* 顶边间隙长度。单位 0.1毫米。 */
        String TOP_MARGIN_PX = "TOP_MARGIN_PX"; /* 顶边间隙长度。单位 像素。 */
        String BOTTOM_MARGIN_01MM = "BOTTOM_MARGIN_01MM"; /* 底边间隙长度。单位 0.1毫米。 */
        String BOTTOM_MARGIN_PX = "BOTTOM_MARGIN_PX"; /* 底边间隙长度。单位 像素。 */
        String IMAGE_THRESHOLD = "IMAGE_THRESHOLD"; /* 图像取点阈值 */
    }

    /**
     * 初始化打印机接口
     *
     * @param context：上下文
     * @param cb：打印机回调函数
     * @return boolean：如果初始化成功，返回true；否则返回false
     */
    boolean init(Context context, IDzPrinterCallback cb);

    /**
     * 关闭打印机功能
     */
    void quit();

    /**
     * 连接打印机
     *
     * @param pa：打印机地址
     * @return boolean：如果表面可以连接打印机，返回true；否则返回false
     */
    boolean connect(PrinterAddress pa);

    /**
     * 断开当前打印机接口
     */
    void disconnect();

    /**
     * 打印机重连接口
     *
     * @return boolean：如果表面可以连接打印机，返回true；否则返回false
     */
    boolean reconnect();

    /**
     * 查询当前打印机的状态
     *
     * @return PrinterState
     */
    PrinterState getPrinterState();

    /**
     * 获取当前打印机的信息
     * 当前打印机信息不存在时，返回null
     * @return PrinterInfo 当前打印机信息
     */
    PrinterInfo getPrinterInfo();

    /**
     * 等待打印机状态
     *
     * @param state：等待状态
     * @param timeout：最长等待时间
     * @return boolean true时状态是state
     */
    boolean waitPrinterState(PrinterState state, long timeout);

    /**
     * 打印图片
     *
     * @param bitmap Bitmap：待打印的Bitmap
     * @param options Bundle：打印参数，null时使用默认参数
     * @return boolean：提交成功true
     */
    boolean print(Bitmap bitmap, Bundle options);

    /**
     * 打印
     *
     * @param task IAtBitmap：打印任务
     * @param options Bundle：打印参数，null时使用默认参数
     * @return boolean：提交成功true
     */
    boolean print(IAtBitmap task, Bundle options);

    /**
     * 打印
     *
     * @param task IAtESCPOS：打印任务
     * @param options Bundle：打印参数，null时使用默认参数
     * @return boolean：提交成功true
     */
    boolean print(IAtESCPOS task, Bundle options);

    /**
     * 取消打印
     */
    void cancel();

    /**
     * 名称：打印机地址类型
     */
    enum AddressType {
        SPP,            // 传统蓝牙地址
        BLE,            // BLE地址
        WiFi,           // WiFi地址
    }

    /**
     * 名称：打印机地址信息
     */
    class PrinterAddress implements Cloneable {

        public final String shownName;            // 打印机显示名称
        public final String macAddress;            // 打印机唯一编码(如MAC地址、IP地址、BLE节点编号等)
        public final AddressType addressType;    // 打印机地址类型(如蓝牙2.0地址、蓝牙4.0地址、WiFi地址等)

        /**
         * With only an address, the type defaults to SPP and shownName is left null.
         */
        public PrinterAddress(String address) {
            this(address, AddressType.SPP);
        }

        public PrinterAddress(String address, AddressType type) {
            this(null, address, type);
        }

        /**
         * Parameter order is shownName, then address. Nothing is validated here, so a null or
         * empty address is stored as given and only isValid reports it.
         */
        public PrinterAddress(String shownName, String address, AddressType type) {
            this.macAddress = address;
            this.addressType = type;
            this.shownName = shownName;
        }

        /**
         * Checks only macAddress, which must be non-null and non-empty; shownName and addressType
         * may be null and still count as valid.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(macAddress);
        }

        /**
         * Every field is final and holds a String or an enum, so the shallow copy from
         * Object.clone is enough. Because the class implements Cloneable, the null return is
         * reached only if super.clone throws.
         */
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
            return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType=" + addressType + "]";
        }

        /**
         * Java picks this overload at compile time when the argument's static type is String, and
         * it does not go through equals(Object). The match ignores case, and a null or empty
         * argument returns false even when macAddress is also empty.
         */
        public boolean equals(String address) {
            if (TextUtils.isEmpty(address))
                return false;
            return address.equalsIgnoreCase(this.macAddress);
        }

        /**
         * Two addresses are equal when addressType and macAddress match; shownName plays no part.
         * A String argument whose static type is Object ends up here and is compared only with
         * macAddress, through DzString.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            try {
                if (o instanceof PrinterAddress) {
                    PrinterAddress x = (PrinterAddress) o;
                    // The same MAC recorded under SPP and under BLE counts as two different
                    // printers.
                    if (addressType != x.addressType) return false;
                    if (!DzString.equals(macAddress, x.macAddress)) return false;
                    return true;
                } else if (o instanceof String) {
                    String x = (String) o;
                    return DzString.equals(macAddress, x);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 名称：打印机信息
     */
    class PrinterInfo implements Cloneable {
        public final int deviceType;        // 打印机型号
        public final String deviceName;        // 打印机名称
        public final String deviceAddress;    // 打印机地址
        public final int deviceAddrType;    // 打印机地址类型
        public final int deviceDPI;            // 打印机分辨率
        public final int deviceWidth;        // 打印宽度

        /**
         * Protected, so instances come from valueOf or from subclasses.
         */
        protected PrinterInfo(int type, String name, String address, int addrType, int dpi, int width) {
            deviceType = type;
            deviceName = name;
            deviceAddress = address;
            deviceAddrType = addrType;
            deviceDPI = dpi;
            deviceWidth = width;
        }

        /**
         * Maps the stored integer address type to an AddressType through
         * IDzPrinter2.DeviceAddrTypeConverter.
         */
        public AddressType getAddressType() {
            return IDzPrinter2.DeviceAddrTypeConverter.type(deviceAddrType);
        }

        /**
         * Builds a value that can be passed to connect, using deviceName as the shown name and
         * deviceAddress as the address string.
         */
        public PrinterAddress getPrinterAddress() {
            return new PrinterAddress(deviceName, deviceAddress, IDzPrinter2.DeviceAddrTypeConverter.type(deviceAddrType));
        }

        /**
         * Create a PrinterInfo from an intent.
         *
         * @param intent An intent containing the NFC messages.
         * @return A PrinterInfo instance or null if the information can not to be decoded.
         */
        public static PrinterInfo valueOf(Intent intent) {
            if (intent == null)
                return null;

            // 获取NDEF消息.
            Parcelable[] mNdefMessages =
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first NDEF message is read; any later messages are ignored.
            if (mNdefMessages == null
                    || mNdefMessages.length < 1 || mNdefMessages[0] == null)
                return null;

            NdefMessage mNdefMessage = (NdefMessage) mNdefMessages[0];

            NdefRecord[] mNdefRecords = mNdefMessage.getRecords();
            // Only the payload of the message's first record is parsed.
            byte[] payload = mNdefRecords[0].getPayload();
            // Frame check: the payload needs at least 9 bytes, byte 0 must be 0xAA, the last byte
            // must be 0xBB, and byte 1 must equal the total length minus 3. For example, a 49-byte
            // payload must carry 46 in byte 1.
            if (payload == null || payload.length < 9 || payload[0] != (byte) 0xAA || payload[payload.length - 1] != (byte) 0xBB
                    || DzInteger.toInteger(payload[1]) != (payload.length - 3)) {
                return null;
            }

            // The name field spans bytes 24 to 47 and the 0xBB trailer sits after it, so 49 bytes
            // is the shortest frame that can hold every field read below.
            if (payload.length < 49) {
                return null;
            }

            // The device name is read from the 24 bytes that start at offset 24.
            String deviceName = DzString.createStringWithTailZero(payload, 24, 24);
            // The six address bytes are stored in reverse, so byte 7 prints first and byte 2 last.
            // Bytes 2..7 = 01 02 03 04 05 06 give "06:05:04:03:02:01".
            String deviceAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X"
                    , DzInteger.toInteger(payload[7])
                    , DzInteger.toInteger(payload[6])
                    , DzInteger.toInteger(payload[5])
                    , DzInteger.toInteger(payload[4])
                    , DzInteger.toInteger(payload[3])
                    , DzInteger.toInteger(payload[2])
            );

            // Layout read here: byte 10 is the type, bytes 11-12 the DPI, bytes 13-14 the width
            // and byte 15 the address type. Each two-byte field is combined by
            // DzInteger.toInteger. Bytes 8-9 and 16-23 are not read.
            return new PrinterInfo(DzInteger.toInteger(payload[10]), deviceName, deviceAddress
                    , DzInteger.toInteger(payload[15])
                    , DzInteger.toInteger(payload[11], payload[12])
                    , DzInteger.toInteger(payload[13], payload[14]));
        }

        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            return "PrinterNfcInfo [deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceAddress=" + deviceAddress + ", deviceAddrType=" + deviceAddrType + ", deviceDPI=" + deviceDPI + ", deviceWidth=" + deviceWidth + "]";
        }

        /**
         * Compares all six fields. A non-PrinterInfo argument makes the cast throw
         * ClassCastException, which is caught, so the method returns false.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;

            try {
                PrinterInfo x = (PrinterInfo) o;
                if (deviceAddrType != x.deviceAddrType) return false;
                if (!DzString.equals(deviceName, x.deviceName)) return false;
                if (!DzString.equals(deviceAddress, x.deviceAddress)) return false;
                if (deviceDPI != x.deviceDPI) return false;
                if (deviceType != x.deviceType) return false;
                if (deviceWidth != x.deviceWidth) return false;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Fields are final primitives and Strings, so the shallow copy from Object.clone is
         * enough; null is returned only if super.clone throws.
         */
        @Override
        public PrinterInfo clone() {
            try {
                return (PrinterInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 打印机操作接口及已配对打印机的获取
     */
    class Factory {
        /**
         * 获取打印机操作接口
         * @return IDzPrinter
         */
        public static IDzPrinter getInstance() {
            // Every caller gets the object that DzPrinter.getInstance returns, not a new printer
            // per call.
            return DzPrinter.getInstance();
        }

        /**
         * Returns the first bonded printer in whatever order the returned Set iterates, built as
         * SPP with its Bluetooth name as shownName. It returns null when the set is null or empty.
         */
        public static PrinterAddress getFirstPrinter() {
            Set<BluetoothDevice> devices = BluetoothUtils.getBondedPrinters();
            if (devices != null && devices.size() > 0) {
                for (BluetoothDevice d : devices) {
                    return new PrinterAddress(d.getName(), d.getAddress(), AddressType.SPP);
                }
            }
            return null;
        }

        /**
         * 获取第一台型号符合 typeList 列表的打印机
         * @param typeList 要获取的打印机型号列表
         * @return 打印机地址
         */
        public static PrinterAddress getFirstPrinter(String typeList) {
            // If splitUnique yields null or an empty list, the search falls back to
            // getFirstPrinter() with no model filter. Otherwise the outer loop runs over devices,
            // so bonding order wins over list order: with models X and Y listed and devices bonded
            // as a Y device and then an X device, the Y device is returned.
            ArrayList<String> array = DzString.splitUnique(typeList);
            if (array != null && array.size() > 0) {
                Set<BluetoothDevice> devices = BluetoothUtils.getBondedPrinters();
                if (devices != null && devices.size() > 0) {
                    for (BluetoothDevice d : devices) {
                        // The model is worked out from the device's Bluetooth name and matched
                        // without regard to case.
                        String model = BluetoothUtils.getPrinterModel(d.getName());
                        for (String type : array) {
                            if (type.equalsIgnoreCase(model)) {
                                return new PrinterAddress(d.getName(), d.getAddress(), AddressType.SPP);
                            }
                        }
                    }
                }
                // A non-empty model list that matches no device returns null; the unfiltered
                // fallback is not tried.
                return null;
            }
            return getFirstPrinter();
        }

        /**
         * The result is never null: with no bonded printers it is an empty list. Each device
         * becomes an SPP address named after its Bluetooth name.
         */
        public static ArrayList<PrinterAddress> getAllPrinters() {
            ArrayList<PrinterAddress> array = new ArrayList<>();
            Set<BluetoothDevice> devices = BluetoothUtils.getBondedPrinters();
            if (devices != null && devices.size() > 0) {
                for (BluetoothDevice d : devices) {
                    array.add(new PrinterAddress(d.getName(), d.getAddress(), AddressType.SPP));
                }
                return array;
            }
            return array;
        }
    }
}
