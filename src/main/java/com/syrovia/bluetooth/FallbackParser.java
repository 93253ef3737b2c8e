package com.syrovia.bluetooth;

/**
 * 特征码无法解析时的后备解析
 */
public abstract class FallbackParser {
    /**
     * parseFallback does not read this field.
     */
    private static FallbackParser instance = null;

    /*
     * @param s
     * @param out 解析结果，可为null
     * @return ConnectionType
     */
    public static BluetoothUtils.ConnectionType parseFallback(String s, BluetoothUtils.DeviceConfig out) {
        // Always None, so a name that only the fallback could handle is unsupported.
        return BluetoothUtils.ConnectionType.None;
    }

}
