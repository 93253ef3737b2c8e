/*
 * Turns each BLE scan result into a discovered-printer record and posts its reporting to the
 * printer. Nothing is reported unless printer.bleScan is non-null both when the result arrives and
 * when the posted task runs.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.syrovia.bluetooth.BluetoothUtils;

final class DzPrinter$3 implements BluetoothAdapter.LeScanCallback {
    private DzPrinter printer;

    DzPrinter$3(DzPrinter dzPrinter) {
        this.printer = dzPrinter;
    }

    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (printer.bleScan != null) {
            final IDzPrinter2.DiscoveriedPrinter discovered = DzPrinter.toDiscoveredPrinter(device, Integer.valueOf(rssi));
            if (discovered != null) {
                printer.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Checked again because the scan can end between posting and running.
                        if (printer.bleScan != null) {
                            // Both low flag bits must be set, e.g. scanFlags 7 passes and 5 does
                            // not; a DUAL-type name then removes a pending discovery event.
                            if ((printer.scanFlags & 3) == 3 && BluetoothUtils.getPrinterAddressType(discovered.shownName) == IDzPrinter.AddressType.DUAL) {
                                printer.discoveryHandler.removeEvent(1073741824);
                            }

                            printer.onDeviceDiscovery(IDzPrinter.GeneralProgress.Info, discovered);
                            printer.dispatchDiscovery(IDzPrinter.GeneralProgress.Info, discovered);
                        }

                    }
                });
            }
        }

    }
}
