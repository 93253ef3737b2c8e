package com.syrovia.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.syrovia.bluetooth.BluetoothPrinter;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPacket;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.stubs.PrinterStandIn;
import com.syrovia.stubs.ShadowUsbPrinterConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The channel family exchanging packets with the printer stand-in over USB and Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinterConnection.class)
public class ChannelTest {
    /**
     * Every endpoint built here is bulk.
     */
    static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;

    /** An interface with an IN and an OUT endpoint of the given numbers (0: none). */
    static UsbInterface iface(int id, int ifaceClass, int in, int out, int packetSize) {
        UsbInterface iface = new UsbInterface(id, 0, "if" + id, ifaceClass, 0, 0);
        List<Parcelable> endpoints = new java.util.ArrayList<>();
        // An endpoint's address is the direction bit OR'd with its number, and a number of 0
        // leaves that direction out; e.g. iface(1, HID, 0, 5, 64) has only OUT endpoint 5.
        if (in > 0) endpoints.add(new UsbEndpoint(UsbConstants.USB_DIR_IN | in, BULK, packetSize, 0));
        if (out > 0) endpoints.add(new UsbEndpoint(UsbConstants.USB_DIR_OUT | out, BULK, packetSize, 0));
        iface.setEndpoints(endpoints.toArray(new Parcelable[0]));
        return iface;
    }

