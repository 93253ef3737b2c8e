/*
 * Turns a print-settings Bundle into a packet chain that lists the recognised settings first,
 * followed by whatever the settings provider supplies. Each setting is read with a default of -1
 * and is written only when it falls within its accepted range. getCommandBuilder then returns the
 * chain, or null if nothing was written.
 */
package com.syrovia.printer;

import android.os.Bundle;

import com.syrovia.packet.PacketBuffer;

public final class PrintSettingsCommand {

    public PrintSettingsCommand(final PrintSettingsProvider aCommandProvider, final Bundle aBundle) {
        if (aBundle != null) {
            // PRINT_DARKNESS resolves to the "PRINT_DENSITY" key, so a value stored under either
            // constant is read here. Values outside 0 to 255, including the missing-key default of
            // -1, add nothing.
            int n = aBundle.getInt(IDzPrinter.PrintParamName.PRINT_DARKNESS, -1);
            if (n >= 0 && n <= 255) builder.putByte((byte) 67, (byte) n);
            n = aBundle.getInt(IDzPrinter.PrintParamName.PRINT_SPEED, -1);
            if (n >= 0 && n <= 255) builder.putByte((byte) 68, (byte) n);
            n = aBundle.getInt(IDzPrinter.PrintParamName.GAP_TYPE, -1);
            if (n >= 0 && n <= 255) builder.putByte((byte) 66, (byte) n);
            n = aBundle.getInt(IDzPrinter.PrintParamName.GAP_LENGTH_01MM, -1);
            if (n >= 0) {
                // Lengths up to 0x3FFF (16383) go out as a short. Larger ones are capped at
                // 4194303 (0x3FFFFF) and encoded as three bytes with the top two bits of the first
                // byte set. For example, 20000 becomes C0 4E 20.
                if (n > 0x3FFF) {
                    // 超出两字节范围时使用三字节编码（高位标记0xC0）
                    n = Math.min(n, 4194303);
                    final byte[] bytes = new byte[]{(byte) ((n >>> 16) | 0xC0), (byte) (n >>> 8), (byte) (n)};
                    builder.putBytes((byte) 69, bytes);
                } else {
                    builder.putShort((byte) 69, (short) n, true);
                }
            }
            n = aBundle.getInt("MOTOR_MODE", -1);
            if (n >= 0 && n <= 255) builder.putByte((byte) 71, (byte) n);
        }

        // 添加其它设置选项
        builder.append(aCommandProvider.getCommandBuilder());
    }

    public final PacketBuffer.BufferChain getCommandBuilder() {
        // Callers receive null rather than an empty chain when neither the Bundle nor the provider
        // contributed anything.
        if (builder.isEmpty()) return null;
        return builder;
    }

    private PacketBuffer.BufferChain builder = new PacketBuffer.BufferChain();

}
