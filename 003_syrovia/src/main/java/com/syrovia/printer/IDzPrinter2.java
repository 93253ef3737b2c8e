/*
 * Extends the base printer interface with four pieces: a full parameter snapshot of a connected
 * printer, a record for printers found by scanning, progress callbacks, and the operations that
 * query or change a printer. PrinterParam copies its three capability arrays on the way in and
 * compares every field in equals, so a caller holding an old and a new snapshot, as
 * onPrinterParamChanged receives, can tell them apart. DiscoveriedPrinter adds the scan-time
 * address type and a raw signal value to a PrinterAddress, and maps that value to a 0–5 level for
 * display. The operations that start work return whether they began, and their docs say progress
 * is reported through the IDzPrinterCallback2 methods.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.syrovia.capability.CapabilityContainer;
import com.syrovia.common.IntHolder;
import com.syrovia.common.StringUtils;
import com.syrovia.common.format.FormatStyle;
import com.syrovia.data.DataPackages;

import java.util.Arrays;

/**
 * Suppresses Android lint's missing-permission and default-locale warnings for everything declared
 * in this interface, including its nested classes.
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public interface IDzPrinter2 extends IDzPrinter {
    /**
     * 打印机的参数信息
     */
    class PrinterParam implements Cloneable {
        /**
         * 打印机产品型号
         */
        public int deviceType;
        /**
         * 打印机名称。
         */
        public String deviceName;

        /**
         * 打印机固件版本号
         */
        public String deviceVersion;

        /**
         * 打印机软件版本号
         */
        public String softwareVersion;

        /**
         * 打印机物理地址
         */
        public String deviceAddress;

        /**
         * 打印机地址类型
         */
        public int deviceAddrType;

        /**
         * 打印机分辨率（每英寸打印像素数）
         */
        public int printerDPI;

        /**
         * 打印头共有多少个像素，一次可打印宽度
         */
        public int printerWidth;

        /**
         * 打印机的打印浓度
         */
        public int printDarkness;
        /**
         * 打印机浓度等级数
         */
        public int darknessCount;
        /**
         * 打印机建议最小浓度
         */
        public int darknessMinSuggested;

        /**
         * 打印机的打印速度
         */
        public int printSpeed;

        /**
         * 打印机速度等级数
         */
        public int speedCount;

        /**
         * 打印机的纸张间隔类型
         */
        public int gapType;

        /**
         * 打印机支持的纸张间隔类型可选范围
         */
        public int[] supportedGapTypes;

        /**
         * 打印机的间隙长度
         */
        public int gapLength;

        /**
         * 打印机的马达工作模式
         */
        public int motorMode;
        /**
         * 打印机的马达工作模式可选范围
         */
        public int[] supportedMotorModes;

        /**
         * 打印机自动关机时间（分钟）
         */
        public int autoPowerOffMins;

        /**
         * 打印机当前的语言
         */
        public int language;
        /**
         * 打印机支持的语言
         */
        public int[] supportedLanguages;

        /**
         * 打印机固件的生产商标识
         */
        public String manufacturer;
        /**
         * 打印机的固件产品标准名称
         */
        public String seriesName;
        /**
         * 打印机的固件产品的内部名称
         */
        public String devIntName;

        /**
         * 打印机的外设功能配置标记
         */
        public int peripheralFlags;
        /**
         * 打印机的硬件功能配置标记
         */
        public int hardwareFlags;
        /**
         * 打印机的软件功能配置标记
         */
        public int softwareFlags;
        /**
         * 打印机的其他属性配置标记
         */
        public int attributeFlags;

        /**
         * Stores each argument as given, except the three arrays, which go through their setters
         * so the object gets its own copies. A null or empty array becomes a zero-length array, so
         * these three fields are never null right after construction. The argument order differs
         * from the field order: the scalar settings come first, and the arrays follow language.
         */
        public PrinterParam(int deviceType,
                            String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType,
                            int printerDPI, int printerWidth, int printDarkness, int darknessCount, int darknessMinSuggested,
                            int printSpeed, int speedCount, int gapType, int gapLength, int motorMode, int autoPowerOffMins, int language,
                            int[] supportedGapTypes, int[] supportedMotorModes, int[] supportedLanguages,
                            String manufacturer, String seriesName, String devIntName,
                            int peripheralFlags, int hardwareFlags, int softwareFlags, int attributeFlags) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.printerDPI = printerDPI;
            this.printerWidth = printerWidth;
            this.printDarkness = printDarkness;
            this.darknessCount = darknessCount;
            this.darknessMinSuggested = darknessMinSuggested;
            this.printSpeed = printSpeed;
            this.speedCount = speedCount;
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
            this.attributeFlags = attributeFlags;
        }

        /**
         * Copies the given array instead of keeping the caller's reference, so later changes to
         * the caller's array do not reach this snapshot. Null and empty input both give a new
         * zero-length array; for example, passing null leaves supportedGapTypes as an empty array,
         * which toString prints as "[]".
         */
        public void setSupportedGapTypes(int[] sGapTypes) {
            if (sGapTypes != null && sGapTypes.length > 0) {
                supportedGapTypes = new int[sGapTypes.length];
                System.arraycopy(sGapTypes, 0, supportedGapTypes, 0, sGapTypes.length);
            } else {
                supportedGapTypes = new int[0];
            }
        }

        /**
         * Same copy rule as setSupportedGapTypes: a new array of equal length, or a zero-length
         * array for null or empty input.
         */
        public void setSupportedMotorModes(int[] sMotorModes) {
            if (sMotorModes != null && sMotorModes.length > 0) {
                supportedMotorModes = new int[sMotorModes.length];
                System.arraycopy(sMotorModes, 0, supportedMotorModes, 0, sMotorModes.length);
            } else {
                supportedMotorModes = new int[0];
            }
        }

        /**
         * Same copy rule as the other two setters, applied to the language list; null or empty
         * input gives a zero-length array.
         */
        public void setSupportedLanguages(int[] sLanguages) {
            if (sLanguages != null && sLanguages.length > 0) {
                supportedLanguages = new int[sLanguages.length];
                System.arraycopy(sLanguages, 0, supportedLanguages, 0, sLanguages.length);
            } else {
                supportedLanguages = new int[0];
            }
        }

        /**
         * Converts the stored integer on every call and caches nothing, so a later change to
         * deviceAddrType shows up at once.
         */
        public AddressType getAddressType() {
            return AddressType.valueOf(deviceAddrType);
        }

        @Override
        public String toString() {
            // Builds a one-line dump of every field: arrays are rendered with Arrays.toString, the
            // four flag words with IntHolder.formatFlags, and the address type with
            // IntHolder.format in the WithOx style.
            StringBuilder sb = new StringBuilder();
            sb.append("PrinterParam [");
            sb.append("deviceType=");
            sb.append(deviceType);
            sb.append(", deviceName=");
            sb.append(deviceName);
            sb.append(", deviceVersion=");
            sb.append(deviceVersion);
            sb.append(", softwareVersion=");
            sb.append(softwareVersion);
            sb.append(", deviceAddress=");
            sb.append(deviceAddress);
            sb.append(", deviceAddrType=");
            sb.append(IntHolder.format(deviceAddrType, true, FormatStyle.WithOx));
            sb.append(", printerDPI=");
            sb.append(printerDPI);
            sb.append(", printerWidth=");
            sb.append(printerWidth);
            sb.append(", printDarkness=");
            sb.append(printDarkness);
            sb.append(", darknessCount=");
            sb.append(darknessCount);
            sb.append(", darknessMinSuggested=");
            sb.append(darknessMinSuggested);
            sb.append(", printSpeed=");
            sb.append(printSpeed);
            sb.append(", speedCount=");
            sb.append(speedCount);
            sb.append(", gapType=");
            sb.append(gapType);
            sb.append(", gapLength=");
            sb.append(gapLength);
            sb.append(", motorMode=");
            sb.append(motorMode);
            sb.append(", autoPowerOffMins=");
            sb.append(autoPowerOffMins);
            sb.append(", language=");
            sb.append(language);
            sb.append(", supportedGapTypes=");
            sb.append(Arrays.toString(supportedGapTypes));
            sb.append(", supportedMotorModes=");
            sb.append(Arrays.toString(supportedMotorModes));
            sb.append(", supportedLanguages=");
            sb.append(Arrays.toString(supportedLanguages));
            sb.append(", manufacturer=");
            sb.append(manufacturer);
            // From here on the separator is " = " with spaces, so any code that parses this output
            // must accept both "=" and " = ".
            sb.append(", seriesName = ");
            sb.append(seriesName);
            sb.append(", devIntName = ");
            sb.append(devIntName);
            sb.append(", peripheralFlags = ");
            sb.append(IntHolder.formatFlags(peripheralFlags));
            sb.append(", hardwareFlags = ");
            sb.append(IntHolder.formatFlags(hardwareFlags));
            sb.append(", softwareFlags = ");
            sb.append(IntHolder.formatFlags(softwareFlags));
            sb.append(", attributeFlags = ");
            sb.append(IntHolder.formatFlags(attributeFlags));
            sb.append("]");
            return sb.toString();
        }

        @Override
        public boolean equals(Object obj) {
            // Compares all fields of the two snapshots one by one and returns false at the first
            // difference; it reaches true only when every field matches.
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            try {
                // The cast throws ClassCastException for any other type, and the catch below turns
                // that into false, so comparing with an unrelated object returns false instead of
                // throwing.
                PrinterParam other = (PrinterParam) obj;
                if (deviceType != other.deviceType) {
                    return false;
                }
                if (!StringUtils.isEqual(deviceName, other.deviceName)) {
                    return false;
                }
                if (!StringUtils.isEqual(deviceVersion, other.deviceVersion)) {
                    return false;
                }
                if (!StringUtils.isEqual(deviceAddress, other.deviceAddress)) {
                    return false;
                }
                if (deviceAddrType != other.deviceAddrType) {
                    return false;
                }
                if (printerDPI != other.printerDPI) {
                    return false;
                }
                if (printerWidth != other.printerWidth) {
                    return false;
                }
                if (gapLength != other.gapLength) {
                    return false;
                }
                if (gapType != other.gapType) {
                    return false;
                }
                if (language != other.language) {
                    return false;
                }
                if (motorMode != other.motorMode) {
                    return false;
                }
                if (printDarkness != other.printDarkness) {
                    return false;
                }
                if (darknessCount != other.darknessCount) {
                    return false;
                }
                if (darknessMinSuggested != other.darknessMinSuggested) {
                    return false;
                }
                if (printSpeed != other.printSpeed) {
                    return false;
                }
                if (speedCount != other.speedCount) {
                    return false;
                }
                if (autoPowerOffMins != other.autoPowerOffMins) {
                    return false;
                }
                if (!StringUtils.isEqual(softwareVersion, other.softwareVersion)) {
                    return false;
                }
                // Arrays.equals compares contents element by element and in order, so [1, 2] and
                // [2, 1] count as different, while two null arrays count as equal.
                if (!Arrays.equals(supportedGapTypes, other.supportedGapTypes)) {
                    return false;
                }
                if (!Arrays.equals(supportedLanguages, other.supportedLanguages)) {
                    return false;
                }
                if (!Arrays.equals(supportedMotorModes, other.supportedMotorModes)) {
                    return false;
                }
                if (!StringUtils.isEqual(manufacturer, other.manufacturer)) {
                    return false;
                }
                if (!StringUtils.isEqual(seriesName, other.seriesName)) {
                    return false;
                }
                if (!StringUtils.isEqual(devIntName, other.devIntName)) {
                    return false;
                }
                if (peripheralFlags != other.peripheralFlags) {
                    return false;
                }
                if (hardwareFlags != other.hardwareFlags) {
                    return false;
                }
                if (softwareFlags != other.softwareFlags) {
                    return false;
                }
                if (attributeFlags != other.attributeFlags) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                // Any exception, including the failed cast for an argument that is not a
                // PrinterParam, has its stack trace printed before false is returned.
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public PrinterParam clone() {
            // Object.clone makes a shallow copy: the clone's three array fields point to the same
            // arrays as this object, so changing an element in one shows in the other. Because the
            // class implements Cloneable the catch does not fire in practice, and null is returned
            // only from that path.
            try {
                return (PrinterParam) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * 打印机参数名称
     */
    interface PrinterParamName extends PrintParamName {
        /**
         * 打印机马达工作模式
         */
        String MOTOR_MODE = "MOTOR_MODE";

        /**
         * 打印机自动关机时间
         */
        String AUTO_POWEROFF = "AUTO_POWEROFF";

        /**
         * 打印机当前的默认语言
         */
        String LANGUAGE = "LANGUAGE";
    }

    // Pairs a printer address with how it was found: the address type seen during discovery, which
    // can differ from addressType, and the raw signal strength.
    class DiscoveriedPrinter extends PrinterAddress {
        /**
         * 发现打印机时的地址类型
         */
        public final AddressType discoveriedType;
        /**
         * Raw signal strength, or null when the instance was built from a plain PrinterAddress.
         * Only negative values from -125 upward map to a display level; any other value gives -1.
         */
        public final Integer rssi;

        public DiscoveriedPrinter(String name, String mac, AddressType type, AddressType discoveriedType, Integer rssi) {
            super(name, mac, type);
            this.discoveriedType = discoveriedType;
            this.rssi = rssi;
        }

        /**
         * Uses the address's own type as the discovery type and leaves rssi null, so
         * getShownRssiLevel returns -1 for such an instance.
         */
        public DiscoveriedPrinter(PrinterAddress addr) {
            this(addr, addr.addressType, null);
        }

        /**
         * Copy constructor; the fields are final and Integer is immutable, so sharing the rssi
         * object with the source is harmless.
         */
        public DiscoveriedPrinter(DiscoveriedPrinter copier) {
            super(copier.shownName, copier.macAddress, copier.addressType);
            this.discoveriedType = copier.discoveriedType;
            this.rssi = copier.rssi;
        }

        public DiscoveriedPrinter(PrinterAddress addr, AddressType discoveriedType, Integer rssi) {
            super(addr.shownName, addr.macAddress, addr.addressType);
            this.discoveriedType = discoveriedType;
            this.rssi = rssi;
        }

        /**
         * Copies another instance but replaces addressType while keeping the original
         * discoveriedType and rssi; this is where the two types can diverge.
         */
        public DiscoveriedPrinter(DiscoveriedPrinter copier, AddressType type) {
            super(copier.shownName, copier.macAddress, type);
            this.discoveriedType = copier.discoveriedType;
            this.rssi = copier.rssi;
        }

        /**
         * 获取显示在UI界面上的信号强度等级。
         *
         * @return 信号强度等级；0-5。-1代表无效
         */
        public int getShownRssiLevel() {
            // Delegates to the static form with this instance's rssi, so a null rssi gives -1.
            return getShownRssiLevel(rssi);
        }

        /**
         * 获取显示在UI界面上的信号强度等级。
         *
         * @param rssi 原始的信号强度值
         * @return 信号强度等级；0-5。-1代表无效
         */
        public static int getShownRssiLevel(Integer rssi) {
            // Each level covers a 15-unit band. For example, -70 is not below -80 but is below
            // -65, so it gives 3; -100 gives 1; -125 gives 0; -50 up to -1 give 5. Zero, positive
            // values, values below -125 and null give -1.
            if (rssi == null) return -1;
            if (rssi >= 0) return -1;
            if (rssi < -125) return -1;
            if (rssi < -110) return 0;
            if (rssi < -95) return 1;
            if (rssi < -80) return 2;
            if (rssi < -65) return 3;
            if (rssi < -50) return 4;
            return 5;
        }

        @Override
        public String toString() {
            // Labels the output PrinterAddress and leaves out discoveriedType, so two instances
            // that differ only in that field print the same text.
            StringBuilder sb = new StringBuilder();
            sb.append("PrinterAddress [");
            sb.append("shownName=");
            sb.append(shownName);
            sb.append(", macAddress=");
            sb.append(macAddress);
            sb.append(", addressType=");
            sb.append(addressType);
            sb.append(", rssi=");
            sb.append(rssi);
            sb.append("]");
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            // The base comparison must pass first, and its result decides which other types can
            // get this far.
            if (!super.equals(o)) {
                return false;
            }
            try {
                // For another DiscoveriedPrinter, the discovery types are compared with != and
                // rssi is compared by value, with two nulls counting as equal.
                if (o instanceof DiscoveriedPrinter) {
                    DiscoveriedPrinter other = (DiscoveriedPrinter) o;
                    if (discoveriedType != other.discoveriedType) {
                        return false;
                    }
                    if (rssi == null) {
                        return other.rssi == null;
                    } else {
                        return other.rssi == null ? false : rssi.equals(other.rssi);
                    }
                } else if (o instanceof PrinterAddress) {
                    return true;
                } else {
                    return o instanceof String;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * 对象实例比较。
         *
         * @param o
         * @param checkRssi 是否比较信号强度等级
         * @return
         */
        public boolean equals(DiscoveriedPrinter o, boolean checkRssi) {
            // With checkRssi, the base address comparison is used, signals are compared by
            // displayed level rather than raw value, and discoveriedType is not checked. For
            // example, rssi -70 and -68 both map to 3 and match here, but differ under
            // equals(Object); two null rssi values both give -1 and also match.
            if (checkRssi) {
                if (!super.equals(o)) {
                    return false;
                }
                if (getShownRssiLevel() != o.getShownRssiLevel()) {
                    return false;
                }
                return true;
            } else {
                // Without checkRssi this resolves to equals(Object), which compares the raw rssi
                // and the discovery type.
                return equals(o);
            }
        }

    }

    /**
     * 打印机回调函数接口类。
     */
    interface IDzPrinterCallback2 extends IDzPrinterCallback {
        /**
         * 通知打印机配对过程当前进度。
         *
         * @param printerAddress 配对指定的打印机地址。
         * @param progress       配对过程当前进度。
         */
        void onBondProgress(PrinterAddress printerAddress, GeneralProgress progress);

        /**
         * 通知配置打印机参数过程当前进度。
         *
         * @param printerAddress 参数配置指定的打印机地址。
         * @param progress       配置打印机参数过程当前进度。
         */
        void onSetParamProgress(PrinterAddress printerAddress, GeneralProgress progress);

        /**
         * 通知发送数据包过程当前进度。
         *
         * @param dataPackage 发送的数据包。
         * @param progress    发送数据包过程当前进度。
         */
        void onSendDataProgress(DataPackages.DataPackage dataPackage, GeneralProgress progress);

        /**
         * 通知打印机参数发生变化。
         *
         * @param printerAddress 参数发生变化的打印机地址。
         * @param oldParam       参数改变前的打印机参数。
         * @param newParam       参数改变后的打印机参数。
         */
        void onPrinterParamChanged(PrinterAddress printerAddress, PrinterParam oldParam, PrinterParam newParam);

        /**
         * 通知当前打印机扫描过程进度。
         *
         * @param progress   扫描过程当前进度。
         * @param printerObj 扫描过程附带的对象。
         */
        void onDeviceDiscovery(GeneralProgress progress, Object printerObj);

    }

    /**
     * 获取打印机支持的能力。
     *
     * @return
     */
    CapabilityContainer.PrinterCapability getPrinterCapability();

    /**
     * 获取当前打印机的参数信息。
     *
     * @return
     */
    PrinterParam getPrinterParam();

    /**
     * 主动从打印机刷新当前的参数。
     *
     * @return 是否已经开始刷新。
     */
    boolean refreshPrinterParam();

    /**
     * 配置打印机参数，发送一个打印机参数配置命令。
     *
     * @param params   配置的参数列表。
     * @param callback 处理打印机回调的接口。
     * @return 是否已经开始配置。
     * @see #setPrinterParam(Bundle)
     */
    boolean setPrinterParam(Bundle params, IActionCallback callback);

    /**
     * 配置打印机参数，发送一个打印机参数配置命令。
     *
     * @param params 配置的参数列表。
     * @return
     */
    boolean setPrinterParam(Bundle params);

    /**
     * 发送一个数据包。
     *
     * @param dataPackage 数据包。
     * @param callback    处理打印机回调的接口。
     * @return 是否已经开始发送。
     * @see #sendDataPackage(DataPackages.DataPackage)
     */
    boolean sendDataPackage(DataPackages.DataPackage dataPackage, IActionCallback callback);

    /**
     * 发送一个数据包。
     *
     * @param dataPackage 数据包。
     * @return
     */
    boolean sendDataPackage(DataPackages.DataPackage dataPackage);

    /**
     * 通过地址启动打印机的配对。
     *
     * @param address 打印机地址
     * @return 是否已经开始配对。
     */
    boolean bond(String address);

    /**
     * 通过地址和型号启动打印机的配对。
     *
     * @param address 打印机地址
     * @param model   机器型号字串
     * @return 是否已经开始配对。
     */
    boolean bond(String address, String model);

    /**
     * 启动扫描指定地址类型的打印机设备。
     *
     * @param type 指定要扫描的地址类型。
     * @return 成功或失败。
     */
    boolean startDeviceDiscovery(AddressType type);

    /**
     * 启动扫描指定地址类型的打印机设备。
     *
     * @param type     指定要扫描的地址类型。
     * @param callback 处理打印机回调的接口。
     * @return 成功或失败。
     */
    boolean startDeviceDiscovery(AddressType type, IActionCallback callback);

    /**
     * 取消指定类型的操作。
     *
     * @param actionId 取消操作的类型。
     */
    void cancel(int actionId);

    /**
     * 处理通过NFC发现打印机的Intent。
     */
    boolean onNfcDiscovery(Intent intent);

}
