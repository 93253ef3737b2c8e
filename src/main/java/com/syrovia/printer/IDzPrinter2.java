/*
 * Declares a second-generation printer contract on top of IDzPrinter, along with the value types
 * it uses. An extended callback interface receives discovery, bonding, parameter-setting,
 * data-sending and parameter-change events. DiscoveriedPrinter adds a signal strength and a
 * separate discovered address type to a PrinterAddress, and maps the strength onto 0–5 signal
 * bars. PrinterParam holds a printer's reported settings and keeps its own copies of the
 * supported-value arrays. DeviceAddrTypeConverter translates between the numeric deviceAddrType
 * kept in PrinterParam and AddressType, and the action methods report whether the operation was
 * started.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataBuffer;

import java.util.Arrays;

/**
 * 二代打印机接口
 */
@SuppressLint("DefaultLocale")
public interface IDzPrinter2 extends IDzPrinter {
    /**
     * 默认配对密码
     */
    String DEFAULT_BOND_PASSWORD = "0000";

    /**
     * 二代打印机回调接口
     */
    public static interface IDzPrinterCallback2 extends IDzPrinterCallback {
        /**
         * 设备查找回调接口
         *
         * @param progress      查找进度
         * @param discoveriedPrinters 查找到的设备信息
         */
        void onDeviceDiscovery(GeneralProgress progress, Object discoveriedPrinters);

        /**
         * 配对回调接口
         *
         * @param bondedAddress 已配对的设备地址
         * @param progress      配对进度
         */
        void onBondProgress(PrinterAddress bondedAddress, GeneralProgress progress);

        /**
         * 打印参数设置回调接口
         *
         * @param printerAddress 打印机地址
         * @param progress       发送进度
         */
        void onSetParamProgress(PrinterAddress printerAddress, GeneralProgress progress);

        /**
         * 数据包发送回调接口
         *
         * @param dataPackage  数据包信息
         * @param progress     发送进度
         */
        void onSendDataProgress(DataBuffer.ChunkList dataPackage, GeneralProgress progress);

        /**
         * 打印机状态参数改变回调接口
         *
         * @param printerAddress 打印机地址
         * @param oldPrinterParam 之前的打印机参数
         * @param newPrinterParam 新的打印机参数
         */
        void onPrinterParamChanged(PrinterAddress printerAddress, PrinterParam oldPrinterParam, PrinterParam newPrinterParam);
    }

    /**
     * 发现的打印机地址类
     */
    public static class DiscoveriedPrinter extends PrinterAddress {
        /**
         * 信号强度
         */
        public final Integer rssi;
        /**
         * 发现的设备类型
         */
        public final AddressType discoveriedType;

        /**
         * 构造函数
         *
         * @param shownName      显示名称
         * @param macAddress     MAC地址
         * @param addressType    设备地址类型
         * @param discoveriedType 扫描到的设备所在的类型
         * @param iRssi          信号强度
         */
        public DiscoveriedPrinter(String shownName, String macAddress, AddressType addressType, AddressType discoveriedType, Integer iRssi) {
            super(shownName, macAddress, addressType);
            // discoveriedType is stored apart from addressType, so the two can differ; the
            // constructor taking a DiscoveriedPrinter and an AddressType replaces only
            // addressType.
            this.discoveriedType = discoveriedType;
            this.rssi = iRssi;
        }

        /**
         * Uses the address's own addressType as the discovered type and passes no rssi, so
         * getShownRssiLevel on the result returns -1.
         */
        public DiscoveriedPrinter(PrinterAddress printerAddress) {
            this(printerAddress, printerAddress.addressType, null);
        }

        /**
         * Copy constructor that keeps all five values, including a null rssi.
         */
        public DiscoveriedPrinter(DiscoveriedPrinter discoveriedPrinter) {
            super(discoveriedPrinter.shownName, discoveriedPrinter.macAddress, discoveriedPrinter.addressType);
            discoveriedType = discoveriedPrinter.discoveriedType;
            rssi = discoveriedPrinter.rssi;

        }

