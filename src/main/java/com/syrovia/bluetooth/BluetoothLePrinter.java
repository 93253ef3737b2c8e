/*
 * Runs a Bluetooth LE printer link as a state machine built on MiniFsm. Connecting goes through
 * several steps in order: open the GATT connection, discover services, choose a custom service
 * that has a write-without-response characteristic and a notify characteristic, enable the notify
 * descriptors, then negotiate the MTU. After that the machine listens for printer data and sends
 * writes in chunks no larger than mtuSize. GattCallback receives platform callbacks, drops those
 * from any gatt that is no longer current, and reposts the rest as events through postRunnable.
 * connectGatt and close are posted to the main thread. device, gatt, listener and the write
 * buffers are shared between caller threads and the handlers, and are guarded by
 * synchronized(this).
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syrovia.common.HexUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.DzApplication;
import com.syrovia.common.Logger;
import com.syrovia.common.MiniFsm;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PackageReader;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.MainThreadHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class BluetoothLePrinter extends MiniFsm {
    public static final Logger LOGGER = Logger.getLogger("Printer.BluetoothBLE");
    // 通知开关使用的标准描述符
    private static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    protected final Context context;

    /**
     * connect and disconnect write device and gatt under synchronized(this); isCurrentGatt reads
     * gatt under the same lock.
     */
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;

    public BluetoothLePrinter(Context context) {
        super("DzPrinter.BluetoothBLE");
        if (context == null) {
            context = DzApplication.getContext();
        }
        this.context = context;
        // The machine starts in STATE_DISCONNECT, whose create handler calls disconnect(); with no
        // gatt yet, that call does nothing.
        sendEvent(STATE_DISCONNECT);
    }

    /**
     * Called with Connecting, Connected2, Connected and Disconnected as the link advances;
     * Disconnected carries the device of the connection being closed.
     */
    protected abstract void onStateChanged(BluetoothDevice device, IDzPrinter.PrinterState state);

    protected abstract void onData(DataPacket data);

    protected abstract void onText(String text);

    protected abstract void onWriteDone(boolean result);

    /**
     * Receives only negative RSSI readings, taken while in STATE_READ_RSSI.
     */
    protected abstract void cancelDelayed(int rssi);

    /**
     * A true result means only that the attempt was queued, not that the link is up; the outcome
     * arrives later through onStateChanged. If getRemoteDevice rejects the address by throwing,
     * the catch below returns false.
     */
    public final boolean connect(String address) {
        // check address
        if (TextUtils.isEmpty(address))
            return false;
        // check if support Ble
        if (!DzApplication.supportsBluetoothLe())
            return false;

        ensureHandler();
        // 先断开之前的连接
        disconnect();

        try {
            // get BluetoothDevice
            final BluetoothDevice device;
            if ((device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)) == null) {
                return false;
            }
            // connectGatt
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public final void run() {
                    // post 到主线程后，才真正连接
                    final BluetoothGatt gatt = device.connectGatt(context, false, new GattCallback());
                    // 抛到自己的线程
                    postRunnable(new Runnable() {
                        @Override
                        public final void run() {
                            // Until gatt is stored here, GattCallback events for it fail
                            // isCurrentGatt and are dropped. mtuSize goes back to 20 because a new
                            // link starts with no MTU exchange yet.
                            if (gatt == null) {
                                sendEvent(STATE_DISCONNECT);
                                onStateChanged(device, IDzPrinter.PrinterState.Disconnected);
                            } else {
                                synchronized (BluetoothLePrinter.this) {
                                    BluetoothLePrinter.this.device = device;
                                    BluetoothLePrinter.this.gatt = gatt;
                                    mtuSize = 20;
                                }
                                // 从断开状态到连接中
                                sendEvent(STATE_CONNECTING);
                            }
                        }
                    });
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // 主动断开连接
    public final void disconnect() {
        // Does nothing when no gatt is held, and then no Disconnected is reported. The fields are
        // cleared under the lock before close(), so isCurrentGatt rejects any callback still
        // pending from this gatt, and the chosen service and characteristics are forgotten until
        // chooseService2 runs again.
        if (gatt != null) {
            // 保存引用，到主线程执行 close() 之用
            final BluetoothDevice previousDevice = device;
            final BluetoothGatt previousGatt = gatt;

            synchronized (this) {
                device = null;
                gatt = null;
                mBluetoothGattService = null;
                mWriteCharacteristic = null;
                mNotifyCharacteristic = null;
            }

            // Bluetooth API 在主线程调用
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // A failure in close() is caught, so the disconnected state and the
                        // Disconnected report still follow.
                        previousGatt.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    postRunnable(new Runnable() {
                        @Override
                        public final void run() {
                            sendEvent(STATE_DISCONNECT);
                            onStateChanged(previousDevice, IDzPrinter.PrinterState.Disconnected);
                        }
                    });
                }
            });
        }
    }

    private boolean hasListener() {
        // 只有在监听状态下才存在 listener
        boolean hasListener;
        synchronized (this) {
            // listener is non-null only between the create and destroy of STATE_LISTENING, so
            // write and requestWriteFinish use it as their connected test.
            hasListener = listener != null;
        }
        return hasListener;
    }

    // write，异步实现；数据总是从第 0 个字节开始写
    public final boolean write(byte[] bytes, int offset, int count) {
        // A null array, a count of zero or less, or a count larger than the array returns false.
        // At most two requests are held: one in flight in writeBuffer and one parked in
        // pendingBuffer; a third returns false. Example: a write of 100 bytes made while 50 are
        // still in flight is parked and returns true, and getStateMask picks it up once the 50 are
        // sent.
        if (bytes == null || count <= 0) {
            return false;
        } else if (count > bytes.length) {
            return false;
        }
        // 检查是否连接
        if (!hasListener())
            return false;
        synchronized (this) {
            // A non-null writeBuffer means a request is still being sent; finishWrite and the
            // destroy of the writing state clear it.
            if (writeBuffer != null) {
                // 还在处理上一个请求的情况下，只能缓存一个请求
                if (pendingBuffer != null) {
                    return false;
                }
                pendingBuffer = bytes;
                pendingOffset = 0;
                pendingLength = count;

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("BluetoothBLE.write(" + count + ") is pending successfully");

                return true;
            }
            writeBuffer = bytes;
            writeOffset = 0;
            writeRemaining = count;
        }

        // In this file only onIdleState handles MESSAGE_SUBMIT_WRITE, returning 1 and moving to
        // STATE_PENDDING. When dispatchEvent returns 0, the request is dropped by clearing
        // writeBuffer.
        if (dispatchEvent(BluetoothLePrinter.MESSAGE_SUBMIT_WRITE, 0, null) == 0) {
            // 提交失败
            writeBuffer = null;
            return false;
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("BluetoothBLE.write(" + count + ") is submitted successfully");

        return true;
    }

    // 非 0 时从空闲进入 RSSI 读取状态，0 时从 RSSI 读取状态回到空闲
    public final boolean requestWriteFinish(boolean success) {
        // 检查是否连接
        if (!hasListener())
            return false;

        // Returns dispatchEvent's result as a boolean; onIdleState and onRssiState are the only
        // handlers of MESSAGE_FINISH_WRITE.
        if (dispatchEvent(BluetoothLePrinter.MESSAGE_FINISH_WRITE, success ? 1 : 0, null) != 0)
            return true;
        else
            return false;
    }

    /**
     * Each callback checks isCurrentGatt twice. The first check, on the callback thread, skips
     * stale connections before logging. The second, inside the posted runnable, is needed because
     * connect or disconnect may replace gatt before the runnable runs.
     */
    public final class GattCallback extends BluetoothGattCallback {
        private BluetoothLePrinter owner = BluetoothLePrinter.this;

        protected GattCallback() {
        }

        @Override // 处理连接，断开状态的变换
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (owner.isCurrentGatt(gatt)) {
                if (LOGGER.isInfoEnabled())
                    LOGGER.info("MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")");
                // 抛到框架线程
                owner.postRunnable(new Runnable() {
                    @Override
                    public final void run() {
                        if (owner.isCurrentGatt(gatt)) {
                            // A successful status is always dispatched. A failed status, or
                            // STATE_DISCONNECTED, also calls disconnect(), which closes the gatt
                            // and reports Disconnected.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                owner.dispatchEvent(EVENT_CONNECT_STATE, newState);
                                if (newState != BluetoothProfile.STATE_DISCONNECTED)
                                    return;
                            }
                            // 否则断开
                            owner.disconnect();
                        }
                    }
                });
            }
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOGGER.isInfoEnabled())
                    LOGGER.info("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")");
                // 抛到框架线程
                owner.postRunnable(new Runnable() {
                    @Override
                    public final void run() {
                        if (owner.isCurrentGatt(gatt)) {
                            owner.dispatchEvent(EVENT_SERVICES_DISCOVERED, status);
                        }
                    }
                });
            }
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOGGER.isInfoEnabled())
                    LOGGER.info("MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")");
                // 抛到框架线程
                owner.postRunnable(new Runnable() {
                    @Override
                    public final void run() {
                        if (owner.isCurrentGatt(gatt)) {
                            owner.dispatchEvent(EVENT_DESCRIPTOR_WRITE, status);
                        }
                    }
                });
            }
        }

        @Override
        public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOGGER.isInfoEnabled())
                    LOGGER.info("MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")");
                // 抛到框架线程
                owner.postRunnable(new Runnable() {
                    @Override
                    public final void run() {
                        if (owner.isCurrentGatt(gatt)) {
                            // The status is passed as arg and the reading as boxed event data;
                            // onRssiState checks both.
                            owner.dispatchEvent(EVENT_RSSI, status, Integer.valueOf(rssi));
                        }
                    }
                });
            }
        }

        // MTU 协商结果：成功时每个数据包可以多写 mtu - 3 个字节
        @Override
        public final void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOGGER.isInfoEnabled())
                    LOGGER.info("MyBluetoothGattCallback.onMtuChanged(" + gatt.getDevice() + ", " + mtu + ", " + status + ")");
                // 抛到框架线程
                owner.postRunnable(new Runnable() {
                    @Override
                    public final void run() {
                        if (owner.isCurrentGatt(gatt)) {
                            // Example: a negotiated mtu of 153 gives an mtuSize of 150, so a
                            // 400-byte write goes out as chunks of 150, 150 and 100. On failure
                            // mtuSize keeps its earlier value, which is 20 right after connect.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                owner.mtuSize = mtu - 3;
                            }
                            owner.dispatchEvent(EVENT_MTU, status);
                        }
                    }
                });
            }
        }

        // 写数据的回调状态
        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (owner.isCurrentGatt(gatt)) {
                if (LOGGER.isVerboseEnabled())
                    LOGGER.verbose("MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")");
                // 抛到框架线程
                owner.postRunnable(new Runnable() {
                    @Override
                    public final void run() {
                        if (owner.isCurrentGatt(gatt)) {
                            owner.dispatchEvent(EVENT_CHARACTERISTIC_WRITE, status);
                        }
                    }
                });
            }
        }

        // 打印机返回数据的回调
        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (owner.isCurrentGatt(gatt)) {
                // 返回的数据
                final byte[] value = characteristic.getValue();
                // Null or empty notifications are dropped here and never reach the listener.
                if (value != null && value.length > 0) {
                    if (LOGGER.isVerboseEnabled())
                        LOGGER.verbose("MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + value.length + ")");
                    // 抛到框架线程
                    owner.postRunnable(new Runnable() {
                        @Override
                        public final void run() {
                            if (owner.isCurrentGatt(gatt)) {
                                // The array goes as event data to onListenerState, which feeds it
                                // to the PackageReader.
                                owner.dispatchEvent(EVENT_CHARACTERISTIC_CHANGED, 0, value);
                            }
                        }
                    });
                }
            }
        }
    }

    // 确定好服务
    private boolean chooseService2(List<BluetoothGattService> list) {
        // 检查参数和初始状态
        if (list == null || list.size() <= 0)
            return false;
        // gatt is needed below for setCharacteristicNotification.
        if (gatt == null)
            return false;

        // 跳过标准服务，选取自定义服务
        for (BluetoothGattService service : list) {
            String sUuid = StringUtils.toUpper(service.getUuid().toString());
            // These services are skipped: a UUID in the standard base form, one whose
            // StringUtils.segment(sUuid, 4, 4) is FFC0, and a short UUID from 1800 to 2AFF or
            // equal to FFC0. Example: 0000180A-0000-1000-8000-00805F9B34FB passes the first test
            // and is skipped.
            if ((sUuid.startsWith("0000") && sUuid.endsWith("-0000-1000-8000-00805F9B34FB")) || "FFC0".equals(StringUtils.segment(sUuid, 4, 4)) || (sUuid.length() <= 4 && (sUuid.compareTo("1800") >= 0 && sUuid.compareTo("2AFF") <= 0 || "FFC0".equals(sUuid)))) {
                // don't use
            } else {
                // 获取子特征，用于查 write without response(0x0004), notify(0x0010)
                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                if (gattCharacteristics == null || gattCharacteristics.size() <= 0) {
                    continue;
                }
                // 在子特征查 write without response(0x0004)
                BluetoothGattCharacteristic characteristic = null;
                for (BluetoothGattCharacteristic c : gattCharacteristics) {
                    // Only the first write-without-response characteristic of the service is used.
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        characteristic = c;
                        break;
                    }
                }
                // no Write characteristic
                if (characteristic == null) {
                    continue;
                }
                // 在子特征查notify(0x0010)
                BluetoothGattCharacteristic notiCharacteristic = null;
                // Notify characteristics are tried in turn. The first one on which
                // setCharacteristicNotification succeeds completes the choice; if none succeeds,
                // the outer loop moves on to the next service.
                for (BluetoothGattCharacteristic c : gattCharacteristics) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notiCharacteristic = c;
                        // 通过setCharacteristicNotification(characteristic,true);后才能收到通知
                        try {
                            if (gatt.setCharacteristicNotification(notiCharacteristic, true)) {
                                mBluetoothGattService = service;
                                mWriteCharacteristic = characteristic;
                                mNotifyCharacteristic = notiCharacteristic;
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("chooseService() success: "
                                            + "mBluetoothGattService = " + mBluetoothGattService.getUuid()
                                            + ", mWriteCharacteristic = " + mWriteCharacteristic.getUuid()
                                            + ", mNotifyCharacteristic = " + mNotifyCharacteristic.getUuid()
                                    );
                                }
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Returned when no service passes every check; onServicesState then moves to
        // STATE_DISCONNECT.
        return false;
    }

    @Override
    public final int handleStateEvent(int stage, int msg, int arg, Object data) {
        switch (stage) {
            case STATE_DISCONNECT:
                return onDisconnectState(msg);
            case STATE_CONNECTION:
                return onConnectingState(msg);
            case STATE_CONNECTING:
                return onConnectionState(msg, arg);
            case STATE_DISCOVER_SERVICES:
                return onServicesState(msg, arg);
            case STATE_INITIALIZING:
                return onInitializingState(msg);
            case STATE_REQUEST_MTU:
                return onMtuState(msg, arg);
            case STATE_LISTENING:
                return onListenerState(msg, data);
            case STATE_IDLE:
                return onIdleState(msg, arg);
            case STATE_READ_RSSI:
                return onRssiState(msg, arg, data);
            case STATE_WRITING:
                return onWritingState(msg, arg);
            case STATE_PENDDING:
                return getStateMask(msg);
            case STATE_WRITE_TIMEOUT:
                return onWriteTimeoutState(msg, arg);
            default:
                return 0;
        }
    }

    private int onDisconnectState(int msg) {
        switch (msg) {
            case EVENT_CREATE:
                // Entering the disconnected state closes any gatt still held, for example after a
                // timeout in one of the connecting steps.
                disconnect();
                break;
            default:
                break;
        }
        return 0;
    }

    // 整个连接过程的总超时
    private int onConnectingState(int msg) {
        // Uses the scheduleDelay and EVENT_GUARD_TIMEOUT pair, kept apart from the scheduleTimeout
        // and EVENT_TIMEOUT pair that the other connecting handlers use.
        switch (msg) {
            case EVENT_CREATE:
                onStateChanged(device, IDzPrinter.PrinterState.Connecting);
                scheduleDelay(10000L);
                break;
            case EVENT_DESTROY:
                cancelDelay();
                break;
            case EVENT_GUARD_TIMEOUT:
                sendEvent(STATE_DISCONNECT);
                return 1;
            default:
                break;
        }
        return 0;
    }

    private int onConnectionState(int msg, int arg) {
        switch (msg) {
            case EVENT_CONNECT_STATE:
                // 参数状态是连接才执行
                if (arg == BluetoothProfile.STATE_CONNECTED) {
                    // 蓝牙请求连接优先级
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // A failure to raise the connection priority is only logged; the
                            // connection goes on.
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // discoverServices
                    try {
                        if (gatt.discoverServices()) {
                            sendEvent(STATE_DISCOVER_SERVICES);
                            return 1;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Reached when discoverServices returns false or throws.
                    sendEvent(STATE_DISCONNECT);
                }
                return 1;
            case EVENT_CREATE:
                scheduleTimeout(10000L);
                break;
            case EVENT_DESTROY:
                cancelTimeout();
                break;
            case EVENT_TIMEOUT:
                sendEvent(STATE_DISCONNECT);
                return 1;
            default:
                break;
        }
        return 0;
    }

    private int onServicesState(int msg, int status) {
        switch (msg) {
            case EVENT_SERVICES_DISCOVERED:
                try {
                    // A failed discovery status and the lack of a usable service both lead to
                    // STATE_DISCONNECT.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (chooseService2(gatt.getServices())) {
                            sendEvent(STATE_INITIALIZING);
                            return 1;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                sendEvent(STATE_DISCONNECT);
                return 1;
            case EVENT_CREATE:
                // The 10-second timer bounds the wait for onServicesDiscovered.
                onStateChanged(device, IDzPrinter.PrinterState.Connected2);
                scheduleTimeout(10000L);
                break;
            case EVENT_DESTROY:
                cancelTimeout();
                break;
            case EVENT_TIMEOUT:
                sendEvent(STATE_DISCONNECT);
                return 1;
            default:
                break;
        }
        return 0;
    }

    // 逐个打开通知特征的描述符
    private int onInitializingState(int msg) {
        switch (msg) {
            case EVENT_DESCRIPTOR_WRITE:
            case EVENT_RETRY:
                // Handles one descriptor per event: each callback or retry removes the head of the
                // list, so each descriptor is written once. The status of onDescriptorWrite is not
                // checked; any callback moves on to the next descriptor.
                if (descriptors != null && !descriptors.isEmpty()) {
                    BluetoothGattDescriptor descriptor = descriptors.get(0);
                    // 使用了，删除，避免重复处理。
                    descriptors.remove(0);
                    try {
                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            // 等待状态回调，启动一个定时器，以免等不到。
                            if (gatt.writeDescriptor(descriptor)) {
                                // Each accepted write restarts the 3-second wait; if no callback
                                // arrives, EVENT_TIMEOUT disconnects.
                                scheduleTimeout(3000L);
                                return 1;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // 写失败，稍后处理下一个描述符
                    scheduleRetry(10L);
                } else {
                    // Once the list is empty, LOLLIPOP and later go on to MTU negotiation, since
                    // requestMtu needs that API level; older versions go straight to STATE_READY.
                    sendEvent((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? STATE_REQUEST_MTU : STATE_READY);
                }
                return 1;
            case EVENT_CREATE:
                // chooseService2 sets mNotifyCharacteristic before this state is entered. The
                // descriptors are copied into a LinkedList so the removals below change only the
                // copy.
                descriptors = mNotifyCharacteristic.getDescriptors();
                descriptors = new LinkedList<>(descriptors);
                // 标准描述符放在最前面
                BluetoothGattDescriptor descriptor = mNotifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                // The client configuration descriptor is removed and then inserted at the front,
                // so it is written first and appears only once.
                if (descriptor != null) {
                    descriptors.remove(descriptor);
                    descriptors.add(0, descriptor);
                }

                // 等待状态回调，启动一个定时器，以免等不到。
                scheduleTimeout(3000L);
                // The 10 ms retry starts the first write. The 3-second timeout is not restarted
                // when a write fails and is retried, so repeated refusals still end in a
                // disconnect.
                scheduleRetry(10L);
                break;
            case EVENT_DESTROY:
                descriptors = null;
                cancelTimeout();
                cancelRetry();
                break;
            case EVENT_TIMEOUT:
                sendEvent(STATE_DISCONNECT);
                return 1;
            default:
                break;
        }
        return 0;
    }

    private int onMtuState(int msg, int arg) {
        switch (msg) {
            case EVENT_MTU:
            case EVENT_TIMEOUT:
                // 成功或所有候选值都试过后，进入空闲状态；否则尝试下一个值
                if (msg == EVENT_MTU && arg == BluetoothGatt.GATT_SUCCESS || ++stateMask >= mtuSizes.length) {
                    sendEvent(STATE_READY);
                } else {
                    scheduleRetry(1L);
                }
                return 1;
            case EVENT_CREATE:
                // Before M, or on the manufacturer matched here, the index starts at 1, so 153 is
                // skipped and the first request is 63.
                stateMask = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || StringUtils.isEqualIgnoreCase(Build.MANUFACTURER, "LeMobile")) ? 1 : 0;
                scheduleRetry(1L);
                break;
            case EVENT_DESTROY:
                cancelTimeout();
                cancelRetry();
                break;
            case EVENT_RETRY:
                try {
                    // A requestMtu call that returns false or throws skips the remaining sizes and
                    // goes straight to STATE_READY.
                    if (gatt.requestMtu(mtuSizes[stateMask])) {
                        scheduleTimeout(3000L);
                        return 1;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                sendEvent(STATE_READY);
                return 1;
            default:
                break;
        }
        return 0;
    }

    private int onListenerState(int msg, Object data) {
        switch (msg) {
            // 打印机返回的数据交给 listener 解析
            case EVENT_CHARACTERISTIC_CHANGED:
                listener.receiveBytes((byte[]) data);
                return 1;
            case EVENT_CREATE:
                synchronized (this) {
                    // The reader's onPacket and onCommand overrides forward to onData and onText.
                    listener = new PackageReader() {
                        @Override
                        protected final void onPacket(DataPacket pack) {
                            BluetoothLePrinter.this.onData(pack);
                        }

                        @Override
                        protected final void onCommand(String command) {
                            BluetoothLePrinter.this.onText(command);
                        }
                    };
                }
                // Connected is reported only after listener is set, so hasListener() is already
                // true when the subclass sees it.
                onStateChanged(device, IDzPrinter.PrinterState.Connected);
                break;
            case EVENT_DESTROY:
                synchronized (this) {
                    // With listener cleared, write and requestWriteFinish return false from then
                    // on.
                    listener = null;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    private int onIdleState(int msg, int arg) {
        switch (msg) {
            case MESSAGE_SUBMIT_WRITE:
                // STATE_PENDDING starts sending writeBuffer in chunks.
                sendEvent(STATE_PENDDING);
                return 1;
            case MESSAGE_FINISH_WRITE:
                // requestWriteFinish(false) while idle is accepted but changes nothing.
                if (arg != 0) {
                    sendEvent(STATE_READ_RSSI);
                }
                return 1;
            default:
                return 0;
        }
    }

    // 周期性读取 RSSI
    private int onRssiState(int msg, int arg, Object data) {
        // EVENT_CREATE takes the first reading after 10 ms. Each EVENT_RSSI schedules the next
        // read 300 ms later, whatever its status, and a refused read is retried after 3 s.
        // Example: a reading of -70 calls cancelDelayed(-70); a reading of 0 or above is not
        // passed on. requestWriteFinish(false) leaves for STATE_READY.
        switch (msg) {
            case EVENT_RSSI:
                if (arg == BluetoothGatt.GATT_SUCCESS && data instanceof Integer) {
                    int rssi = (Integer) data;
                    if (rssi < 0) {
                        cancelDelayed(rssi);
                    }
                }
                scheduleTimeout(300L);
                return 1;
            case MESSAGE_FINISH_WRITE:
                if (arg == 0) {
                    sendEvent(STATE_READY);
                }
                break;
            case EVENT_CREATE:
                scheduleTimeout(10L);
                break;
            case EVENT_DESTROY:
                cancelTimeout();
                break;
            case EVENT_TIMEOUT:
                try {
                    if (gatt.readRemoteRssi()) {
                        return 1;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // 没有读出，稍后再试
                scheduleTimeout(3000L);
                return 1;
            default:
                break;
        }
        return 0;
    }

    private int onWritingState(int msg, int arg) {
        switch (msg) {
            case EVENT_CHARACTERISTIC_WRITE:
                // Only failures end the write here; after a successful chunk, onWriteTimeoutState
                // schedules the next one.
                if (writeBuffer != null && arg != BluetoothGatt.GATT_SUCCESS) {
                    finishWrite(false);
                }
                return 1;
            case EVENT_CREATE:
                // Logs the byte at writeOffset + 1 when at least two bytes remain. The guard delay
                // allows 3 ms per remaining byte plus 3 s, so a 1000-byte write gets 6000 ms
                // before EVENT_GUARD_TIMEOUT fails it.
                if (LOGGER.isInfoEnabled())
                    LOGGER.info("mBluetoothGatt.writeCharacteristic() start " + writeRemaining + ((writeRemaining >= 2) ? (", command " + IntValue.toHexString(writeBuffer[writeOffset + 1], false)) : ""));
                // 整个写过程的总超时
                scheduleDelay((long) (writeRemaining * 3 + 3000));
                break;
            case EVENT_DESTROY:
                if (LOGGER.isInfoEnabled())
                    LOGGER.info("mBluetoothGatt.writeCharacteristic() finished.");
                synchronized (this) {
                    // When this state is destroyed after a failed write, any request parked in
                    // pendingBuffer is discarded along with the current one.
                    pendingBuffer = null;
                    writeBuffer = null;
                }
                cancelDelay();
                break;
            case EVENT_GUARD_TIMEOUT:
                finishWrite(false);
                return 1;
            default:
                break;
        }
        return 0;
    }

    // 等待一个数据包写完
    private int onWriteTimeoutState(int msg, int arg) {
        switch (msg) {
            case EVENT_CHARACTERISTIC_WRITE:
                if (writeBuffer != null && arg == BluetoothGatt.GATT_SUCCESS) {
                    // After an acknowledged chunk, the next one is sent after 4 ms at the 20-byte
                    // size or 2 ms with a larger MTU. Without an acknowledgment, the create
                    // timeout of mtuSize * 3 + 2000 ms (2060 ms at 20) still returns to
                    // STATE_PENDDING for the next chunk.
                    scheduleTimeout((long) ((mtuSize <= 20) ? 4 : 2));
                }
                return 0;
            case EVENT_CREATE:
                scheduleTimeout((long) (mtuSize * 3 + 2000));
                break;
            case EVENT_DESTROY:
                cancelTimeout();
                break;
            case EVENT_TIMEOUT:
                sendEvent(STATE_PENDDING);
                return 1;
            default:
                break;
        }
        return 0;
    }

    // 按 MTU 分包发送数据
    private int getStateMask(int msg) {
        // Each EVENT_TIMEOUT sends one chunk and moves to STATE_WRITE_TIMEOUT, which comes back
        // here for the next one. When nothing remains, a parked request becomes current and starts
        // 1 ms later; otherwise the write succeeds. Example: 50 bytes at an mtuSize of 20 go out
        // as 20, 20 and 10, after which writeRemaining is 0.
        switch (msg) {
            case EVENT_CREATE:
                scheduleTimeout(0L);
                break;
            case EVENT_DESTROY:
                cancelTimeout();
                break;
            case EVENT_TIMEOUT:
                if (writeRemaining <= 0) {
                    synchronized (this) {
                        if (pendingBuffer != null) {
                            // 从缓存区中拿数据
                            writeBuffer = pendingBuffer;
                            writeOffset = pendingOffset;
                            writeRemaining = pendingLength;
                            pendingBuffer = null;
                            if (LOGGER.isDebugEnabled())
                                LOGGER.debug("BluetoothBLE.write(" + writeRemaining + ") for pending data");

                            scheduleTimeout(1L);
                        } else {
                            finishWrite(true);
                        }
                    }
                } else {
                    try {
                        int writeCount = (writeRemaining < mtuSize) ? writeRemaining : mtuSize;
                        // 取出本次要发送的包数据
                        int start = writeOffset;
                        int end = writeOffset + writeCount;
                        byte[] value;
                        // The slice stays inside writeBuffer because end is clipped to the array
                        // length, while writeOffset and writeRemaining still advance by the full
                        // writeCount.
                        if (writeBuffer != null && start >= 0 && end >= 0 && start < end && start < writeBuffer.length) {
                            if (end > writeBuffer.length) {
                                end = writeBuffer.length;
                            }
                            value = new byte[end - start];
                            HexUtils.copyBytes(value, 0, writeBuffer, start, end);
                        } else {
                            value = null;
                        }
                        if (LOGGER.isInfoEnabled())
                            LOGGER.info("mBluetoothGatt.writeCharacteristic() count = " + writeCount);

                        // This write type matches the property chooseService2 required of the
                        // characteristic.
                        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        if (mWriteCharacteristic.setValue(value)) {
                            if (gatt.writeCharacteristic(mWriteCharacteristic)) {
                                // 提交完成
                                writeOffset += writeCount;
                                writeRemaining -= writeCount;

                                sendEvent(STATE_WRITE_TIMEOUT);
                                return 1;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    finishWrite(false);
                }
                return 1;
            default:
                break;
        }
        return 0;
    }

    protected final boolean isCurrentGatt(BluetoothGatt gatt) {
        // 是不是当前的
        boolean isCurrentGatt;
        synchronized (this) {
            // Compares references under the same lock that connect and disconnect hold when they
            // replace gatt.
            isCurrentGatt = gatt == this.gatt;
        }
        return isCurrentGatt;
    }

    private void finishWrite(boolean success) {
        // 先清除，是为了回调接口后，再继续写数据
        byte[] value = writeBuffer;
        // With writeBuffer already null, a write() called from onWriteDone does not see the
        // finished request as still in progress.
        writeBuffer = null;

        if (success) {
            LOGGER.debug("BluetoothBLE.writeFinished() success.");
        } else {
            LOGGER.error("BluetoothBLE.writeFinished() failed.");
        }
        onWriteDone(success);
        // Success and failure both return to STATE_READY.
        sendEvent(STATE_READY);
    }

    /**
     * Bytes per chunk: 20 by default, which is the smallest mtuSizes entry, 23, minus the 3 that
     * onMtuChanged subtracts.
     */
    protected int mtuSize = 20;
    private PackageReader listener;

    /**
     * Current request: each accepted chunk moves writeOffset forward and lowers writeRemaining by
     * the same count.
     */
    private byte[] writeBuffer;
    private int writeOffset;
    private int writeRemaining;
    // 上次发送未完时，缓存的请求数据
    private byte[] pendingBuffer;
    /**
     * write always sets pendingOffset to 0.
     */
    private int pendingOffset;
    private int pendingLength;

    private BluetoothGattService mBluetoothGattService;  //服务
    private BluetoothGattCharacteristic mWriteCharacteristic, mNotifyCharacteristic;    //写/读
    private List<BluetoothGattDescriptor> descriptors;
    // 依次尝试的 MTU 值
    private static int[] mtuSizes = {153, 63, 23};

    /******************************************************************************/

    // 状态，低位为子状态
    private static final int STATE_DISCONNECT = 0x01000000;
    /**
     * The values nest by hex prefix: STATE_READ_RSSI 0x20100400 extends STATE_IDLE 0x20100000,
     * which extends STATE_LISTENING 0x20000000, and the connecting steps share the prefix 0x10.
     */
    private static final int STATE_CONNECTION = 0x10000000;
    private static final int STATE_CONNECTING = 0x10100000;
    private static final int STATE_DISCOVER_SERVICES = 0x10200000;
    private static final int STATE_INITIALIZING = 0x10300000;
    private static final int STATE_REQUEST_MTU = 0x10400000;
    private static final int STATE_LISTENING = 0x20000000;
    private static final int STATE_IDLE = 0x20100000;
    private static final int STATE_READY = 0x20100100;
    private static final int STATE_READ_RSSI = 0x20100400;
    private static final int STATE_WRITING = 0x20200000;
    private static final int STATE_PENDDING = 0x20200100;
    private static final int STATE_WRITE_TIMEOUT = 0x20200200;

    // 蓝牙回调转发的事件
    private static final int EVENT_CONNECT_STATE = 1;
    private static final int EVENT_SERVICES_DISCOVERED = 2;
    private static final int EVENT_DESCRIPTOR_WRITE = 3;
    private static final int EVENT_MTU = 4;
    private static final int EVENT_RSSI = 5;
    private static final int EVENT_CHARACTERISTIC_WRITE = 257;
    private static final int EVENT_CHARACTERISTIC_CHANGED = 258;

    // 上层请求的消息
    private static final int MESSAGE_SUBMIT_WRITE = 513;
    private static final int MESSAGE_FINISH_WRITE = 514;

    // 状态机事件
    private static final int EVENT_CREATE = 0x7F0000F1;
    private static final int EVENT_DESTROY = 0x7F0000F2;
    private static final int EVENT_TIMEOUT = 0x7F0000F3;
    private static final int EVENT_RETRY = 0x7F0000F4;
    /**
     * In this file, handlers that arm scheduleDelay handle EVENT_GUARD_TIMEOUT, while those that
     * use scheduleTimeout or scheduleRetry handle EVENT_TIMEOUT or EVENT_RETRY.
     */
    private static final int EVENT_GUARD_TIMEOUT = 0x7F0000F6;
}
