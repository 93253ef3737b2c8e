/*
 * Connects a Transport's events to the printer that owns it. Each callback first checks that this
 * adapter is still the printer's current transport, so events from a replaced transport are
 * dropped. Scan and connection changes become messages to mainFsm, received packets go to
 * handleReadPackage, and RSSI updates are reported as progress.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.bluetooth.Transport;
import com.syrovia.packet.Packet;

final class PrinterCallbackAdapter extends Transport {

    PrinterCallbackAdapter(final DzPrinterImpl aPrinter, final Context aContext) {
        super(aContext);
        parentPrinter = aPrinter;
    }

    @Override
    protected final void onScanStateChanged(final boolean aStart) {
        // The start flag travels as argument 1 for start and 0 for stop.
        if (this == parentPrinter.transport) parentPrinter.mainFsm.sendMessage(0xA00000, aStart ? 1 : 0, null);
    }

    @Override
    protected final void onPacketReceived(final Packet aPacket) {
        if (this == parentPrinter.transport) parentPrinter.handleReadPackage(aPacket);
    }

    @Override
    protected final void onDeviceInit(final String aMacAddress) {
        // Only the static DzPrinterImpl.onInitHook runs. The MAC address passed in is not used.
        if (this == parentPrinter.transport) DzPrinterImpl.onInitHook();
    }

    @Override
    protected final void onStateChanged(final BluetoothDevice aDevice, final IDzPrinter.PrinterState aState) {
        if (this == parentPrinter.transport) switch (aState) {
        case Connected:
            // The device's MAC is resolved back to a known address through findAddress before
            // mainFsm is told of the connection or disconnection. States other than Connected and
            // Disconnected are ignored.
            parentPrinter.mainFsm.sendMessage(0x800000, 0, parentPrinter.findAddress(BluetoothUtils.getDeviceAddress(aDevice)));
            break;
        case Disconnected:
            parentPrinter.mainFsm.sendMessage(0x900000, 0, parentPrinter.findAddress(BluetoothUtils.getDeviceAddress(aDevice)));
            break;
        default:
            break;
        }
    }

    @Override
    protected final void onRssiChanged(final int aRssi) {
        if (this == parentPrinter.transport) {
            // Uses the device field inherited from Transport. When buildScanResult returns null,
            // no progress is sent, and unlike discovery results this one is not passed to
            // reportProgress.
            final DzPrinterTypes.RssiPrinterAddress result = parentPrinter.buildScanResult(BluetoothUtils.getDeviceAddress(device), aRssi);
            if (result != null) {
                parentPrinter.notifyProgress(IDzPrinter.GeneralProgress.Info, result);
            }
        }
    }

    private DzPrinterImpl parentPrinter;

}
