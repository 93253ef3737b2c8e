package com.syrovia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for a label printer (a device, which cannot be had here): a small printer that sits at
 * the far end of Robolectric's shadow Bluetooth socket, GATT link or USB connection and speaks the
 * packet protocol as the SDK writes and parses it. It answers the information queries with the
 * values it is given, credits its buffer with 0x77 replies, reports the status it is told, keeps
 * the settings it receives and decodes the pages it is sent so that a caller can check them.
 * Nothing is canned: every reply is built from what arrives.
 */
public final class PrinterStandIn {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The printer's own GATT service and its one characteristic (write without response, notify). */
    public static final UUID SERVICE_UUID = UUID.fromString("5359524f-5649-4100-8000-000000000001");
    public static final UUID DATA_UUID = UUID.fromString("5359524f-5649-4100-8000-000000000002");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final Charset GBK = Charset.forName("GBK");

    /** One printed page as the printer decoded it. */
    public static final class Page {
        public int widthBytes;
        public int declaredLines;
        /** Every dot line, blank lines included, each widthBytes long. */
        public final List<byte[]> lines = new ArrayList<>();
        public boolean ended;
    }

    // What the printer reports.
    public final String name;
    public final String address;
    public int deviceType = 2;
    public int hardwareVersion = 0x20;
    public String softwareVersion = "2.0.20240101";
    public int dpi = 203;
    public int width = 384;
    public String manufacturer = "Syrovia";
    public String seriesName = "SV";
    public String internalName = "SV1";
    public int hardwareFlags = 0;
    public int freeBlocks = 16;
    /** The print status reported for 0x70: 0 is ready. */
    public volatile int status = 0;
    /** Which commands the printer answers: a slow or older printer leaves some unanswered. */
    public volatile IntPredicate answers = type -> true;
    /** Settings by command type: density 0x43, speed 0x44, gap type 0x42, gap length 0x45 ... */
    public final int[] settings = new int[256];

