/*
 * Reads an IN endpoint on its own thread and feeds the bytes to a PackageReader. That reader turns
 * them into packets and text lines and hands them to the abstract callbacks. The thread starts in
 * the constructor, polls with short bulk reads and ignores empty results. On any exception it
 * stops and calls onDisconnected. sendCommand passes a command to the PackageReader as its
 * listener.
 */
package com.syrovia.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.syrovia.common.Commands;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PackageReader;

/**
 * USB读取线程：可以独立工作，而不用每次被驱动
 */
public abstract class UsbReader
{
    private UsbDeviceConnection connection;
    protected final UsbEndpoint endpoint;

    public UsbReader( UsbDeviceConnection connection, UsbEndpoint endpoint )
    {
        this( connection, endpoint, 8 );
    }

    private UsbReader( UsbDeviceConnection connection, UsbEndpoint endpoint, int priority )
    {
        this.connection = connection;
        this.endpoint = endpoint;

        // The thread starts before the constructor returns. packetHandler is a field initialiser,
        // so it already exists when the thread first uses it.
        Thread reader = new Thread()
        {
            @Override
            public final void run()
            {
                try
                {
                    int maxlen = endpoint.getMaxPacketSize();
                    // Falls back to 64 bytes when the endpoint reports no usable size.
                    if( maxlen <= 0 ) maxlen = 64;
                    byte[] buffer = new byte[maxlen];
                    for( ;; )
                    {
                        // Timed-out or failed reads give 0 or less and are skipped, so the loop
                        // keeps polling.
                        int len = readData2( buffer, 20 );
                        if( len > 0 )
                        {
                            onDataReceived( buffer, len );
                        }
                    }
                }
                catch( Throwable e )
                {
                    // Any Throwable ends the loop for good, and onDisconnected is called once.
                    UsbDataChannel.log.info( "readData() exception!" );
                    onDisconnected();
                }
            }
        };
        reader.setPriority( priority );
        reader.start();
    }

    public final void sendCommand( Commands.Command cmd )
    {
        packetHandler.setListener( cmd );
    }

    protected abstract void onPacketReceived( DataPacket packet );

    protected abstract void onTextReceived( String cmd );

    /**
     * 从USB端点读取一块数据
     * 
     * @return The length of data, negative on failure.
     */
    protected final int readData2( byte[] data, int timeout )
    {
        return connection.bulkTransfer( endpoint, data, data.length, 20 );
    }

    protected void onDataReceived( byte[] data, int len )
    {
        packetHandler.receiveBytes( data, len );
    }

    protected abstract void onDisconnected();

    /**
     * Routes parsed packets to onPacketReceived and text commands to onTextReceived.
     */
    protected final PackageReader packetHandler = new PackageReader()
    {
        @Override
        protected final void onPacket( DataPacket packet )
        {
            onPacketReceived( packet );
        }

        @Override
        protected final void onCommand( String cmd )
        {
            onTextReceived( cmd );
        }
    };
}
