/*
 * Runs one label printer link over Bluetooth SPP or BLE as a single shared instance driven by a
 * worker thread. Public methods only check their input and post numbered messages. handleMessage
 * applies pending cancels and hands each message to the main state machine, which forwards bond,
 * discovery and cancel events to a second machine that does bonding and scanning. The main machine
 * moves from disconnected through bonding, socket or BLE connect, an optional start-character
 * probe and parameter reads to a connected idle state; from there a buffer-size check leads into
 * print, refresh, set-parameter or raw-send states that write data in chunks paced by the buffer
 * size the printer reports. Replies from the SPP reader or the BLE link go through handlePacket,
 * which fills pendingParam, lastCommand and bufferedBytes and posts them on as events; messages a
 * state cannot take yet are kept in pendingMessages and re-posted when a state's timer fires.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.barcode.writer.BaseBarcodeWriter;
import com.syrovia.bluetooth.BluetoothLePrinter;
import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.bluetooth.PackageReader;
import com.syrovia.common.ByteUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.HexUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.MiniFsm;
import com.syrovia.common.Semaphore;
import com.syrovia.common.WorkThread;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataBuffer;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PrinterParamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 标签机对象，用于标签机管理，该对象单例。
 * <p>
 * 状态机事件：2130706673/2130706674 为进入/退出状态，2130706675 为超时，2130706676/2130706677 为定时器到期。
 */
public class DzPrinter extends WorkThread implements IDzPrinter2, IDzPrinter2.IDzPrinterCallback2 {
    /**
     * 标签机日志对象。
     */
    public static final Logger LOG = Logger.getLogger("Bluetooth.Printer");

    /**
     * Read once at class load from the CHECK_START_CHAR setting, default false. When true, every
     * new SPP or BLE channel first goes through the start-character probe state 270532608 before
     * parameters are read. Otherwise the packet markers are reset and the parameter read starts at
     * once.
     */
    private static boolean bleEnabled = BaseBarcodeWriter.getBoolean(PrinterConfig.CHECK_START_CHAR, false);

    /**
     * Read once at class load from SUSPEND_IN_BACKGROUND, default true. When false the handler
     * field below is null, the connected state registers no visibility handler, and the idle state
     * never moves to the suspended state 537001984.
     */
    private static boolean handlerEnabled = BaseBarcodeWriter.getBoolean(PrinterConfig.SUSPEND_IN_BACKGROUND, true);

    /**
     * Upper-cased prefix, "00:13:04" by default. It tells the BLE address of a dual-mode printer
     * apart from its SPP address, and it rewrites an address into its BLE form by replacing the
     * first prefix-length characters.
     */
    private static String bleAddressPrefix = StringUtils.toUpper(BaseBarcodeWriter.getStringOrDefault(PrinterConfig.BLE_ADDRESS_PREFIX, "00:13:04"));

    /**
     * 是否强制使用SPP协议扫描。
     */
    public static boolean forceSppDiscovery = false;

    /**
     * 蓝牙标签机单例对象。
     */
    private static DzPrinter instance;

    /**
     * 应用切到后台时，用于通知状态机的Handler。
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = !handlerEnabled ? null : new Handler() {
        // A message with what 2, delivered after DzApplication.registerHandler, becomes event
        // 805306368 on the worker queue. The idle state answers it by checking visibility and
        // possibly suspending, and the suspended state answers it by reconnecting once the app is
        // visible again.
        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == 2) {
                DzPrinter.this.sendEmpty(805306368);
            }
        }
    };

    /**
     * SPP连接的工作线程。
     */
    protected Thread workerThread;

    /**
     * socket, inputStream and outputStream are set together when an SPP connection is accepted and
     * cleared together by closeChannel. With both socket and bluetoothConnection null there is no
     * channel.
     */
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Replaced under lock for each SPP connection. Reader callbacks compare themselves with this
     * field, so events from the reader of an earlier socket are ignored.
     */
    private PackageReader packetReader;
    /**
     * Non-null while a BLE link is in use. writePackage sends through it instead of outputStream,
     * and the chunk loops wait for its write-done event instead of scheduling the next write at
     * once.
     */
    protected BluetoothLePrinter bluetoothConnection;
    /**
     * Free space in the printer buffer as last reported by a 0x77 reply, reduced by each chunk
     * written. A chunk is written only when it fits.
     */
    private int bufferedBytes = 0;
    /**
     * First byte of the last 0x70 status reply, preset to 0x14 by requestPrintStatus. The print
     * states treat 20, 30, 33 and 39 as busy and poll again, and hand other values to
     * handleErrorCode.
     */
    private byte lastCommand = 0;
    /**
     * Counts automatic reconnect attempts made from the disconnected state. It is reset when the
     * initial or connected state is entered.
     */
    private int retryCount = 0;

    /**
     * 连接失败后自动重试的延时列表（单位：秒）。
     */
    private static long[] retryDelaysSec = {2L, 5L, 11L, 23L, 47L};

    /**
     * The Bitmap or DataPackageProvider being printed. Every print progress callback passes it
     * back, and it is cleared when the print base state is left.
     */
    private Object currentObject;
    /**
     * Settings bundle of the set-parameter action in progress; it is the data that the action
     * callback receives.
     */
    private Bundle currentBundle;
    /**
     * Encoded bytes of the current print or raw send. currentChunk walks it one chunk at a time,
     * and for prints it is walked again from its head for each copy.
     */
    private DataBuffer.ChunkList currentPackage;
    private DataBuffer.BufferChunk currentChunk;
    /**
     * Number of copies from PRINT_COPIES, never below 1.
     */
    private int copyCount;
    /**
     * One-based number of the copy being printed, stored negated until the first chunk of that
     * copy is written, so StartCopy is reported once per copy. Example: after copy 1 finishes,
     * -(1+1) = -2 is stored, and the first write turns it into 2.
     */
    private int copyIndex;
    /**
     * Chooses the field that a 0x79 string reply fills: 1 device name, 2 series name, 3 internal
     * name. Each such reply advances it, so the order of the 0x79 requests in requestPrinterParams
     * must match this order.
     */
    private byte settingsPhase = 0;
    private Context context;
    private IDzPrinter.IDzPrinterCallback printerCallback;
    /**
     * Both machines are created in init2 and dropped in fini. The main machine runs connection and
     * actions; the bond machine runs bonding and discovery and receives the events the main
     * machine forwards.
     */
    protected MiniFsm mainFsm;
    protected MiniFsm bondFsm;
    /**
     * Argument of the discovery request. Scanning starts with BLE for 2 or 3 and with a classic
     * scan for 1; only the low two bits are tested.
     */
    protected int discoveryMode;
    /**
     * Callback of a queued discovery request. It is moved into actionCallback when the scan state
     * is entered.
     */
    private IDzPrinter.IActionCallback pendingCallback;
    private BroadcastReceiver bluetoothReceiver;
    protected BroadcastReceiver discoveryReceiver;
    protected BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Last packet delivered as event 536870912. States read its type after that event rather than
     * the event data.
     */
    private DataPacket readPackage;
    /**
     * Held while a print, refresh, set-parameter or raw send runs. When releaseWakeLockTask is
     * set, the lock is released 15 seconds after the action ends, unless another action takes it
     * back first.
     */
    private PowerManager.WakeLock wakeLock = null;
    private Runnable releaseWakeLockTask = null;
    /**
     * Bits of action message codes to cancel. Queued messages whose code hits a bit are cancelled
     * as handleMessage reaches them, and the next cancel message takes the whole mask and clears
     * it.
     */
    private int pendingCancelMask = 0;
    /**
     * Callback of the action the state machines are running. notifyProgress clears it after any
     * result other than Start or Info.
     */
    private IDzPrinter.IActionCallback actionCallback;
    /**
     * Callers read it under lock. It changes through setPrinterState, which also notifies, and
     * fini resets it directly.
     */
    private IDzPrinter.PrinterState printerState = IDzPrinter.PrinterState.Disconnected;
    /**
     * Signalled on every state change, so waitPrinterState checks again at once instead of after
     * its 100 ms poll.
     */
    private Semaphore stateWaiter = new Semaphore();
    /**
     * Last printer chosen with connect. reconnect targets it, and print, refresh and set-parameter
     * requests are refused while it is null.
     */
    private IDzPrinter.PrinterAddress selectedAddress;
    /**
     * Request of the bond in progress; the bond state matches device events against its address.
     */
    protected BondRequest bondRequest;
    /**
     * Address of the printer being connected or already connected. startConnect sets it and
     * entering the initial state clears it.
     */
    protected IDzPrinter.PrinterAddress printerAddress;
    /**
     * printerParam is the published parameter set. pendingParam collects the fields of the replies
     * during a read and takes its place in applyPendingParam when the two differ.
     */
    private IDzPrinter2.PrinterParam printerParam;
    private IDzPrinter2.PrinterParam pendingParam;
    /**
     * Messages a state deferred by answering 2, in arrival order; null when empty.
     */
    private ArrayList<Message> pendingMessages;
    /**
     * Built on first use: tables from enum ordinals to the small case numbers used in the switches
     * below.
     */
    private static int[] addressTypeMap;
    private static int[] printerStateMap;
    private static int[] progressMap;
    private static int[] bondTypeMap;

    /**
     * Returns the CHECK_START_CHAR setting read at class load.
     */
    public static boolean isBleEnabled() {
        return bleEnabled;
    }

