/*
 * Forwards the BLE connection's callbacks to the owning DzPrinter: write results, data packets,
 * text, link state and RSSI updates become state-machine events or handler calls. Each callback
 * first checks that this object is still printer.activeConnection, so events from a replaced
 * connection are dropped.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.syrovia.bluetooth.BluetoothLePrinter;
import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.data.DataPacket;

final class DzPrinter$12 extends BluetoothLePrinter {
    private DzPrinter printer;

    DzPrinter$12(DzPrinter dzPrinter, Context context) {
        super(context);
        this.printer = dzPrinter;
    }

    @Override
    protected final void onWriteDone(boolean success) {
        if (this == printer.activeConnection) {
            // The success flag travels as the event's integer argument, 1 or 0, with no payload
            // object.
            printer.stateMachine.dispatchEvent(10485760, success ? 1 : 0, null);
        }

    }

    @Override
    protected final void onData(DataPacket packet) {
        if (this == printer.activeConnection) {
            printer.handleData(packet);
        }

    }

    @Override
    protected final void onText(String text) {
        if (this == printer.activeConnection) {
            // Only signals the printer; the received text itself is not passed on.
            DzPrinter.handleText();
        }

    }

    @Override
    protected final void onStateChanged(BluetoothDevice bluetoothDevice, IDzPrinter.PrinterState state) {
        if (this == printer.activeConnection) {
            // Only Connected and Disconnected raise events, each carrying the device address
            // converted to a PrinterAddress; other states are ignored.
            switch(state) {
                case Connected:
                    printer.stateMachine.dispatchEvent(8388608, 0, printer.toPrinterAddress(BluetoothUtils.getDeviceAddress(bluetoothDevice)));
                    return;
                case Disconnected:
                    printer.stateMachine.dispatchEvent(9437184, 0, printer.toPrinterAddress(BluetoothUtils.getDeviceAddress(bluetoothDevice)));
                    break;
                default:
            }
        }
    }

    @Override
    protected final void cancelDelayed(int rssi) {
        if (this == printer.activeConnection) {
            // Uses the inherited device field; a null result reports nothing.
            IDzPrinter2.DiscoveriedPrinter discovered = printer.updateDiscoveredPrinter(BluetoothUtils.getDeviceAddress(device), rssi);
            if (discovered != null) {
                printer.onDeviceDiscovery(IDzPrinter.GeneralProgress.Info, discovered);
            }
        }

    }
}
