/*
 * Receives Bluetooth classic discovery broadcasts while an SPP discovery is active and forwards
 * each recognised device to the printer as an RssiPrinterAddress progress event. The device and
 * RSSI are read from the intent and combined by DzPrinterImpl.buildDeviceResult. Delivery is
 * posted through the printer and checked again there. Seeing a result of type BLE also sets the
 * shared static DzPrinterImpl.dryRun flag.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeviceDiscoveryReceiver extends BroadcastReceiver {

    /**
     * Keeps the printer whose sppDiscovery field gates every broadcast and whose post,
     * notifyProgress and reportProgress deliver results.
     */
    DeviceDiscoveryReceiver(final DzPrinterImpl aPrinter) {
        printer = aPrinter;
    }

    /**
     * <p>
     * 蓝牙Spp设备发现回调。
     * <p>
     *
     * @param context : 调用上下文。
     * @param intent : 调用意图。
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Broadcasts that arrive when sppDiscovery is null are ignored entirely, so no result is
        // built or posted.
        if (printer.sppDiscovery != null) {
            final String action = intent.getAction();
            // Both a newly found device and a device whose name changed are handled the same way,
            // so one device can be reported more than once during a discovery.
            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action) || BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The RSSI comes from DzPrinterImpl.parseRssi on the same intent. A null result
                // means buildDeviceResult rejected the device, and nothing is posted.
                final DzPrinterTypes.RssiPrinterAddress result = DzPrinterImpl.buildDeviceResult(device, DzPrinterImpl.parseRssi(intent));
                if (result != null) {
                    printer.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Checked again in the posted task because discovery may have ended
                            // after the broadcast was received.
                            if (printer.sppDiscovery != null) {
                                if (!DzPrinterImpl.dryRun) {
                                    if (result.addressType == IDzPrinter.AddressType.BLE) {
                                        // dryRun is static, so once any BLE-typed result appears
                                        // it stays true for all printer instances. This receiver
                                        // only ever sets it and never clears it.
                                        DzPrinterImpl.dryRun = true;
                                    }
                                }
                                printer.notifyProgress(IDzPrinter.GeneralProgress.Info, result);
                                printer.reportProgress(IDzPrinter.GeneralProgress.Info, result);
                            }
                        }
                    });
                }
            }
        }
    }

    private DzPrinterImpl printer;

}
