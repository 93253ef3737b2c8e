package com.syrovia.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Part of the printer stand-in: Robolectric's USB connection shadow sends every bulk transfer out,
 * whatever the endpoint's direction. This one reads transfers on an IN endpoint from the data the
 * device side gives to writeIncomingData, as a USB printer's IN endpoint would, and fails them
 * once the connection is closed. Out-going transfers stay with the base shadow.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinterConnection extends ShadowUsbDeviceConnection {
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private byte[] pending;
    private int pendingAt;
    private volatile boolean closed;

    @Override
    public void writeIncomingData(byte[] data) {
        incoming.add(data.clone());
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return closed ? -1 : super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        if (closed) {
            throw new IllegalStateException("connection closed");
        }
        try {
            if (pending == null || pendingAt >= pending.length) {
                pending = incoming.poll(timeout, TimeUnit.MILLISECONDS);
                pendingAt = 0;
                if (pending == null) {
                    return -1; // nothing arrived in time
                }
            }
        } catch (InterruptedException e) {
            return -1;
        }
        int n = Math.min(length, pending.length - pendingAt);
        System.arraycopy(pending, pendingAt, buffer, offset, n);
        pendingAt += n;
        return n;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
