/*
 * Connects to one interface of a USB printer. It claims that interface, starts a UsbReader on its
 * IN endpoint, and sends data out through its OUT endpoint in chunks no larger than the endpoint's
 * max packet size. HID interfaces wrap data in fixed-size reports: byte 0 is a tag (30 for data,
 * 16 to 29 for device log text), byte 1 is the data length, and the data follows. Other interface
 * classes pass raw bytes both ways. Subclasses supply the packet, text and state callbacks.
 * findPrinterInterfaces ranks a device's interfaces to choose the one to use.
 */
package com.syrovia.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.Commands;
import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPacket;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

/**
 * USB打印机连接：只连接设备中的一个接口。
 */
public abstract class UsbDataChannel implements DataChannel
{
    public static final Logger log = Logger.getLogger( "DzPrinter.DataChannelUSB" );

    // 连接USB设备
    private UsbDeviceConnection connection;

    // 选用的USB接口
    private UsbInterface claimedInterface;

    // 选用的写出端点
    private UsbEndpoint writeEndpoint;

    // 选用的USB接口类型
    protected final int interfaceClass;

    // 读取线程
    private UsbReader reader;

    /**
     * 写出数据块的最大长度
     */
    private int packetSize;

    /**
     * 写出缓冲区，仅用于HID接口的数据包
     */
    private byte[] sendBuffer;

    /**
     * Unpacks the interface and endpoints chosen by findPrinterInterfaces.
     */
    public UsbDataChannel( UsbDevice usbDevice, UsbDeviceConnection connection, UsbPortInfo usbPortInfo )
    {
        this( usbDevice, connection, usbPortInfo.name, usbPortInfo.iface, usbPortInfo.inEndpoint, usbPortInfo.outEndpoint );
    }

