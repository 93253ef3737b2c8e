/*
 * Assembles one chunk list of tag/value packets for the printing parameters found in a Bundle,
 * followed by the packets of a DataPackageProvider. The constructor does all the building, and
 * getDataPackage hands out the result afterwards. Parameters that are absent or out of range
 * produce no packet, and the gap length picks between a short and a three-byte encoding by size.
 */
package com.syrovia.printer;

import android.os.Bundle;

import com.syrovia.data.DataBuffer;

/**
 * 打印参数数据包构建类
 */
public final class ParamPackageBuilder {
    /**
     * Parameter packets are added first and provider packets last, which fixes their order in the
     * list.
     */
    private DataBuffer.ChunkList dataPackage = new DataBuffer.ChunkList();

    /**
     * @param packageProvider 数据包提供者
     * @param printParams     打印参数
     */
    public ParamPackageBuilder(DataPackageProvider packageProvider, Bundle printParams) {
        int value;
        int size;

        // With no Bundle only the provider's packets are collected. The provider itself is always
        // called, so it must not be null.
        if (printParams != null) {
            // 如果参数指定了打印浓度，就需要修改
            value = printParams.getInt("PRINT_DENSITY", -1);
            // A missing key reads as -1, and only values from 0 to 255 are written, each as a
            // single byte after its tag.
            if (value >= 0 && value <= 255)
                dataPackage.appendBytePair((byte) 67, (byte) value);

            // 如果参数指定了打印速度，就需要修改
            value = printParams.getInt("PRINT_SPEED", -1);
            if (value >= 0 && value <= 255)
                dataPackage.appendBytePair((byte) 68, (byte) value);

            // 如果参数指定了标签间隙参数的类型，就需要修改
            value = printParams.getInt("GAP_TYPE", -1);
            if (value >= 0 && value <= 255)
                dataPackage.appendBytePair((byte) 66, (byte) value);

            // 如果参数指定了标签间隙参数的大小（0.1mm单位），就需要修改
            size = printParams.getInt("GAP_LENGTH_01MM", -1);
            if (size >= 0) {
                // Lengths up to 0x3FFF use the short packet. Larger ones are capped at 0x3FFFFF
                // and sent as three big-endian bytes with the first byte's top two bits set. For
                // example, 20000 (0x4E20) becomes 0xC0, 0x4E, 0x20.
                if (size > 0x3FFF) {
                    // 采用 24Bits 的超长版本
                    size = Math.min(size, 0x3FFFFF);
                    byte[] bytes = {(byte) (0xC0 | (size >>> 16)), (byte) (size >>> 8), (byte) size};
                    dataPackage.appendDataPacket((byte) 69, bytes);
                } else {
                    dataPackage.appendShortPacket((byte) 69, (short) size, true);
                }
            }

            // 如果参数指定了打印机电机模式，就需要修改
            value = printParams.getInt("MOTOR_MODE", -1);
            if (value >= 0 && value <= 255)
                dataPackage.appendBytePair((byte) 71, (byte) value);
        }

        // 追加数据提供者的数据包
        dataPackage.appendAll(packageProvider.getDataPackage());
    }

    public final DataBuffer.ChunkList getDataPackage() {
        // An empty list gives null, so callers must handle null. Otherwise the builder's own list
        // is returned, not a copy.
        return dataPackage.isEmpty() ? null : dataPackage;
    }
}
