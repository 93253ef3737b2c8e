/*
 * Forwards each BLE advertisement seen during an active BLE discovery to the printer as an
 * RssiPrinterAddress progress event. The device and RSSI are turned into a result on the scan
 * callback, and the rest is posted through the printer. When the flag condition holds and the name
 * is dual-mode, a bond event is raised before listeners hear of the device.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.syrovia.bluetooth.BluetoothUtils;

/**
 * BLE设备扫描回调。
 */
final class BleScanCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * Holds the printer whose bleDiscovery, actionFlags, bondFsm and progress methods every scan
     * result goes through.
     */
    BleScanCallback(final DzPrinterImpl aPrinter) {
        printer = aPrinter;
    }

    @Override
    public final void onLeScan(final BluetoothDevice aDevice, final int aRssi, final byte[] aScanRecord) {
        // A null bleDiscovery means no BLE discovery is running, so the advertisement is dropped
        // before any result is built.
        if (printer.bleDiscovery != null) {
            final DzPrinterTypes.RssiPrinterAddress result = DzPrinterImpl.buildDeviceResult(aDevice, aRssi);
            if (result != null) {
                printer.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Checked again because discovery may have stopped between the scan
                        // callback and the moment the posted task runs.
                        if (printer.bleDiscovery != null) {
                            // Both low bits of actionFlags must be set (for example 7 passes, 5
                            // does not), and the advertised name must map to a DUAL address type.
                            if ((printer.actionFlags & 3) == 3 && BluetoothUtils.getAddressTypeByName(result.shownName) == IDzPrinter.AddressType.DUAL) {
                                printer.bondFsm.postEvent(0x40000000);
                            }
                            // Every accepted result goes to notifyProgress and then to
                            // reportProgress, always in that order and always with
                            // GeneralProgress.Info.
                            printer.notifyProgress(IDzPrinter.GeneralProgress.Info, result);
                            printer.reportProgress(IDzPrinter.GeneralProgress.Info, result);
                        }
                    }
                });
            }
        }
    }

    private DzPrinterImpl printer;
}