    private UsbDataChannel( UsbDevice usbDevice, UsbDeviceConnection connection, String startNotify, UsbInterface iface,
            UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint )
    {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.claimedInterface = iface;
        this.writeEndpoint = writeEndpoint;
        // Assigned before the reader is created, because the reader thread starts at once and its
        // onDataReceived reads interfaceClass.
        interfaceClass = iface.getInterfaceClass();

        int maxPacketSize = readEndpoint == null ? 0 : readEndpoint.getMaxPacketSize();
        // Stays 0 without a write endpoint, which makes writeData2 return false straight away.
        packetSize = writeEndpoint == null ? 0 : writeEndpoint.getMaxPacketSize();
        // force = true lets Android detach a kernel driver that holds the interface.
        connection.claimInterface( iface, true );

        // Without an IN endpoint, nothing is read, sendCommand does nothing, and no disconnect is
        // ever reported.
        if( readEndpoint == null )
        {
            reader = null;
        }
        else
        {
            reader = new UsbReader( connection, readEndpoint )
            {
                @Override
                protected final void onPacketReceived( DataPacket packet )
                {
                    UsbDataChannel.this.onPacketReceived( packet );
                }

                @Override
                protected final void onTextReceived( String cmd )
                {
                    UsbDataChannel.this.onTextReceived( cmd );
                }

                @Override
                protected final void onDataReceived( byte[] data, int size )
                {
                    // Each HID report starts with a tag byte and a length byte, so anything
                    // shorter than 2 bytes is dropped.
                    if( interfaceClass == UsbConstants.USB_CLASS_HID )
                    {
                        if( size < 2 )
                            return; // Invalid data
                        switch( data[0] )
                        {
                            case 30: // DATA
                            {
                                // The declared length is capped by what actually arrived. For
                                // example, a 64-byte report that claims 100 bytes passes only 62
                                // on.
                                int len = Math.min( data[1] & 0xFF, size - 2 );
                                packetHandler.receiveBytes( data, 2, len );
                                break;
                            }

                            default:
                            {
                                // 16到29为设备日志
                                if( data[0] >= 16 && data[0] < 30 )
                                {
                                    int n = data[0] - 16;
                                    // The log text runs from byte 2 to the end of the report, not
                                    // just byte 1's length; n is the tag minus 16, so 0 to 13.
                                    String readMessage = StringUtils.decode( data, 2, size - 2 );
                                    log.info( "DEVLOG-" + n + " " + readMessage );
                                }
                                else
                                {
                                    // Invalid data
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Non-HID interfaces carry the packet stream with no report header.
                        packetHandler.receiveBytes( data, 0, size );
                    }
                }

                @Override
                protected final void onDisconnected()
                {
                    onPrinterStateChanged( IDzPrinter.PrinterState.Disconnected );
                }
            };
        }

        // Only HID writes use this buffer; they reuse it for every report.
        sendBuffer = packetSize <= 0 || interfaceClass != UsbConstants.USB_CLASS_HID ? null : new byte[packetSize];
    }

    /**
     * connection is set to null only by close(), after which writes are refused.
     */
    private boolean isConnected()
    {
        if( connection != null )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private UsbDevice usbDevice;

    @Override
    public final String getDeviceName()
    {
        if( usbDevice == null ) return null;
        return UsbUtils.getDeviceName( usbDevice );
    }

    @Override
    public final boolean isSupported( IDzPrinter2.PrinterParam printerParam )
    {
        // Decided only by the interface class; printerParam is not consulted.
        return interfaceClass == UsbConstants.USB_CLASS_PRINTER;
    }

    @Override
    public final void sendCommand( Commands.Command cmd )
    {
        if( reader != null )
        {
            reader.sendCommand( cmd );
        }
    }

    @Override
    public final boolean writeData2( byte[] data, int index, int size )
    {
        // Sends the data in chunks until size reaches 0. It returns false once closed, when there
        // is no write endpoint, on a negative transfer result, on a short HID report, or on any
        // exception; true means every chunk was accepted.
        if( !isConnected() ) return false;

        // 输出数据流
        if( packetSize <= 0 )
        {
            return false;
        }

        int len;
        try
        {
            while( size > 0 )
            {
                if( interfaceClass == UsbConstants.USB_CLASS_HID )
                {
                    // Every report is tag 30, the data length, then up to packetSize - 2 data
                    // bytes.
                    sendBuffer[0] = 30;
                    if( size >= packetSize - 2 )
                    {
                        sendBuffer[1] = (byte)( packetSize - 2 );
                        ByteUtils.copyRange( sendBuffer, 2, data, index, index + packetSize - 2 );
                    }
                    else
                    {
                        sendBuffer[1] = (byte)size;
                        // 清零数据之后的剩余字节
                        if( sendBuffer != null && sendBuffer.length > 0 )
                        {
                            // The full report is always sent, so bytes past this chunk are zeroed
                            // instead of repeating the previous chunk's tail.
                            for( int i = 2 + size; i < sendBuffer.length; ++i )
                            {
                                sendBuffer[i] = 0;
                            }
                        }
                        ByteUtils.copyRange( sendBuffer, 2, data, index, index + size );
                    }

                    // The whole packetSize report goes out with a 1000 ms timeout; a result other
                    // than the full size or 0 counts as failure.
                    len = connection.bulkTransfer( writeEndpoint, sendBuffer, 0, packetSize, 1000 );
                    if( len < 0 )
                    {
                        return false;
                    }
                    else if( len > 0 )
                    {
                        if( len != packetSize )
                        {
                            return false;
                        }
                        else
                        {
                            // Advances by the full report capacity even for a short last chunk.
                            // For example, with packetSize 64, 100 bytes are sent as 62 and 38,
                            // after which size becomes -24 and the loop ends.
                            len = packetSize - 2;
                        }
                    }
                }
                else
                {
                    // Raw chunks up to packetSize starting at index; a partial transfer moves
                    // index by just the bytes accepted.
                    len = connection.bulkTransfer( writeEndpoint, data, index, Math.min( size, packetSize ), 1000 );
                    if( len < 0 )
                    {
                        return false;
                    }
                }
                index += len;
                size -= len;
            }
        }
        catch( Throwable e )
        {
            log.info( "writeData() exception!" );
            return false;
        }
        return true;
    }

    @Override
    public final void close()
    {
        // Releases the interface before closing, then sets connection to null so later calls,
        // including a second close(), do nothing.
        if( isConnected() )
        {
            connection.releaseInterface( claimedInterface );
            UsbUtils.closeConnection( connection );
            connection = null;
        }
    }

    /**
     * USB接口信息
     */
    public static final class UsbPortInfo
    {
        public final String name;

        public final UsbInterface iface;

        public final UsbEndpoint inEndpoint;

        public final UsbEndpoint outEndpoint;

        public UsbPortInfo( String name, UsbInterface iface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint )
        {
            this.name = name;
            this.iface = iface;
            this.inEndpoint = inEndpoint;
            this.outEndpoint = outEndpoint;
        }
    }

    /**
     * 遍历USB设备接口，按类型排序后返回第一个可用接口。有双向数据端点的接口优先于其它接口。
     */
    public static UsbPortInfo findPrinterInterfaces( UsbDevice device )
    {
        // Ranks interfaces in 9 slots. The class gives the base (printer 0, HID 1, CDC data 2),
        // write-only interfaces add 3, read-only ones add 6, and interfaces with neither direction
        // are skipped. The lowest filled slot wins. For example, a HID interface with both
        // endpoints (slot 1) beats a write-only printer interface (slot 3).
        int numInterfaces = device.getInterfaceCount();
        final int max = 9;

        UsbInterface[] vendorInterface = new UsbInterface[max];
        UsbEndpoint[] vendorReadEndpoint = new UsbEndpoint[max];
        UsbEndpoint[] vendorWriteEndpoint = new UsbEndpoint[max];

        // The display name is the product name, else the name of the first interface of a
        // recognised class, else the device name.
        String shownName = device.getProductName();

        for( int iInterface = 0; iInterface < numInterfaces; ++iInterface )
        {
            UsbInterface iface = device.getInterface( iInterface );
            int n = 0;
            int ifaceClass = iface.getInterfaceClass();
            switch( ifaceClass )
            {
                case UsbConstants.USB_CLASS_PRINTER:
                    n = 0;
                    break;

                case UsbConstants.USB_CLASS_HID:
                    n = 1;
                    break;

                case UsbConstants.USB_CLASS_CDC_DATA:
                    n = 2;
                    break;

                default:
                    continue;
            }

            // Runs before the endpoint checks, so an interface skipped later can still supply the
            // name.
            if( TextUtils.isEmpty( shownName ) )
            {
                shownName = iface.getName();
            }

            int numEndpoints = iface.getEndpointCount();
            UsbEndpoint readEndpoint = null;
            UsbEndpoint writeEndpoint = null;
            // Only the first IN and the first OUT endpoint of each interface are kept.
            for( int iEndpoint = 0; iEndpoint < numEndpoints; ++iEndpoint )
            {
                UsbEndpoint endpoint = iface.getEndpoint( iEndpoint );
                if( endpoint.getDirection() == UsbConstants.USB_DIR_IN )
                {
                    if( readEndpoint == null )
                    {
                        readEndpoint = endpoint;
                    }
                }
                else
                {
                    if( writeEndpoint == null )
                    {
                        writeEndpoint = endpoint;
                    }
                }
            }

            if( writeEndpoint != null )
            {
                // A printer-class interface whose first OUT endpoint has number 4 is not used.
                if( n == 0 && writeEndpoint.getEndpointNumber() == 4 ) continue;
                if( readEndpoint == null ) n += max / 3;
            }
            else if( readEndpoint == null )
            {
                continue;
            }
            else
            {
                n += max / 3 * 2;
            }

            // Within a slot, the earliest interface keeps its place.
            if( vendorInterface[n] == null )
            {
                vendorInterface[n] = iface;
                vendorReadEndpoint[n] = readEndpoint;
                vendorWriteEndpoint[n] = writeEndpoint;
            }
        }

        if( TextUtils.isEmpty( shownName ) )
        {
            shownName = device.getDeviceName();
        }

        // Scanned from slot 0 upward, so the best-ranked interface is returned, or null if every
        // slot is empty.
        for( int i = 0; i < vendorInterface.length; ++i )
        {
            if( vendorInterface[i] != null )
            {
                return new UsbPortInfo( shownName, vendorInterface[i], vendorReadEndpoint[i], vendorWriteEndpoint[i] );
            }
        }

        return null;
    }
}