    static UsbDevice device(UsbInterface... interfaces) {
        // A single configuration holding all the given interfaces.
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Syrovia", "SV Printer", "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // A fixed serial supplied through the reader stub.
                        return "SV0001";
                    }
                });
    }

    /**
     * Shared by the channel callbacks and the test thread, so it is copy-on-write.
     */
    final List<String> received = new CopyOnWriteArrayList<>();

    /** The caller's side of a channel: it keeps what arrives. */
    UsbDataChannel usbChannel(UsbDevice device, UsbDeviceConnection connection) {
        return new UsbDataChannel(device, connection, UsbDataChannel.findPrinterInterfaces(device)) {
            @Override
            public void onPacketReceived(DataPacket packet) {
                // Records the type in hex and the payload as a string, e.g. "packet 79 SV-USB".
                received.add("packet " + Integer.toHexString(packet.type & 0xFF) + " " + packet.getString());
            }

            @Override
            public void onTextReceived(String text) {
                received.add("text " + text);
            }

            @Override
            public void onPrinterStateChanged(IDzPrinter.PrinterState state) {
                received.add("state " + state);
            }
        };
    }

    void await(int count) throws InterruptedException {
        // Polls up to 300 rounds of 10 ms, about 3 s, and returns without failing; the assertions
        // after it catch a shortfall.
        for (int i = 0; i < 300 && received.size() < count; i++) Thread.sleep(10);
    }

    @Test
    public void printerInterfaceIsPreferredThenHidThenCdcData() {
        // All three interfaces have both endpoints, and the printer-class one is chosen over HID
        // and CDC data.
        UsbDevice all = device(iface(0, UsbConstants.USB_CLASS_CDC_DATA, 1, 2, 64),
                iface(1, UsbConstants.USB_CLASS_HID, 3, 5, 64), iface(2, UsbConstants.USB_CLASS_PRINTER, 6, 7, 64));
        assertEquals(UsbConstants.USB_CLASS_PRINTER, UsbDataChannel.findPrinterInterfaces(all).iface.getInterfaceClass());
        // The chosen result also carries the device's product name.
        assertEquals("SV Printer", UsbDataChannel.findPrinterInterfaces(all).name);
        // The printer-class interface here has OUT endpoint 4 instead of 7, and the test expects
        // HID to be chosen.
        UsbDevice noPrinter = device(iface(0, UsbConstants.USB_CLASS_CDC_DATA, 1, 2, 64),
                iface(1, UsbConstants.USB_CLASS_HID, 3, 5, 64), iface(2, UsbConstants.USB_CLASS_PRINTER, 6, 4, 64));
        assertEquals(UsbConstants.USB_CLASS_HID, UsbDataChannel.findPrinterInterfaces(noPrinter).iface.getInterfaceClass());
        // HID lacks an IN endpoint and the printer interface lacks an OUT one, so only CDC data is
        // left.
        UsbDevice oneWay = device(iface(0, UsbConstants.USB_CLASS_CDC_DATA, 1, 2, 64),
                iface(1, UsbConstants.USB_CLASS_HID, 0, 5, 64), iface(2, UsbConstants.USB_CLASS_PRINTER, 6, 0, 64));
        assertEquals(UsbConstants.USB_CLASS_CDC_DATA, UsbDataChannel.findPrinterInterfaces(oneWay).iface.getInterfaceClass());
        // A device with only a mass-storage interface yields null.
        assertNull(UsbDataChannel.findPrinterInterfaces(device(iface(0, UsbConstants.USB_CLASS_MASS_STORAGE, 1, 2, 64))));
    }

    UsbDeviceConnection open(UsbDevice device) {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Passing true grants permission for the device, so openDevice returns a connection.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return manager.openDevice(device);
    }

    @Test
    public void usbPrinterInterfaceExchangesFramesAndText() throws Exception {
        UsbDevice device = device(iface(0, UsbConstants.USB_CLASS_PRINTER, 1, 2, 64));
        UsbDeviceConnection connection = open(device);
        UsbDataChannel channel = usbChannel(device, connection);
        // isSupported(null) is expected to be true for a printer-class device.
        assertTrue(channel.isSupported(null));
        assertEquals("SV Printer", channel.getDeviceName());
        PrinterStandIn printer = new PrinterStandIn("SV-USB", "00:00:00:00:00:01");
        // The flag is false here and true in the HID test, with 64-byte packets to match the
        // endpoints.
        printer.listenUsb(connection, false, 64);

        byte[] query = new DataPacket((byte) 0x79).encode();
        assertTrue(channel.writeData2(query, 0, query.length));
        await(1);
        ((ShadowUsbPrinterConnection) org.robolectric.shadow.api.Shadow.extract(connection)).writeIncomingData("READY\r".getBytes());
        // The reply comes first, then the raw text injected into the connection; "READY\r" arrives
        // as text READY, without the carriage return.
        await(2);
        assertEquals(List.of("packet 79 SV-USB", "text READY"), received);

        // After close, writes fail and the channel reports Disconnected as the third entry.
        channel.close();
        assertFalse(channel.writeData2(query, 0, query.length));
        await(3);
        assertEquals("state Disconnected", received.get(2));
        printer.stop();
    }

    @Test
    public void hidReportsAreSplitAndJoined() throws Exception {
        // A 16-byte packet size forces frames to be split across several reports.
        UsbDevice device = device(iface(0, UsbConstants.USB_CLASS_HID, 1, 2, 16));
        UsbDeviceConnection connection = open(device);
        UsbDataChannel channel = usbChannel(device, connection);
        // The name is longer than one report, so the 0x79 reply must be joined from several
        // reports before it is delivered.
        String longName = "SV-" + "HID-PRINTER-NAME-LONGER-THAN-ONE-REPORT";
        PrinterStandIn printer = new PrinterStandIn(longName, "00:00:00:00:00:02");
        printer.listenUsb(connection, true, 16);

        // Four frames are written back to back into one buffer and sent in a single write.
        com.syrovia.data.DataBuffer frames = new com.syrovia.data.DataBuffer();
        frames.writeShortPacket((byte) 0x45, (short) 300, true);
        frames.writeBytePair((byte) 0x43, (byte) 9);
        frames.writeBytePair((byte) 0x44, (byte) 3);
        frames.writeByte((byte) 0x79);
        assertTrue(frames.getSize() > 14); // more than one report
        // Only frames.getSize() bytes are sent, not the whole backing array.
        assertTrue(channel.writeData2(frames.data, 0, frames.getSize()));
        await(1);
        assertEquals(List.of("packet 79 " + longName), received);
        // Each setting landing in its own slot shows that the split frames were reassembled on the
        // printer side.
        assertEquals(300, printer.settings[0x45]);
        assertEquals(9, printer.settings[0x43]);
        assertEquals(3, printer.settings[0x44]);
        channel.close();
        printer.stop();
    }

    @Test
    public void bluetoothPrinterExchangesFramesOverASocket() throws Exception {
        // The Bluetooth test needs only BLUETOOTH_CONNECT.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        PrinterStandIn printer = new PrinterStandIn(PrinterStandIn.nameFor("SV", 0, "1111"), "00:11:22:33:44:77");
        BluetoothDevice device = printer.bond();
        printer.listenSpp(device);
        // The socket is connected before BluetoothPrinter wraps it.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(PrinterStandIn.SPP_UUID);
        socket.connect();
        // a reply already waiting when the reader starts
        socket.getOutputStream().write(new DataPacket((byte) 0x77).encode());
        // Waits until the reply to the query written above is buffered, so the channel's reader
        // finds data already waiting when it starts.
        for (int i = 0; i < 300 && socket.getInputStream().available() == 0; i++) Thread.sleep(10);
        BluetoothPrinter channel = new BluetoothPrinter(socket) {
            @Override
            public void onPacketReceived(DataPacket packet) {
                received.add("packet " + Integer.toHexString(packet.type & 0xFF) + " " + (packet.getFirstByte() & 0xFF));
            }

            @Override
            public void onTextReceived(String text) {
                received.add("text " + text);
            }

            @Override
            public void onPrinterStateChanged(IDzPrinter.PrinterState state) {
                received.add("state " + state);
            }
        };
        assertEquals(printer.name, channel.getDeviceName());
        byte[] query = new DataPacket((byte) 0x77).encode();
        // The frame sits at offset 8 of a larger buffer, which checks that writeData2 sends from
        // the given offset.
        byte[] buffer = new byte[8 + query.length]; // the frame written from an offset
        System.arraycopy(query, 0, buffer, 8, query.length);
        assertTrue(channel.writeData2(buffer, 8, query.length));
        await(2);
        // Two 0x77 packets with first byte 16: the reply that was left waiting and the reply to
        // the channel's own query.
        assertEquals(List.of("packet 77 16", "packet 77 16"), received);
        printer.stop();
        channel.close();
        assertFalse(channel.writeData2(query, 0, query.length));
    }
}