        public DiscoveriedPrinter(PrinterAddress printerAddress, AddressType discoveriedType, Integer iRssi) {
            // Copies only the three base fields from the address; any rssi or discovered type it
            // may carry is replaced by the arguments.
            super(printerAddress.shownName, printerAddress.macAddress, printerAddress.addressType);
            this.discoveriedType = discoveriedType;
            rssi = iRssi;
        }

        public DiscoveriedPrinter(DiscoveriedPrinter discoveriedPrinter, AddressType addressType) {
            // Keeps the name, MAC, discovered type and rssi of the source but swaps in a new
            // addressType.
            super(discoveriedPrinter.shownName, discoveriedPrinter.macAddress, addressType);
            this.discoveriedType = discoveriedPrinter.discoveriedType;
            this.rssi = discoveriedPrinter.rssi;
        }

        /**
         * 获取该打印机的rssi对应到显示信号格数的值（0~5）
         *
         * @return 信号格数（0~5），-1：信号不可用
         */
        public int getShownRssiLevel() {
            // Uses the stored rssi, so a printer built without one always reports -1.
            return getShownRssiLevel(rssi);
        }

        /**
         * 根据信号强度获取对应到显示信号格数的值（0~5）
         *
         * @param rssi 信号强度值
         * @return 信号格数（0~5），-1：信号不可用
         */
        public static int getShownRssiLevel(Integer rssi) {
            // A null reading means no signal information, reported as -1 rather than zero bars.
            if (rssi == null)
                return -1;
            // Zero or positive values are rejected as unavailable; only negative values are mapped
            // to bars.
            if (rssi >= 0)
                return -1;
            // Anything below -125 is also unavailable, so bar 0 covers only -125 through -111.
            if (rssi < -125)
                return -1;
            // The bands are 15 wide, checked from weakest to strongest. For example, -100 fails
            // the -110 test and passes the -95 test, giving 1 bar. Exactly -50 fails every test
            // and gives 5 bars.
            if (rssi < -110)
                return 0;
            if (rssi < -95)
                return 1;
            if (rssi < -80)
                return 2;
            if (rssi < -65)
                return 3;
            if (rssi < -50)
                return 4;
            return 5;
        }

        @Override
        public String toString() {
            // The text is labelled PrinterAddress and leaves out discoveriedType, so two printers
            // that differ only in discovered type print the same.
            return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress
                    + ", addressType=" + addressType + ", rssi=" + rssi + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            // The base PrinterAddress comparison must pass first; the checks below only narrow the
            // result.
            if (!super.equals(o))
                return false;
            try {
                if (o instanceof DiscoveriedPrinter) {
                    DiscoveriedPrinter another = (DiscoveriedPrinter) o;
                    // The enum constants are compared by identity; a null on both sides counts as
                    // equal.
                    if (discoveriedType != another.discoveriedType)
                        return false;
                    // The rssi comparison is null-safe: two nulls match, and one null against a
                    // value does not.
                    if (rssi == null)
                        return another.rssi == null;
                    return !(another.rssi == null) && rssi.equals(another.rssi);
                } else {
                    // For an argument that is not a DiscoveriedPrinter but passed the base
                    // comparison, only a PrinterAddress or a String counts as equal.
                    return o instanceof PrinterAddress || o instanceof String;
                }
            } catch (Exception e) {
                // Any exception during the comparison is printed and the result is treated as not
                // equal.
                e.printStackTrace();
                return false;
            }
        }

        /**
         * With bResimeRssi false this is the full equals, including the discovered type and the
         * exact rssi. With it true, only the base fields and the bar level count. For example,
         * rssi -70 and -66 both fall below -65 and give 3 bars, so they match.
         */
        public boolean equals(DiscoveriedPrinter printer, boolean bResimeRssi) {
            if (!bResimeRssi)
                return equals(printer);
            if (!super.equals(printer))
                return false;
            // Both sides go through the same banding, so two unavailable readings (-1 and -1) also
            // count as equal.
            return getShownRssiLevel() == printer.getShownRssiLevel();
        }
    }

    /**
     * 打印参数设置名称定义
     */
    public static interface PrinterParamName extends PrintParamName {
        /**
         * 打印电机模式，值为 int 类型，值范围 [0,255]
         */
        String MOTOR_MODE = "MOTOR_MODE";
        /**
         * 自动关机时间
         */
        String AUTO_POWEROFF = "AUTO_POWEROFF";
        /**
         * 打印机使用的语言
         */
        String LANGUAGE = "LANGUAGE";
    }

