/*
 * Defines the printer API: init and quit, connecting by PrinterAddress or address string with
 * callback and sync variants, state queries, printing from a Bitmap or a provider with a Bundle of
 * parameters, raw commands and cancel. IDzPrinterCallback, passed to init, receives adapter
 * progress, state changes, print progress and discoveries, while IActionCallback reports a single
 * call's progress. Factory returns the DzPrinter instance and picks printers from
 * BluetoothUtils.getPrinterDevices, optionally filtered by name. PrinterAddress identifies a
 * printer by MAC and address type; PrinterInfo holds reported device properties and can be parsed
 * from an NFC intent. PrintParamName and PrintParamValue supply parameter keys and value ranges.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface IDzPrinter {
    enum PrinterState {
        Connecting, Connected, Connected2, Printing, Working, Disconnected
    }

    enum GeneralProgress {
        Start, Success, Success2, Failed, Cancelled, Timeout, Info
    }

    enum PrintProgress {
        Connected, StartCopy, Success, Failed

    }

    public static enum ProgressInfo {
        AdapterEnabling, AdapterEnabled, AdapterDisabled, DeviceBonding, DeviceBonded, DeviceUnbonded
    }

    enum PrintFailReason {
        OK, IsPrinting, IsRotating, VolTooLow, VolTooHigh, TphNotFound, TphTooHot, TphTooCold, TphOpened, CoverOpened, No_Paper, No_Ribbon, Unmatched_Ribbon, Usedup_Ribbon, Usedup_Ribbon2, Cancelled, Timeout, Other
    }

    public static enum AddressType {
        SPP, BLE, DUAL, WiFi
    }

    boolean init(Context context, IDzPrinterCallback callback);

    void quit();

    /**
     * Every connect form takes either a PrinterAddress or a raw address string; the overloads with
     * a callback report through IActionCallback.onProgress.
     */
    boolean connect(PrinterAddress address);

    boolean connect(PrinterAddress address, IActionCallback callback);

    boolean connect(String address);

    boolean connect(String address, IActionCallback callback);

    boolean connectSync(PrinterAddress address);

    boolean connectSync(String address);

    void disconnect();

    boolean reconnect();

    boolean reconnect(IActionCallback callback);

    boolean reconnectSync();
    //打印机状态监控
    PrinterState getPrinterState();

    PrinterInfo getPrinterInfo();

    boolean waitPrinterState(PrinterState state, long timeout);

    /**
     * Content is a ready Bitmap, a BitmapProvider or a DataPackageProvider; params is a Bundle,
     * and PrintParamName lists string keys of the matching names.
     */
    boolean print(Bitmap bitmap, Bundle params);

    boolean print(Bitmap bitmap, Bundle params, IActionCallback callback);

    boolean print(BitmapProvider content, Bundle params);

    boolean print(BitmapProvider content, Bundle params, IActionCallback callback);

    boolean print(DataPackageProvider document, Bundle params);

    boolean print(DataPackageProvider document, Bundle params, IActionCallback callback);

    boolean command(byte[] data);

    boolean command(byte[] data, IActionCallback callback);

    void cancel();

    /**
     * Listener registered once through init; it hears about adapter and bond progress, per-address
     * state changes, print progress and discovered printers.
     */
    public interface IDzPrinterCallback {
        void onProgressInfo(ProgressInfo info, Object param);

        void onStateChange(PrinterAddress address, PrinterState state);

        void onPrintProgress(PrinterAddress address, Object printData, PrintProgress progress, Object param);

        void onPrinterDiscovery(PrinterAddress address, PrinterInfo info);
    }

    /**
     * Adds onResponse, which carries raw response bytes, to the plain progress callback.
     */
    public interface IActionWithResponseCallback extends IActionCallback {
        void onResponse(byte[] response);
    }

    public interface IActionCallback {
        void onProgress(GeneralProgress progress, Object param);
    }

    public static class Factory {
        /**
         * Returns whatever DzPrinter.getInstance supplies, typed as this interface.
         */
        public static IDzPrinter getInstance() {
            return DzPrinter.getInstance();
        }

        /**
         * Supported means BluetoothUtils maps the device to any connection type other than None.
         */
        public static boolean isPrinterSupported(BluetoothDevice device) {
            return BluetoothUtils.getConnectionType(device) != BluetoothUtils.ConnectionType.None;
        }

        /**
         * Same test, starting from an address string instead of a device.
         */
        public static boolean isPrinterSupported(String address) {
            return BluetoothUtils.getConnectionTypeByAddress(address) != BluetoothUtils.ConnectionType.None;
        }

        /**
         * Takes the first element of the device set, so which device wins depends on that set's
         * iteration order; null when the set is null or empty. The address type is derived from
         * the device name.
         */
        public static PrinterAddress getFirstPrinter() {
            Set devices = BluetoothUtils.getPrinterDevices();
            if (devices != null && devices.size() > 0) {
                BluetoothDevice device = (BluetoothDevice)devices.iterator().next();
                return new PrinterAddress(device.getName(), BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getPrinterAddressType(device.getName()));
            } else {
                return null;
            }
        }

        /**
         * A null or empty name list falls back to the unfiltered getFirstPrinter. Devices form the
         * outer loop, so the first device matching any name wins, not the device matching the
         * first name.
         */
        public static PrinterAddress getFirstPrinter(String names) {
            List nameList = StringUtils.splitUnique(names);
            if (nameList != null && nameList.size() > 0) {
                Set devices = BluetoothUtils.getPrinterDevices();
                if (devices != null && devices.size() > 0) {
                    Iterator deviceIterator = devices.iterator();

                    while(deviceIterator.hasNext()) {
                        BluetoothDevice device = (BluetoothDevice)deviceIterator.next();
                        String trimmedName = BluetoothUtils.trimAddressSuffix(device.getName());
                        Iterator nameIterator = nameList.iterator();

                        while(nameIterator.hasNext()) {
                            String name = (String)nameIterator.next();
                            // Case-insensitive match against either the suffix-trimmed name or the
                            // full name; a null device name simply fails equalsIgnoreCase.
                            if (name.equalsIgnoreCase(trimmedName) || name.equalsIgnoreCase(device.getName())) {
                                return new PrinterAddress(device.getName(), BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getPrinterAddressType(device.getName()));
                            }
                        }
                    }

                    // Devices exist but none matched a name.
                    return null;
                } else {
                    return null;
                }
            } else {
                return getFirstPrinter();
            }
        }

        public static List<PrinterAddress> getAllPrinters() {
            return getAllPrinters((String)null);
        }

        /**
         * Always returns a new list, empty rather than null when there are no devices or no
         * matches; without a name filter every device is listed.
         */
        public static List<PrinterAddress> getAllPrinters(String names) {
            List nameList = StringUtils.splitUnique(names);
            Set devices = BluetoothUtils.getPrinterDevices();
            List printers = new ArrayList();
            if (devices != null) {
                Iterator deviceIterator = devices.iterator();
                nextDevice:
                while(deviceIterator.hasNext()) {
                    BluetoothDevice device = (BluetoothDevice)deviceIterator.next();
                    if (nameList != null && nameList.size() > 0) {
                        String trimmedName = BluetoothUtils.trimAddressSuffix(device.getName());
                        Iterator nameIterator = nameList.iterator();

                        String name;
                        // Walks the names until one matches; running out of names jumps to the
                        // next device through the labelled continue, so each device is added at
                        // most once even when several names match.
                        do {
                            if (!nameIterator.hasNext()) {
                                continue nextDevice;
                            }
                            name = (String)nameIterator.next();
                        } while(!name.equalsIgnoreCase(trimmedName) && !name.equalsIgnoreCase(device.getName()));
                        printers.add(new PrinterAddress(device.getName(), BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getPrinterAddressType(device.getName())));
                    } else {
                        printers.add(new PrinterAddress(device.getName(), BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getPrinterAddressType(device.getName())));
                    }
                }
                return printers;
            }
            return printers;
        }
    }

    /**
     * Printer identity: equality and hashing use the address type and the MAC compared
     * case-insensitively, while shownName is display-only and ignored by both.
     */
    public static class PrinterAddress implements Cloneable {
        public final String macAddress;
        public final AddressType addressType;
        public final String shownName;

        public PrinterAddress(PrinterAddress address) {
            this(address.shownName, address.macAddress, address.addressType);
        }

        /**
         * Leaves shownName null.
         */
        public PrinterAddress(String macAddress, AddressType addressType) {
            this((String)null, macAddress, addressType);
        }

        /**
         * Keeps the name and type of the given address but substitutes a new MAC.
         */
        public PrinterAddress(PrinterAddress address, String macAddress) {
            this(address.shownName, macAddress, address.addressType);
        }

        /**
         * Parameter order is name, MAC, then type, unlike the field order above.
         */
        public PrinterAddress(String shownName, String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
            this.shownName = shownName;
        }

        /**
         * Valid whenever the MAC is neither null nor empty; name and type are not checked.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(this.macAddress);
        }

        @Override
        public PrinterAddress clone() {
            try {
                return (PrinterAddress)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public String toString() {
            return "PrinterAddress [shownName=" + this.shownName + ", macAddress=" + this.macAddress + ", addressType=" + this.addressType + "]";
        }

        /**
         * Compares a raw address string with the MAC only, ignoring case, type and name; null or
         * empty input gives false.
         */
        public boolean equals(String address) {
            return TextUtils.isEmpty(address) ? false : address.equalsIgnoreCase(this.macAddress);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o == null) {
                return false;
            } else {
                try {
                    boolean result;
                    if (o instanceof PrinterAddress) {
                        PrinterAddress other = (PrinterAddress)o;
                        // Different address types never compare equal, so SPP and BLE entries with
                        // one MAC stay distinct.
                        if (this.addressType != other.addressType) {
                            return false;
                        }

                        result = this.equals(other.macAddress);
                    } else {
                        // A String argument is treated as an address, as in equals(String).
                        if (!(o instanceof String)) {
                            return false;
                        }

                        result = this.equals((String)o);
                    }

                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        @Override
        public int hashCode() {
            // Each character is upper-cased and then lower-cased so MACs differing only in case,
            // which equals accepts, hash alike, e.g. "AA:bb" and "aa:BB" give the same value.
            int h = addressType == null ? 0 : addressType.hashCode();
            if (macAddress != null) {
                for (int i = 0; i < macAddress.length(); i++) {
                    h = 31 * h + Character.toLowerCase(Character.toUpperCase(macAddress.charAt(i)));
                }
            }
            return h;
        }
    }

    /**
     * Device properties reported by a printer; every field is final and set once by the protected
     * constructor.
     */
    public static class PrinterInfo implements Cloneable {
        public final int deviceType;
        public final String deviceName;
        public final String deviceVersion;
        public final String softwareVersion;
        public final String deviceAddress;
        public final int deviceAddrType;
        public final int deviceDPI;
        public final int deviceWidth;
        public final String manufacturer;
        public final String seriesName;
        public final String devIntName;

        protected PrinterInfo(int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType, int deviceDPI, int deviceWidth, String manufacturer, String seriesName, String devIntName) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.deviceDPI = deviceDPI;
            this.deviceWidth = deviceWidth;
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
        }

        /**
         * Converts the numeric deviceAddrType through IDzPrinter2.DeviceAddrTypeConverter.
         */
        public AddressType getAddressType() {
            return IDzPrinter2.DeviceAddrTypeConverter.type(this.deviceAddrType);
        }

        /**
         * Builds a fresh PrinterAddress with deviceName as the shown name.
         */
        public PrinterAddress getPrinterAddress() {
            return new PrinterAddress(this.deviceName, this.deviceAddress, IDzPrinter2.DeviceAddrTypeConverter.type(this.deviceAddrType));
        }

        /**
         * Reads only the first record of the first NDEF message in the intent; each failed check
         * returns null.
         */
        public static PrinterInfo valueOf(Intent intent) {
            if (intent == null) {
                return null;
            } else {
                Parcelable[] messages = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
                if (messages != null && messages.length > 0 && messages[0] != null) {
                    NdefMessage message = (NdefMessage)messages[0];
                    NdefRecord[] records = message.getRecords();
                    byte[] payload = records[0].getPayload();
                    // Frame rule: at least 9 bytes, fixed first and last marker bytes, and byte 1
                    // equal to the length minus 3, read unsigned through & 255, e.g. a 30-byte
                    // payload needs payload[1] == 27.
                    if (payload != null && payload.length >= 9 && payload[0] == -86 && payload[payload.length - 1] == -69 && (payload[1] & 255) == payload.length - 3) {
                        // The name starts at index 24 and stops before the last byte, so a 25-byte
                        // frame would leave a zero-length name.
                        if (payload.length <= 25) {
                            return null;
                        } else {
                            // For a 30-byte payload the name is 30 - 1 - 24 = 5 bytes, indices 24
                            // to 28.
                            String name = StringUtils.decode(payload, 24, payload.length - 1 - 24);
                            // Bytes 2 to 7 are read in reverse, so 01 02 03 04 05 06 there gives
                            // "06:05:04:03:02:01"; & 255 keeps each value unsigned for %02X.
                            String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", payload[7] & 255, payload[6] & 255, payload[5] & 255, payload[4] & 255, payload[3] & 255, payload[2] & 255);
                            // Type comes from byte 10 and address type from byte 15; DPI and width
                            // are each combined from a byte pair, 11-12 and 13-14. Version,
                            // manufacturer, series and internal name are left null.
                            return new PrinterInfo(payload[10] & 255, name, (String)null, (String)null, address, payload[15] & 255, com.syrovia.common.IntValue.combineBytes(payload[11], payload[12]), com.syrovia.common.IntValue.combineBytes(payload[13], payload[14]), (String)null, (String)null, (String)null);
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        @Override
        @SuppressLint({"DefaultLocale"})
        public String toString() {
            return "PrinterNfcInfo [deviceType=" + this.deviceType + ", deviceName=" + this.deviceName + ", deviceVersion=" + this.deviceVersion + ", softwareVersion=" + this.softwareVersion + ", deviceAddress=" + this.deviceAddress + ", deviceAddrType=" + this.deviceAddrType + ", deviceDPI=" + this.deviceDPI + ", deviceWidth=" + this.deviceWidth + ", manufacturer=" + this.manufacturer + ", seriesName=" + this.seriesName + ", devIntName=" + this.devIntName + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o == null) {
                return false;
            } else {
                try {
                    PrinterInfo other = (PrinterInfo)o;
                    if (this.deviceAddrType != other.deviceAddrType) {
                        return false;
                    }

                    if (!StringUtils.isEqual(this.deviceName, other.deviceName)) {
                        return false;
                    }

                    if (!TextUtils.equals(this.deviceVersion, other.deviceVersion)) {
                        return false;
                    }

                    if (!TextUtils.equals(this.softwareVersion, other.softwareVersion)) {
                        return false;
                    }

                    if (!StringUtils.isEqual(this.deviceAddress, other.deviceAddress)) {
                        return false;
                    }

                    if (this.deviceDPI != other.deviceDPI) {
                        return false;
                    }

                    if (this.deviceType != other.deviceType) {
                        return false;
                    }

                    if (this.deviceWidth != other.deviceWidth) {
                        return false;
                    }

                    if (!TextUtils.equals(this.manufacturer, other.manufacturer)) {
                        return false;
                    }

                    if (!TextUtils.equals(this.seriesName, other.seriesName)) {
                        return false;
                    }

                    if (!TextUtils.equals(this.devIntName, other.devIntName)) {
                        return false;
                    }

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        @Override
        public int hashCode() {
            // Hashes the same eleven fields that equals compares; the ints are boxed for
            // Arrays.hashCode.
            return Arrays.hashCode(new Object[] { deviceAddrType, deviceName, deviceVersion, softwareVersion, deviceAddress, deviceDPI, deviceType, deviceWidth,
                    manufacturer, seriesName, devIntName });
        }

        @Override
        public PrinterInfo clone() {
            try {
                return (PrinterInfo)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Darkness runs 0 to 14 with default 5 and speed 0 to 4 with default 2; the four GAP_ values 0
     * to 3 select the gap kind.
     */
    public interface PrintParamValue {
        int MIN_PRINT_DARKNESS = 0;
        int DEFAULT_PRINT_DARKNESS = 5;
        int MAX_PRINT_DARKNESS = 14;
        int MIN_PRINT_SPEED = 0;
        int DEFAULT_PRINT_SPEED = 2;
        int MAX_PRINT_SPEED = 4;
        int GAP_NONE = 0;
        int GAP_HOLE = 1;
        int GAP_GAP = 2;
        int GAP_BLACK = 3;
    }

    /**
     * Some constants are aliases with identical text, so each pair names one key: PRINT_DARKNESS
     * and PRINT_DENSITY, GAP_LENGTH and GAP_LENGTH_01MM.
     */
    public interface PrintParamName {
        String PRINT_DARKNESS = "PRINT_DENSITY";
        String PRINT_DENSITY = "PRINT_DENSITY";
        String PRINT_SPEED = "PRINT_SPEED";
        String PRINT_DIRECTION = "PRINT_DIRECTION";
        String PRINT_COPIES = "PRINT_COPIES";
        String GAP_TYPE = "GAP_TYPE";
        String GAP_LENGTH_01MM = "GAP_LENGTH_01MM";
        String GAP_LENGTH_PX = "GAP_LENGTH_PX";
        String GAP_LENGTH = "GAP_LENGTH_01MM";
        String RIGHT_MARGIN_01MM = "RIGHT_MARGIN_01MM";
        String RIGHT_MARGIN_PX = "RIGHT_MARGIN_PX";
        String TOP_MARGIN_01MM = "TOP_MARGIN_01MM";
        String TOP_MARGIN_PX = "TOP_MARGIN_PX";
        String BOTTOM_MARGIN_01MM = "BOTTOM_MARGIN_01MM";
        String BOTTOM_MARGIN_PX = "BOTTOM_MARGIN_PX";
        String IMAGE_THRESHOLD = "IMAGE_THRESHOLD";
    }
}