    // What the printer received.
    public final List<Page> pages = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());

    private byte hostStart = 0x1F;
    private Page page;
    private volatile boolean stopped;

    public PrinterStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        settings[0x43] = 5;
        settings[0x44] = 2;
        settings[0x42] = 2;
        settings[0x45] = 300;
        settings[0x47] = 0;
        settings[0x48] = 15;
        settings[0x49] = 17;
    }

    /**
     * A printer name that follows the SDK's name rule: a '-' and eight digits, of which the second
     * and third divided by 20 give the link and the fourth is the check digit. linkDigit 0 or 1
     * gives SPP, 2 or 3 Dual, 4 or 5 BLE; serial is four digits.
     */
    public static String nameFor(String model, int linkDigit, String serial) {
        String digits = "1" + linkDigit + "0" + "0" + serial;
        int sum = (digits.charAt(0) - '0') * 2 + (digits.charAt(1) - '0') * 3 + (digits.charAt(2) - '0') * 5;
        for (int i = 4; i < digits.length(); i++) {
            sum += (digits.charAt(i) - '0') * ((i & 1) == 0 ? 7 : 9);
        }
        char check = "5682904137".charAt(sum % 10);
        return model + "-" + digits.substring(0, 3) + check + digits.substring(4);
    }

    /** Bonds this printer to the default adapter, beside the devices already bonded. */
    public BluetoothDevice bond(BluetoothDevice... others) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        Collections.addAll(bonded, others);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * Waits at the far end of the RFCOMM socket that the SDK will open. The shadow hands out one
     * socket at a time; after the SDK closes it, a fresh one is made ready for the next connection.
     */
    public void listenSpp(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        org.robolectric.util.ReflectionHelpers.setField(socket, "mDevice", device); // the far end is this printer
        final InputStream fromHost = shadowOf(socket).getOutputStreamSink();
        final OutputStream toHost = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            serve(fromHost, toHost);
            if (!stopped) {
                ShadowBluetoothDevice.reset();
                try {
                    listenSpp(device);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "PrinterStandIn-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits for the SDK's GATT connection to this printer: it offers one service, reports the link
     * as connected, takes the bytes the SDK writes and answers through notifications.
     */
    public void listenBle(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final BluetoothGattCallback sdk = shadowOf(gatt).getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(data);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(data);

            final boolean[] linked = {false};
            final PipedOutputStream written = new PipedOutputStream();
            final PipedInputStream fromHost;
            try {
                fromHost = new PipedInputStream(written, 4096);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            OutputStream toHost = new BlockSink() {
                @Override
                public void write(byte[] b, int off, int len) {
                    data.setValue(java.util.Arrays.copyOfRange(b, off, off + len));
                    sdk.onCharacteristicChanged(gatt, data);
                }
            };
            // Everything the SDK writes passes through here on its way back to its own callback.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    sdk.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    linked[0] = true;
                    sdk.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    sdk.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    sdk.onMtuChanged(g, mtu, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    try {
                        written.write(c.getValue());
                        written.flush();
                    } catch (IOException e) {
                        status = BluetoothGatt.GATT_FAILURE;
                    }
                    sdk.onCharacteristicWrite(g, c, status);
                }
            });
            Thread thread = new Thread(() -> serve(fromHost, toHost), "PrinterStandIn-BLE-" + name);
            thread.setDaemon(true);
            thread.start();
            // The link comes up a moment after connectGatt has returned to the SDK; it is reported
            // again until the SDK, once it holds the link, asks for the services.
            final Handler main = new Handler(Looper.getMainLooper());
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!linked[0] && !stopped) {
                        sdk.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                        main.postDelayed(this, 500);
                    }
                }
            }, 50);
        });
    }

    /**
     * Answers on a claimed USB connection (with ShadowUsbPrinterConnection as its shadow). On a HID
     * interface every transfer is a report of packetSize bytes: 30, the data length, the data.
     */
    public void listenUsb(UsbDeviceConnection connection, boolean hid, int packetSize) {
        final ShadowUsbPrinterConnection usb = (ShadowUsbPrinterConnection) org.robolectric.shadow.api.Shadow.extract(connection);
        final InputStream sent = usb.getOutgoingDataStream();
        InputStream fromHost = !hid ? sent : new InputStream() {
            private final byte[] report = new byte[packetSize];
            private int at;
            private int end;

            @Override
            public int read() throws IOException {
                while (at >= end) {
                    int n = 0;
                    while (n < packetSize) { // one whole report
                        int r = sent.read(report, n, packetSize - n);
                        if (r < 0) return -1;
                        n += r;
                    }
                    at = 2;
                    end = report[0] == 30 ? 2 + Math.min(report[1] & 0xFF, packetSize - 2) : 2;
                }
                return report[at++] & 0xFF;
            }
        };
        OutputStream toHost = new BlockSink() {
            @Override
            public void write(byte[] b, int off, int len) {
                while (len > 0) {
                    int n = Math.min(len, hid ? packetSize - 2 : packetSize);
                    byte[] transfer = new byte[hid ? packetSize : n];
                    if (hid) {
                        transfer[0] = 30;
                        transfer[1] = (byte) n;
                    }
                    System.arraycopy(b, off, transfer, hid ? 2 : 0, n);
                    usb.writeIncomingData(transfer);
                    off += n;
                    len -= n;
                }
            }
        };
        Thread thread = new Thread(() -> serve(fromHost, toHost), "PrinterStandIn-USB-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
    }

    public Page lastPage() {
        synchronized (pages) {
            return pages.isEmpty() ? null : pages.get(pages.size() - 1);
        }
    }

    /** Where replies go a block at a time: a notification, or a USB transfer. */
    private abstract static class BlockSink extends OutputStream {
        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public abstract void write(byte[] b, int off, int len);
    }

    private void serve(InputStream in, OutputStream out) {
        try {
            int b;
            while (!stopped && (b = in.read()) >= 0) {
                byte[] reply = handle(b & 0xFF, in);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the SDK closed its end
        }
    }

    /** Reads one command that starts with the given byte and returns the reply frames, if any. */
    byte[] handle(int first, InputStream in) throws IOException {
        if (first == 0x1B) { // ESC J n: feed n blank lines
            int esc = read(in);
            int n = read(in);
            if (esc == 0x4A) {
                feed(n);
            }
            return null;
        }
        if (first != 0x1F && first != 0xAA) {
            return null; // not a frame: ignored
        }
        int type = read(in);
        int lenByte = read(in);
        int length = lenByte >= 0xC0 ? ((lenByte & 0x3F) << 8) | read(in) : lenByte;
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) read(in);
        }
        int sum = type + lenByte + (lenByte >= 0xC0 ? length & 0xFF : 0);
        for (byte p : payload) {
            sum += p & 0xFF;
        }
        int check = read(in);
        if (((~sum) & 0xFF) != check) {
            return null; // a damaged frame is dropped
        }
        hostStart = (byte) first;
        commands.add(type);
        return answers.test(type) ? answer(type, payload) : null;
    }

    private byte[] answer(int type, byte[] payload) {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        switch (type) {
            case 0x20: // start of a page
                page = new Page();
                pages.add(page);
                break;
            case 0x27:
                if (page != null) page.widthBytes = compact(payload, 0);
                break;
            case 0x26:
                if (page != null) page.declaredLines = compact(payload, 0);
                break;
            case 0x21: { // a dot line: copies - 1, skipped leading bytes, then the bytes
                int copies = compact(payload, 0) + 1;
                int at = compactSize(payload, 0);
                int skip = compact(payload, at);
                at += compactSize(payload, at);
                for (int c = 0; c < copies && page != null; c++) {
                    byte[] line = new byte[page.widthBytes];
                    System.arraycopy(payload, at, line, skip, Math.min(payload.length - at, line.length - skip));
                    page.lines.add(line);
                }
                break;
            }
            case 0x22: // blank lines: count - 1
                feed(compact(payload, 0) + 1);
                break;
            case 0x28:
                if (page != null) page.ended = true;
                break;
            case 0x70:
                frame(replies, 0x70, new byte[] {(byte) status});
                break;
            case 0x77:
                frame(replies, 0x77, compactBytes(freeBlocks));
                break;
            case 0x78:
                frame(replies, 0x78, new byte[] {(byte) deviceType});
                break;
            case 0x79:
                String text = payload.length == 0 ? name : payload[0] == 0x53 ? seriesName : internalName;
                frame(replies, 0x79, cString(text));
                break;
            case 0x7A:
                frame(replies, 0x7A, new byte[] {(byte) hardwareVersion});
                break;
            case 0x7C:
                frame(replies, 0x7C, cString(softwareVersion));
                break;
            case 0x75:
                frame(replies, 0x75, cString(manufacturer));
                break;
            case 0x7D: {
                byte[] entry = new byte[7];
                entry[0] = 1;
                String[] parts = address.split(":");
                for (int i = 0; i < 6; i++) {
                    entry[i + 1] = (byte) Integer.parseInt(parts[i], 16);
                }
                frame(replies, 0x7D, entry);
                break;
            }
            case 0x71:
                frame(replies, 0x71, new byte[] {(byte) (dpi >> 8), (byte) dpi});
                break;
            case 0x72:
                frame(replies, 0x72, new byte[] {(byte) (width >> 8), (byte) width});
                break;
            case 0x80: // start-character probe: from now on 0x1F both ways
                frame(replies, 0x80, new byte[] {(byte) 0x81});
                break;
            case 0x83:
                frame(replies, 0x83, new byte[] {0});
                break;
            case 0x84:
                frame(replies, 0x84, new byte[] {(byte) (hardwareFlags >> 24), (byte) (hardwareFlags >> 16),
                        (byte) (hardwareFlags >> 8), (byte) hardwareFlags});
                break;
            case 0x52:
            case 0x57:
            case 0x59:
                frame(replies, type, new byte[] {(byte) settings[type == 0x52 ? 0x42 : type == 0x57 ? 0x47 : 0x49]});
                break;
            case 0x42:
            case 0x43:
            case 0x44:
            case 0x45:
            case 0x47:
            case 0x48:
            case 0x49:
                if (payload.length == 0) { // a query
                    boolean wide = type == 0x45 || type == 0x48;
                    frame(replies, type, wide ? compactBytes(settings[type]) : new byte[] {(byte) settings[type]});
                } else { // a setting, kept with no reply
                    settings[type] = (type == 0x45 || type == 0x48) ? compact(payload, 0) : payload[0] & 0xFF;
                }
                break;
            default:
                break;
        }
        return replies.size() == 0 ? null : replies.toByteArray();
    }

    private void feed(int count) {
        for (int i = 0; i < count && page != null; i++) {
            page.lines.add(new byte[page.widthBytes]);
        }
    }

    private void frame(ByteArrayOutputStream out, int type, byte[] payload) {
        byte[] len = payload.length >= 192
                ? new byte[] {(byte) (0xC0 | (payload.length >> 8)), (byte) payload.length}
                : new byte[] {(byte) payload.length};
        int sum = type;
        for (byte b : len) sum += b & 0xFF;
        for (byte b : payload) sum += b & 0xFF;
        out.write(hostStart == (byte) 0xAA ? 0xBB : 0x1F);
        out.write(type);
        out.write(len, 0, len.length);
        out.write(payload, 0, payload.length);
        out.write(~sum & 0xFF);
    }

    private static byte[] cString(String text) {
        byte[] bytes = text.getBytes(GBK);
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    private static byte[] compactBytes(int value) {
        return value >= 192 ? new byte[] {(byte) (0xC0 | (value >> 8)), (byte) value} : new byte[] {(byte) value};
    }

    private static int compact(byte[] data, int at) {
        int first = data[at] & 0xFF;
        return first >= 0xC0 ? ((first & 0x3F) << 8) | (data[at + 1] & 0xFF) : first;
    }

    private static int compactSize(byte[] data, int at) {
        return (data[at] & 0xFF) >= 0xC0 ? 2 : 1;
    }

    private static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("closed");
        return b;
    }
}