    /**
     * 打印机信息定义
     */
    public static class PrinterParam implements Cloneable {
        /**
         * 打印机类型
         */
        public int deviceType;
        /**
         * 打印机名称
         */
        public String deviceName;
        /**
         * 打印机固件版本
         */
        public String deviceVersion;
        /**
         * 打印机软件版本
         */
        public String softwareVersion;
        /**
         * 打印机地址
         */
        public String deviceAddress;
        /**
         * 打印机地址类型
         */
        public int deviceAddrType;
        /**
         * 打印机DPI
         */
        public int printerDPI;
        /**
         * 打印机宽度
         */
        public int printerWidth;
        /**
         * 打印机浓度
         */
        public int printDensity;
        /**
         * 打印机速度
         */
        public int printSpeed;
        /**
         * Label间隙参数的类型
         */
        public int gapType;
        /**
         * Label的长度或间隙的大小（0.1mm单位）。
         */
        public int gapLength;
        /**
         * 打印电机模式
         */
        public int motorMode;
        /**
         * 自动关机时间（单位分钟）
         */
        public int autoPowerOffMins;
        /**
         * 打印机使用语言
         */
        public int language;

        /**
         * 打印机支持的 Label间隙参数的类型
         */
        public int[] supportedGapTypes;
        /**
         * 打印机支持的电机模式
         */
        public int[] supportedMotorModes;
        /**
         * 打印机支持的语言
         */
        public int[] supportedLanguages;

        /**
         * 打印设备的厂商信息
         */
        public String manufacturer;

        /**
         * 打印设备的系列产品名称
         */
        public String seriesName;

        /**
         * 打印设备的内部名称
         */
        public String devIntName;

        /**
         * 外围硬件标识
         */
        public int peripheralFlags;

        /**
         * 硬件标记
         */
        public int hardwareFlags;
        /**
         * 软件标记
         */
        public int softwareFlags;

        /**
         * Scalars and strings are assigned directly. The three arrays go through their setters, so
         * the new object never shares them with the caller, and a null array becomes an empty one.
         */
        public PrinterParam(int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType,
                            int printerDPI, int printerWidth, int printDensity, int printSpeed, int gapType, int gapLength, int motorMode, int autoPowerOffMins, int language,
                            int[] supportedGapTypes, int[] supportedMotorModes, int[] supportedLanguages, String manufacturer, String seriesName, String devIntName, int peripheralFlags, int hardwareFlags, int softwareFlags) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.printerDPI = printerDPI;
            this.printerWidth = printerWidth;
            this.printDensity = printDensity;
            this.printSpeed = printSpeed;
            this.gapType = gapType;
            this.gapLength = gapLength;
            this.motorMode = motorMode;
            this.autoPowerOffMins = autoPowerOffMins;
            this.language = language;
            setSupportedGapTypes(supportedGapTypes);
            setSupportedMotorModes(supportedMotorModes);
            setSupportedLanguages(supportedLanguages);
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
        }

        public void setSupportedGapTypes(int[] gapTypes) {
            // A null or empty argument stores a zero-length array, so the field is non-null after
            // this call. Otherwise the contents are copied, and later changes to the caller's
            // array do not reach this object.
            if (gapTypes == null || gapTypes.length <= 0) {
                supportedGapTypes = new int[0];
            } else {
                supportedGapTypes = new int[gapTypes.length];
                System.arraycopy(gapTypes, 0, supportedGapTypes, 0, gapTypes.length);
            }
        }

        public void setSupportedMotorModes(int[] motorModes) {
            // Follows the same null-to-empty and copy rule as setSupportedGapTypes.
            if (motorModes == null || motorModes.length <= 0) {
                supportedMotorModes = new int[0];
            } else {
                supportedMotorModes = new int[motorModes.length];
                System.arraycopy(motorModes, 0, supportedMotorModes, 0, motorModes.length);
            }
        }

