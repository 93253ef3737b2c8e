package com.syrovia.printer;

/**
 * 打印机驱动的配置项：字符串资源的 id，由 BaseBarcodeWriter.getBoolean / getStringOrDefault 读取。
 */
public final class PrinterConfig {
    /** 连接后先探测数据包的起始字符（支持老的包头流程），缺省 false。 */
    public static final int CHECK_START_CHAR = R.string.DzPrinter_support_old_package;

    /** 应用切到后台时挂起（断开）打印机，缺省 true。 */
    public static final int SUSPEND_IN_BACKGROUND = R.string.DzPrinter_auto_bt_disconnect;

    /** 双模打印机的 BLE 地址前缀；没有对应的资源，总是使用调用处的缺省值。 */
    public static final int BLE_ADDRESS_PREFIX = 0;
}