    /**
     * 判断是否支持蓝牙低功耗扫描和连接。
     */
    private static boolean isBleSupported() {
        // BLE is chosen for DUAL addresses, and DUAL discovery uses a BLE scan, only when the
        // application reports LE support and the system is Android 5.0 (API 21) or later.
        if (DzApplication.supportsBluetoothLe() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * 返回蓝牙标签机单例对象。
     *
     * @return - 返回标签机对象。
     * @see #quit()
     */
    public static IDzPrinter2 getInstance() {
        // Creates the single instance under the class lock on first use. quit detaches it, so a
        // later call builds a fresh object that needs init again.
        synchronized (DzPrinter.class) {
            if (instance == null) {
                instance = new DzPrinter();
                LOG.info("DzPrinter.getInstance() created.");
            }
            return instance;
        }
    }

    /**
     * Starts with no printer address and with parameter sets built for a null address.
     */
    private DzPrinter() {
        printerAddress = null;
        printerParam = PrinterParamFactory.buildParam(null);
        pendingParam = PrinterParamFactory.buildParam(null);
    }

    /**
     * 初始化标签机管理器，一般在应用初始化的时候调用。
     *
     * @param context  - Android上下文对象，可为null。
     * @param callback - 接收标签机消息的回调对象。
     */
    @Override
    public boolean init(Context context, IDzPrinter.IDzPrinterCallback callback) {
        // A null context falls back to DzApplication.getContext(); init fails only when neither is
        // available.
        if (context == null && (context = DzApplication.getContext()) == null) {
            return false;
        }

        synchronized (lock) {
            // Only the application context is kept, so the long-lived singleton holds no Activity.
            // Passing this object as its own callback would send every notification back into
            // itself, so it is stored as null.
            this.context = context.getApplicationContext();
            this.printerCallback = callback == this ? null : callback;
        }

        // When the thread already runs, a second init only replaces the context and callback
        // above.
        if (isRunning()) {
            // 如果标签机已经初始化完成，则什么都不处理
            return true;
        }

        // If the worker thread cannot be started, fini undoes whatever part of the setup already
        // ran.
        if (!start(8)) {
            LOG.error("DzPrinter.init() start thread failed!");
            fini();
            return false;
        }

        LOG.debug("DzPrinter.init() success.");
        // The result is whether message 1 could be queued on the worker thread.
        return sendEmpty(1);
    }

    /**
     * 退出标签机通道，一般在应用关闭之前调用。
     */
    @Override
    public void quit() {
        // The callback is cleared first, so notifications raised during shutdown do not reach the
        // application.
        synchronized (lock) {
            printerCallback = null;
        }
        // Only the current singleton is detached, so getInstance builds a new object afterwards.
        synchronized (DzPrinter.class) {
            if (this == instance) {
                instance = null;
            }
        }
        if (isRunning()) {
            // Queued messages are dropped. Then every code in the low 20 bits except disconnect
            // (8) is marked for cancel, so the disconnect posted below still runs while any action
            // that is queued later is cancelled.
            clearMessages();
            // 取消除断开连接以外的所有命令
            synchronized (lock) {
                pendingCancelMask |= 0xfffff;
                pendingCancelMask &= ~8;
            }
            // The wake lock is released at once instead of after the usual 15 second delay.
            releaseWakeLock(true);
            sendEmpty(8);

            LOG.debug("DzPrinter.quit() ...");
        }

        super.quit();
    }

    /**
     * 创建 {@link ConnectRequest} 对象，并且根据标签机地址调整连接类型（SPP或BLE）。
     *
     * @param address  - 标签机地址。
     * @param callback - 回调对象。
     * @return - 返回创建好的 {@link ConnectRequest} 对象，不能连接时返回null。
     */
    private static ConnectRequest createConnectRequest(IDzPrinter.PrinterAddress address, IDzPrinter.IActionCallback callback) {
        if (address != null && address.isValid()) {
            IDzPrinter.AddressType addressType = address.addressType;
            String macAddress = StringUtils.toUpper(address.macAddress);
            // SPP addresses pass unchanged, BLE needs LE support, and DUAL is resolved to one
            // transport. For DUAL: an address for which countHexDigits gives 12 is used as SPP;
            // one starting with bleAddressPrefix is BLE; otherwise BLE scanning support decides
            // between a rewritten BLE address and SPP.
            switch (getAddressTypeMap()[address.addressType.ordinal()]) {
                case 1: // SPP
                    break;

                case 2: // BLE
                    if (!DzApplication.supportsBluetoothLe()) {
                        return null;
                    }
                    break;

                case 3: // DUAL
                    if (BluetoothUtils.countHexDigits(macAddress) == 12) {
                        addressType = IDzPrinter.AddressType.SPP;
                        break;
                    }
                    if (macAddress.startsWith(bleAddressPrefix)) {
                        if (!DzApplication.supportsBluetoothLe()) {
                            return null;
                        }
                        addressType = IDzPrinter.AddressType.BLE;
                        break;
                    }
                    if (isBleSupported()) {
                        addressType = IDzPrinter.AddressType.BLE;
                        // Example with the default prefix: "AB:CD:EF:12:34:56" becomes
                        // "00:13:04:12:34:56", since the first 8 characters are replaced.
                        macAddress = bleAddressPrefix + macAddress.substring(bleAddressPrefix.length());
                        break;
                    }
                    addressType = IDzPrinter.AddressType.SPP;
                    break;

                default:
                    return null;
            }
            // The request carries a new address built from the original and the possibly rewritten
            // MAC. connect and reconnect read it back from request.data.
            IDzPrinter.PrinterAddress requestAddress = new IDzPrinter.PrinterAddress(address, macAddress);
            return new ConnectRequest(addressType, requestAddress, callback);
        }
        return null;
    }

    /**
     * 连接传入的标签机地址对象。
     *
     * @param address - 标签机地址对象。
     * @return - 返回是否连接消息提交成功。
     */
    @Override
    public boolean connect(IDzPrinter.PrinterAddress address) {
        return connect(address, null);
    }

    /**
     * 连接传入的标签机地址对象。
     *
     * @param address  - 标签机地址对象。
     * @param callback - 回调标签机动作状态的接收对象。
     * @return - 返回是否连接消息提交成功。
     */
    @Override
    public boolean connect(IDzPrinter.PrinterAddress address, IDzPrinter.IActionCallback callback) {
        if (!isRunning()) {
            // 如果标签机没有初始化成功，则返回false
            return false;
        }

        // A null or invalid address, or a transport the device cannot use, gives a null request.
        // In that case nothing is posted and the result is false.
        ConnectRequest request = createConnectRequest(address, callback);
        if (request == null) {
            return false;
        }

        // From here on the normalized address from the request is used, so selectedAddress holds
        // the form that was actually connected.
        address = (IDzPrinter.PrinterAddress) request.data;
        synchronized (lock) {
            // 如果新选的标签机和旧的标签机不同，则重新创建标签机参数
            if (selectedAddress == null || !address.equals(printerParam.deviceAddress)) {
                printerParam = PrinterParamFactory.buildParam(address);
            }
            selectedAddress = address;
        }

        if (LOG.isVerboseEnabled()) {
            LOG.debug("DzPrinter.connect(" + address + ")");
        }
        // The idle state answers message 4 for the same printer by checking the buffer size. For
        // another printer it drops the link and defers the message until the initial state
        // re-posts it.
        return sendObject(4, request);
    }

    /**
     * 连接传入的标签机地址字符串。
     *
     * @param macAddress - 标签机地址字符串。
     * @return - 返回是否连接消息提交成功。
     */
    @Override
    public boolean connect(String macAddress) {
        return connect(macAddress, null);
    }

    /**
     * 连接传入的标签机地址字符串。
     *
     * @param macAddress - 标签机地址字符串。
     * @param callback   - 回调标签机动作状态的接收对象。
     * @return - 返回是否连接消息提交成功。
     */
    @Override
    public boolean connect(String macAddress, IDzPrinter.IActionCallback callback) {
        // BluetoothUtils.findPrinter turns the string into an address; when it yields null,
        // connect returns false without posting.
        return connect(BluetoothUtils.findPrinter(macAddress), callback);
    }

    /**
     * 阻塞连接传入的标签机地址对象，一般仅在打印线程中使用。
     *
     * @param address - 标签机地址对象。
     * @return - 返回打印机是否连接成功。
     */
    @Override
    public boolean connectSync(IDzPrinter.PrinterAddress address) {
        if (!connect(address)) {
            return false;
        }
        // Disconnected falls through to the Connecting case, so both wait up to 4.5 s for
        // Connected. The Disconnected case waits only when some printer address is known, either
        // in the current parameters or from IDzPrinter.Factory.getFirstPrinter. Any other state
        // counts as success at once.
        switch (getPrinterStateMap()[getPrinterState().ordinal()]) {
            case 6: // Disconnected
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && IDzPrinter.Factory.getFirstPrinter() == null) {
                    return false;
                }
            case 1: // Connecting
                if (!waitPrinterState(IDzPrinter.PrinterState.Connected, 4500L)) {
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * 阻塞连接传入的标签机地址字符串，一般仅在打印线程中使用。
     *
     * @param macAddress - 标签机地址字符串。
     * @return - 返回打印机是否连接成功。
     */
    @Override
    public boolean connectSync(String macAddress) {
        return connectSync(BluetoothUtils.findPrinter(macAddress));
    }

    /**
     * 关闭当前连接的标签机。
     */
    @Override
    public void disconnect() {
        if (!isRunning()) {
            return;
        }

        LOG.debug("DzPrinter.disconnect()");
        // 65300 is 0xFF14: connect (4), reconnect (16) and the action codes 256 to 32768 are
        // cancelled before disconnect (8) is posted.
        cancel(65300);
        sendEmpty(8);
    }

    /**
     * 重新连接标签机。
     */
    @Override
    public boolean reconnect() {
        return reconnectInternal(false, null);
    }

    /**
     * 重新连接标签机。
     *
     * @param callback - 回调标签机动作状态的接收对象。
     */
    @Override
    public boolean reconnect(IDzPrinter.IActionCallback callback) {
        return reconnectInternal(false, callback);
    }

    /**
     * 重新连接上次选择的标签机。
     *
     * @param forceBond - 作为连接消息的参数传给状态机。
     */
    private boolean reconnectInternal(boolean forceBond, IDzPrinter.IActionCallback callback) {
        // Reuses selectedAddress through createConnectRequest, so DUAL addresses are normalized
        // the same way as in connect.
        if (!isRunning()) {
            return false;
        }

        IDzPrinter.PrinterAddress address;
        synchronized (lock) {
            if (selectedAddress == null) {
                return false;
            }
            address = selectedAddress;
        }

        ConnectRequest request = createConnectRequest(address, callback);
        if (request == null) {
            return false;
        }
        address = (IDzPrinter.PrinterAddress) request.data;

        if (LOG.isVerboseEnabled()) {
            LOG.debug("DzPrinter.reconnect(" + address + ", " + forceBond + ")");
        }
        // Message 16 carries forceBond as arg 1 or 0, and the initial and disconnected states turn
        // a nonzero arg into flag 1 for startConnect.
        return sendWithArg(16, forceBond ? 1 : 0, request);
    }

    /**
     * 阻塞重连标签机，一般仅在打印线程中使用。
     *
     * @return - 返回打印机是否连接成功。
     */
    @Override
    public boolean reconnectSync() {
        if (!reconnect()) {
            return false;
        }
        switch (getPrinterStateMap()[getPrinterState().ordinal()]) {
            case 6: // Disconnected
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && IDzPrinter.Factory.getFirstPrinter() == null) {
                    return false;
                }
            case 1: // Connecting
                if (!waitPrinterState(IDzPrinter.PrinterState.Connected, 4500L)) {
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * 返回当前标签机的工作状态。
     */
    @Override
    public IDzPrinter.PrinterState getPrinterState() {
        synchronized (lock) {
            return printerState;
        }
    }

    /**
     * 打印位图。
     *
     * @param bitmap - 需要打印的位图对象。
     * @param bundle - 本次打印的各项参数，可为null。
     * @return - 返回是否打印消息提交成功。
     */
    @Override
    public boolean print(Bitmap bitmap, Bundle bundle) {
        return print(bitmap, bundle, null);
    }

    /**
     * 打印位图。
     *
     * @param bitmap   - 需要打印的位图对象。
     * @param bundle   - 本次打印的各项参数，可为null。
     * @param callback - 回调标签机动作状态的接收对象。
     * @return - 返回是否打印消息提交成功。
     */
    @Override
    public boolean print(Bitmap bitmap, Bundle bundle, IDzPrinter.IActionCallback callback) {
        if (bitmap == null) {
            return false;
        }

        // Prints are refused before init and before any printer was selected. A known but
        // disconnected printer is handled by the disconnected state, which defers the print and
        // reconnects.
        synchronized (lock) {
            if (!isRunning()) {
                return false;
            }
            if (selectedAddress == null) {
                return false;
            }
        }
        // The result only says whether message 256 was queued; the outcome comes through the
        // callbacks.
        return sendObject(256, new PrintRequest(bitmap, bundle, callback));
    }

    /**
     * 逐张打印图片对象提供的位图。
     *
     * @param image  - 需要打印的图片对象。
     * @param bundle - 本次打印的各项参数，可为null。
     * @return - 返回是否打印消息提交成功。
     */
    @Override
    public boolean print(BitmapProvider image, Bundle bundle) {
        return print(image, bundle, null);
    }

    /**
     * 逐张打印图片对象提供的位图。
     *
     * @param image    - 需要打印的图片对象。
     * @param bundle   - 本次打印的各项参数，可为null。
     * @param callback - 回调标签机动作状态的接收对象。
     * @return - 返回是否打印消息提交成功。
     */
    @Override
    public boolean print(BitmapProvider image, Bundle bundle, IDzPrinter.IActionCallback callback) {
        if (image == null) {
            return false;
        }

        synchronized (lock) {
            if (!isRunning()) {
                return false;
            }
            if (selectedAddress == null) {
                return false;
            }
        }

        // Each bitmap becomes its own print message. The loop stops at the first one that cannot
        // be queued, and the ones queued before it stay queued.
        List<?> bitmaps = image.getBitmaps();
        if (bitmaps == null || bitmaps.size() <= 0) {
            return false;
        }

        for (Object bitmap : bitmaps) {
            if (!print((Bitmap) bitmap, bundle, callback)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 打印文字标签页。
     *
     * @param page   - 需要打印文字的标签页对象。
     * @param bundle - 本次打印的各项参数，可为null。
     * @return - 返回是否打印消息提交成功。
     */
    @Override
    public boolean print(DataPackageProvider page, Bundle bundle) {
        return print(page, bundle, null);
    }

    /**
     * 打印文字标签页。
     *
     * @param page     - 需要打印文字的标签页对象。
     * @param bundle   - 本次打印的各项参数，可为null。
     * @param callback - 回调标签机动作状态的接收对象。
     * @return - 返回是否打印消息提交成功。
     */
    @Override
    public boolean print(DataPackageProvider page, Bundle bundle, IDzPrinter.IActionCallback callback) {
        if (page == null) {
            return false;
        }
        synchronized (lock) {
            if (!isRunning()) {
                return false;
            }
            if (selectedAddress == null) {
                return false;
            }
        }
        return sendObject(256, new PrintRequest(page, bundle, callback));
    }

    /**
     * 向标签机发送指令字节序列。
     *
     * @param cmdBytes - 指令字节序列。
     * @return - 返回是否向打印处理消息队列投递指令成功。
     */
    @Override
    public boolean command(byte[] cmdBytes) {
        return command(cmdBytes, null);
    }

    /**
     * 向标签机发送指令字节序列。
     *
     * @param cmdBytes - 指令字节序列。
     * @param callback - 回调标签机动作状态的接收对象。
     * @return - 返回是否向打印处理消息队列投递指令成功。
     */
    @Override
    public boolean command(byte[] cmdBytes, IDzPrinter.IActionCallback callback) {
        // Null or empty arrays are rejected. The bytes are wrapped in a ChunkList and sent like
        // any raw data package.
        if (cmdBytes != null && cmdBytes.length > 0) {
            DataBuffer.ChunkList cmd = new DataBuffer.ChunkList();
            if (!cmd.append(cmdBytes)) {
                return false;
            }
            return sendDataPackage(cmd, callback);
        }
        return false;
    }

    /**
     * 取消打印动作。
     */
    @Override
    public void cancel() {
        // Cancels print messages (256) only.
        cancel(256);
    }

    /**
     * 取消标签机动作。
     *
     * @param cancelMask - 取消动作的掩码，即调用动作的 &quot;what&quot; 值。
     */
    @Override
    public void cancel(int cancelMask) {
        // The mask is stored so that queued messages with those bits are cancelled as
        // handleMessage reaches them. It is also posted as message 2 so that the running state can
        // stop its action; handleMessage merges the stored mask into that message and clears it.
        synchronized (lock) {
            if (!isRunning()) {
                return;
            }
            synchronized (lock) {
                pendingCancelMask |= cancelMask;
            }
            sendValue(2, cancelMask);
        }
    }

    /**
     * 根据mac地址对指定标签机进行配对操作。
     */
    @Override
    public boolean bond(String macAddress) {
        return bond(macAddress, null);
    }

    /**
     * 根据mac地址对指定标签机进行配对操作，未指定配对码时使用 "0000"。
     */
    @Override
    public boolean bond(String macAddress, String pincode) {
        // A bond needs a MAC address and a running thread. Message 65536 lies in the 0xf0000
        // range, which the main machine forwards to the bond machine.
        if (TextUtils.isEmpty(macAddress)) {
            return false;
        }
        if (!isRunning()) {
            return false;
        }
        return sendObject(65536, new BondRequest(macAddress, pincode));
    }

    /**
     * 当NFC扫描到标签机通知的广播意图时，可以调用该方法通知扫描到的标签机。
     */
    @Override
    public boolean onNfcDiscovery(Intent intent) {
        // The intent is parsed later on the worker thread; message 32 never reaches the state
        // machines.
        if (intent == null) {
            return false;
        }
        if (!isRunning()) {
            return false;
        }
        return sendObject(32, intent);
    }

    /**
     * 返回当前标签机的工作参数。
     */
    @Override
    public IDzPrinter2.PrinterParam getPrinterParam() {
        synchronized (lock) {
            return printerParam;
        }
    }

    /**
     * 返回标签机的硬件连接和设备信息。
     */
    @Override
    public IDzPrinter.PrinterInfo getPrinterInfo() {
        // All fields come from the one parameter object that is current when getPrinterParam is
        // called.
        IDzPrinter2.PrinterParam p = getPrinterParam();
        return new IDzPrinter.PrinterInfo(p.deviceType, p.deviceName, p.deviceVersion, p.softwareVersion, p.deviceAddress,
                p.deviceAddrType, p.printerDPI, p.printerWidth, p.manufacturer, p.seriesName, p.devIntName);
    }

    /**
     * 等待标签机到特定状态。
     *
     * @param state     - 需要等待的标签机状态。
     * @param timeoutMS - 等待的超时时间，单位：毫秒，小于0表示无超时等待。
     * @return - 等待时间内是否达到指定的标签机状态。
     */
    @Override
    public boolean waitPrinterState(IDzPrinter.PrinterState state, long timeoutMS) {
        // The timeout becomes an absolute uptime deadline. Each loop waits on stateWaiter for at
        // most 100 ms or the time left, at least 1 ms, and a state change wakes it early. Example:
        // 250 ms left gives waits of 100, 100 and 50 ms. A negative timeout waits without end, 100
        // ms at a time.
        if (timeoutMS >= 0L) {
            timeoutMS += SystemClock.uptimeMillis();
        }
        while (state != getPrinterState()) {
            long delay = 100L;
            if (timeoutMS >= 0L) {
                if ((delay = timeoutMS - SystemClock.uptimeMillis()) < 0L) {
                    return false;
                }
                if (delay == 0L) {
                    delay = 1L;
                } else if (delay > 100L) {
                    delay = 100L;
                }
            }
            stateWaiter.acquire(delay);
        }
        return true;
    }

    /**
     * 刷新标签机的各项工作参数。
     */
    @Override
    public boolean refreshPrinterParam() {
        // Message 512 goes from the idle state through the buffer-size check into the refresh
        // state.
        synchronized (lock) {
            if (!isRunning()) {
                return false;
            }
            if (selectedAddress == null) {
                return false;
            }
        }
        return sendEmpty(512);
    }

    /**
     * 设置标签机的工作参数。
     */
    @Override
    public boolean setPrinterParam(Bundle paramBundle) {
        return setPrinterParam(paramBundle, null);
    }

    /**
     * 设置标签机的工作参数，支持 PRINT_DENSITY、PRINT_SPEED、GAP_TYPE、GAP_LENGTH_01MM、GAP_LENGTH_PX、
     * MOTOR_MODE、AUTO_POWEROFF、LANGUAGE。
     *
     * @return 返回设置参数命令提交成功
     */
    @Override
    public boolean setPrinterParam(Bundle paramBundle, IDzPrinter.IActionCallback callback) {
        // A null or empty bundle is rejected before the thread is checked.
        if (paramBundle != null && paramBundle.size() > 0) {
            synchronized (lock) {
                if (!isRunning()) {
                    return false;
                }
                if (selectedAddress == null) {
                    return false;
                }
            }
            return sendObject(1024, new ParamRequest(paramBundle, callback));
        }
        return false;
    }

    /**
     * 向标签机发送打印数据包或指令数据包。
     *
     * @param dataPackage - 打印数据包或指令数据包。
     * @return - 返回是否发送消息提交成功。
     */
    @Override
    public boolean sendDataPackage(DataBuffer.ChunkList dataPackage) {
        return sendDataPackage(dataPackage, null);
    }

    /**
     * 向标签机发送打印数据包或指令数据包。
     *
     * @param dataPackage - 打印数据包或指令数据包。
     * @param callback    - 回调标签机动作状态的接收对象。
     * @return - 返回是否发送消息提交成功。
     */
    @Override
    public boolean sendDataPackage(DataBuffer.ChunkList dataPackage, IDzPrinter.IActionCallback callback) {
        // Packages with no bytes are refused. Message 2048 runs the chunked send states.
        if (dataPackage != null && dataPackage.countBytes() > 0) {
            return sendObject(2048, new DataRequest(dataPackage, callback));
        }
        return false;
    }

    /**
     * 根据传入的连接类型开始扫描标签机。
     *
     * @param type - 连接类型。
     * @return 是否成功提交扫描设备命令。
     */
    @Override
    public boolean startDeviceDiscovery(IDzPrinter.AddressType type) {
        return startDeviceDiscovery(type, null);
    }

    /**
     * 根据传入的连接类型开始扫描标签机。
     *
     * @param type     - 连接类型。
     * @param callback - 回调标签机动作状态的接收对象。
     * @return 是否成功提交扫描设备命令。
     */
    @Override
    public boolean startDeviceDiscovery(IDzPrinter.AddressType type, IDzPrinter.IActionCallback callback) {
        synchronized (lock) {
            if (!isRunning()) {
                return false;
            }
        }

        // The bond machine enables the adapter if needed. Arg 1 asks for a classic scan and 2 for
        // a BLE scan. For DUAL, 3 is sent when LE is available but isBleSupported is false, unless
        // forceSppDiscovery asks for classic; without LE, BLE and DUAL fall back to classic.
        switch (getAddressTypeMap()[type.ordinal()]) {
            case 1: // SPP
                return sendWithArg(131072, 1, callback);
            case 2: // BLE
                if (DzApplication.supportsBluetoothLe()) {
                    return sendWithArg(131072, 2, callback);
                }
                return sendWithArg(131072, 1, callback);
            case 3: // DUAL
                if (isBleSupported()) {
                    return sendWithArg(131072, 2, callback);
                }
                if (DzApplication.supportsBluetoothLe()) {
                    if (forceSppDiscovery) {
                        return sendWithArg(131072, 1, callback);
                    }
                    return sendWithArg(131072, 3, callback);
                }
                return sendWithArg(131072, 1, callback);
            default:
                return false;
        }
    }

    /**
     * IDzPrinterCallback 的回调函数之一：异步进度通知。
     */
    @Override
    public void onProgressInfo(IDzPrinter.ProgressInfo info, Object data) {
        // Each of these callback methods logs and passes the event on unchanged. After quit or
        // fini, getCallback returns null and the event is dropped.
        if (LOG.isInfoEnabled()) {
            LOG.debug("onProgressInfo(%s, %s)", info, data);
        }
        IDzPrinter.IDzPrinterCallback callback = getCallback();
        if (callback != null) {
            callback.onProgressInfo(info, data);
        }
    }

    /**
     * IDzPrinterCallback 的回调函数之一：标签机状态变化回调。
     */
    @Override
    public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onStateChange(%s, %s)", address, state);
        }
        // waitPrinterState is signalled before the application hears of the change, so blocked
        // callers check the state again at once.
        stateWaiter.signal();

        IDzPrinter.IDzPrinterCallback callback = getCallback();
        if (callback != null) {
            callback.onStateChange(address, state);
        }
    }

    /**
     * IDzPrinterCallback 的回调函数之一：打印进度回调。
     */
    @Override
    public void onPrintProgress(IDzPrinter.PrinterAddress address, Object printId, IDzPrinter.PrintProgress state,
            Object param) {
        if (LOG.isInfoEnabled()) {
            if (state == IDzPrinter.PrintProgress.Failed) {
                LOG.info("onPrintProgress(%s, %s, %s, %s)", address, printId, state, param);
            } else {
                LOG.debug("onPrintProgress(%s, %s, %s, %s)", address, printId, state, param);
            }
        }

        IDzPrinter.IDzPrinterCallback callback = getCallback();
        if (callback != null) {
            callback.onPrintProgress(address, printId, state, param);
        }
    }

    /**
     * IDzPrinterCallback 的回调函数之一：发现标签机时回调。
     */
    @Override
    public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onPrinterDiscovery(%s, %s)", address, info);
        }

        IDzPrinter.IDzPrinterCallback callback = getCallback();
        if (callback != null) {
            callback.onPrinterDiscovery(address, info);
        }
    }

    /**
     * IDzPrinterCallback2 的回调函数之一：标签机配对进度通知。
     */
    @Override
    public void onBondProgress(IDzPrinter.PrinterAddress address, IDzPrinter.GeneralProgress state) {
        if (LOG.isInfoEnabled()) {
            // Failed and Timeout are logged at info level, all other stages at debug level.
            switch (getProgressMap()[state.ordinal()]) {
                case 4: // Failed
                case 6: // Timeout
                    LOG.info("onBondProgress(%s, %s)", address, state);
                    break;

                default:
                    LOG.debug("onBondProgress(%s, %s)", address, state);
                    break;
            }
        }

        IDzPrinter.IDzPrinterCallback callback = getCallback();
        // Only callbacks that implement the extended interface receive bond, set-parameter, send
        // and discovery progress.
        if (callback != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onBondProgress(address, state);
        }
    }

    /**
     * IDzPrinterCallback2 的回调函数之一：标签机设置参数进度通知。
     */
    @Override
    public void onSetParamProgress(IDzPrinter.PrinterAddress address, IDzPrinter.GeneralProgress state) {
        if (LOG.isInfoEnabled()) {
            switch (getProgressMap()[state.ordinal()]) {
                case 4: // Failed
                case 6: // Timeout
                    LOG.info("onSetParamProgress(%s, %s)", address, state);
                    break;

                default:
                    LOG.debug("onSetParamProgress(%s, %s)", address, state);
                    break;
            }
        }

        IDzPrinter.IDzPrinterCallback callback = getCallback();
        if (callback != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onSetParamProgress(address, state);
        }
    }

    /**
     * IDzPrinterCallback2 的回调函数之一：标签机发送数据进度通知。
     */
    @Override
    public void onSendDataProgress(DataBuffer.ChunkList dataPackage, IDzPrinter.GeneralProgress state) {
        if (LOG.isInfoEnabled()) {
            switch (getProgressMap()[state.ordinal()]) {
                case 4: // Failed
                case 6: // Timeout
                    LOG.info("onSendDataProgress(%d, %s)", dataPackage.countBytes(), state);
                    break;

                default:
                    LOG.debug("onSendDataProgress(%d, %s)", dataPackage.countBytes(), state);
                    break;
            }
        }

        IDzPrinter.IDzPrinterCallback callback = getCallback();
        if (callback != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onSendDataProgress(dataPackage, state);
        }
    }

    /**
     * IDzPrinterCallback2 的回调函数之一：标签机参数变化回调。
     */
    @Override
    public void onPrinterParamChanged(IDzPrinter.PrinterAddress address, IDzPrinter2.PrinterParam oldParam,
            IDzPrinter2.PrinterParam newParam) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onPrinterParamChanged(%s, %s, %s)", address, oldParam, newParam);
        }

        IDzPrinter.IDzPrinterCallback callback = getCallback();
        if (callback != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onPrinterParamChanged(address, oldParam, newParam);
        }
    }

    /**
     * IDzPrinterCallback2 的回调函数之一：扫描标签机通知。
     */
    @Override
    public void onDeviceDiscovery(IDzPrinter.GeneralProgress state, Object param) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onDeviceDiscovery(%s, %s)", state, param);
        }

        IDzPrinter.IDzPrinterCallback callback = getCallback();
        if (callback != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onDeviceDiscovery(state, param);
        }
    }

    /**
     * 获取回调对象，标签机没有初始化好时返回null。
     */
    private IDzPrinter.IDzPrinterCallback getCallback() {
        // Returns null once the thread has stopped or fini has cleared the context, so late events
        // are dropped.
        synchronized (lock) {
            if (!isRunning()) {
                return null;
            }
            return printerCallback;
        }
    }

    /**
     * 创建状态机并注册蓝牙广播通知。
     */
    @Override
    protected final void init2() {
        super.init2();

        mainFsm = new MiniFsm("DzPrinter.MainFsm") {
            @Override
            public final int dispatchEvent(int what, int arg, Object data) {
                // Every main event first goes through forwardToBondFsm, which keeps cancels,
                // bonding and discovery in step with the bond machine.
                DzPrinter.this.forwardToBondFsm(what, arg, data);
                return super.dispatchEvent(what, arg, data);
            }

            @Override
            public final int handleStateEvent(int state, int what, int arg, Object data) {
                return DzPrinter.this.handleMainFsm(state, what, arg, data);
            }
        };

        bondFsm = new MiniFsm("DzPrinter.BondFsm") {
            @Override
            public final int dispatchEvent(int what, int arg, Object data) {
                DzPrinter.getNoFlags();
                return super.dispatchEvent(what, arg, data);
            }

            @Override
            public final int handleStateEvent(int state, int what, int arg, Object data) {
                return DzPrinter.this.handleBondFsm(state, what, arg, data);
            }
        };

        // Both machines start in state 16777216, their idle initial state.
        mainFsm.sendEvent(16777216);
        bondFsm.sendEvent(16777216);

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // STATE_OFF and unknown adapter states are only logged; turning on, on and turning
                // off go to both state machines.
                if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            LOG.info("BluetoothAdapter.STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LOG.info("BluetoothAdapter.STATE_TURNING_ON");
                            onBluetoothStateChanged(state);
                            return;
                        case BluetoothAdapter.STATE_ON:
                            LOG.info("BluetoothAdapter.STATE_ON");
                            onBluetoothStateChanged(state);
                            return;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LOG.info("BluetoothAdapter.STATE_TURNING_OFF");
                            onBluetoothStateChanged(state);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Bond state changes go to onBondStateChanged, which decides which machine sees
                // them.
                if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    switch (state) {
                        case BluetoothDevice.BOND_NONE:
                            LOG.info("BluetoothDevice.BOND_NONE " + device.toString());
                            onBondStateChanged(device, state);
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            LOG.info("BluetoothDevice.BOND_BONDING " + device.toString());
                            onBondStateChanged(device, state);
                            return;
                        case BluetoothDevice.BOND_BONDED:
                            LOG.info("BluetoothDevice.BOND_BONDED " + device.toString());
                            onBondStateChanged(device, state);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LOG.info("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
                    // Pairing requests are passed on with state value 10000, outside the
                    // BluetoothDevice bond states, which onBondStateChanged maps to event 7340032.
                    onBondStateChanged(device, 10000);
                }
            }
        };

        // 注册蓝牙开关及配对的广播通知
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered on the application context kept by init; fini unregisters it.
        context.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * 销毁状态机并注销广播通知。
     */
    @Override
    protected final void fini() {
        // 释放消息处理状态机的资源
        if (bondFsm != null) {
            bondFsm.sendEvent(0);
            bondFsm = null;
        }
        if (mainFsm != null) {
            mainFsm.sendEvent(0);
            mainFsm = null;
        }

        // 注销蓝牙的广播通知
        if (bluetoothReceiver != null) {
            context.unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }

        // Removes the visibility handler that the connected state may have registered.
        if (handler != null) {
            DzApplication.listeners.removeHandler(handler);
        }

        // 所有状态重置为未初始化之前的状态
        synchronized (lock) {
            // printerState is reset directly, without setPrinterState, so no state change callback
            // is sent.
            printerState = IDzPrinter.PrinterState.Disconnected;
            context = null;
            printerCallback = null;
        }

        super.fini();
    }

    /**
     * 处理工作线程的消息，并交给主状态机。
     */
    @Override
    protected final boolean handleMessage(Message msg) {
        if (LOG.isVerboseEnabled()) {
            LOG.verbose("handleMessage(0x%08X, %s)", msg.what, msg.toString());
        }

        // Three codes get special handling before the main machine sees them. All other codes are
        // dropped as cancelled when pendingCancelMask has one of their bits.
        switch (msg.what) {
            case 2:
                // The cancel message takes every bit gathered since the last cancel, so several
                // cancel calls can reach the machines as one message with the combined mask.
                synchronized (lock) {
                    // 合并待取消的指令消息
                    msg.arg1 |= pendingCancelMask;
                    pendingCancelMask = 0;
                }
                break;

            case 32: {
                if (msg.obj instanceof Intent) {
                    final IDzPrinter.PrinterInfo info = IDzPrinter.PrinterInfo.valueOf((Intent) msg.obj);
                    // Only device types 1 to 63 are reported, 600 ms later through the worker's
                    // postDelayed.
                    if (info != null && info.deviceType > 0 && info.deviceType <= 63) {
                        postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                DzPrinter.this.onPrinterDiscovery(DzPrinter.resolveAddress(info.getPrinterAddress()), info);
                            }
                        }, 600L);
                    }
                }
                // NFC messages end here and never reach the state machines.
                return true;
            }

            case 536870912:
                if (msg.obj instanceof DataPacket) {
                    // The packet is stored before dispatch because the states read readPackage
                    // rather than the event data.
                    readPackage = (DataPacket) msg.obj;
                    break;
                }
                LOG.error("Invalid WhatOnReadDataPackage message!");
                break;

            default:
                synchronized (lock) {
                    if ((pendingCancelMask & msg.what) == 0) {
                        break;
                    }
                }
                cancelMessage(msg);
                return true;
        }