        public void setSupportedLanguages(int[] languages) {
            // Follows the same null-to-empty and copy rule as setSupportedGapTypes.
            if (languages == null || languages.length <= 0) {
                supportedLanguages = new int[0];
            } else {
                supportedLanguages = new int[languages.length];
                System.arraycopy(languages, 0, supportedLanguages, 0, languages.length);
            }
        }

        public AddressType getAddressType() {
            // Decodes the numeric type through DeviceAddrTypeConverter; for example, 0x14 gives
            // BLE and 0xF3 gives WiFi.
            return DeviceAddrTypeConverter.type(deviceAddrType);
        }

        @Override
        public String toString() {
            // deviceAddrType and the three flag fields are written in hexadecimal, and the arrays
            // by their contents.
            return "PrinterParam [deviceType=" + deviceType + ", deviceName=" + deviceName
                    + ", deviceVersion=" + deviceVersion + ", softwareVersion=" + softwareVersion
                    + ", deviceAddress=" + deviceAddress
                    + ", deviceAddrType=" + IntValue.toHexString(deviceAddrType, true, ByteUtils.HexStyle.WithOx)
                    + ", printerDPI=" + printerDPI
                    + ", printerWidth=" + printerWidth + ", printDensity=" + printDensity
                    + ", printSpeed=" + printSpeed + ", gapType=" + gapType
                    + ", gapLength=" + gapLength + ", motorMode=" + motorMode
                    + ", autoPowerOffMins=" + autoPowerOffMins + ", language=" + language
                    + ", supportedGapTypes=" + Arrays.toString(supportedGapTypes)
                    + ", supportedMotorModes=" + Arrays.toString(supportedMotorModes)
                    + ", supportedLanguages=" + Arrays.toString(supportedLanguages)
                    + ", manufacturer=" + manufacturer
                    + ", seriesName = " + seriesName
                    + ", devIntName = " + devIntName
                    + ", peripheralFlags = " + IntValue.toHexString(peripheralFlags)
                    + ", hardwareFlags = " + IntValue.toHexString(hardwareFlags)
                    + ", softwareFlags = " + IntValue.toHexString(softwareFlags)
                    + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            try {
                // The cast throws ClassCastException for any other type; the catch below turns
                // that into false after printing it.
                PrinterParam another = (PrinterParam) o;
                // Every field takes part, and the arrays are compared element by element rather
                // than by reference.
                if (deviceType != another.deviceType)
                    return false;
                if (!StringUtils.isEqual(deviceName, another.deviceName))
                    return false;
                if (!StringUtils.isEqual(deviceVersion, another.deviceVersion))
                    return false;
                if (!StringUtils.isEqual(deviceAddress, another.deviceAddress))
                    return false;
                if (deviceAddrType != another.deviceAddrType)
                    return false;
                if (printerDPI != another.printerDPI)
                    return false;
                if (printerWidth != another.printerWidth)
                    return false;
                if (gapLength != another.gapLength)
                    return false;
                if (gapType != another.gapType)
                    return false;
                if (language != another.language)
                    return false;
                if (motorMode != another.motorMode)
                    return false;
                if (printDensity != another.printDensity)
                    return false;
                if (printSpeed != another.printSpeed)
                    return false;
                if (autoPowerOffMins != another.autoPowerOffMins)
                    return false;
                if (!StringUtils.isEqual(softwareVersion, another.softwareVersion))
                    return false;
                if (!Arrays.equals(supportedGapTypes, another.supportedGapTypes))
                    return false;
                if (!Arrays.equals(supportedLanguages, another.supportedLanguages))
                    return false;
                if (!Arrays.equals(supportedMotorModes, another.supportedMotorModes))
                    return false;
                if (!StringUtils.isEqual(manufacturer, another.manufacturer))
                    return false;
                if (!StringUtils.isEqual(seriesName, another.seriesName))
                    return false;
                if (!StringUtils.isEqual(devIntName, another.devIntName))
                    return false;
                if (peripheralFlags != another.peripheralFlags)
                    return false;
                if (hardwareFlags != another.hardwareFlags)
                    return false;
                if (softwareFlags != another.softwareFlags)
                    return false;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public PrinterParam clone() {
            try {
                return (PrinterParam) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * 设备地址类型转换类
     */
    public abstract static class DeviceAddrTypeConverter {
        /**
         * Masking first turns a negative byte into 0–255. For example, (byte)0xF0 becomes 240 and
         * reaches the WiFi range instead of a negative int.
         */
        public static AddressType type(byte deviceAddrType) {
            return type(deviceAddrType & 0xFF);
        }

        public static AddressType type(int deviceAddrType) {
            // The WiFi range 0xF0–0xF7 is tested before the low nibble. So 0xF4 is WiFi, not BLE,
            // while 0xF8 falls through to its nibble 8 and gives SPP.
            if (deviceAddrType >= 0xF0 && deviceAddrType < 0xF8)
                return AddressType.WiFi;
            // Only the low four bits decide here: 4 gives BLE, 0xF gives DUAL, and every other
            // value gives SPP. For example, 0x1F gives DUAL.
            switch (deviceAddrType & 0xF) {
                case 0x4:
                    return AddressType.BLE;
                case 0xF:
                    return AddressType.DUAL;
                default:
                    return AddressType.SPP;
            }
        }

        /**
         * This is the inverse mapping. Each returned code decodes back to the same type through
         * type(int): 0x14 to BLE, 0x1F to DUAL, 0xF0 to WiFi and 0x10 to SPP.
         */
        public static int type(AddressType addressType) {
            if (addressType == null)
                return 0;
            switch (addressType) {
                case BLE:
                    return 0x14;
                case DUAL:
                    return 0x1F;
                case WiFi:
                    return 0xF0;
                case SPP:
                default:
                    return 0x10;
            }
        }
    }

    /**
     * 获取当前打印机信息
     *
     * @return 返回当前打印机信息
     */
    public PrinterParam getPrinterParam();

    /**
     * 设置打印参数
     *
     * @param params   打印参数表
     * @param callback 回调接口
     * @return 启动成功返回 true，否则返回 false。
     * @see PrinterParamName#MOTOR_MODE
     * @see PrinterParamName#AUTO_POWEROFF
     * @see PrinterParamName#LANGUAGE
     */
    boolean setPrinterParam(Bundle params, IActionCallback callback);

    /**
     * 设置打印参数
     *
     * @param params 打印参数表
     * @return 启动成功返回 true，否则返回 false。
     * @see PrinterParamName#MOTOR_MODE
     * @see PrinterParamName#AUTO_POWEROFF
     * @see PrinterParamName#LANGUAGE
     */
    boolean setPrinterParam(Bundle params);

    /**
     * 发送数据包
     *
     * @param dataPackage 数据包
     * @return 启动成功返回 true，否则返回 false。
     */
    boolean sendDataPackage(DataBuffer.ChunkList dataPackage);

    /**
     * 发送数据包
     *
     * @param dataPackage 数据包
     * @param callback    回调接口
     * @return 启动成功返回 true，否则返回 false。
     */
    boolean sendDataPackage(DataBuffer.ChunkList dataPackage, IActionCallback callback);

    /**
     * 处理NFC发现事件
     *
     * @param intent NFC事件的意图
     */
    public boolean onNfcDiscovery(Intent intent);

    /**
     * 重新获取打印机参数
     */
    public boolean refreshPrinterParam();

    /**
     * 扫描打印机
     *
     * @param addressType 设备地址类型
     * @param callback    回调接口
     * @return 启动成功返回 true，否则返回 false
     */
    boolean startDeviceDiscovery(AddressType addressType, IActionCallback callback);// 设备发现

    /**
     * 扫描打印机
     *
     * @param addressType 设备地址类型
     * @return 启动成功返回 true，否则返回 false
     */
    boolean startDeviceDiscovery(AddressType addressType);// 设备发现

    /**
     * 绑定打印机
     *
     * @param macAddress 设备地址
     * @param password   设备连接密码
     * @return 启动成功返回 true，否则返回 false
     */
    boolean bond(String macAddress, String password);

    /**
     * 绑定打印机
     *
     * @param macAddress 设备地址
     * @return 启动成功返回 true，否则返回 false
     */
    boolean bond(String macAddress);

    /**
     * 取消某个任务
     *
     * @param taskId 任务ID
     */
    void cancel(int taskId);
}
