/*
 * Turns an optional Bundle of print settings into a queue of printer commands, followed by the
 * printer's own chunks. Each setting is read as an int with -1 meaning absent, and values outside
 * 0..255 are skipped. The gap length gets its own variable length encoding.
 */
package com.syrovia.data;

import android.os.Bundle;

import com.syrovia.printer.PrintCommandSource;

/**
 * 将打印参数组织成发给打印机的指令
 */
public final class PrintSettingsApplier
{
    private CommandChunks.ChunkList queue = new CommandChunks.ChunkList();

    public PrintSettingsApplier( PrintCommandSource printer, Bundle settings )
    {
        if( settings != null )
        {
            int n = settings.getInt( "PRINT_DENSITY", -1 );
            if( n >= 0 && n <= 0xFF )
            {
                queue.appendCommand( (byte)67, (byte)n );
            }
            n = settings.getInt( "PRINT_SPEED", -1 );
            if( n >= 0 && n <= 0xFF )
            {
                queue.appendCommand( (byte)68, (byte)n );
            }
            n = settings.getInt( "GAP_TYPE", -1 );
            if( n >= 0 && n <= 0xFF )
            {
                queue.appendCommand( (byte)66, (byte)n );
            }
            n = settings.getInt( "GAP_LENGTH_01MM", -1 );
            // Values up to 16383 fit the two-byte form that DataPacket's length constructor writes
            // (6 + 8 bits). Larger values are capped at 4194303 (22 bits) and written as three
            // bytes with the 0xC0 marker. For example, 20000 becomes 0xC0 0x4E 0x20.
            if( n >= 0 )
            {
                if( n > 16383 )
                {
                    n = Math.min( n, 4194303 );
                    byte[] gap = new byte[] { (byte)( 0xC0 | ( n >>> 16 ) ), (byte)( n >>> 8 ), (byte)n };
                    queue.appendPacket( new DataPacket( (byte)69, gap ) );
                }
                else
                {
                    queue.appendPacket( new DataPacket( (byte)69, (short)n, true ) );
                }
            }
            n = settings.getInt( "MOTOR_MODE", -1 );
            if( n >= 0 && n <= 0xFF )
            {
                queue.appendCommand( (byte)71, (byte)n );
            }
        }

        // Appended after the settings, so the printer receives the settings commands before the
        // printer's chunks.
        queue.appendChunks( printer.getChunks() );
    }

    public final CommandChunks.ChunkList getCommandQueue()
    {
        // null, not an empty list, when neither the settings nor the printer added anything.
        return queue.isEmpty() ? null : queue;
    }
}
