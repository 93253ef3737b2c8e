/*
 * Receives classic Bluetooth discovery broadcasts, turns found or renamed devices into
 * discovered-printer records and posts their reporting to the printer. Work happens only while
 * printer.classicScan is non-null, checked on receipt and again in the posted task. A static flag
 * notes when a BLE-type record turns up during this scan.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 搜索蓝牙 SPP
 */
final class DzPrinter$4 extends BroadcastReceiver {
    private DzPrinter printer;

    DzPrinter$4(DzPrinter dzPrinter) {
        this.printer = dzPrinter;
    }

    public final void onReceive(Context context, Intent intent) {
        if (printer.classicScan != null) {
            String action = intent.getAction();
            // Other actions are ignored; a rename is reported like a new find, so one device can
            // be reported more than once.
            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action) || BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                IDzPrinter2.DiscoveriedPrinter discovered = DzPrinter.toDiscoveredPrinter(device, DzPrinter.getRssi(intent));
                if (discovered != null) {
                    printer.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (printer.classicScan != null) {
                                // bleSeenInClassicScan is static, shared by every printer
                                // instance, and only ever set here, never cleared.
                                if (!DzPrinter.bleSeenInClassicScan && discovered.addressType == IDzPrinter.AddressType.BLE) {
                                    DzPrinter.bleSeenInClassicScan = true;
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
}
