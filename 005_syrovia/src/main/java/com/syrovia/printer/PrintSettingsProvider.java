package com.syrovia.printer;

import com.syrovia.packet.PacketBuffer;

/**
 * PrintSettingsProvider
 *
 */
public interface PrintSettingsProvider {
    /**
     * get the builder.
     *
     * @return BufferChain : A BufferChain contains data to be send to the printer.
     */
    public PacketBuffer.BufferChain getCommandBuilder();
}
