/*
 * Small USB helpers: a display name for a device, and closing a connection without passing on a
 * failure.
 */
package com.syrovia.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.text.TextUtils;

/**
 * USB 设备的辅助函数。
 */
public final class UsbUtils {
    /** 设备的产品名称，没有时用设备路径。 */
    public static String getDeviceName(UsbDevice device) {
        String name = device.getProductName();
        // An empty or null product name falls back to the device path.
        return TextUtils.isEmpty(name) ? device.getDeviceName() : name;
    }

    /** 关闭连接，忽略关闭时的异常。 */
    public static void closeConnection(UsbDeviceConnection connection) {
        try {
            connection.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
