/*
 * Contract between a printer link and the code that drives it. Received packets, text and state
 * changes come in through the callbacks. Commands and raw bytes go out through sendCommand and
 * writeData2, and close releases the link.
 */
package com.syrovia.data;

import com.syrovia.common.Commands;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

/**
 * 数据通道接口
 */
public interface DataChannel
{
    void onPacketReceived( DataPacket packet );

    void onTextReceived( String text );

    public interface FlagListener
    {
        void onFlag( boolean on );
    }

    public interface ValueListener
    {
        void onIndex( int index );

        boolean onCheck( boolean checked );
    }

    abstract void onPrinterStateChanged( IDzPrinter.PrinterState newState );

    String getDeviceName();

    boolean isSupported( IDzPrinter2.PrinterParam printerParam );

    void sendCommand( Commands.Command cmd );

    boolean writeData2( byte[] data, int index, int size );

    void close();
}