        // Results used here: 2 keeps the message for later, 0 means no state took it; any other
        // value counts as handled.
        int result = mainFsm.dispatchEvent(msg.what, msg.arg1, msg.obj);
        if (result == 2) {
            // 状态机暂时不能处理，保存消息以后重新投递
            Message copy = ByteUtils.copyMessage(msg);
            if (copy != null) {
                if (pendingMessages == null) {
                    pendingMessages = new ArrayList<>();
                }
                pendingMessages.add(copy);
            }
        } else if (result == 0) {
            switch (msg.what) {
                case 8388608:
                    // 没有状态接收已连接的socket，关闭它
                    if (msg.obj instanceof BluetoothSocket) {
                        BluetoothUtils.closeSocket((BluetoothSocket) msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Tells both the request's own callback and the matching application callback that a queued
     * action was dropped. Connect and reconnect report Disconnected for the requested address,
     * print and set-parameter report only when a printer address is known, and discovery reports
     * Cancelled with no data.
     */
    private void cancelMessage(Message msg) {
        if (LOG.isVerboseEnabled()) {
            LOG.verbose("DzPrinter.onCancelMessage(%s)", msg.toString());
        }

        if (msg.obj instanceof ActionRequest) {
            ActionRequest request = (ActionRequest) msg.obj;
            if (request.callback != null) {
                request.callback.onProgress(IDzPrinter.GeneralProgress.Cancelled, request.data);
            }
        }

        switch (msg.what) {
            case 4:
            case 16:
                if (msg.obj instanceof ConnectRequest) {
                    ConnectRequest request = (ConnectRequest) msg.obj;
                    onStateChange(resolveAddress((IDzPrinter.PrinterAddress) request.data),
                            IDzPrinter.PrinterState.Disconnected);
                    return;
                }
                break;

            case 256:
                if (printerAddress != null && msg.obj instanceof PrintRequest) {
                    PrintRequest request = (PrintRequest) msg.obj;
                    onPrintProgress(printerAddress, request.data, IDzPrinter.PrintProgress.Failed,
                            IDzPrinter.PrintFailReason.Cancelled);
                    return;
                }
                break;

            case 1024:
                if (printerAddress != null) {
                    onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Cancelled);
                    return;
                }
                break;

            case 2048:
                if (msg.obj instanceof DataRequest) {
                    DataRequest request = (DataRequest) msg.obj;
                    onSendDataProgress((DataBuffer.ChunkList) request.data, IDzPrinter.GeneralProgress.Cancelled);
                    return;
                }
                break;

            case 65536:
                if (msg.obj instanceof BondRequest) {
                    onBondProgress(((BondRequest) msg.obj).address, IDzPrinter.GeneralProgress.Cancelled);
                    return;
                }
                break;

            case 131072:
            case 262144:
                onDeviceDiscovery(IDzPrinter.GeneralProgress.Cancelled, null);
                break;

            default:
                break;
        }
    }

    protected final void onBluetoothStateChanged(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_TURNING_ON: {
                // Adapter events go to both machines: 1048576 turning on, 2097152 on, 3145728
                // turning off. handled is true when either machine returns nonzero, and it travels
                // as the data of the progress info. The connected, print, send and set-parameter
                // states treat 3145728 like a disconnect.
                boolean handled = mainFsm.dispatchEventForResult(1048576) != 0;
                if (bondFsm.dispatchEventForResult(1048576) != 0) {
                    handled = true;
                }
                onProgressInfo(IDzPrinter.ProgressInfo.AdapterEnabling, handled);
                return;
            }

            case BluetoothAdapter.STATE_ON: {
                boolean handled = mainFsm.dispatchEventForResult(2097152) != 0;
                if (bondFsm.dispatchEventForResult(2097152) != 0) {
                    handled = true;
                }
                onProgressInfo(IDzPrinter.ProgressInfo.AdapterEnabled, handled);
                return;
            }

            case BluetoothAdapter.STATE_TURNING_OFF: {
                boolean handled = mainFsm.dispatchEventForResult(3145728) != 0;
                if (bondFsm.dispatchEventForResult(3145728) != 0) {
                    handled = true;
                }
                onProgressInfo(IDzPrinter.ProgressInfo.AdapterDisabled, handled);
                break;
            }

            default:
                break;
        }
    }

    /**
     * 蓝牙设备配对状态变化，state为10000时表示配对请求。
     */
    protected final void onBondStateChanged(BluetoothDevice device, int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE: {
                // Unbond (6291456) goes to both machines, while bonding (4194304) and bonded
                // (5242880) go only to the bond machine. Progress info is raised only when a
                // machine took the event, with the address looked up from the device.
                boolean handled = mainFsm.dispatchEvent(6291456, 0, device) != 0;
                if (bondFsm.dispatchEvent(6291456, 0, device) != 0) {
                    handled = true;
                }
                if (handled) {
                    onProgressInfo(IDzPrinter.ProgressInfo.DeviceUnbonded,
                            findAddress(device.getName(), BluetoothUtils.getDeviceAddress(device)));
                    return;
                }
                break;
            }

            case BluetoothDevice.BOND_BONDING: {
                if (bondFsm.dispatchEvent(4194304, 0, device) != 0) {
                    onProgressInfo(IDzPrinter.ProgressInfo.DeviceBonding,
                            findAddress(device.getName(), BluetoothUtils.getDeviceAddress(device)));
                    return;
                }
                break;
            }

            case BluetoothDevice.BOND_BONDED: {
                if (bondFsm.dispatchEvent(5242880, 0, device) != 0) {
                    onProgressInfo(IDzPrinter.ProgressInfo.DeviceBonded,
                            findAddress(device.getName(), BluetoothUtils.getDeviceAddress(device)));
                    return;
                }
                break;
            }

            case 10000:
                // The pairing request becomes event 7340032, on which the bond state sets the PIN
                // for the device it is bonding; no progress info is raised.
                bondFsm.dispatchEvent(7340032, 0, device);
                break;

            default:
                break;
        }
    }

    /**
     * 把主状态机的取消消息和配对、扫描消息转给配对状态机。
     */
    protected final int forwardToBondFsm(int what, int arg, Object data) {
        // For cancel message 2, deferred messages that match the cancel bits are cancelled first,
        // and the cancel goes to the bond machine only when it has a bond or discovery bit
        // (0xf0000). Other events are forwarded when all their bits lie in 0xf0000, such as bond
        // (65536) and discovery (131072). The result is always 0.
        switch (what) {
            case 2:
                resetChannelPending(arg);
                if ((arg & 0xf0000) != 0) {
                    bondFsm.dispatchEvent(what, arg, data);
                }
                break;

            default:
                if ((what & 0xf0000) == what) {
                    bondFsm.dispatchEvent(what, arg, data);
                }
                break;
        }
        return 0;
    }

    /**
     * 主状态机处理函数。
     *
     * @param state - 当前状态。
     * @param what  - 事件。
     * @param arg   - 事件参数。
     * @param data  - 事件附加数据。
     */
    protected final int handleMainFsm(int state, int what, int arg, Object data) {
        // handleMessage treats 2 as defer and 0 as not handled; states without a case here return
        // 0. Events 2130706673 to 2130706677 are enter, exit, timeout and the two timers, as
        // listed in the class comment.
        switch (state) {
            case 16777216: {
                // 未连接的初始状态
                // Every request but a connect, which starts the connection below, fails here.
                if (data instanceof ActionRequest && !(data instanceof ConnectRequest)) {
                    ActionRequest request = (ActionRequest) data;
                    if (request.callback != null) {
                        request.callback.onProgress(IDzPrinter.GeneralProgress.Failed, request.data);
                    }
                }
                // Connect (4) and reconnect (16) start a connection, and a reconnect with a
                // nonzero arg passes flag 1 to startConnect.
                switch (what) {
                    case 4:
                    case 16:
                        if (data instanceof ConnectRequest) {
                            startConnect((ConnectRequest) data, what == 16 && arg != 0 ? 1 : 0);
                            return 3;
                        }
                        return 4;
                    case 256:
                        // Print, set-parameter and send requests fail at once here, unlike in the
                        // disconnected state, which reconnects for them.
                        if (printerAddress != null && data instanceof PrintRequest) {
                            PrintRequest request = (PrintRequest) data;
                            onPrintProgress(printerAddress, request.data, IDzPrinter.PrintProgress.Failed,
                                    IDzPrinter.PrintFailReason.Other);
                        }
                        return 4;
                    case 1024:
                        if (printerAddress != null) {
                            onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Failed);
                        }
                        return 4;
                    case 2048:
                        if (data instanceof DataRequest) {
                            DataRequest request = (DataRequest) data;
                            onSendDataProgress((DataBuffer.ChunkList) request.data, IDzPrinter.GeneralProgress.Failed);
                        }
                        return 4;
                    // Entering the initial state drops the visibility handler, clears the address,
                    // both callbacks and the retry count, and starts a 10 ms timer.
                    case 2130706673:
                        DzApplication.listeners.removeHandler(handler);
                        setPrinterState(IDzPrinter.PrinterState.Disconnected);
                        actionCallback = null;
                        pendingCallback = null;
                        printerAddress = null;
                        retryCount = 0;
                        mainFsm.scheduleRetry(10L);
                        break;
                    case 2130706674:
                        mainFsm.cancelRetry();
                        break;
                    case 2130706676:
                        // The timer re-posts every deferred message with a code in 0xFFFF.
                        // Example: the idle state answers a connect to another printer by moving
                        // here and deferring it; this timer re-posts it and the connect case above
                        // starts the new link.
                        removePendingMessages(65535);
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 33554432:
                return handleDisconnected(what, arg, data);

            case 268435456:
                return handleConnecting(what, arg, data);

            case 268500992: {
                // SPP连接之前先配对
                switch (what) {
                    // Event 5242880 comes from the bond machine when its bond state exits with a
                    // result. Arg 1 (bonded now or already) continues to the SPP connect, and 0
                    // gives up to the disconnected state.
                    case 5242880:
                        if (arg != 0) {
                            mainFsm.sendEvent(268566528);
                        } else {
                            mainFsm.sendEvent(33554432);
                        }
                        return 1;
                    case 2130706673:
                        // Entering calls the public bond method, which queues message 65536 for
                        // the bond machine, and allows 65 s in total, more than the bond machine's
                        // own 60 s limit.
                        bond(printerAddress.macAddress);
                        mainFsm.scheduleTimeout(65000L);
                        break;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        // On exit the bond machine is sent back to idle only when it is still
                        // bonding this printer.
                        if (isBondingCurrentPrinter()) {
                            bondFsm.sendEvent(16777216);
                        }
                        break;
                    case 2130706675:
                        notifyProgress(IDzPrinter.GeneralProgress.Timeout, printerAddress);
                        mainFsm.sendEvent(33554432);
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 268566528:
                return handleSppConnect(what, data);

            case 269484032:
                return handleBleConnect(what, data);

            case 270532608:
                // 检测标签机支持的指令包起始字符
                if (bleEnabled) {
                    // A reply of type -128 (0x80) moves on to reading parameters. Without one
                    // within 3 s the machine returns to the initial state, and a failed write does
                    // the same.
                    switch (what) {
                        case 536870912:
                            if (readPackage.type == -128) {
                                mainFsm.sendEvent(271581184);
                                return 1;
                            }
                            break;
                        case 2130706673:
                            mainFsm.scheduleTimeout(3000L);
                            mainFsm.scheduleRetry(10L);
                            break;
                        case 2130706674:
                            mainFsm.cancelTimeout();
                            mainFsm.cancelRetry();
                            break;
                        case 2130706675:
                            mainFsm.sendEvent(16777216);
                            return 1;
                        case 2130706676: {
                            // The probe is sent with the alternate markers. When the reply's first
                            // byte is 0x81, handlePacket switches back to the standard markers,
                            // and the parameter read then also fetches the extended set.
                            DataPacket.useAlternateMarkers();
                            DataBuffer command = new DataBuffer();
                            if (!command.writeByte((byte) -128) || !writePackage(command)) {
                                mainFsm.sendEvent(16777216);
                            }
                            return 1;
                        }
                        default:
                            break;
                    }
                    return 0;
                }
                break;

            case 271581184:
                return handleReadParam(what);

            case 272629760: {
                // 读取扩展参数
                switch (what) {
                    // requestPrinterParams always ends with 0x77, so the buffer-size reply (event
                    // 268435456) marks that all requested fields have arrived.
                    case 268435456:
                        applyPendingParam();
                        notifyProgress(IDzPrinter.GeneralProgress.Success, printerAddress);
                        // Going on through resetChannel keeps the socket and BLE link open while
                        // the connecting states exit.
                        resetChannel(536936448);
                        return 1;
                    case 2130706673:
                        mainFsm.scheduleTimeout(5000L);
                        mainFsm.scheduleRetry(10L);
                        break;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        mainFsm.cancelRetry();
                        break;
                    case 2130706675:
                        // On timeout the fields that did arrive are still applied and idle
                        // follows, but no Success is reported.
                        applyPendingParam();
                        resetChannel(536936448);
                        return 1;
                    case 2130706676:
                        if (!requestPrinterParams(2)) {
                            resetChannel(536936448);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 536870912: {
                // 已连接状态的公共处理
                switch (what) {
                    // Connect (4) is consumed here without action.
                    case 4:
                        return 1;
                    case 8:
                    case 3145728:
                        mainFsm.sendEvent(16777216);
                        return 1;
                    // Reconnect tears the link down to the initial state and is deferred, so that
                    // state's timer re-posts it and a fresh connection starts.
                    case 16:
                        mainFsm.sendEvent(16777216);
                        return 2;
                    // Channel-loss events, posted by closeChannel or the BLE link, drop to the
                    // disconnected state when they name the current printer; the disconnected
                    // state then schedules reconnects.
                    case 9437184:
                        if (handleFailed(data)) {
                            mainFsm.sendEvent(33554432);
                            return 1;
                        }
                        break;
                    // Entering the connected state publishes Connected, clears the retry count
                    // and, when enabled, registers the visibility handler.
                    case 2130706673:
                        setPrinterState(IDzPrinter.PrinterState.Connected);
                        retryCount = 0;
                        if (handlerEnabled) {
                            DzApplication.registerHandler(handler);
                        }
                        break;
                    case 2130706674:
                        // Leaving the connected states closes the channel.
                        closeChannel();
                        break;
                    default:
                        // Action codes (all bits within 0xFF00) that no more specific state took
                        // are deferred.
                        if ((what & 0xff00) == what) {
                            return 2;
                        }
                        break;
                }
                return 0;
            }

            case 536936448: {
                // 已连接的空闲状态
                switch (what) {
                    case 4:
                        // A connect for the printer already connected only repeats the buffer-size
                        // check. A connect for another printer drops the link and is deferred
                        // until the initial state re-posts it.
                        if (data instanceof ConnectRequest) {
                            ConnectRequest request = (ConnectRequest) data;
                            IDzPrinter.PrinterAddress address = getCurrentAddress();
                            if (address != null) {
                                if (address.equals((IDzPrinter.PrinterAddress) request.data)) {
                                    mainFsm.transitionTo(537919744, what);
                                    return 3;
                                }
                                mainFsm.sendEvent(16777216);
                                return 2;
                            }
                        }
                        return 4;
                    case 805306368:
                        break;
                    case 2130706673:
                        setPrinterState(IDzPrinter.PrinterState.Connected);
                        // Entering idle publishes Connected and starts a 10 ms timer. Each timer
                        // tick re-posts deferred actions; when none are waiting, it falls through
                        // to the visibility check below. Later ticks come every second.
                        mainFsm.scheduleRetry(10L);
                        return 0;
                    case 2130706674:
                        mainFsm.cancelRetry();
                        return 0;
                    case 2130706676:
                        mainFsm.scheduleRetry(1000L);
                        if (removePendingMessages(65535) > 0) {
                            return 1;
                        }
                        break;
                    default:
                        // A new action first enters the buffer-size check with its code as
                        // argument and is itself deferred. Example for a print: the check sends
                        // 0x77, the reply sets bufferedBytes, the print message is re-posted, and
                        // the dispatch state hands it to the print states.
                        if ((what & 0xff00) == what) {
                            mainFsm.transitionTo(537919744, what);
                            return 2;
                        }
                        return 0;
                }
                // 应用不可见时挂起连接
                if (handlerEnabled && DzApplication.getVisibility() != DzApplication.Visibility.Visible) {
                    mainFsm.sendEvent(537001984);
                }
                return 1;
            }

            case 537001984: {
                // 应用不可见时的挂起状态
                switch (what) {
                    case 4:
                    case 16:
                        mainFsm.sendEvent(16777216);
                        return 2;
                    // Channel-loss events are ignored here, since the channel was already closed
                    // on entry.
                    case 9437184:
                        return 1;
                    case 805306368:
                        // Once the app is visible again, the link is rebuilt from the initial
                        // state through reconnect.
                        if (DzApplication.getVisibility() == DzApplication.Visibility.Visible) {
                            mainFsm.sendEvent(16777216);
                            reconnect();
                        }
                        return 1;
                    case 2130706673:
                        // Entering closes the channel and reports Disconnected, while
                        // selectedAddress stays set for the later reconnect.
                        closeChannel();
                        setPrinterState(IDzPrinter.PrinterState.Disconnected);
                        break;
                    default:
                        // An action while suspended restarts the connection and is deferred until
                        // it is re-posted.
                        if ((what & 0xff00) == what) {
                            mainFsm.sendEvent(16777216);
                            reconnect();
                            return 2;
                        }
                        break;
                }
                return 0;
            }

            case 537919744: {
                // 执行动作之前读取标签机缓冲区大小
                switch (what) {
                    case 268435456:
                        // stateMask holds the action code given on entry. 4 means a connect to the
                        // same printer, answered through Connected2, which makes setPrinterState
                        // notify although the state is already Connected. Otherwise the deferred
                        // action is re-posted and the dispatch state takes it.
                        if (mainFsm.stateMask == 4) {
                            setPrinterState(IDzPrinter.PrinterState.Connected2);
                        } else if (removePendingMessages(65535) > 0) {
                            mainFsm.sendEvent(537920000);
                            return 1;
                        }
                        mainFsm.sendEvent(536936448);
                        return 1;
                    case 2130706673:
                        mainFsm.stateMask = arg;
                        // A failed write or no reply within 3 s drops to the disconnected state.
                        if (!requestBufferSize()) {
                            mainFsm.sendEvent(33554432);
                            break;
                        }
                        mainFsm.scheduleTimeout(3000L);
                        break;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        break;
                    case 2130706675:
                        mainFsm.sendEvent(33554432);
                        return 1;
                    default:
                        if ((what & 0xff00) == what) {
                            return 2;
                        }
                        break;
                }
                return 0;
            }

            case 537920000: {
                // 分派打印、刷新参数、设置参数、发送数据动作
                switch (what) {
                    case 256:
                        mainFsm.transitionTo(537985280, arg, data);
                        return 1;
                    case 512:
                        mainFsm.transitionTo(539033600, arg, data);
                        return 1;
                    case 1024:
                        mainFsm.transitionTo(539099136, arg, data);
                        return 1;
                    case 2048:
                        mainFsm.transitionTo(538120448, arg, data);
                        return 1;
                    case 2130706673:
                        mainFsm.scheduleTimeout(100L);
                        break;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        break;
                    case 2130706675:
                        mainFsm.sendEvent(536936448);
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 537985024: {
                // 打印状态的公共处理
                switch (what) {
                    case 2:
                        // A cancel with the print bit (0x100) fails the print as Cancelled and
                        // returns to idle.
                        if ((arg & 0x100) != 0) {
                            failPrint(IDzPrinter.PrintFailReason.Cancelled, what);
                            return 1;
                        }
                        break;
                    case 8:
                    // Disconnect or the adapter turning off fails the print and goes to the
                    // initial state.
                    case 3145728:
                        failPrint(IDzPrinter.PrintFailReason.Cancelled, what);
                        return 1;
                    case 9437184:
                        // Loss of the current channel fails the print, and failPrint moves on to
                        // disconnected because of the event code.
                        if (handleFailed(data)) {
                            failPrint(IDzPrinter.PrintFailReason.Other, what);
                        }
                        return 1;
                    case 2130706673:
                        setPrinterState(IDzPrinter.PrinterState.Printing);
                        acquireWakeLock();
                        // For the listed device versions and device-name patterns the print is
                        // refused at once: it fails as Cancelled, and code 8 sends the machine to
                        // the initial state. The name test fires only when "-2018" appears after
                        // the first character.
                        if (!printerParam.deviceVersion.equals("2.4") && !printerParam.deviceVersion.equals("2.5")
                                && !StringUtils.toUpper(printerParam.deviceName).startsWith("MP58L-")
                                && printerParam.deviceName.indexOf("-2018") <= 0) {
                            break;
                        }
                        failPrint(IDzPrinter.PrintFailReason.Cancelled, 8);
                        break;
                    case 2130706674:
                        // Leaving the print states reports Failed to the action callback. After a
                        // success notifyProgress already cleared the callback, so this reaches
                        // only an action that did not finish. The wake lock is released 15 s
                        // later.
                        notifyProgress(IDzPrinter.GeneralProgress.Failed, currentObject);
                        releaseWakeLock(false);
                        currentObject = null;
                        currentPackage = null;
                        currentChunk = null;
                        copyCount = 0;
                        break;
                    default:
                        break;
                }
                return 0;
            }

            case 537985280: {
                // 开始打印：生成打印数据并查询打印状态
                switch (what) {
                    case 268435456:
                        // 20, 30, 33 and 39 mean busy: the status is requested again with a 5 s
                        // timeout and a 5 s retry timer. Any other value goes to handleErrorCode,
                        // and when that finds no error (0x14 or less), the chunk sending starts
                        // through the buffer wait.
                        switch (lastCommand) {
                            case 20:
                            case 30:
                            case 33:
                            case 39:
                                if (!requestPrintStatus(false)) {
                                    failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    break;
                                }
                                mainFsm.scheduleTimeout(5000L);
                                if (!mainFsm.hasRetryPending()) {
                                    mainFsm.scheduleRetry(5000L);
                                }
                                break;
                            default:
                                if (!handleErrorCode(lastCommand)) {
                                    mainFsm.sendEvent(537989632);
                                }
                                break;
                        }
                        return 1;
                    case 2130706673:
                        // Entry encodes the request: bitmaps through BitmapPackage with the
                        // current printerParam, and data providers through ParamPackageBuilder.
                        // Any other object, or an empty result, fails the print.
                        if (data instanceof PrintRequest) {
                            PrintRequest request = (PrintRequest) data;
                            actionCallback = request.callback;
                            currentObject = request.data;
                            Bundle bundle = request.bundle;
                            notifyProgress(IDzPrinter.GeneralProgress.Start, currentObject);
                            onPrintProgress(printerAddress, currentObject, IDzPrinter.PrintProgress.Connected,
                                    printerAddress);
                            if (currentObject instanceof Bitmap) {
                                BitmapPackage encoder = new BitmapPackage(printerParam);
                                encoder.print((Bitmap) currentObject, bundle);
                                currentPackage = encoder.getBuffer();
                            } else if (currentObject instanceof DataPackageProvider) {
                                currentPackage = new ParamPackageBuilder((DataPackageProvider) currentObject, bundle).getDataPackage();
                            } else {
                                currentPackage = null;
                            }
                            if (currentPackage != null && !currentPackage.isEmpty()) {
                                currentChunk = currentPackage.getHead();
                                if (currentChunk == null) {
                                    failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    break;
                                }
                                // PRINT_COPIES defaults to 1, and values of 0 or less become 1.
                                copyCount = bundle == null ? 1 : bundle.getInt("PRINT_COPIES", 1);
                                if (copyCount <= 0) {
                                    copyCount = 1;
                                }
                                // 负数表示该份尚未开始发送
                                copyIndex = -1;
                                // The first status poll sends 0x70 0x00 and 0x77. The 0x77 reply
                                // raises event 268435456, by which time a 0x70 reply has set
                                // lastCommand; without one it keeps the preset 20 and counts as
                                // busy.
                                if (!requestPrintStatus(false)) {
                                    failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    break;
                                }
                                mainFsm.scheduleTimeout(5000L);
                                break;
                            }
                            failPrint(IDzPrinter.PrintFailReason.Other, 0);
                            break;
                        }
                        failPrint(IDzPrinter.PrintFailReason.Other, 0);
                        break;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        mainFsm.cancelRetry();
                        break;
                    case 2130706675:
                        failPrint(IDzPrinter.PrintFailReason.Timeout, 0);
                        return 1;
                    case 2130706676:
                        // When the retry timer fires, the last status is taken as final: 30, 33
                        // and 39 fail with their handleErrorCode reasons, and 20 or any other
                        // value up to 0x14 fails as Other.
                        if (!handleErrorCode(lastCommand)) {
                            failPrint(IDzPrinter.PrintFailReason.Other, 0);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 537989376: {
                // 发送打印数据块
                switch (what) {
                    // BLE write completion: success schedules the next chunk at once, failure
                    // fails the print.
                    case 10485760:
                        if (arg != 0) {
                            mainFsm.scheduleRetry(0L);
                        } else {
                            failPrint(IDzPrinter.PrintFailReason.Other, 0);
                        }
                        return 1;
                    case 2130706673:
                    case 2130706676:
                        // With no chunk left the copy is fully sent, and the machine waits for the
                        // printer to finish. A chunk is written only when bufferedBytes covers it;
                        // otherwise the wait state asks for the buffer size again.
                        if (currentChunk == null) {
                            mainFsm.sendEvent(537993472);
                        } else if (bufferedBytes >= currentChunk.getSize()) {
                            // The first write of a copy turns copyIndex positive and reports
                            // StartCopy with the copy number.
                            if (copyIndex < 0) {
                                copyIndex = -copyIndex;
                                onPrintProgress(printerAddress, currentObject, IDzPrinter.PrintProgress.StartCopy,
                                        copyIndex);
                            }
                            if (!writePackage(currentChunk)) {
                                failPrint(IDzPrinter.PrintFailReason.Other, 0);
                            } else {
                                // The assumed free space shrinks by each chunk written. Example:
                                // 3000 bytes free and 1024-byte chunks allow two writes, leaving
                                // 1976 and then 952, and the third chunk goes to the wait state.
                                bufferedBytes -= currentChunk.getSize();
                                currentChunk = currentChunk.getNext();
                                // SPP writes block until written, so the next chunk is scheduled
                                // at once; with BLE the next chunk waits for the write-done event
                                // 10485760.
                                if (bluetoothConnection == null) {
                                    mainFsm.scheduleRetry(0L);
                                }
                            }
                        } else {
                            mainFsm.sendEvent(537989632);
                        }
                        return 1;
                    case 2130706674:
                        mainFsm.cancelRetry();
                        break;
                    default:
                        break;
                }
                return 0;
            }

            case 537989632: {
                // 等待标签机缓冲区足够
                switch (what) {
                    case 268435456:
                    case 2130706673:
                        // currentChunk is non-null whenever this state is entered. Each timer tick
                        // asks for the buffer size with a 5 s timeout, and each reply either moves
                        // to sending or waits 10 ms before the next query.
                        if (bufferedBytes >= currentChunk.getSize()) {
                            mainFsm.sendEvent(537989376);
                            break;
                        }
                        mainFsm.scheduleRetry(10L);
                        break;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        mainFsm.cancelRetry();
                        break;
                    case 2130706675:
                        failPrint(IDzPrinter.PrintFailReason.Timeout, 0);
                        return 1;
                    case 2130706676:
                        if (!requestBufferSize()) {
                            failPrint(IDzPrinter.PrintFailReason.Other, 0);
                        } else {
                            mainFsm.scheduleTimeout(5000L);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 537993472: {
                // 数据发送完毕，等待打印完成
                switch (what) {
                    case 268435456:
                        switch (lastCommand) {
                            // Status 1 or 2 keeps polling every 200 ms and drops the long timeout.
                            // 20, 30, 33 and 39 keep polling and start a 10 s long timeout once.
                            // Any other value ends the copy: an error fails the print, otherwise
                            // Success is reported for copyIndex and either idle or the next copy
                            // follows.
                            case 1:
                            case 2:
                                mainFsm.cancelTimeout();
                                mainFsm.scheduleRetry(200L);
                                mainFsm.cancelLongTimeout();
                                break;
                            case 20:
                            case 30:
                            case 33:
                            case 39:
                                mainFsm.cancelTimeout();
                                mainFsm.scheduleRetry(200L);
                                if (!mainFsm.hasLongTimeoutPending()) {
                                    mainFsm.scheduleLongTimeout(10000L);
                                }
                                break;
                            default:
                                if (!handleErrorCode(lastCommand)) {
                                    notifyProgress(IDzPrinter.GeneralProgress.Success, currentObject);
                                    onPrintProgress(printerAddress, currentObject, IDzPrinter.PrintProgress.Success,
                                            copyIndex);
                                    if (copyIndex >= copyCount) {
                                        mainFsm.sendEvent(536936448);
                                        break;
                                    }
                                    // 开始打印下一份
                                    currentChunk = currentPackage.getHead();
                                    if (currentChunk == null) {
                                        failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                        break;
                                    }
                                    // Example with 3 copies: finishing copy 1 stores -2, the first
                                    // chunk written turns it into 2, and after copy 3 the test
                                    // copyIndex >= copyCount sends the machine to idle.
                                    copyIndex = -(copyIndex + 1);
                                    mainFsm.sendEvent(537989632);
                                }
                                break;
                        }
                        return 1;
                    case 2130706673:
                        // The status poll starts 10 ms after entry and each poll has a 5 s
                        // timeout.
                        mainFsm.scheduleRetry(10L);
                        break;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        mainFsm.cancelRetry();
                        mainFsm.cancelLongTimeout();
                        break;
                    case 2130706675:
                        failPrint(IDzPrinter.PrintFailReason.Timeout, 0);
                        return 1;
                    case 2130706676:
                        if (!requestPrintStatus(false)) {
                            failPrint(IDzPrinter.PrintFailReason.Other, 0);
                        } else {
                            mainFsm.scheduleTimeout(5000L);
                        }
                        return 1;
                    // After 10 s of busy status the copy counts as done when it is the last one.
                    // Otherwise the last status fails the print with its reason, or as Other when
                    // it is 0x14 or less.
                    case 2130706677:
                        if (copyIndex >= copyCount) {
                            notifyProgress(IDzPrinter.GeneralProgress.Success, currentObject);
                            onPrintProgress(printerAddress, currentObject, IDzPrinter.PrintProgress.Success, copyIndex);
                            mainFsm.sendEvent(536936448);
                        } else if (!handleErrorCode(lastCommand)) {
                            failPrint(IDzPrinter.PrintFailReason.Other, 0);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 538116096: {
                // 发送数据状态的公共处理
                switch (what) {
                    case 2:
                        // A cancel with the send bit (0x800) reports Cancelled and returns to
                        // idle.
                        if ((arg & 0x800) != 0) {
                            notifyProgress(IDzPrinter.GeneralProgress.Cancelled, currentPackage);
                            onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Cancelled);
                            mainFsm.sendEvent(536936448);
                            return 1;
                        }
                        break;
                    case 8:
                    case 3145728:
                        notifyProgress(IDzPrinter.GeneralProgress.Cancelled, currentPackage);
                        onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Cancelled);
                        mainFsm.sendEvent(16777216);
                        return 1;
                    case 9437184:
                        // Loss of the current channel reports Failed; any loss event, even one for
                        // another address, moves to disconnected.
                        if (handleFailed(data)) {
                            notifyProgress(IDzPrinter.GeneralProgress.Failed, currentPackage);
                            onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Failed);
                        }
                        mainFsm.sendEvent(33554432);
                        return 1;
                    case 2130706673:
                        setPrinterState(IDzPrinter.PrinterState.Working);
                        acquireWakeLock();
                        break;
                    case 2130706674:
                        // Failed on exit reaches the callback only when no final result was
                        // reported, since notifyProgress clears it after one.
                        notifyProgress(IDzPrinter.GeneralProgress.Failed, currentPackage);
                        releaseWakeLock(false);
                        currentPackage = null;
                        currentChunk = null;
                        break;
                    default:
                        break;
                }
                return 0;
            }

            case 538120448: {
                // 发送数据块
                switch (what) {
                    case 10485760:
                        // BLE write completion: success schedules the next chunk, failure reports
                        // Failed and returns to idle.
                        if (arg != 0) {
                            mainFsm.scheduleRetry(0L);
                        } else {
                            notifyProgress(IDzPrinter.GeneralProgress.Failed, currentPackage);
                            onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Failed);
                            mainFsm.sendEvent(536936448);
                        }
                        return 1;
                    case 2130706673:
                        // Coming back from the buffer wait, with no request, resumes at the
                        // current chunk.
                        if (data instanceof DataRequest) {
                            DataRequest request = (DataRequest) data;
                            actionCallback = request.callback;
                            currentPackage = (DataBuffer.ChunkList) request.data;
                            currentChunk = currentPackage.getHead();
                        }
                        if (currentChunk == null) {
                            mainFsm.sendEvent(536936448);
                            break;
                        }
                        mainFsm.scheduleRetry(0L);
                        break;
                    case 2130706674:
                        mainFsm.cancelRetry();
                        break;
                    case 2130706676:
                        // After the last chunk Info is reported. Callbacks that want a response
                        // wait for the printer's reply packet; others receive Success at once.
                        if (currentChunk == null) {
                            notifyProgress(IDzPrinter.GeneralProgress.Info, currentPackage);
                            if (actionCallback instanceof IDzPrinter.IActionWithResponseCallback) {
                                mainFsm.sendEvent(538120960);
                            } else {
                                notifyProgress(IDzPrinter.GeneralProgress.Success, currentPackage);
                                onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Success);
                                mainFsm.sendEvent(536936448);
                            }
                        } else if (bufferedBytes >= currentChunk.getSize()) {
                            // Start is reported once, just before the head chunk is written.
                            if (currentChunk == currentPackage.getHead()) {
                                notifyProgress(IDzPrinter.GeneralProgress.Start, currentPackage);
                                onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Start);
                            }
                            if (!writePackage(currentChunk)) {
                                notifyProgress(IDzPrinter.GeneralProgress.Failed, currentPackage);
                                onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Failed);
                                mainFsm.sendEvent(536936448);
                            } else {
                                bufferedBytes -= currentChunk.getSize();
                                currentChunk = currentChunk.getNext();
                                if (bluetoothConnection == null) {
                                    mainFsm.scheduleRetry(0L);
                                }
                            }
                        } else {
                            mainFsm.sendEvent(538120704);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 538120704: {
                // 发送数据时等待标签机缓冲区足够
                switch (what) {
                    case 268435456:
                    case 2130706673:
                        // currentChunk is non-null here as well. Each query allows 60 s, and each
                        // reply either resumes sending or waits 10 ms before asking again.
                        if (bufferedBytes >= currentChunk.getSize()) {
                            mainFsm.sendEvent(538120448);
                        } else {
                            mainFsm.scheduleRetry(10L);
                        }
                        return 1;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        mainFsm.cancelRetry();
                        break;
                    case 2130706675:
                        notifyProgress(IDzPrinter.GeneralProgress.Timeout, currentPackage);
                        onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Timeout);
                        mainFsm.sendEvent(536936448);
                        return 1;
                    case 2130706676:
                        if (!requestBufferSize()) {
                            notifyProgress(IDzPrinter.GeneralProgress.Failed, currentPackage);
                            onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Failed);
                            mainFsm.sendEvent(536936448);
                        } else {
                            mainFsm.scheduleTimeout(60000L);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 538120960: {
                // 等待标签机的响应数据包
                switch (what) {
                    case 536870912:
                        // Any packet except a 0x80 probe reply counts as the response: its encoded
                        // bytes go to onResponse, and then Success is reported.
                        if (readPackage.type != -128) {
                            if (actionCallback instanceof IDzPrinter.IActionWithResponseCallback) {
                                ((IDzPrinter.IActionWithResponseCallback) actionCallback).onResponse(readPackage.encode());
                            }
                            notifyProgress(IDzPrinter.GeneralProgress.Success, currentPackage);
                            onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Success);
                            mainFsm.sendEvent(536936448);
                        }
                        return 1;
                    case 2130706673:
                        mainFsm.scheduleTimeout(5000L);
                        break;
                    case 2130706674:
                        mainFsm.cancelTimeout();
                        break;
                    case 2130706675:
                        notifyProgress(IDzPrinter.GeneralProgress.Timeout, currentPackage);
                        onSendDataProgress(currentPackage, IDzPrinter.GeneralProgress.Timeout);
                        mainFsm.sendEvent(536936448);
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 539033600:
                return handleRefreshParam(what, arg);

            case 539099136: {
                // 设置标签机参数
                switch (what) {
                    case 2: {
                        // A request object carried by the cancel message has its own callback told
                        // Cancelled.
                        if (data instanceof ActionRequest) {
                            ActionRequest request = (ActionRequest) data;
                            if (request.callback != null) {
                                request.callback.onProgress(IDzPrinter.GeneralProgress.Cancelled, request.data);
                            }
                        }
                        // A cancel with the set-parameter bit (0x400) is reported and ends the
                        // wait for the confirmation.
                        if ((arg & 0x400) != 0) {
                            notifyProgress(IDzPrinter.GeneralProgress.Cancelled, currentBundle);
                            onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Cancelled);
                            mainFsm.sendEvent(536936448);
                            return 1;
                        }
                        // A send bit with a data request reports that package as cancelled but
                        // leaves the parameter write running.
                        if ((arg & 0x800) != 0 && data instanceof DataRequest) {
                            DataRequest request = (DataRequest) data;
                            onSendDataProgress((DataBuffer.ChunkList) request.data, IDzPrinter.GeneralProgress.Cancelled);
                            return 1;
                        }
                        break;
                    }
                    case 8:
                    case 3145728:
                        notifyProgress(IDzPrinter.GeneralProgress.Cancelled, currentBundle);
                        onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Cancelled);
                        mainFsm.sendEvent(16777216);
                        return 1;
                    case 9437184:
                        if (handleFailed(data)) {
                            notifyProgress(IDzPrinter.GeneralProgress.Failed, currentBundle);
                            onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Failed);
                        }
                        mainFsm.sendEvent(33554432);
                        return 1;
                    // Event 268435456 comes from the 0x77 reply that follows the written settings,
                    // so it confirms them. The machine then reads the parameters back through the
                    // refresh state.
                    case 268435456:
                        notifyProgress(IDzPrinter.GeneralProgress.Success, currentBundle);
                        onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Success);
                        mainFsm.sendEvent(539033600);
                        return 1;
                    case 2130706673:
                        if (data instanceof ParamRequest) {
                            ParamRequest request = (ParamRequest) data;
                            actionCallback = request.callback;
                            currentBundle = (Bundle) request.data;
                            Bundle bundle = currentBundle;
                            DataBuffer command = new DataBuffer();
                            boolean sent;
                            buildParams:
                            {
                                // Each key is written only when present and not negative; the byte
                                // cast keeps only the low 8 bits of larger values.
                                int density = bundle.getInt("PRINT_DENSITY", -1);
                                if (density >= 0 && !command.writeBytePair((byte) 67, (byte) density)) {
                                    sent = false;
                                    break buildParams;
                                }
                                int speed = bundle.getInt("PRINT_SPEED", -1);
                                if (speed >= 0 && !command.writeBytePair((byte) 68, (byte) speed)) {
                                    sent = false;
                                    break buildParams;
                                }
                                int gapType = bundle.getInt("GAP_TYPE", -1);
                                if (gapType >= 0 && !command.writeBytePair((byte) 66, (byte) gapType)) {
                                    sent = false;
                                    break buildParams;
                                }
                                int gapLength;
                                // GAP_LENGTH_01MM takes precedence over GAP_LENGTH_PX, and pixels
                                // are converted with the printer DPI. Example at 203 DPI: 24 px
                                // gives 24 * 2540 / 203 = 300 hundredths of a millimetre, which is
                                // 3 mm.
                                if ((gapLength = bundle.getInt("GAP_LENGTH_01MM", -1)) < 0
                                        && (gapLength = bundle.getInt("GAP_LENGTH_PX", -1)) >= 0) {
                                    // 像素转换为0.01毫米
                                    gapLength = gapLength * 2540 / printerParam.printerDPI;
                                }
                                if (gapLength >= 0) {
                                    // Lengths up to 16383 fit 14 bits and use the short form.
                                    // Larger ones are capped at 4194303 (22 bits) and sent as 3
                                    // big-endian bytes with the top two bits of the first byte
                                    // set. Example: 20000 is 0x004E20 and is sent as 0xC0 0x4E
                                    // 0x20.
                                    if (gapLength > 16383) {
                                        // 超过14位时用3字节表示，最高两位置1
                                        int value = Math.min(gapLength, 4194303);
                                        if (!command.writeDataPacket((byte) 69,
                                                new byte[]{(byte) (value >>> 16 | 0xc0), (byte) (value >>> 8), (byte) value})) {
                                            sent = false;
                                            break buildParams;
                                        }
                                    } else if (!command.writeShortPacket((byte) 69, (short) gapLength, true)) {
                                        sent = false;
                                        break buildParams;
                                    }
                                }
                                int motorMode = bundle.getInt("MOTOR_MODE", -1);
                                if (motorMode >= 0 && !command.writeBytePair((byte) 71, (byte) motorMode)) {
                                    sent = false;
                                    break buildParams;
                                }
                                int autoPowerOff = bundle.getInt("AUTO_POWEROFF", -1);
                                // The short cast keeps only the low 16 bits of AUTO_POWEROFF.
                                if (autoPowerOff >= 0 && !command.writeShortPacket((byte) 72, (short) autoPowerOff, true)) {
                                    sent = false;
                                    break buildParams;
                                }
                                int language = bundle.getInt("LANGUAGE", -1);
                                if (language >= 0 && !command.writeBytePair((byte) 73, (byte) language)) {
                                    sent = false;
                                    break buildParams;
                                }
                                // The command ends with byte 79 and the 0x77 buffer-size request,
                                // whose reply is taken as the confirmation.
                                if (!command.writeByte((byte) 79)) {
                                    sent = false;
                                    break buildParams;
                                }
                                if (!command.writeByte((byte) 119)) {
                                    sent = false;
                                    break buildParams;
                                }
                                sent = writePackage(command);
                            }
                            if (!sent) {
                                notifyProgress(IDzPrinter.GeneralProgress.Failed, currentBundle);
                                onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Failed);
                                mainFsm.sendEvent(536936448);
                                break;
                            }
                            // Working is published and Start reported only after the write
                            // succeeded; the printer then has 3 s to answer.
                            setPrinterState(IDzPrinter.PrinterState.Working);
                            acquireWakeLock();
                            notifyProgress(IDzPrinter.GeneralProgress.Start, currentBundle);
                            onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Start);
                            mainFsm.scheduleTimeout(3000L);
                            break;
                        }
                        // Entry without a ParamRequest returns to idle without reporting anything.
                        mainFsm.sendEvent(536936448);
                        break;
                    case 2130706674:
                        // On exit Failed reaches the callback only when no final result was
                        // reported; the delayed wake lock release starts here.
                        notifyProgress(IDzPrinter.GeneralProgress.Failed, currentBundle);
                        releaseWakeLock(false);
                        mainFsm.cancelTimeout();
                        currentBundle = null;
                        break;
                    case 2130706675:
                        notifyProgress(IDzPrinter.GeneralProgress.Timeout, currentBundle);
                        onSetParamProgress(printerAddress, IDzPrinter.GeneralProgress.Timeout);
                        mainFsm.sendEvent(536936448);
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            default:
                break;
        }
        return 0;
    }

    /**
     * Stores the callback and normalized address under lock and rebuilds printerParam for them.
     * SPP always goes through the bonding state before the socket connect, BLE goes straight to
     * its connect state, and other address types change no state.
     */
    private void startConnect(ConnectRequest request, int flag) {
        IDzPrinter.AddressType addressType;
        synchronized (lock) {
            actionCallback = request.callback;
            addressType = request.addressType;
            printerAddress = resolveAddress((IDzPrinter.PrinterAddress) request.data);
            printerParam = PrinterParamFactory.buildParam(printerAddress);
        }
        switch (getAddressTypeMap()[addressType.ordinal()]) {
            case 1: // SPP
                mainFsm.transitionTo(268500992, flag);
                return;

            case 2: // BLE
                mainFsm.transitionTo(269484032, flag);
                break;

            default:
                break;
        }
    }

    /**
     * 连接断开状态：按重试间隔自动重连。
     */
    private int handleDisconnected(int what, int arg, Object data) {
        switch (what) {
            case 2:
                // A cancel with the connect or reconnect bits (0x14) stops automatic retries by
                // going to the initial state.
                if ((arg & 0x14) != 0) {
                    mainFsm.sendEvent(16777216);
                    return 3;
                }
                break;

            case 4:
            case 16:
                if (data instanceof ConnectRequest) {
                    startConnect((ConnectRequest) data, what == 16 && arg != 0 ? 1 : 0);
                    return 3;
                }
                return 4;

            case 8:
            case 3145728:
                mainFsm.sendEvent(16777216);
                return 3;

            case 2130706673: {
                // Entering publishes Disconnected and picks the next retry delay.
                DzApplication.registerScreenReceivers();
                setPrinterState(IDzPrinter.PrinterState.Disconnected);
                // 检查是否还有等待中的动作消息，以决定重连间隔
                boolean hasAction = false;
                // Deferred actions (codes with bits in 0xFF00) make the link retry every second,
                // three times; then the deferred actions are cancelled and the count starts over.
                // Without them the retryDelaysSec backoff applies.
                if (pendingMessages != null) {
                    for (int i = pendingMessages.size() - 1; i >= 0; i--) {
                        Message msg = pendingMessages.get(i);
                        if ((msg.what & 0xff00) != 0) {
                            hasAction = true;
                            break;
                        }
                    }
                }
                if (hasAction) {
                    if (retryCount < 3) {
                        mainFsm.scheduleRetry(1000L);
                        retryCount++;
                        break;
                    }
                    // 65280 is 0xFF00, the action code range.
                    resetChannelPending(65280);
                    mainFsm.scheduleRetry(1000L);
                    retryCount = 0;
                    break;
                }
                if (retryCount < retryDelaysSec.length) {
                    mainFsm.scheduleRetry(retryDelaysSec[retryCount] * 1000L);
                    retryCount++;
                }
                break;
            }

            case 2130706674:
                mainFsm.cancelRetry();
                break;

            case 2130706676:
                // 正在扫描或应用不可见时延时再次尝试连接
                if (!bondFsm.isStateActive(134217728) && !BluetoothAdapter.getDefaultAdapter().isDiscovering()
                        && DzApplication.getVisibility() == DzApplication.Visibility.Visible) {
                    // forceBond true makes startConnect receive flag 1 for this automatic
                    // reconnect.
                    reconnectInternal(true, null);
                } else {
                    mainFsm.scheduleRetry(1000L);
                }
                return 1;

            default:
                // A new action while disconnected triggers a reconnect and is deferred. With no
                // selected printer, or when reconnect cannot be posted, it fails at once: its own
                // callback hears Failed, and so does the matching application callback when a
                // printer address is known.
                if ((what & 0xff00) == what) {
                    synchronized (lock) {
                        if (selectedAddress != null && reconnect()) {
                            return 2;
                        }
                    }
                    IDzPrinter.PrinterAddress address = getCurrentAddress();
                    if (address != null) {
                        if (data instanceof ActionRequest) {
                            ActionRequest request = (ActionRequest) data;
                            if (request.callback != null) {
                                request.callback.onProgress(IDzPrinter.GeneralProgress.Failed, request.data);
                            }
                        }
                        switch (what) {
                            case 256:
                                if (data instanceof PrintRequest) {
                                    onPrintProgress(address, ((PrintRequest) data).data, IDzPrinter.PrintProgress.Failed,
                                            IDzPrinter.PrintFailReason.Other);
                                }
                                break;

                            case 1024:
                                onSetParamProgress(address, IDzPrinter.GeneralProgress.Failed);
                                break;

                            case 2048:
                                if (data instanceof DataRequest) {
                                    DataRequest request = (DataRequest) data;
                                    onSendDataProgress((DataBuffer.ChunkList) request.data, IDzPrinter.GeneralProgress.Failed);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    return 4;
                }
                break;
        }
        return 0;
    }

    /**
     * 正在连接状态的公共处理。
     */
    private int handleConnecting(int what, int arg, Object data) {
        switch (what) {
            case 2:
                // Cancel bits for connect or reconnect abandon the attempt; any cancel is consumed
                // here.
                if ((arg & 0x14) != 0) {
                    mainFsm.sendEvent(16777216);
                    notifyProgress(IDzPrinter.GeneralProgress.Cancelled, printerAddress);
                }
                return 1;

            case 4:
                if (data instanceof ConnectRequest) {
                    ConnectRequest request = (ConnectRequest) data;
                    synchronized (lock) {
                        // A repeated connect to the printer being connected takes over the
                        // callback: the old callback gets Success2, which clears it, and the new
                        // one gets Start.
                        if (printerAddress.equals((IDzPrinter.PrinterAddress) request.data)) {
                            // 正在连接同一台标签机
                            notifyProgress(IDzPrinter.GeneralProgress.Success2, printerAddress);
                            actionCallback = request.callback;
                            setPrinterState(IDzPrinter.PrinterState.Connecting);
                            notifyProgress(IDzPrinter.GeneralProgress.Start, printerAddress);
                            return 3;
                        }
                    }
                    // A connect to another printer drops to disconnected and is deferred.
                    mainFsm.sendEvent(33554432);
                    return 2;
                }
                return 4;

            case 8:
            case 3145728:
                mainFsm.sendEvent(16777216);
                return 1;

            case 9437184:
                if (handleFailed(data)) {
                    mainFsm.sendEvent(33554432);
                    return 1;
                }
                break;

            case 2130706673: {
                synchronized (lock) {
                    // Parameters are rebuilt only when printerParam describes a different address.
                    if (!printerAddress.equals(printerParam.deviceAddress)) {
                        printerParam = PrinterParamFactory.buildParam(printerAddress);
                    }
                }
                // An entry argument of 1 skips the Connecting state change and the Start
                // notification.
                if (arg != 1) {
                    setPrinterState(IDzPrinter.PrinterState.Connecting);
                    notifyProgress(IDzPrinter.GeneralProgress.Start, printerAddress);
                }
                break;
            }

            case 2130706674:
                // Leaving any connecting state closes the channel and reports Failed. After a
                // successful connection, Success has already cleared the callback and resetChannel
                // hides the channel from this close.
                closeChannel();
                notifyProgress(IDzPrinter.GeneralProgress.Failed, printerAddress);
                break;

            default:
                if ((what & 0xff00) == what) {
                    return 2;
                }
                // Any other event whose argument has a bit in 0xf0000 drops to disconnected.
                if ((arg & 0xf0000) != 0) {
                    mainFsm.sendEvent(33554432);
                    return 1;
                }
                break;
        }
        return 0;
    }

    /**
     * SPP连接状态：在工作线程中建立RFCOMM连接。
     */
    private int handleSppConnect(int what, Object data) {
        switch (what) {
            case 8388608:
                // The worker thread posts event 8388608 with the socket, or with null after 10
                // failed attempts. The streams are taken from the socket, a PackageReader is
                // created on the input, and the probe or parameter read follows.
                if (data instanceof BluetoothSocket) {
                    BluetoothSocket connectedSocket = (BluetoothSocket) data;
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        input = connectedSocket.getInputStream();
                        output = connectedSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (input != null && output != null) {
                        socket = connectedSocket;
                        inputStream = input;
                        outputStream = output;
                        bufferedBytes = 0;

                        synchronized (lock) {
                            packetReader = new PackageReader(inputStream) {
                                @Override
                                protected final void onStreamClosed() {
                                    DzPrinter.this.onPacketReaderClosed(this);
                                }

                                @Override
                                protected final void onPackage(DataPacket packet) {
                                    DzPrinter.this.onPacketReceived(this, packet);
                                }

                                @Override
                                protected final void onCommand(String error) {
                                    DzPrinter.this.onPacketError(this, error);
                                }
                            };
                        }

                        if (bleEnabled) {
                            mainFsm.sendEvent(270532608);
                        } else {
                            // Without the probe the standard markers are selected before the
                            // parameter read.
                            DataPacket.resetMarkers();
                            mainFsm.sendEvent(271581184);
                        }
                    } else {
                        mainFsm.sendEvent(33554432);
                    }
                } else {
                    mainFsm.sendEvent(33554432);
                }
                return 1;

            case 2130706673:
                mainFsm.scheduleRetry(10L);
                break;

            case 2130706674:
                mainFsm.cancelTimeout();
                mainFsm.cancelRetry();
                synchronized (lock) {
                    // Clearing workerThread on exit tells a connect thread that is still running
                    // to stop retrying and to close any socket it gets.
                    workerThread = null;
                }
                break;

            case 2130706675:
                notifyProgress(IDzPrinter.GeneralProgress.Timeout, printerAddress);
                mainFsm.sendEvent(33554432);
                return 1;

            case 2130706676: {
                // Runs off the worker thread: up to 10 RFCOMM attempts with the SPP UUID, 10 ms
                // before the first and 200 ms before each later one, stopping early once
                // workerThread points elsewhere. The result is posted only while this thread is
                // still current, and closed otherwise.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        String macAddress = null;
                        BluetoothDevice device = null;
                        BluetoothSocket connectedSocket = null;
                        synchronized (DzPrinter.this.lock) {
                            if (DzPrinter.this.printerAddress != null) {
                                macAddress = DzPrinter.this.printerAddress.macAddress;
                            }
                        }
                        if (macAddress != null) {
                            device = BluetoothUtils.getRemoteDevice(macAddress);
                        }
                        if (device != null) {
                            // 如果打开通道没有成功，尝试多几次（最多10次）
                            for (int i = 0; i < 10; ++i) {
                                try {
                                    Thread.sleep(i == 0 ? 10 : 200);
                                } catch (InterruptedException e) {
                                }
                                synchronized (DzPrinter.this.lock) {
                                    if (DzPrinter.this.workerThread != Thread.currentThread()) {
                                        break;
                                    }
                                }
                                try {
                                    connectedSocket = device.createRfcommSocketToServiceRecord(BluetoothUtils.sppUuid);
                                    connectedSocket.connect();
                                    break;
                                } catch (IOException e) {
                                    if (connectedSocket != null) {
                                        BluetoothUtils.closeSocket(connectedSocket);
                                        connectedSocket = null;
                                    }
                                }
                            }
                        }

                        synchronized (DzPrinter.this.lock) {
                            if (DzPrinter.this.workerThread == Thread.currentThread()) {
                                DzPrinter.this.sendObject(8388608, connectedSocket);
                            } else if (connectedSocket != null) {
                                BluetoothUtils.closeSocket(connectedSocket);
                            }
                        }
                    }
                });
                synchronized (lock) {
                    workerThread = thread;
                }
                thread.start();
                // The 10 s timeout covers all attempts; if it fires first, exit clears
                // workerThread and the thread closes its late socket.
                mainFsm.scheduleTimeout(10000L);
                return 1;
            }

            default:
                break;
        }
        return 0;
    }

    /**
     * BLE连接状态。
     */
    private int handleBleConnect(int what, Object data) {
        switch (what) {
            case 8388608:
                // Here event 8388608 carries the printer address from the BLE connected callback,
                // and it counts only when it matches the current printer.
                if (handleFailed(data)) {
                    bufferedBytes = 0;
                    if (bleEnabled) {
                        mainFsm.sendEvent(270532608);
                    } else {
                        DataPacket.resetMarkers();
                        mainFsm.sendEvent(271581184);
                    }
                }
                return 1;

            case 2130706673:
                mainFsm.scheduleRetry(10L);
                break;

            case 2130706674:
                mainFsm.cancelTimeout();
                mainFsm.cancelRetry();
                break;

            case 2130706675:
                notifyProgress(IDzPrinter.GeneralProgress.Timeout, printerAddress);
                mainFsm.sendEvent(33554432);
                return 1;

            case 2130706676: {
                String macAddress = null;
                synchronized (lock) {
                    if (printerAddress != null) {
                        macAddress = printerAddress.macAddress;
                    }
                }
                // The BLE callbacks post events to the worker queue: connected as 8388608,
                // disconnected as 9437184, write results as 10485760. Data packets go straight to
                // handlePacket, which posts its own events.
                bluetoothConnection = new BluetoothLePrinter(context) {
                    @Override
                    protected void onStateChanged(BluetoothDevice device, IDzPrinter.PrinterState state) {
                        String connectedAddress = BluetoothUtils.getDeviceAddress(device);
                        if (state == IDzPrinter.PrinterState.Connected) {
                            DzPrinter.this.sendObject(8388608, DzPrinter.this.findPrinterAddress(connectedAddress));
                        } else if (state == IDzPrinter.PrinterState.Disconnected) {
                            DzPrinter.this.sendObject(9437184, DzPrinter.this.findPrinterAddress(connectedAddress));
                        }
                    }

                    @Override
                    protected void onData(DataPacket packet) {
                        DzPrinter.this.handlePacket(packet);
                    }

                    @Override
                    protected void onText(String text) {
                        // Text lines from the printer are not used, as with the SPP reader.
                    }

                    @Override
                    protected void onWriteDone(boolean success) {
                        DzPrinter.this.sendValue(10485760, success ? 1 : 0);
                    }

                    @Override
                    protected void cancelDelayed(int rssi) {
                        // The signal strength of the connected printer is not used.
                    }
                };
                // A failed start of the BLE connect reports Failed and goes to disconnected;
                // otherwise the link has 10 s.
                if (bluetoothConnection.connect(macAddress)) {
                    mainFsm.scheduleTimeout(10000L);
                } else {
                    notifyProgress(IDzPrinter.GeneralProgress.Failed, printerAddress);
                    mainFsm.sendEvent(33554432);
                }
                return 1;
            }

            default:
                break;
        }
        return 0;
    }

    /**
     * 切换到已连接的空闲状态，切换期间暂时隐藏通道对象，避免退出状态时被关闭。
     */
    private void resetChannel(int state) {
        // Both fields are restored after sendEvent returns, so the idle state keeps using the same
        // channel.
        BluetoothSocket savedSocket = socket;
        socket = null;
        BluetoothLePrinter savedConnection = bluetoothConnection;
        bluetoothConnection = null;
        mainFsm.sendEvent(536936448);
        socket = savedSocket;
        bluetoothConnection = savedConnection;
    }

    /**
     * 连接后读取标签机参数。
     */
    private int handleReadParam(int what) {
        switch (what) {
            case 268435456:
                // With standard markers the extended parameters are read next. With the alternate
                // markers the basic set is applied and idle follows.
                if (DataPacket.isStandardMarkers()) {
                    mainFsm.sendEvent(272629760);
                } else {
                    applyPendingParam();
                    notifyProgress(IDzPrinter.GeneralProgress.Success, printerAddress);
                    resetChannel(536936448);
                }
                return 1;

            case 2130706673:
                synchronized (lock) {
                    // pendingParam starts as a clone of printerParam, so fields the printer does
                    // not report keep their values.
                    pendingParam = printerParam.clone();
                }
                mainFsm.scheduleTimeout(5000L);
                mainFsm.scheduleRetry(10L);
                break;

            case 2130706674:
                mainFsm.cancelTimeout();
                mainFsm.cancelRetry();
                break;

            case 2130706675:
                // A timeout ends at the initial state, which schedules no reconnect on its own.
                mainFsm.sendEvent(16777216);
                return 1;

            case 2130706676:
                // Flags 1 ask for the basic set and set settingsPhase to 1.
                if (!requestPrinterParams(1)) {
                    mainFsm.sendEvent(16777216);
                }
                return 1;

            default:
                break;
        }
        return 0;
    }

    /**
     * 刷新标签机参数。
     */
    private int handleRefreshParam(int what, int arg) {
        switch (what) {
            case 2:
                // A cancel with the refresh bit (0x200) returns to idle without applying the
                // partial reply.
                if ((arg & 0x200) != 0) {
                    mainFsm.sendEvent(536936448);
                    return 1;
                }
                break;

            case 268435456:
                applyPendingParam();
                mainFsm.sendEvent(536936448);
                return 1;

            case 2130706673:
                synchronized (lock) {
                    pendingParam = printerParam.clone();
                }
                // With standard markers 255 asks for both sets (bits 0 and 1); otherwise only the
                // basic set is requested.
                if (!requestPrinterParams(DataPacket.isStandardMarkers() ? 255 : 1)) {
                    mainFsm.sendEvent(536936448);
                    break;
                }
                setPrinterState(IDzPrinter.PrinterState.Working);
                acquireWakeLock();
                mainFsm.scheduleTimeout(3000L);
                break;

            case 2130706674:
                releaseWakeLock(false);
                mainFsm.cancelTimeout();
                break;

            case 2130706675:
                // On timeout the partial reply is not applied and idle follows.
                mainFsm.sendEvent(536936448);
                return 1;

            default:
                break;
        }
        return 0;
    }

    /**
     * Reports Failed to the action callback and the print failure with its reason, then picks the
     * next state from the triggering event: disconnect or adapter off go to the initial state,
     * channel loss to disconnected, anything else to idle.
     */
    private void failPrint(IDzPrinter.PrintFailReason reason, int what) {
        notifyProgress(IDzPrinter.GeneralProgress.Failed, currentObject);
        onPrintProgress(printerAddress, currentObject, IDzPrinter.PrintProgress.Failed, reason);
        switch (what) {
            case 8:
            case 3145728:
                mainFsm.sendEvent(16777216);
                return;

            case 9437184:
                mainFsm.sendEvent(33554432);
                return;

            default:
                mainFsm.sendEvent(536936448);
                return;
        }
    }

    /**
     * 处理打印状态中的错误码，有错误时打印失败并返回true。
     */
    private boolean handleErrorCode(byte code) {
        // Codes up to 0x14 return false and leave the decision to the caller; as the byte is
        // signed, 0x80 to 0xFF are negative and count the same. Codes 0x1E to 0x29 map to specific
        // reasons and any other code above 0x14 to Other; then the print fails, idle follows and
        // true is returned. Example: 0x23 fails with No_Paper.
        if (code <= 0x14) {
            return false;
        }
        IDzPrinter.PrintFailReason reason;
        switch (code) {
            case 0x1E:
                reason = IDzPrinter.PrintFailReason.VolTooLow;
                break;

            case 0x1F:
                reason = IDzPrinter.PrintFailReason.VolTooHigh;
                break;

            case 0x20:
                reason = IDzPrinter.PrintFailReason.TphNotFound;
                break;

            case 0x21:
                reason = IDzPrinter.PrintFailReason.TphTooHot;
                break;

            case 0x22:
                reason = IDzPrinter.PrintFailReason.CoverOpened;
                break;

            case 0x23:
                reason = IDzPrinter.PrintFailReason.No_Paper;
                break;

            case 0x24:
                reason = IDzPrinter.PrintFailReason.TphOpened;
                break;

            case 0x25:
                reason = IDzPrinter.PrintFailReason.No_Ribbon;
                break;

            case 0x26:
                reason = IDzPrinter.PrintFailReason.Unmatched_Ribbon;
                break;

            case 0x27:
                reason = IDzPrinter.PrintFailReason.TphTooCold;
                break;

            case 0x28:
                reason = IDzPrinter.PrintFailReason.Usedup_Ribbon;
                break;

            case 0x29:
                reason = IDzPrinter.PrintFailReason.Usedup_Ribbon2;
                break;

            default:
                reason = IDzPrinter.PrintFailReason.Other;
                break;
        }
        if (reason == null) {
            return false;
        }

        failPrint(reason, 0);
        return true;
    }

    /**
     * 关闭SPP或BLE通道。
     */
    private void closeChannel() {
        // Closing an SPP socket clears the streams and packetReader, so the old reader's close
        // callback no longer matches, and posts a channel-loss event for its address. A BLE link
        // is only disconnected.
        synchronized (lock) {
            if (socket != null) {
                String macAddress = BluetoothUtils.getDeviceAddress(socket.getRemoteDevice());
                IDzPrinter.PrinterAddress address = findAddress(null, macAddress);
                BluetoothUtils.closeSocket(socket);
                socket = null;
                inputStream = null;
                outputStream = null;
                packetReader = null;
                sendObject(9437184, address);
            }
            if (bluetoothConnection != null) {
                bluetoothConnection.disconnect();
                bluetoothConnection = null;
            }
        }
    }

    /**
     * True only for a PrinterAddress equal to printerAddress; the states use it to ignore events
     * about other printers.
     */
    private boolean handleFailed(Object data) {
        if (!(data instanceof IDzPrinter.PrinterAddress)) {
            return false;
        }
        return ((IDzPrinter.PrinterAddress) data).equals(getCurrentAddress());
    }

    private IDzPrinter.PrinterAddress getCurrentAddress() {
        synchronized (lock) {
            return printerAddress;
        }
    }

    /**
     * Returns null unless the address's shown name passes BluetoothUtils.isPrinterAddress and, for
     * BLE addresses, LE is supported.
     */
    protected final IDzPrinter2.DiscoveriedPrinter createDiscoveredPrinter(String macAddress, Integer rssi) {
        IDzPrinter.PrinterAddress address;
        if ((address = findAddress(null, macAddress)) == null) {
            return null;
        }
        if (!BluetoothUtils.isPrinterAddress(address.shownName)) {
            return null;
        }
        if (address.addressType == IDzPrinter.AddressType.BLE && !DzApplication.supportsBluetoothLe()) {
            return null;
        }
        return new IDzPrinter2.DiscoveriedPrinter(address, address.addressType, rssi);
    }

    /**
     * Devices that are not printers, have no address type, or need BLE without LE support give
     * null; the address gets its shown name through resolveAddress.
     */
    protected static IDzPrinter2.DiscoveriedPrinter createDiscoveredPrinterFromDevice(BluetoothDevice device, Integer rssi) {
        if (!BluetoothUtils.isPrinterDevice(device)) {
            return null;
        }

        IDzPrinter.AddressType addressType;
        if ((addressType = BluetoothUtils.getAddressType(device)) == null) {
            return null;
        }

        if (addressType == IDzPrinter.AddressType.BLE && !DzApplication.supportsBluetoothLe()) {
            return null;
        }

        IDzPrinter.PrinterAddress address;
        if ((address = resolveAddress(new IDzPrinter.PrinterAddress(device.getName(), BluetoothUtils.getDeviceAddress(device),
                addressType))) == null) {
            return null;
        }
        return new IDzPrinter2.DiscoveriedPrinter(address, addressType, rssi);
    }

    protected final IDzPrinter.PrinterAddress findPrinterAddress(String macAddress) {
        return findAddress(null, macAddress);
    }

    private IDzPrinter.PrinterAddress findAddress(String name, String macAddress) {
        return findAddressWithType(name, macAddress, IDzPrinter.AddressType.SPP);
    }

    /**
     * Prefers the current and selected address objects when their equals accepts the MAC string,
     * so the states can compare the result with them. Otherwise a new address of the given type is
     * built and named.
     */
    private IDzPrinter.PrinterAddress findAddressWithType(String name, String macAddress, IDzPrinter.AddressType addressType) {
        synchronized (lock) {
            if (printerAddress != null && printerAddress.equals(macAddress)) {
                return printerAddress;
            }
            if (selectedAddress != null && selectedAddress.equals(macAddress)) {
                return selectedAddress;
            }
        }
        return resolveAddress(new IDzPrinter.PrinterAddress(name, macAddress, addressType));
    }

    /**
     * 地址对象没有显示名称时，根据MAC地址补充名称。
     */
    protected static IDzPrinter.PrinterAddress resolveAddress(IDzPrinter.PrinterAddress address) {
        // A null address stays null.
        if (address != null && address.shownName == null) {
            return new IDzPrinter.PrinterAddress(BluetoothUtils.getDeviceName(address.macAddress), address.macAddress,
                    address.addressType);
        }
        return address;
    }

    /**
     * 用新读取的参数替换当前参数，参数有变化时通知回调。
     */
    private boolean applyPendingParam() {
        // Returns false and notifies nothing when no printer is set or nothing changed. After the
        // swap, pendingParam is replaced by newParam.clone(), so later replies write to that clone
        // instead of to newParam.
        IDzPrinter2.PrinterParam oldParam;
        IDzPrinter2.PrinterParam newParam;
        synchronized (lock) {
            if (printerAddress == null) {
                return false;
            }
            if (pendingParam == null) {
                return false;
            }
            if (printerParam.equals(pendingParam)) {
                return false;
            }
            oldParam = printerParam;
            newParam = pendingParam;
            printerParam = newParam;
            pendingParam = newParam.clone();
        }
        onPrinterParamChanged(printerAddress, oldParam, newParam);
        return true;
    }

    /**
     * 解析标签机上报的蓝牙地址列表，每项7字节：地址类型 + 6字节地址。
     */
    private void parseStatusReport(DataPacket packet) {
        // The payload is a list of 7-byte entries: a type byte and a 6-byte address. The first
        // entry with a nonzero type and a nonzero address byte wins. Its type is forced to match
        // the connection type implied by the device name, and its address bytes are formatted with
        // IntValue.toHexString and joined by colons.
        if (packet != null && packet.payload.length > 1) {
            // deviceAddrType is reset to 0 first, so a report with no usable entry leaves 0 and
            // keeps the previous address.
            pendingParam.deviceAddrType = 0;
            int count = packet.payload.length / 7;
            for (int i = 0; i < count; i++) {
                int type = packet.payload[i * 7] & 0xff;
                int x;
                for (x = 1; x < 7 && packet.payload[i * 7 + x] == 0; x++) {
                }
                if (type != 0 && x < 7) {
                    BluetoothUtils.ConnectionType bondType;
                    if ((bondType = BluetoothUtils.getConnectionTypeByAddress(pendingParam.deviceName)) != BluetoothUtils.ConnectionType.None) {
                        IDzPrinter.AddressType addressType = IDzPrinter2.DeviceAddrTypeConverter.type(type);
                        switch (getBondTypeMap()[bondType.ordinal()]) {
                            case 2: // LSPP
                            case 3: // SPP
                                if (addressType != IDzPrinter.AddressType.SPP) {
                                    type = IDzPrinter2.DeviceAddrTypeConverter.type(IDzPrinter.AddressType.SPP);
                                }
                                break;

                            case 4: // BLE
                                if (addressType != IDzPrinter.AddressType.BLE) {
                                    type = IDzPrinter2.DeviceAddrTypeConverter.type(IDzPrinter.AddressType.BLE);
                                }
                                break;

                            case 5: // DUAL
                                if (addressType != IDzPrinter.AddressType.DUAL) {
                                    type = IDzPrinter2.DeviceAddrTypeConverter.type(IDzPrinter.AddressType.DUAL);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    pendingParam.deviceAddrType = type;
                    String connectedAddress = "";
                    for (int j = 1; j < 7; j++) {
                        connectedAddress = connectedAddress + ":" + IntValue.toHexString(packet.payload[i * 7 + j], true);
                    }
                    if (bondType == BluetoothUtils.ConnectionType.Dual && bluetoothConnection != null) {
                        // Example with the default prefix: ":12:34:56:78:9A:BC" becomes
                        // "00:13:04:78:9A:BC", because the first 1 + 8 characters are dropped
                        // before the prefix is added.
                        pendingParam.deviceAddress = bleAddressPrefix
                                + connectedAddress.substring(1 + bleAddressPrefix.length());
                        return;
                    }
                    pendingParam.deviceAddress = connectedAddress.substring(1);
                    return;
                }
            }
        }
    }

    /**
     * 处理标签机返回的数据包。
     */
    protected final void handlePacket(DataPacket packet) {
        // Runs for every reply from either transport. Parameter replies fill pendingParam, 0x70
        // sets lastCommand and 0x77 sets bufferedBytes. Every packet then becomes event 536870912,
        // except 0x77, which becomes 268435456 instead.
        switch (packet.type) {
            case (byte) 0x80: {
                // A probe reply whose first byte is 0x81 switches back to the standard markers.
                if (packet.getFirstByte() == -127) {
                    DataPacket.resetMarkers();
                    if (LOG.isVerboseEnabled()) {
                        LOG.debug("This printer supported command package start char is "
                                + IntValue.toHexString(DataPacket.sendStart, true, ByteUtils.HexStyle.WithOx));
                    }
                }
                break;
            }

            case (byte) 0x83:
                pendingParam.peripheralFlags = packet.getFirstByte() & 0xff;
                break;

            case (byte) 0x84:
                pendingParam.hardwareFlags = packet.getInt();
                if (packet.length() >= 8) {
                    pendingParam.softwareFlags = packet.getIntValue(4, 0);
                    break;
                }
                // Short replies derive softwareFlags from bit 0 plus bits 4 and 5 of
                // hardwareFlags. Example: hardwareFlags 0x35 gives 1 | 0x30 = 0x31.
                pendingParam.softwareFlags = 1 | pendingParam.hardwareFlags & 0x30;
                break;

            case 0x42:
                pendingParam.gapType = packet.getFirstByte() & 0xff;
                break;

            case 0x43:
                pendingParam.printDensity = packet.getFirstByte() & 0xff;
                break;

            case 0x44:
                pendingParam.printSpeed = packet.getFirstByte() & 0xff;
                break;

            case 0x45:
                pendingParam.gapLength = packet.getCompactShort();
                break;

            case 0x47:
                pendingParam.motorMode = packet.getFirstByte() & 0xff;
                break;

            case 0x48:
                pendingParam.autoPowerOffMins = packet.getCompactShort();
                break;

            case 0x49:
                pendingParam.language = packet.getFirstByte() & 0xff;
                break;

            case 0x52:
                pendingParam.setSupportedGapTypes(packet.getUnsignedBytes());
                break;

            case 0x57:
                pendingParam.setSupportedMotorModes(packet.getUnsignedBytes());
                break;

            case 0x59:
                pendingParam.setSupportedLanguages(packet.getUnsignedBytes());
                break;

            case 0x70:
                lastCommand = packet.getFirstByte();
                break;

            case 0x71:
                pendingParam.printerDPI = packet.getShort();
                break;

            case 0x72:
                pendingParam.printerWidth = packet.getShort();
                break;

            case 0x75:
                pendingParam.manufacturer = packet.getString();
                break;

            case 0x77: {
                // 缓冲区大小，单位为500字节
                bufferedBytes = packet.getCompactShort() * 500;
                // Nonzero payload bytes 1 or 2 are only logged; the size is used anyway.
                if (LOG.isErrorEnabled() && (packet.length() >= 2 && packet.payload[1] != 0
                        || packet.length() >= 3 && packet.payload[2] != 0)) {
                    LOG.error("CMD_BUFFER_SIZE with ERROR: " + HexUtils.toHexString(packet.payload));
                }
                sendEmpty(268435456);
                return;
            }

            case 0x78:
                pendingParam.deviceType = packet.getFirstByte() & 0xff;
                break;

            case 0x79:
                // Each 0x79 reply fills the field chosen by settingsPhase and advances it; past
                // phase 3 the reply is only passed on.
                switch (settingsPhase) {
                    case 1:
                        pendingParam.deviceName = packet.getString();
                        settingsPhase++;
                        sendObject(536870912, packet);
                        return;

                    case 2:
                        pendingParam.seriesName = packet.getString();
                        pendingParam.seriesName = StringUtils.trim(pendingParam.seriesName);
                        settingsPhase++;
                        sendObject(536870912, packet);
                        return;

                    case 3:
                        pendingParam.devIntName = packet.getString();
                        pendingParam.devIntName = StringUtils.trim(pendingParam.devIntName);
                        settingsPhase++;
                        sendObject(536870912, packet);
                        return;

                    default:
                        sendObject(536870912, packet);
                        return;
                }

            case 0x7A: {
                // The version byte is shown in hex with a dot after the first digit. Example: the
                // hex text "25" becomes "2.5".
                String version = IntValue.toHexString(packet.getFirstByte(), true);
                pendingParam.deviceVersion = version.substring(0, 1) + "." + version.substring(1);
                break;
            }

            case 0x7C:
                pendingParam.softwareVersion = packet.getString();
                break;

            case 0x7D:
                parseStatusReport(packet);
                break;

            default:
                break;
        }

        sendObject(536870912, packet);
    }

    protected static void noOperation() {
    }

    /**
     * A closed stream of the current reader closes the channel, which posts the channel-loss
     * event; readers of older sockets are ignored.
     */
    protected final void onPacketReaderClosed(PackageReader reader) {
        if (isCurrentReader(reader)) {
            closeChannel();
        }
    }

    protected final void onPacketReceived(PackageReader reader, DataPacket packet) {
        if (isCurrentReader(reader)) {
            handlePacket(packet);
        }
    }

    /**
     * Errors reported by the reader lead to no action.
     */
    protected final void onPacketError(PackageReader reader, String error) {
        isCurrentReader(reader);
    }

    /**
     * Sends the whole buffer through the BLE link when one exists, and otherwise writes and
     * flushes the SPP stream. An IOException gives false.
     */
    private boolean writePackage(DataBuffer packet) {
        try {
            if (LOG.isVerboseEnabled()) {
                LOG.debug("DzPrinter.writePackage start writeSize:" + packet.getSize());
            }
            if (bluetoothConnection != null) {
                if (!bluetoothConnection.write(packet.data, 0, packet.getSize())) {
                    return false;
                }
            } else {
                outputStream.write(packet.data, 0, packet.getSize());
                outputStream.flush();
            }
            if (LOG.isVerboseEnabled()) {
                LOG.debug("DzPrinter.writePackage end");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 请求标签机参数：flags的第0位请求基本参数，第1位请求扩展参数，最后请求缓冲区大小。
     */
    private boolean requestPrinterParams(int flags) {
        // Builds one packet of request bytes: bit 0 of flags asks for the basic fields, bit 1 for
        // names and extended flags. 0x77 always comes last, so the states take its buffer-size
        // reply (event 268435456) as the end of the batch.
        DataBuffer packet = new DataBuffer();

        if ((flags & 1) != 0) {
            if (!packet.writeByte((byte) 0x78)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x79)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x7A)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x7C)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x7D)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x71)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x72)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x75)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x43)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x44)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x42)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x45)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x47)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x48)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x49)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x52)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x57)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x59)) {
                return false;
            }
        }

        if ((flags & 2) != 0) {
            if (!packet.writeBytePair((byte) 0x79, (byte) 0x53)) {
                return false;
            }
            if (!packet.writeBytePair((byte) 0x79, (byte) 0x44)) {
                return false;
            }
            if (!packet.writeBytePair((byte) 0x80, (byte) 0x7F)) {
                return false;
            }
            if (!packet.writeByte((byte) 0x83)) {
                return false;
            }
            if (!packet.writeBytePair((byte) 0x84, (byte) 0x00)) {
                return false;
            }
            if (!packet.writeBytePair((byte) 0x80, (byte) 0x00)) {
                return false;
            }
        }

        if (!packet.writeByte((byte) 0x77)) {
            return false;
        }

        // Sets the first 0x79 phase: 1 when the device name was requested, 2 when only the
        // extended names were.
        if ((flags & 1) != 0) {
            settingsPhase = 1;
        } else if ((flags & 2) != 0) {
            settingsPhase = 2;
        } else {
            settingsPhase = 0;
        }

        return writePackage(packet);
    }

    /**
     * 请求标签机缓冲区大小。
     */
    private boolean requestBufferSize() {
        DataBuffer packet = new DataBuffer();
        if (!packet.writeByte((byte) 0x77)) {
            return false;
        }
        return writePackage(packet);
    }

    /**
     * 请求打印状态和缓冲区大小。
     */
    private boolean requestPrintStatus(boolean skipBuffer) {
        // lastCommand is preset to 0x14 (20), so a missing 0x70 reply reads as busy and the print
        // states poll again.
        lastCommand = 0x14;
        DataBuffer packet = new DataBuffer();
        if (!packet.writeBytePair((byte) 0x70, (byte) 0x00)) {
            return false;
        }
        if (!packet.writeByte((byte) 0x77)) {
            return false;
        }
        return writePackage(packet);
    }

    private boolean isCurrentReader(PackageReader reader) {
        synchronized (lock) {
            return reader == packetReader;
        }
    }

    protected static int getNoFlags() {
        return 0;
    }

    /**
     * 配对及扫描状态机处理函数。
     */
    protected final int handleBondFsm(int state, int what, int arg, Object data) {
        // Return values follow the main machine's convention: 2 defers, 0 means not handled.
        switch (state) {
            case 16777216: {
                // 空闲状态
                switch (what) {
                    // A bond request is stored, and the adapter state 33554432 is entered with the
                    // bond state as its target. Discovery does the same with the scan state
                    // 134217728 and keeps the mode and callback.
                    case 65536:
                        if (data instanceof BondRequest) {
                            bondRequest = (BondRequest) data;
                            bondFsm.transitionTo(33554432, 50331648);
                            return 1;
                        }
                        return 4;
                    case 131072:
                        discoveryMode = arg;
                        pendingCallback = (IDzPrinter.IActionCallback) data;
                        bondFsm.transitionTo(33554432, 134217728);
                        return 1;
                    case 2130706673:
                        bondRequest = null;
                        bondFsm.scheduleRetry(10L);
                        break;
                    case 2130706674:
                        bondFsm.cancelRetry();
                        break;
                    case 2130706676:
                        // 983040 is 0xF0000: the idle timer re-posts deferred bond and discovery
                        // messages.
                        removePendingMessages(983040);
                        return 1;
                    default:
                        break;
                }
                return 0;
            }

            case 33554432: {
                // 打开蓝牙，成功后进入子状态
                switch (what) {
                    case 2:
                        // Cancels, and bond or discovery events arriving while the adapter comes
                        // up, are handled by the target state's code.
                        return handleBondFsm(bondFsm.stateMask, what, arg, data);
                    case 2097152:
                        bondFsm.sendEvent(bondFsm.stateMask);
                        return 1;
                    case 2130706673:
                        bondFsm.stateMask = arg;
                        bondFsm.scheduleRetry(10L);
                        break;
                    case 2130706674:
                        bondFsm.cancelTimeout();
                        bondFsm.cancelRetry();
                        // Exit with a progress result also runs the target's exit code, so that
                        // result is reported as bond or discovery progress.
                        if (data instanceof IDzPrinter.GeneralProgress) {
                            handleBondFsm(bondFsm.stateMask, 2130706674, arg, data);
                        }
                        break;
                    case 2130706675:
                        bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                        return 1;
                    case 2130706676: {
                        BluetoothAdapter adapter;
                        if ((adapter = BluetoothAdapter.getDefaultAdapter()) == null) {
                            bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                        } else {
                            // Running classic discovery is cancelled first. An enabled adapter
                            // moves straight to the target; otherwise the adapter is enabled and
                            // its STATE_ON event (2097152) continues within 15 s.
                            BluetoothUtils.cancelDiscovery();
                            if (adapter.isEnabled()) {
                                bondFsm.sendEvent(bondFsm.stateMask);
                            } else if (!adapter.enable()) {
                                bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                            } else {
                                bondFsm.scheduleTimeout(15000L);
                            }
                        }
                        return 1;
                    }
                    default:
                        if ((what & 0xf0000) == what) {
                            return handleBondFsm(bondFsm.stateMask, what, arg, data);
                        }
                        break;
                }
                return 0;
            }

            case 50331648: {
                // 配对状态
                switch (what) {
                    case 2:
                        // Only cancels with the bond bit (0x10000) end bonding, as Cancelled;
                        // other cancels are ignored.
                        if ((arg & 0x10000) != 0) {
                            break;
                        }
                        return 0;
                    case 65536:
                        if (data instanceof BondRequest) {
                            // A repeated request for the same address is absorbed. One for another
                            // address cancels this bond and is deferred.
                            if (((BondRequest) data).address.equals(bondRequest.address)) {
                                return 1;
                            }
                            bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                            return 2;
                        }
                        return 4;
                    // Adapter turning on is ignored, while turning off ends bonding as Cancelled.
                    case 1048576:
                        return 1;
                    case 3145728:
                        break;
                    case 4194304:
                        if (data instanceof BluetoothDevice) {
                            BluetoothDevice device = (BluetoothDevice) data;
                            if (bondRequest.address.equals(device.getAddress())) {
                                return 1;
                            }
                        }
                        return 0;
                    case 5242880:
                        if (data instanceof BluetoothDevice) {
                            BluetoothDevice device = (BluetoothDevice) data;
                            if (bondRequest.address.equals(device.getAddress())) {
                                // The bonded event ends the state 100 ms later with Success and
                                // arg 1.
                                postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        bondFsm.transitionTo(16777216, 1, IDzPrinter.GeneralProgress.Success);
                                    }
                                }, 100L);
                                return 1;
                            }
                        }
                        return 0;
                    case 6291456:
                        if (data instanceof BluetoothDevice) {
                            BluetoothDevice device = (BluetoothDevice) data;
                            if (bondRequest.address.equals(device.getAddress())) {
                                bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                return 1;
                            }
                        }
                        return 0;
                    case 7340032:
                        // 配对请求，设置配对码
                        if (data instanceof BluetoothDevice) {
                            final BluetoothDevice device = (BluetoothDevice) data;
                            if (bondRequest.address.equals(device.getAddress())) {
                                // The PIN is set 100 ms after the pairing request, and only for
                                // the device being bonded.
                                postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        BluetoothUtils.setPin(device, bondRequest.pinCode);
                                    }
                                }, 100L);
                                return 1;
                            }
                        }
                        return 0;
                    case 2130706673:
                        bondFsm.scheduleRetry(10L);
                        return 0;
                    case 2130706674:
                        bondFsm.cancelTimeout();
                        bondFsm.cancelRetry();
                        if (data instanceof IDzPrinter.GeneralProgress) {
                            IDzPrinter.GeneralProgress progress = (IDzPrinter.GeneralProgress) data;
                            // On exit with a result the application hears the bond progress, and
                            // the main machine gets event 5242880 with arg 1 for success and 0
                            // otherwise.
                            onBondProgress(bondRequest.address, progress);
                            mainFsm.postEvent(5242880, arg, data);
                        }
                        return 0;
                    case 2130706675:
                        bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                        return 1;
                    case 2130706676: {
                        BluetoothAdapter adapter;
                        if ((adapter = BluetoothAdapter.getDefaultAdapter()) == null) {
                            bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                        } else {
                            BluetoothDevice device;
                            if ((device = BluetoothUtils.getRemoteDeviceByAdapter(adapter, bondRequest.address.macAddress)) == null) {
                                bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                            } else {
                                // An already bonded device finishes at once with Success2, and a
                                // bond in progress just waits. Otherwise createBond starts one and
                                // Start is reported. Either wait is limited to 60 s.
                                switch (device.getBondState()) {
                                    case BluetoothDevice.BOND_BONDING:
                                        break;
                                    case BluetoothDevice.BOND_BONDED:
                                        bondFsm.transitionTo(16777216, 1, IDzPrinter.GeneralProgress.Success2);
                                        return 1;
                                    default:
                                        if (!BluetoothUtils.createBond(device)) {
                                            bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                            return 1;
                                        }
                                        onBondProgress(bondRequest.address, IDzPrinter.GeneralProgress.Start);
                                        break;
                                }
                                bondFsm.scheduleTimeout(60000L);
                            }
                        }
                        return 1;
                    }
                    default:
                        if ((what & 0xf0000) == what) {
                            bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                            return 2;
                        }
                        return 0;
                }
                bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                return 1;
            }

            case 134217728: {
                // 扫描状态，双模扫描时在BLE扫描和经典扫描之间轮换
                switch (what) {
                    case 2:
                        // Cancels with bits 0x20000 or 0x40000 end the scan as Cancelled; other
                        // cancels are ignored.
                        if ((arg & 0x60000) != 0) {
                            break;
                        }
                        return 0;
                    case 131072:
                        return 1;
                    case 3145728:
                        break;
                    // Event 1073741824 starts the alternation once: from phase 0 it moves to phase
                    // 1 after 1 ms.
                    case 1073741824:
                        if (bondFsm.stateMask == 0) {
                            bondFsm.stateMask = 1;
                            bondFsm.scheduleRetry(1L);
                        }
                        return 1;
                    case 2130706673:
                        actionCallback = pendingCallback;
                        pendingCallback = null;
                        bondFsm.stateMask = 0;
                        bondFsm.scheduleRetry(10L);
                        return 0;
                    case 2130706674:
                        bondFsm.cancelTimeout();
                        bondFsm.cancelRetry();
                        // Exit stops both scan kinds and reports any result to the discovery and
                        // action callbacks.
                        stopDiscovery(true);
                        stopDiscovery(false);
                        if (data instanceof IDzPrinter.GeneralProgress) {
                            IDzPrinter.GeneralProgress progress = (IDzPrinter.GeneralProgress) data;
                            onDeviceDiscovery(progress, null);
                            notifyProgress(progress, null);
                        }
                        actionCallback = null;
                        return 0;
                    case 2130706675:
                        bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                        return 1;
                    case 2130706676:
                        // Phase 0 starts the first scan, with a 60 s limit for the whole scan.
                        // Later phases rotate: 1 stops BLE and waits 50 ms, 2 starts classic for 5
                        // s, 3 stops it and waits 50 ms, 4 starts BLE for 2 s, then back to 1.
                        switch (bondFsm.stateMask) {
                            case 0:
                                if (startDiscovery((discoveryMode & 3) != 1)) {
                                    onDeviceDiscovery(IDzPrinter.GeneralProgress.Start, null);
                                    notifyProgress(IDzPrinter.GeneralProgress.Start, null);
                                    bondFsm.scheduleTimeout(60000L);
                                    break;
                                }
                                bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                break;
                            case 1:
                                stopDiscovery(true);
                                bondFsm.stateMask = 2;
                                bondFsm.scheduleRetry(50L);
                                break;
                            case 2:
                                startDiscovery(false);
                                bondFsm.stateMask = 3;
                                bondFsm.scheduleRetry(5000L);
                                break;
                            case 3:
                                stopDiscovery(false);
                                bondFsm.stateMask = 4;
                                bondFsm.scheduleRetry(50L);
                                break;
                            case 4:
                                startDiscovery(true);
                                bondFsm.stateMask = 1;
                                bondFsm.scheduleRetry(2000L);
                                break;
                            default:
                                break;
                        }
                        return 1;
                    default:
                        if ((what & 0xf0000) == what) {
                            bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                            return 2;
                        }
                        return 0;
                }
                bondFsm.transitionTo(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                return 1;
            }

            default:
                return 0;
        }
    }

    /**
     * 从蓝牙广播意图中读取信号强度，无效时返回null。
     */
    public static Integer getRssi(Intent intent) {
        // Returns the RSSI extra only when it is negative. Zero or positive values, including the
        // 0 that getShort gives for a missing extra, give null, and any exception also gives null.
        try {
            short rssi;
            if ((rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI)) >= 0) {
                return null;
            }
            return (int) rssi;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 开始扫描。
     *
     * @param le - true表示BLE扫描，false表示经典蓝牙扫描。
     */
    private boolean startDiscovery(boolean le) {
        // BLE results pass through createDiscoveredPrinterFromDevice and are reported as Info.
        // While a BLE scan runs, the BLE link gets requestWriteFinish(true), which stopDiscovery
        // reverses.
        if (le) {
            try {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        IDzPrinter2.DiscoveriedPrinter printer = createDiscoveredPrinterFromDevice(device, rssi);
                        if (printer != null) {
                            onDeviceDiscovery(IDzPrinter.GeneralProgress.Info, printer);
                        }
                    }
                };
                if (!BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback)) {
                    return false;
                }
                if (bluetoothConnection != null) {
                    bluetoothConnection.requestWriteFinish(true);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            // Classic results arrive through ACTION_FOUND and ACTION_NAME_CHANGED. The receiver is
            // registered before discovery starts, and stopDiscovery, run on exit of the scan
            // state, unregisters it.
            discoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }
                    IDzPrinter2.DiscoveriedPrinter printer = createDiscoveredPrinterFromDevice(device, getRssi(intent));
                    if (printer != null) {
                        onDeviceDiscovery(IDzPrinter.GeneralProgress.Info, printer);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            context.registerReceiver(discoveryReceiver, filter);
            if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 停止扫描。
     *
     * @param le - true表示BLE扫描，false表示经典蓝牙扫描。
     */
    private void stopDiscovery(boolean le) {
        // The BLE branch always clears leScanCallback; the classic branch does nothing unless a
        // receiver is registered.
        if (le) {
            if (bluetoothConnection != null) {
                bluetoothConnection.requestWriteFinish(false);
            }
            try {
                if (leScanCallback != null) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            leScanCallback = null;
            return;
        }
        if (discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
            BluetoothUtils.cancelDiscovery();
        }
    }

    /**
     * 当前配对的是否为正在连接的标签机。
     */
    private boolean isBondingCurrentPrinter() {
        // True only when the printer being connected is the one in the current bond request.
        synchronized (lock) {
            if (printerAddress == null) {
                return false;
            }
            if (bondRequest == null) {
                return false;
            }
            return printerAddress.equals(bondRequest.address);
        }
    }

    @Override
    public final boolean isRunning() {
        synchronized (lock) {
            // super.handler is WorkThread's field, not the visibility handler declared in this
            // class; fini clears the context.
            return context != null && super.handler != null;
        }
    }

    private void acquireWakeLock() {
        synchronized (lock) {
            if (wakeLock == null) {
                try {
                    // A lock already held is kept and its pending delayed release is cancelled, so
                    // back-to-back actions share one lock. Errors while creating or acquiring are
                    // only printed.
                    wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(536870922, LOG.tag);
                    wakeLock.acquire();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (releaseWakeLockTask != null) {
                removeCallback(releaseWakeLockTask);
                releaseWakeLockTask = null;
            }
        }
    }

    /**
     * 释放唤醒锁，非立即释放时延时15秒释放。
     */
    protected final void releaseWakeLock(boolean now) {
        // An immediate release drops the lock and the task. Otherwise the release is rescheduled
        // 15 s ahead, so each action that ends restarts the delay.
        synchronized (lock) {
            if (wakeLock != null) {
                if (releaseWakeLockTask != null) {
                    removeCallback(releaseWakeLockTask);
                }
                if (now) {
                    wakeLock.release();
                    wakeLock = null;
                    releaseWakeLockTask = null;
                } else {
                    if (releaseWakeLockTask == null) {
                        releaseWakeLockTask = new Runnable() {
                            @Override
                            public final void run() {
                                DzPrinter.this.releaseWakeLock(true);
                            }
                        };
                    }
                    postDelayed(releaseWakeLockTask, 15000L);
                }
            }
        }
    }

    /**
     * 通知当前动作的回调对象，除 Start 和 Info 以外的进度通知后清除回调对象。
     */
    protected final void notifyProgress(IDzPrinter.GeneralProgress progress, Object data) {
        // Example: Start and Info keep the callback; a later Success is delivered and clears it,
        // so a Failed from a state's exit is then not delivered.
        if (actionCallback != null) {
            actionCallback.onProgress(progress, data);
            switch (getProgressMap()[progress.ordinal()]) {
                case 1: // Start
                case 7: // Info
                    return;
                default:
                    actionCallback = null;
                    break;
            }
        }
    }

    /**
     * Connected2 stores Connected but always notifies, so a connect to the same printer gets a
     * fresh Connected callback; other states notify only on change. No callback is sent while
     * printerAddress is null.
     */
    private void setPrinterState(IDzPrinter.PrinterState state) {
        IDzPrinter.PrinterAddress address = null;
        synchronized (lock) {
            if (state == IDzPrinter.PrinterState.Connected2) {
                printerState = IDzPrinter.PrinterState.Connected;
                address = printerAddress;
            } else if (printerState != state) {
                printerState = state;
                address = printerAddress;
            }
        }
        if (address != null) {
            onStateChange(address, state);
        }
    }

    /**
     * 重新投递符合掩码的等待消息，返回投递的消息数。
     */
    private int removePendingMessages(int mask) {
        // Example: with [print A, print B] kept, B is sent to the front first and A in front of
        // it, so A is handled before B.
        if (pendingMessages == null) {
            return 0;
        }
        int count = 0;
        // Walking from the end keeps the remaining indexes valid while removing; each matching
        // message goes to the front of the queue, so they run in the order they were kept.
        for (int i = pendingMessages.size() - 1; i >= 0; i--) {
            Message msg = pendingMessages.get(i);
            if ((msg.what & mask) != 0) {
                pendingMessages.remove(i);
                sendMessageAtFront(msg);
                count++;
            }
        }
        // An empty list is dropped, so the null checks short-circuit next time.
        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }
        return count;
    }

    /**
     * 取消符合掩码的等待消息。
     */
    private void resetChannelPending(int mask) {
        // Cancels each kept message whose code shares a bit with mask, telling its callbacks
        // through cancelMessage.
        if (pendingMessages == null) {
            return;
        }
        for (int i = pendingMessages.size() - 1; i >= 0; i--) {
            Message msg = pendingMessages.get(i);
            if ((msg.what & mask) != 0) {
                pendingMessages.remove(i);
                cancelMessage(msg);
            }
        }
        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }
    }

    /**
     * Built once per table. A constant missing at run time raises NoSuchFieldError, which is
     * skipped and leaves 0; every switch over these tables treats 0 as the default case.
     */
    private static int[] getAddressTypeMap() {
        int[] map = addressTypeMap;
        if (map != null) {
            return map;
        }
        map = new int[IDzPrinter.AddressType.values().length];
        try {
            map[IDzPrinter.AddressType.BLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.AddressType.DUAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.AddressType.SPP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.AddressType.WiFi.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        addressTypeMap = map;
        return map;
    }

    private static int[] getPrinterStateMap() {
        int[] map = printerStateMap;
        if (map != null) {
            return map;
        }
        map = new int[IDzPrinter.PrinterState.values().length];
        try {
            map[IDzPrinter.PrinterState.Connected.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.PrinterState.Connected2.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.PrinterState.Connecting.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.PrinterState.Disconnected.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.PrinterState.Printing.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.PrinterState.Working.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        printerStateMap = map;
        return map;
    }

    private static int[] getProgressMap() {
        int[] map = progressMap;
        if (map != null) {
            return map;
        }
        map = new int[IDzPrinter.GeneralProgress.values().length];
        try {
            map[IDzPrinter.GeneralProgress.Cancelled.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.GeneralProgress.Failed.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.GeneralProgress.Info.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.GeneralProgress.Start.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.GeneralProgress.Success.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.GeneralProgress.Success2.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[IDzPrinter.GeneralProgress.Timeout.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        progressMap = map;
        return map;
    }

    private static int[] getBondTypeMap() {
        int[] map = bondTypeMap;
        if (map != null) {
            return map;
        }
        map = new int[BluetoothUtils.ConnectionType.values().length];
        try {
            map[BluetoothUtils.ConnectionType.BLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[BluetoothUtils.ConnectionType.Dual.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[BluetoothUtils.ConnectionType.LSPP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[BluetoothUtils.ConnectionType.None.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[BluetoothUtils.ConnectionType.SPP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        bondTypeMap = map;
        return map;
    }

    /**
     * Adds the transport chosen by createConnectRequest; data holds the normalized address.
     */
    public static final class ConnectRequest extends ActionRequest {
        public final IDzPrinter.AddressType addressType;

        protected ConnectRequest(IDzPrinter.AddressType addressType, IDzPrinter.PrinterAddress address,
                IDzPrinter.IActionCallback callback) {
            super(address, callback);
            this.addressType = addressType;
        }
    }

    /**
     * Base of the queued requests: data is what progress callbacks receive, and callback is the
     * per-action listener that cancelMessage and the failing states tell about Cancelled or
     * Failed.
     */
    public static class ActionRequest {
        public final Object data;
        public final IDzPrinter.IActionCallback callback;

        protected ActionRequest(Object data, IDzPrinter.IActionCallback callback) {
            this.data = data;
            this.callback = callback;
        }
    }

    /**
     * bundle may be null; the print then uses one copy.
     */
    public static final class PrintRequest extends ActionRequest {
        public final Bundle bundle;

        public PrintRequest(Bitmap data, Bundle bundle, IDzPrinter.IActionCallback callback) {
            super(data, callback);
            this.bundle = bundle;
        }

        public PrintRequest(DataPackageProvider data, Bundle bundle, IDzPrinter.IActionCallback callback) {
            super(data, callback);
            this.bundle = bundle;
        }
    }

    public static final class DataRequest extends ActionRequest {
        public DataRequest(DataBuffer.ChunkList data, IDzPrinter.IActionCallback callback) {
            super(data, callback);
        }
    }

    /**
     * data is the settings Bundle read by the set-parameter state.
     */
    public static final class ParamRequest extends ActionRequest {
        protected ParamRequest(Bundle data, IDzPrinter.IActionCallback callback) {
            super(data, callback);
        }
    }

    /**
     * An inner, non-static class, so each instance refers to its DzPrinter; the address is always
     * typed SPP.
     */
    public final class BondRequest {
        public final IDzPrinter.PrinterAddress address;
        public final String pinCode;

        public BondRequest(String macAddress, String pincode) {
            this(new IDzPrinter.PrinterAddress(macAddress, IDzPrinter.AddressType.SPP), pincode);
        }

        private BondRequest(IDzPrinter.PrinterAddress address, String pincode) {
            // An empty PIN is replaced by "0000" as well as a null one.
            if (pincode == null || pincode.isEmpty()) {
                pincode = "0000";
            }
            this.address = address;
            this.pinCode = pincode;
        }
    }
}
