/*
 * Drives a Bluetooth SPP label printer from its WorkThread. Public calls check their input, record
 * what they need under LOCK and post What-coded messages. handleMessage drops or answers messages
 * that have been cancelled and feeds the rest to a main state machine, which owns the connection,
 * parameter reads and writes, printing and raw sends. That machine hands bonding and device scans
 * to a second, bond state machine. A state handler returns 0 when it does not handle an event and
 * 2 to park the message in a pending list that a later state replays; any other non-zero value
 * means the event was consumed. Replies from the socket reader update mOngoingParam, mBufferSize
 * and mIsPrintable and return as messages, and every result reaches the caller through the stored
 * IDzPrinterCallback.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.bluetooth.SocketPackageReader;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzMessage;
import com.syrovia.common.DzString;
import com.syrovia.common.MiniFsm;
import com.syrovia.common.WaitEvent;
import com.syrovia.common.WorkThread;
import com.syrovia.data.Command;
import com.syrovia.data.DataPackage;
import com.syrovia.data.PackageBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * DzPrinter
 * 总控类，通过它进行连接、断开、扫描、绑定等操作。
 */

public class DzPrinter extends WorkThread implements IDzPrinter2, IDzPrinter2.IDzPrinterCallback2 {
	public static final DzLog Log = DzLog.getLog("Bluetooth.Printer");
	
	/***
	 * 是否支持老的打印头数据包头流程。
	 * 
	 * true
	 * 		支持，连接后先按照老的流程发送包头。
	 * false
	 * 		不支持，所有硬件都按新的流程处理。
	 */
	protected static boolean SupportOldPackage = DzConfig.getBool(R.string.DzPrinter_support_old_package, false);
	/**
	 * Read once from DzConfig when the class loads. onMainState sends ms___packagestart to its
	 * handler only while this is true, and ms___connecting uses it to choose between the header
	 * probe and going straight to the parameter query.
	 */
	public static boolean getSupportOldPackage() {
		return SupportOldPackage;
	}
	
	/**
	 * 是否在APP切换到后台时自动断开打印头
	 */
	protected static boolean AutoBtDisconnect = DzConfig.getBool(R.string.DzPrinter_auto_bt_disconnect, true);
	/**
	 * When true, entering ms_connected registers mSpyAppVisibility, and ms___idle moves to
	 * ms___sleep, which closes the socket, once the app is no longer visible. When false,
	 * mSpyAppVisibility is never created and stays null.
	 */
	public static boolean getAutoBtDisconnect() {
		return AutoBtDisconnect;
	}
	
	/***
	 * 获取一个单例实例
	 * @return IDzPrinter		打印接口
	 */
	public static IDzPrinter2 getInstance() {
		// Creates the shared instance on first use under the class lock. quit clears sInstance, so
		// the next call builds a fresh instance with a new thread.
		synchronized (DzPrinter.class) {
			if (sInstance == null) {
				sInstance = new DzPrinter();
				Log.d("DzPrinter.getInstance() created.");
			}
			return sInstance;
		}
	}
	
	/***
	 * 获取一个新实例
	 * @return IDzPrinter		打印接口
	 */
	public static IDzPrinter2 newInstance() {
		// Gives an independent instance with its own state machines. It never becomes sInstance,
		// so quit on it leaves the shared instance alone because of the identity check in quit.
		return new DzPrinter();
	}

	private static DzPrinter sInstance = null;
	/**
	 * The constructor is private, so instances come only from getInstance and newInstance.
	 */
	private DzPrinter() {
		mConnectThread = null;
	}
	/**
	 * Holds the helper thread that is currently allowed to deliver a socket. The connect thread
	 * compares itself with this field under LOCK, and once leaving ms___connecting clears the
	 * field, the thread stops retrying and closes any socket it opened instead of sending it.
	 */
	protected Thread mConnectThread;

	/***
	 * 初始化，必须首先调用此函数。<BR>
	 * <BR>
	 * 注意，该函数中使用的context会自动转换成ApplicationContext
	 * 以免context在某个activity或者service销毁后仍然被该类实例引用，
	 * 同时，如果需要调用其它方法让某个activity完全退出，而不只是回到后台时，
	 * 必须调用该类的【quit】方法，否则其引用的activity有可能不能正常退出。
	 * 
	 * @param context		Context，为null时使用应用的Context
	 * @param callback		IDzPrinterCallback，如果设为this，则不使用回调。
	 * @return boolean			操作是否成功。
	 * 					<BR>--true，成功；
	 * 					<BR>--false，失败。
	 */
	@Override
	public boolean init(Context context, IDzPrinterCallback callback) {
		// A null context falls back to DzApplication's context. If that is null too, init fails
		// before any field is touched.
		if (context == null) {
			context = DzApplication.getContext();
			if (context == null) {
				return false;
			}
		}

		synchronized (LOCK) {
			// Only the application context is kept. A callback equal to this is stored as null, so
			// the relay methods below never forward events back into themselves.
			mContext = context.getApplicationContext();
			mCallback = callback == this ? null : callback;
		}

		// A second init only swaps the context and the callback. The thread and state machines
		// already exist while isValid holds.
		if (isValid()) {
			return true;
		}

		// If the thread fails to start, fini clears mContext, so isValid stays false and every
		// public call then returns early.
		if (!start(8)) {
			Log.e("DzPrinter.init() start thread failed!");
			fini();
			return false;
		}
		Log.v("DzPrinter.init() success.");
		
		// The return value says whether WhatInit was queued, not whether a printer is usable.
		return sendMessage(WhatInit);
	}

	/***
	 * 退出，该类相关资源会自动销毁。
	 */
	@Override
	public void quit() {
		// The callback is dropped first, so no events reach the caller during teardown.
		synchronized (LOCK) {
			mCallback = null;
			if (this == sInstance) {
				sInstance = null;
			}
		}
		
		if (isValid()) {
			removeAllMessages();
			// Every async kind is flagged as cancelled except WhatDisconnect. handleMessage then
			// answers still-queued jobs through onCancelMessage but lets the disconnect below
			// through to the state machine.
			cancelAsyncActions(WhatAllMask, WhatDisconnect);
			// Releases the wake lock at once instead of after the usual 15 second delay.
			releaseWakeLock(true);
			sendMessage(WhatDisconnect);
			Log.v("DzPrinter.quit() ...");
		}

		super.quit();
	}
	
	/***
	 * 打印接口是否有效。
	 * @return boolean			是否有效；
	 * 					<BR>--true，接口有效，可以使用；
	 * 					<BR>--false，接口已经销毁。
	 */
	@Override
	public boolean isValid() {
		synchronized (LOCK) {
			// Valid means init succeeded and the worker's handler exists. fini clears mContext,
			// which turns every later public call into a no-op or a false result.
			return mContext != null && mThisHandler != null;
		}
	}

	/***
	 * 连接打印头。<BR>
	 * 注意，该操作是异步的，结果在onStateChange接口中返回。
	 * 
	 * @param address			打印头地址。
	 * @return boolean			操作是否成功。
	 * 					<BR>--true，成功；
	 * 					<BR>--false，失败。
	 */
	@Override
	public boolean connect(PrinterAddress address) {
		// The address is stored as mReqConnectAddress before the request is queued. reconnect, the
		// print and parameter calls, and the retry logic in ms_pending all rely on it, even if
		// this connect later fails.
		if (address == null || !address.isValid()) {
			return false;
		}

		if (!isValid()) {
			return false;
		}

		synchronized (LOCK) {
			mReqConnectAddress = address;
		}
		return sendMessage(WhatConnect, address);
	}

	/***
	 * 断开打印头。<BR>
	 * <BR>
	 * 注意，该操作是异步的，结果在onStateChange接口中返回。
	 */
	@Override
	public void disconnect() {
		if (!isValid()) {
			return;
		}
		// Flags queued jobs and connect attempts as cancelled before WhatDisconnect is posted.
		// Their callers then get cancel callbacks instead of having the jobs run against a closing
		// link.
		cancel(WhatMainJobMask | WhatReconnect | WhatConnect);	// 取消连接及主要异步操作
		sendMessage(WhatDisconnect);
	}
	
	/***
	 * 重新连接上一次请求连接的打印头。<BR>
	 * <BR>
	 * 注意，该操作是异步的，结果在onStateChange接口中返回。
	 */
	@Override
	public boolean reconnect() {
		return reconnect(false);
	}

	/**
	 * When localRetry is true, arg1 is set to 1. The disconnected and pending handlers pass that 1
	 * on when they enter ms___bonding, and the connecting enter handler skips reporting Connecting
	 * for it, so automatic retries do not announce a new connection attempt.
	 */
	public boolean reconnect(boolean localRetry) {
		if (!isValid()) {
			return false;
		}

		PrinterAddress address = null;
		int retry;
		synchronized (LOCK) {
			if (mReqConnectAddress == null) {
				return false;
			}
			address = mReqConnectAddress;
			retry = localRetry ? 1 : 0;
		}
		return sendMessage(WhatReconnect, retry, address);
	}

	/***
	 * 获取当前打印头状态。<BR>
	 * @return PrinterState		打印头状态。
	 */
	@Override
	public PrinterState getPrinterState() {
		synchronized (LOCK) {
			return mPrinterState;
		}
	}
	
	/***
	 * 打印一个Bitmap。
	 * 注意，该操作是异步的，结果在onPrintProgress接口中返回。	
	 * @param bitmap			要打印的位图
	 * @param printParam		打印参数。
	 * 							@see BitmapPackage#print(Bitmap, Bundle)
	 * 								
	 * @return boolean			操作是否成功。
	 * 							<BR>--true，成功；
	 * 							<BR>--false，失败。
	 */
	@Override
	public boolean print(Bitmap bitmap, Bundle printParam) {
		// What happens to the job depends on the main state. In ms_pending it triggers a reconnect
		// and waits. In ms_disconnected it is reported as Failed, or dropped if no printer address
		// is known. Once connected it first passes a buffer-size health check.
		if (bitmap == null) {
			return false;
		}

		synchronized (LOCK) {
			if (!isValid()) {
				return false;
			}

			if (mReqConnectAddress == null) {
				return false;
			}
		}

		return sendMessage(WhatPrintBitmap, new PrintMessage(bitmap, printParam));
	}
	
	/***
	 * 打印一个IAtBitmap对象的所有页面。
	 * 注意，该操作是异步的，结果在onPrintProgress接口中返回。	
	 * @param printObj		要打印的对象
	 * @param printParam		打印参数。
	 * 							@see BitmapPackage#print(Bitmap, Bundle)
	 * @return boolean			操作是否成功。
	 * 							<BR>--true，成功；
	 * 							<BR>--false，失败。
	 */
	@Override
	public boolean print(IAtBitmap printObj, Bundle printParam) {
		if (printObj == null) {
			return false;
		}

		synchronized (LOCK) {
			if (!isValid()) {
				return false;
			}

			if (mReqConnectAddress == null) {
				return false;
			}
		}

		// Each page becomes a separate WhatPrintBitmap job in page order. If one page cannot be
		// queued, false is returned, but the pages before it stay queued.
		List<Bitmap> listBitmaps = printObj.getJobPages();
		if (listBitmaps == null || listBitmaps.size() <= 0) {
			return false;
		}
		for (Bitmap bitmap : listBitmaps) {
			if (!print(bitmap, printParam)) {
				return false;
			}
		}
		return true;	
	}
	
	/***
	 * 打印一个IAtESCPOS对象。
	 */
	@Override
	public boolean print(IAtESCPOS printObj, Bundle printParam) {
		if (printObj == null) {
			return false;
		}

		synchronized (LOCK) {
			if (!isValid()) {
				return false;
			}

			if (mReqConnectAddress == null) {
				return false;
			}
		}

		// ESC/POS objects use the same WhatPrintBitmap path. ms_____prt_prepare tells the two
		// kinds apart by type when it builds the data to send.
		return sendMessage(WhatPrintBitmap, new PrintMessage(printObj, printParam));
	}

	/***
	 * 取消打印操作。<BR>
	 * <BR>
	 * 注意，该操作是异步的，结果在onPrintProgress接口中返回。
	 */
	@Override
	public void cancel() {
		// Covers print jobs only. Other kinds need cancel(int) with their What bits.
		cancel(WhatPrintBitmap);
	}

	/***
	 * 取消异步操作。<BR>
	 * @param asyncWhat		异步操作，可以为IDzPrinter#WhatXXX定义的或组合。
	 * 
	 * <BR>
	 * <BR>注意，该操作是异步的，结果在相应的onXXXProgress或者onStateChange接口中返回。
	 */
	@Override
	public void cancel(int asyncWhat) {
		// Sets the flags and posts WhatCancel under one hold of LOCK. A matching message handled
		// before WhatCancel is answered through onCancelMessage. Handling WhatCancel then clears
		// mAsyncCancels, so later requests of the same kind run normally.
		synchronized (LOCK) {
			if (!isValid()) {
				return;
			}

			cancelAsyncActions(asyncWhat);
			sendMessage(WhatCancel, asyncWhat);
		}
	}
	
	/***
	 * 绑定一个蓝牙设备，使用默认密码"0000"。<BR>
	 * 注意，该操作是异步的，结果在onBondProgress接口中返回。	
	 * 
	 * @param macAddress		蓝牙设备MAC地址
	 * @return boolean			操作是否成功。
	 * 					<BR>--true，成功；
	 * 					<BR>--false，失败。
	 */
	@Override
	public boolean bond(String macAddress) {
		return bond(macAddress, null);
	}

	/***
	 * 绑定一个蓝牙设备，超时一分钟。<BR>
	 * 注意，该操作是异步的，结果在onBondProgress接口中返回。	
	 * 
	 * @param macAddress		蓝牙设备MAC地址
	 * @param password			配对密码，如果为null或空则用默认密码"0000"
	 * @return boolean			操作是否成功。
	 * 					<BR>--true，成功；
	 * 					<BR>--false，失败。
	 */
	@Override
	public boolean bond(String macAddress, String password) {
		if (TextUtils.isEmpty(macAddress)) {
			return false;
		}

		if (!isValid()) {
			return false;
		}

		// BondDeviceMessage replaces a null or empty password with "0000". The bond state machine
		// supplies that password when the system raises a pairing request for the device.
		return sendMessage(WhatBondDevice, new BondDeviceMessage(macAddress, password));
	}
	
	/***
	 * NFC扫描到设备后，尝试获取该设备信息。
	 * <BR>注意，该操作是异步的，结果在onPrinterDiscovery接口中返回。
	 * @param nfcIntent Intent 由Activity接收到关于NFC标签ndef的数据的Intent对象
	 */
	@Override
	public boolean onNfcDiscovery(Intent nfcIntent) {
		if (null == nfcIntent) {
			return false;
		}

		if (!isValid()) {
			return false;
		}

		// The intent is parsed on the worker in handleMessage. It never reaches the state
		// machines, and only device types 1 to 63 are reported, 600 ms later.
		return sendMessage(WhatNfcDiscovery, nfcIntent);
	}
	/***
	 * 获取当前打印头参数。
	 */
	@Override
	public PrinterParam getPrinterParam() {
		synchronized (LOCK) {
			// Returns the shared reference. notifyPrinterParamChangedIfNeeded replaces the object
			// rather than editing it, so a reference obtained earlier keeps the old values.
			return mPrinterParam;
		}
	}
	
	/***
	 * 获取当前打印头信息。
	 */
	@Override
	public PrinterInfo getPrinterInfo() {
		// Built from the current parameters. Before any query has been answered, these are the
		// Command.Default_PrinterParam values.
		PrinterParam param = getPrinterParam();
		return new PrinterInfo(param.deviceType, param.deviceName, param.deviceAddress, param.deviceAddrType, param.printerDPI, param.printerWidth);
	}

	/***
	 * 等待当前打印头状态变成想要的状态。<BR>
	 * <BR>
	 * 如果由于超时没有达到，方法会返回false。<BR>
	 * 
	 * @param state			状态。
	 * @param timeOutMS		超时时间，毫秒，当为负数时，表示一直等待直到满足条件。
	 * @return boolean			当前打印头状态是否为要求的状态。
	 * 					<BR>--true，是；
	 * 					<BR>--false，否。
	 */
	@Override
	public boolean waitPrinterState(PrinterState state, long timeOutMS) {
		// A non-negative timeout becomes an absolute uptime deadline. A negative timeout keeps the
		// loop running with 100 ms waits until the state matches.
		if (timeOutMS >= 0) {
			timeOutMS = SystemClock.uptimeMillis() + timeOutMS;
		}
		while (state != getPrinterState()) {
			long waitms = 100;
			if (timeOutMS >= 0) {
				// Each wait is capped at 100 ms so the state is read again regularly. For example,
				// a timeOutMS of 250 waits about 100, 100 and 50 ms; the next pass sees a negative
				// remainder and returns false.
				waitms = timeOutMS - SystemClock.uptimeMillis();

				// A remainder of exactly 0 is raised to 1 ms, so one last short wait and check
				// happen before the deadline test fails.
				if (waitms < 0)
					return false;
				else if (waitms == 0)
					waitms = 1;
				else if (waitms > 100)
					waitms = 100;
			}
			// onStateChange wakes mStateEvent. However, setPrinterState calls onStateChange only
			// when a printer address is set, so without an address it is the 100 ms cap that makes
			// the loop look again.
			mStateEvent.waitUntil(waitms);
		}
		return true;
	}

	/***
	 * 读取并刷新当前打印头参数。
	 * <BR>注意，该操作是异步的，结果在onPrinterParamChanged接口中返回。	
	 */
	@Override
	public boolean refreshPrinterParam() {
		synchronized (LOCK) {
			if (!isValid()) {
				return false;
			}

			if (mReqConnectAddress == null) {
				return false;
			}
		}

		// The read runs only from ms___idle, after a buffer-size health check, through
		// ms___getparam. In ms_disconnected the request is dropped without a callback.
		return sendMessage(WhatRefreshPrinterParam);
	}
	
	/***
	 * 设置打印头参数。
	 * <BR>注意，该操作是异步的，结果在onSetParamProgress或者onPrinterParamChanged接口中返回。
	 * @param printerParam		需要设置的打印头参数，当为空或者长度为0时，不进行任何设置。
	 * @return boolean			操作是否成功。
	 * 					<BR>--true，成功；
	 * 					<BR>--false，失败。
	 */
	@Override
	public boolean setPrinterParam(Bundle printerParam) {
		// An empty bundle is rejected here. Keys that sendSetPrinterParamPackage does not know are
		// simply skipped, and the commit and buffer-size commands are still sent.
		if (printerParam == null || printerParam.size() <= 0) {
			return false;
		}

		synchronized (LOCK) {
			if (!isValid()) {
				return false;
			}

			if (mReqConnectAddress == null) {
				return false;
			}
		}

		return sendMessage(WhatSetPrinterParam, printerParam);
	}
	
	/***
	 * 直接发送一包指令数据，打印数据应使用【print】方式进行打印。<BR>
	 * <BR>
	 * 注意，该操作是异步的，结果在onSendDataProgress接口中返回。
	 * 
	 * @param pkgBuffers		要发送的指令数据包。
	 * @return boolean			操作是否成功。
	 * 							<BR>--true，成功；
	 * 							<BR>--false，失败。
	 */
	@Override
	public boolean sendDataPackage(PackageBuffer.PackageBufferList pkgBuffers) {
		// Unlike the print calls, this path checks neither isValid nor a connect request. In
		// ms_disconnected the state machine reports the list as Failed, and in ms_pending it
		// triggers a reconnect first.
		if (pkgBuffers == null || pkgBuffers.totalLength() <= 0) {
			return false;
		}
		return sendMessage(WhatSendDataPackage, pkgBuffers);
	}

	/***
	 * 扫描附近蓝牙打印头，在onDeviceDiscovery中返回扫描结果。<BR>
	 * 30秒钟后如果扫描仍未结束，会返回onDeviceDiscovery(Timeout, null)事件。<BR>
	 * 注意，该操作是异步的，结果在onDeviceDiscovery接口中返回。	
	 * @param addrType			要扫描的设备类型，目前只支持SPP。
	 * @return boolean			操作是否成功。
	 * 					<BR>--true，启动扫描成功；
	 * 					<BR>--false，启动扫描失败。
	 */
	@Override
	public boolean startDeviceDiscovery(AddressType addrType) {
		synchronized (LOCK) {
			if (!isValid()) {
				return false;
			}
		}

		// Only SPP starts a scan. The bond state machine first makes sure the adapter is on, then
		// runs bs_sppDiscovery with a 30 s cap.
		switch (addrType) {
		case SPP:
			return sendMessage(WhatSppDiscovery);
		default:
			return false;
		}
	}

	@Override
	public void onProgressInfo(ProgressInfo progressInfo, Object info) {
		// This and the following relay methods log the event and forward it to the stored
		// callback. getCallback returns null after quit or fini, so late events from the state
		// machines are dropped.
		if (Log.iEnabled()) {
			Log.i("", "onProgressInfo(%s, %s)", progressInfo, info);
		}

		IDzPrinterCallback callback = getCallback();
		if (callback == null) {
			return;
		}

		callback.onProgressInfo(progressInfo, info);
	}

	@Override
	public void onStateChange(PrinterAddress address, PrinterState state) {
		if (Log.iEnabled()) {
			Log.i("", "onStateChange(%s, %s)", address, state);
		}

		// Wakes waitPrinterState callers before the callback runs, so they read the new
		// mPrinterState without waiting out their 100 ms slice.
		mStateEvent.wakeupAllIf();

		IDzPrinterCallback callback = getCallback();
		if (callback == null) {
			return;
		}

		callback.onStateChange(address, state);
	}

	@Override
	public void onPrintProgress(PrinterAddress address, Object printData, PrintProgress printProgress, Object info) {
		if (Log.iEnabled()) {
			Log.i("", "onPrintProgress(%s, %s, %s, %s)", address, printData, printProgress, info);
		}

		IDzPrinterCallback callback = getCallback();
		if (callback == null) {
			return;
		}

		callback.onPrintProgress(address, printData, printProgress, info);
	}

	@Override
	public void onPrinterDiscovery(PrinterAddress address, PrinterInfo printerInfo) {
		if (Log.iEnabled()) {
			Log.i("", "onPrinterDiscovery(%s, %s)", address, printerInfo);
		}

		IDzPrinterCallback callback = getCallback();
		if (callback == null) {
			return;
		}

		callback.onPrinterDiscovery(address, printerInfo);
	}

	@Override
	public void onBondProgress(PrinterAddress address, GeneralProgress progress) {
		if (Log.iEnabled()) {
			Log.i("", "onBondProgress(%s, %s)", address, progress);
		}

		IDzPrinterCallback callback = getCallback();
		// The bond, set-param, send-data, parameter-change and discovery events need an
		// IDzPrinterCallback2. A plain IDzPrinterCallback never receives them.
		if (callback == null || !(callback instanceof IDzPrinterCallback2)) {
			return;
		}

		((IDzPrinterCallback2) callback).onBondProgress(address, progress);
	}

	@Override
	public void onSetParamProgress(PrinterAddress address, GeneralProgress progress) {
		if (Log.iEnabled()) {
			Log.i("", "onSetParamProgress(%s, %s)", address, progress);
		}

		IDzPrinterCallback callback = getCallback();
		if (callback == null || !(callback instanceof IDzPrinterCallback2)) {
			return;
		}

		((IDzPrinterCallback2) callback).onSetParamProgress(address, progress);
	}

	@Override
	public void onSendDataProgress(PackageBuffer.PackageBufferList dataPackage, GeneralProgress progress) {
		if (Log.iEnabled()) {
			Log.i("", "onSendDataProgress(%d, %s)", dataPackage.totalLength(), progress);
		}

		IDzPrinterCallback callback = getCallback();
		if (callback == null || !(callback instanceof IDzPrinterCallback2)) {
			return;
		}

		((IDzPrinterCallback2) callback).onSendDataProgress(dataPackage, progress);
	}

	@Override
	public void onPrinterParamChanged(PrinterAddress address, PrinterParam oldPrinterParam, PrinterParam newPrinterParam) {
		if (Log.iEnabled()) {
			Log.i("", "onPrinterParamChanged(%s, %s, %s)", address, oldPrinterParam, newPrinterParam);
		}

		IDzPrinterCallback callback = getCallback();
		if (callback == null || !(callback instanceof IDzPrinterCallback2)) {
			return;
		}

		((IDzPrinterCallback2) callback).onPrinterParamChanged(address, oldPrinterParam, newPrinterParam);
	}

	@Override
	public void onDeviceDiscovery(GeneralProgress progress, Object info) {
		if (Log.iEnabled()) {
			Log.i("", "onDeviceDiscovery(%s, %s)", progress, info);
		}

		IDzPrinterCallback callback = getCallback();
		if (callback == null || !(callback instanceof IDzPrinterCallback2)) {
			return;
		}

		((IDzPrinterCallback2) callback).onDeviceDiscovery(progress, info);
	}

	/***
	 * 获取打印头回调接口对象。
	 * @return IDzPrinterCallBack		回调类对象。
	 */
	protected IDzPrinterCallback getCallback() {
		// Checks validity under LOCK, so no callback is handed out once fini has cleared mContext.
		synchronized (LOCK) {
			if (!isValid()) {
				return null;
			}
			return mCallback;
		}
	}

	@Override
	protected void init2() {
		super.init2();

		// onMainTreat sees every event first. Only when it returns 0 does the MiniFsm default
		// treatment run, and stateEvent sends state-specific events to onMainState for the current
		// state.
		mMainFsm = new MiniFsm("DzPrinter.MainFsm") {
			@Override
			public int treatEvent(int nEvent, int wParam, Object lParam) {
				int result = onMainTreat(nEvent, wParam, lParam);
				if (result != 0) {
					return result;
				}
				return super.treatEvent(nEvent, wParam, lParam);
			}

			@Override
			public int stateEvent(int nState, int nEvent, int wParam, Object lParam) {
				return onMainState(nState, nEvent, wParam, lParam);
			}
		};
		
		// Same pattern for the bond machine. It only gets the events that onMainTreat,
		// onAdapterStateChanged and onDeviceStateChanged pass to it.
		mBondFsm = new MiniFsm("DzPrinter.BondFsm") {
			@Override
			public int treatEvent(int nEvent, int wParam, Object lParam) {
				int result = onBondTreat(nEvent, wParam, lParam);
				if (result != 0) {
					return result;
				}
				return super.treatEvent(nEvent, wParam, lParam);
			}

			@Override
			public int stateEvent(int nState, int nEvent, int wParam, Object lParam) {
				return onBondState(nState, nEvent, wParam, lParam);
			}
		};
		
		// The main machine starts in ms_disconnected and the bond machine starts idle.
		mMainFsm.changeState(ms_disconnected);
		mBondFsm.changeState(bs_idle);

		// Forwards adapter power changes, bond-state changes and pairing requests to
		// onAdapterStateChanged and onDeviceStateChanged. These calls run straight from the
		// receiver, not through handleMessage.
		mAdapterReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {// 该广播消息表示BluetoothAdapter的状态发生了变化
					int nowState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					switch (nowState) {
					// STATE_OFF is only logged. Disabling is acted on earlier, when
					// STATE_TURNING_OFF is forwarded as WhatAdapterDisabled.
					case BluetoothAdapter.STATE_OFF:
						Log.d("BluetoothAdapter.STATE_OFF");
						break;

					case BluetoothAdapter.STATE_TURNING_ON:
						Log.d("BluetoothAdapter.STATE_TURNING_ON");
						DzPrinter.this.onAdapterStateChanged(nowState);
						break;

					case BluetoothAdapter.STATE_ON:
						Log.d("BluetoothAdapter.STATE_ON");
						DzPrinter.this.onAdapterStateChanged(nowState);
						break;

					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.d("BluetoothAdapter.STATE_TURNING_OFF");
						DzPrinter.this.onAdapterStateChanged(nowState);
						break;
					}
				}

				else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					int nowBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

					switch (nowBondState) {
					case BluetoothDevice.BOND_NONE:
						Log.d("BluetoothDevice.BOND_NONE " + device.toString());
						DzPrinter.this.onDeviceStateChanged(device, nowBondState);
						break;

					case BluetoothDevice.BOND_BONDING:
						Log.d("BluetoothDevice.BOND_BONDING " + device.toString());
						DzPrinter.this.onDeviceStateChanged(device, nowBondState);
						break;

					case BluetoothDevice.BOND_BONDED:
						Log.d("BluetoothDevice.BOND_BONDED " + device.toString());
						DzPrinter.this.onDeviceStateChanged(device, nowBondState);
						break;
					}
				}

				else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_PAIRING_REQUEST)) //配对请求
				{
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.d("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
					// 10000 is a marker chosen here, not a bond state. onDeviceStateChanged turns
					// it into WhatDevicePairingRequest for the bond machine.
					DzPrinter.this.onDeviceStateChanged(device, 10000);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST); //配对请求
		// Registered on mContext, which init has already set. fini unregisters it.
		mContext.registerReceiver(mAdapterReceiver, intentFilter);
	}

	@Override
	protected void fini() {
		// Switching to state 0, which no handler knows, gives the current state its leave event,
		// so sockets, ticks and the discovery receiver are handled before the references are
		// dropped.
		if (mBondFsm != null) {
			mBondFsm.changeState(0);
			mBondFsm = null;
		}

		if (mMainFsm != null) {
			mMainFsm.changeState(0);
			mMainFsm = null;
		}

		if (mAdapterReceiver != null) {
			mContext.unregisterReceiver(mAdapterReceiver);
			mAdapterReceiver = null;
		}

		// mSpyAppVisibility is null when AutoBtDisconnect is off.
		if (mSpyAppVisibility != null) {
			DzApplication.GlobalIntent.unregisterReceiver(mSpyAppVisibility);
		}

		synchronized (LOCK) {
			mPrinterState = PrinterState.Disconnected;
			mContext = null;
			mCallback = null;
		}

		super.fini();
	}

	@Override
	protected boolean handleMessage(Message msg) {
		if (Log.vEnabled()) {
			Log.v("", "handleMessage(0x%08X, %s)", msg.what, msg.toString());
		}

		switch (msg.what) {
		case WhatCancel:
			// Cancel flags set without a WhatCancel of their own, for example by quit, are folded
			// into this message's mask and then cleared. The state machines therefore see every
			// outstanding cancel once, and new requests are no longer filtered.
			synchronized (LOCK) {
				msg.arg1 |= mAsyncCancels;
				mAsyncCancels = 0;
			}
			break;

		case WhatNfcDiscovery:
			// NFC results are handled entirely here, and true is returned before the main machine
			// is reached.
			if (msg.obj instanceof Intent) {
				Intent ndefIntent = (Intent) msg.obj;
				final PrinterInfo pInfo = PrinterInfo.valueOf(ndefIntent);
				if (pInfo != null && pInfo.deviceType > 0) {
					if (pInfo.deviceType <= 63) {
						postRunnableDelayed(new Runnable() {
							@Override
							public void run() {
								onPrinterDiscovery(getPrinterAddress(pInfo.getPrinterAddress()), pInfo);
							}
						}, 600);
					}
				}
			}
			return true;

		case WhatOnReadDataPackage:
			// Keeps the latest reply for handlers such as ms___packagestart, which read
			// mDataPackage when the main machine gets this event right after.
			if (msg.obj instanceof DataPackage) {
				mDataPackage = (DataPackage) msg.obj;
			} else {
				Log.e("Invalid WhatOnReadDataPackage message!");
			}
			break;

		default:
			// A message whose What bit is flagged in mAsyncCancels is answered as cancelled
			// instead of being run. For example, a WhatPrintBitmap queued before cancel() reports
			// Failed with reason Cancelled.
			boolean cancelled;
			synchronized (LOCK) {
				cancelled = (mAsyncCancels & msg.what) != 0;
			}
			if (cancelled) {
				onCancelMessage(msg);
				return true;
			}
			break;
		}

		// A result of 2 parks a copy of the message. Parked messages are sent again at the front
		// of the queue when ms_disconnected, ms___idle or ms_____checking pops them.
		int result = mMainFsm.treatEvent(msg.what, msg.arg1, msg.obj);
		if (result == 2) {
			// 缓存消息，等待状态合适时再处理
			pushPendingMessage(msg);
		} else if (result == 0) {
			// A WhatDeviceConnected that no state accepts carries a socket nothing else holds, so
			// it is closed here.
			switch (msg.what) {
			case WhatDeviceConnected:
				if (msg.obj instanceof BluetoothSocket) {
					BluetoothUtils.closeSocket((BluetoothSocket) msg.obj);
				}
				break;
			}
		}

		return true;
	}

	@SuppressLint("HandlerLeak")
	protected Handler mSpyAppVisibility = !AutoBtDisconnect ? null : new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				DzPrinter.this.sendMessage(WhatOnAppVisibilityChanged);
			}
		}
	};
	
	/**
	 * Turns a dropped message into the callback its caller is waiting for. A connect becomes
	 * Disconnected, a print becomes Failed with reason Cancelled, and a set-param, send or bond
	 * becomes Cancelled. The state machines are not touched.
	 */
	protected void onCancelMessage(Message msg) {
		if (Log.vEnabled()) {
			Log.v("", "DzPrinter.onCancelMessage(%s)", msg.toString());
		}

		switch (msg.what) {
		case WhatConnect:
		case WhatReconnect:
			if (msg.obj instanceof PrinterAddress) {
				onStateChange(getPrinterAddress((PrinterAddress) msg.obj), PrinterState.Disconnected);
			}
			break;

		case WhatPrintBitmap:
			// Print and set-param cancels are reported only when a printer address is known,
			// because these callbacks carry it.
			if (mPrinterAddress != null && msg.obj instanceof PrintMessage) {
				PrintMessage printMessage = (PrintMessage)msg.obj;
				onPrintProgress(mPrinterAddress, printMessage.mObject, PrintProgress.Failed, PrintFailReason.Cancelled);
			}
			break;

		case WhatSetPrinterParam:
			if (mPrinterAddress != null) {
				onSetParamProgress(mPrinterAddress, GeneralProgress.Cancelled);
			}
			break;
			
		case WhatSendDataPackage:
			if (msg.obj instanceof PackageBuffer.PackageBufferList) {
				onSendDataProgress((PackageBuffer.PackageBufferList) msg.obj, GeneralProgress.Cancelled);
			}
			break;

		case WhatBondDevice:
			if (msg.obj instanceof BondDeviceMessage) {
				onBondProgress(((BondDeviceMessage) msg.obj).mAddress, GeneralProgress.Cancelled);
			}
			break;

		case WhatSppDiscovery:
			onDeviceDiscovery(GeneralProgress.Cancelled, null);
			break;
		}
	}

	/**
	 * Both machines see the adapter event, and the ProgressInfo value reports whether either of
	 * them acted on it.
	 */
	protected void onAdapterStateChanged(int nowState) {
		switch (nowState) {
		case BluetoothAdapter.STATE_TURNING_ON:
			boolean ret = mMainFsm.treatEvent(WhatAdapterEnabling) != 0;
			if (mBondFsm.treatEvent(WhatAdapterEnabling) != 0) {
				ret = true;
			}
			onProgressInfo(ProgressInfo.AdapterEnabling, ret);
			break;

		case BluetoothAdapter.STATE_ON:
			ret = mMainFsm.treatEvent(WhatAdapterEnabled) != 0;
			if (mBondFsm.treatEvent(WhatAdapterEnabled) != 0) {
				ret = true;
			}
			onProgressInfo(ProgressInfo.AdapterEnabled, ret);
			break;

		case BluetoothAdapter.STATE_TURNING_OFF:
			ret = mMainFsm.treatEvent(WhatAdapterDisabled) != 0;
			if (mBondFsm.treatEvent(WhatAdapterDisabled) != 0) {
				ret = true;
			}
			onProgressInfo(ProgressInfo.AdapterDisabled, ret);
			break;
		}
	}

	/**
	 * Bonded and bonding events go to the bond machine only, while an unbond also reaches the main
	 * machine. A ProgressInfo is sent only when one of the machines handled the event.
	 */
	protected void onDeviceStateChanged(final BluetoothDevice device, int nowState) {
		switch (nowState) {
		case BluetoothDevice.BOND_BONDED:
			boolean ret = mBondFsm.treatEvent(WhatDeviceBonded, 0, device) != 0;
			if (ret) {
				onProgressInfo(ProgressInfo.DeviceBonded, getPrinterAddress(device.getName(), device.getAddress()));
			}
			break;

		case BluetoothDevice.BOND_BONDING:
			ret = mBondFsm.treatEvent(WhatDeviceBonding, 0, device) != 0;
			if (ret) {
				onProgressInfo(ProgressInfo.DeviceBonding, getPrinterAddress(device.getName(), device.getAddress()));
			}
			break;

		case BluetoothDevice.BOND_NONE:
			ret = mMainFsm.treatEvent(WhatDeviceUnbonded, 0, device) != 0;
			if (mBondFsm.treatEvent(WhatDeviceUnbonded, 0, device) != 0) {
				ret = true;
			}
			if (ret) {
				onProgressInfo(ProgressInfo.DeviceUnbonded, getPrinterAddress(device.getName(), device.getAddress()));
			}
			break;

		// A pairing request concerns only the bond machine and produces no ProgressInfo.
		case 10000:
			mBondFsm.treatEvent(WhatDevicePairingRequest, 0, device);
			break;
		} 
	}

	protected int onMainTreat(int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case WhatCancel:
			// Parked messages that match the cancel mask are removed and answered through
			// onCancelMessage before any state sees the cancel.
			cancelPendingMessages(wParam);
			if ((wParam & WhatBondFsmMask) != 0) {
				mBondFsm.treatEvent(nEvent, wParam, lParam);
			}
			break;

		default:
			// An event whose bits all lie in WhatBondFsmMask, such as WhatBondDevice or
			// WhatSppDiscovery, skips the main states. The bond machine's result, including 2 to
			// park, goes back to handleMessage.
			if ((nEvent & WhatBondFsmMask) == nEvent) {
				return mBondFsm.treatEvent(nEvent, wParam, lParam);
			}
			break;
		}

		return 0;
	}

	// 状态机事件：0x7F0000F1 进入状态，0x7F0000F2 离开状态，0x7F0000F3/0x7F0000F4/0x7F0000F5 分别为 TICK0/TICK1/TICK2 到期
	protected int onMainState(int nState, int nEvent, int wParam, Object lParam) {
		// Each state value has its own handler here. Unknown states, and ms___packagestart while
		// the old header flow is off, return 0.
		switch (nState) {
		case ms_disconnected: return onMainState_disconnected(nState, nEvent, wParam, lParam);
		case ms_pending: return onMainState_pending(nState, nEvent, wParam, lParam);

		case ms_connecting: return onMainState_connecting(nState, nEvent, wParam, lParam);
		case ms___bonding: return onMainState___bonding(nState, nEvent, wParam, lParam);
		case ms___connecting: return onMainState___connecting(nState, nEvent, wParam, lParam);
		case ms___initparam2: return onMainState___initparam2(nState, nEvent, wParam, lParam);
		case ms___initparam: return onMainState___initparam(nState, nEvent, wParam, lParam);
		case ms___packagestart:
			if (SupportOldPackage) {
				return onMainState___packagestart(nState, nEvent, wParam, lParam);
			}
			break;

		case ms_connected: return onMainState_connected(nState, nEvent, wParam, lParam);
		case ms___idle: return onMainState___idle(nState, nEvent, wParam, lParam);
		case ms___sleep: return onMainState___sleep(nState, nEvent, wParam, lParam);
		case ms_____checking: return onMainState_____checking(nState, nEvent, wParam, lParam);
		case ms_____check_ok: return onMainState_____check_ok(nState, nEvent, wParam, lParam);
		case ms___print: return onMainState___print(nState, nEvent, wParam, lParam);
		case ms_____prt_prepare: return onMainState_____prt_prepare(nState, nEvent, wParam, lParam);
		case ms_____prt_send_data: return onMainState_____prt_send_data(nState, nEvent, wParam, lParam);
		case ms_____prt_waitbuffer: return onMainState_____prt_waitbuffer(nState, nEvent, wParam, lParam);
		case ms_____prt_waitfinish: return onMainState_____prt_waitfinish(nState, nEvent, wParam, lParam);
		case ms___getparam: return onMainState___getparam(nState, nEvent, wParam, lParam);
		case ms___setparam: return onMainState___setparam(nState, nEvent, wParam, lParam);
		case ms___senddata: return onMainState___senddata(nState, nEvent, wParam, lParam);
		case ms_____snd_send_data: return onMainState_____snd_send_data(nState, nEvent, wParam, lParam);
		case ms_____snd_waitbuffer: return onMainState_____snd_waitbuffer(nState, nEvent, wParam, lParam);
		}

		return 0;
	}

	protected int onMainState_disconnected(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mMainFsm.stopTick1();
			break;

		case 0x7F0000F1:
			// Entering disconnected stops visibility tracking, forgets the printer address and the
			// retry count, and schedules a replay of parked messages.
			DzApplication.GlobalIntent.unregisterReceiver(mSpyAppVisibility);
			setPrinterState(PrinterState.Disconnected);
			mPrinterAddress = null;
			mPendingRetryCount = 0;
			mMainFsm.startTick1(10L);	// 用于延时处理缓存的消息
			break;

		case 0x7F0000F4:
			{
				// The mask 0xFFFF covers WhatConnect, WhatReconnect and every main job bit. A
				// connect or job parked earlier is therefore run again from this state.
				popPendingMessages(0xFFFF);
				return 1;
			}

		case WhatConnect:
		case WhatReconnect:
			if (lParam instanceof PrinterAddress) {
				synchronized (LOCK) {
					// Before bonding starts, a fresh address with a looked-up name and the default
					// parameters are set. The printer's real values are read later in
					// ms___initparam.
					mPrinterAddress = getPrinterAddress((PrinterAddress) lParam);
					mPrinterParam = Command.Default_PrinterParam.clone();
				}
				// A local retry, which is WhatReconnect with a non-zero arg1, passes 1 so the
				// connecting enter handler does not report Connecting again.
				mMainFsm.changeState(ms___bonding, nEvent == WhatReconnect && wParam != 0 ? 1 : 0);
				return 3;
			} else {
				return 4;
			}

		// No reconnect happens from here. A job fails at once with reason Other, or is dropped
		// silently when no printer address is known.
		case WhatPrintBitmap:
			if (mPrinterAddress == null) {
				return 4;
			}

			if (lParam instanceof PrintMessage) {
				PrintMessage printMessage = (PrintMessage)lParam;
				onPrintProgress(mPrinterAddress, printMessage.mObject, PrintProgress.Failed, PrintFailReason.Other);
			}
			return 4;

		case WhatSetPrinterParam:
			if (mPrinterAddress == null) {
				return 4;
			}

			onSetParamProgress(mPrinterAddress, GeneralProgress.Failed);
			return 4;
			
		case WhatSendDataPackage:
			if (!(lParam instanceof PackageBuffer.PackageBufferList)) {
				return 4;
			}

			onSendDataProgress((PackageBuffer.PackageBufferList) lParam, GeneralProgress.Failed);
			return 4;
		}

		return 0;
	}

	protected int onMainState_pending(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mMainFsm.stopTick1();
			break;

		case 0x7F0000F1:
			DzApplication.registerVisibilityChanged();
			setPrinterState(PrinterState.Disconnected);
			// With jobs parked, the connection is retried every ConnectedRetryDelay, 1 s, up to
			// ConnectedRetryCount, 3 times. After that the jobs are cancelled and reported, and
			// one more retry is scheduled with the count reset to 0.
			if (hasPendingMessages(WhatMainJobMask)) { // 有未完成的操作
				if (mPendingRetryCount < ConnectedRetryCount) {
					mMainFsm.startTick1(ConnectedRetryDelay);	// 用于在连接失败后等待重新连接
					mPendingRetryCount++;
				} else {
					cancelPendingMessages(WhatMainJobMask);

					mMainFsm.startTick1(ConnectedRetryDelay);	// 用于在连接失败后等待重新连接
					mPendingRetryCount = 0;
				}
			} else {
				// Without jobs, the wait grows through mPendingRetryDelay: 2, 5, 11, 23 and then
				// 47 s on successive entries. After the fifth entry no tick is started and the
				// state waits for an outside request.
				if (mPendingRetryCount < mPendingRetryDelay.length) {
					mMainFsm.startTick1(mPendingRetryDelay[mPendingRetryCount] * 1000L);	// 用于在连接失败后等待重新连接
					mPendingRetryCount++;
				}
			}
			break;

		case 0x7F0000F4:
			// Retries wait while a device scan runs or the app is not visible, checking again
			// every second.
			if (!BluetoothAdapter.getDefaultAdapter().isDiscovering() && DzApplication.getVisibility() == DzApplication.Visibility.Visible) {
				// reconnect(true) posts WhatReconnect with arg1 set to 1, which the WhatReconnect
				// case below turns into a silent retry through ms___bonding.
				reconnect(true);
			} else {
				mMainFsm.startTick1(1000L);
			}
			return 1;

		case WhatConnect:
		case WhatReconnect:
			if (lParam instanceof PrinterAddress) {
				synchronized (LOCK) {
					mPrinterAddress = getPrinterAddress((PrinterAddress) lParam);
					mPrinterParam = Command.Default_PrinterParam.clone();
				}
				mMainFsm.changeState(ms___bonding, nEvent == WhatReconnect && wParam != 0 ? 1 : 0);
				return 3;
			} else {
				return 4;
			}

		case WhatDisconnect:
		case WhatAdapterDisabled:
			mMainFsm.changeState(ms_disconnected);
			return 3;

		case WhatCancel:
			if ((wParam & (WhatConnect | WhatReconnect)) != 0) {	// 如果取消连接
				mMainFsm.changeState(ms_disconnected);
				return 3;
			}
			break;

		default:
			// A job arriving here starts a reconnect to the requested address and is parked until
			// a connected state replays it. If there is no request address or reconnect cannot be
			// queued, the job fails with the known printer address.
			if ((nEvent & WhatMainJobMask) == nEvent) {
				synchronized (LOCK) {
					if (mReqConnectAddress != null) {	// 如果连接地址不为null
						if (reconnect()) {		// 如果尝试连接成功
							return 2;					// 等待连接成功再处理
						}
					}
				}
				
				PrinterAddress address = getPrinterAddress();
				if (address != null) {
					switch (nEvent) {
					case WhatPrintBitmap:
						if (lParam instanceof PrintMessage) {
							PrintMessage printMessage = (PrintMessage)lParam;
							onPrintProgress(address, printMessage.mObject, PrintProgress.Failed, PrintFailReason.Other);
						}
						break;

					case WhatSetPrinterParam:
						onSetParamProgress(address, GeneralProgress.Failed);
						break;

					case WhatSendDataPackage:
						if (lParam instanceof PackageBuffer.PackageBufferList) {
							onSendDataProgress((PackageBuffer.PackageBufferList) lParam, GeneralProgress.Failed);
						}
						break;
					}
				}
				return 4;
			}
			break;
		}

		return 0;
	}

	protected int onMainState_connecting(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			// Leaving the connecting group closes the socket it opened.
			// changeMainStateWithoutCloseSocket hides the socket so this is skipped on the way to
			// ms___idle.
			closeBluetoothSocket();
			break;

		case 0x7F0000F1:
			synchronized (LOCK) {
				// PrinterAddress.equals is given the stored MAC text. A different printer gets
				// default parameters seeded with its address, address type and name, while the
				// same printer keeps its previous values until they are read again.
				if (!mPrinterAddress.equals(mPrinterParam.deviceAddress)) {	// 打印头不相同，清空参数
					mPrinterParam = Command.Default_PrinterParam.clone();
					mPrinterParam.deviceAddress = mPrinterAddress.macAddress;
					mPrinterParam.deviceAddrType = DeviceAddrTypeConverter.type(mPrinterAddress.addressType);
					mPrinterParam.deviceName = mPrinterAddress.shownName;
				}
			}
			if (wParam != 1) {
				setPrinterState(PrinterState.Connecting);
			}
			break;

		case WhatDeviceDisconnected:
			// Only a disconnect of this printer counts. closeBluetoothSocket sends the address of
			// the closed socket.
			if (isCurrentPrinter(lParam)) {
				mMainFsm.changeState(ms_pending);
				return 1;
			}
			break;

		case WhatDisconnect:
		case WhatAdapterDisabled:
			mMainFsm.changeState(ms_disconnected);
			return 1;

		case WhatConnect:
			if (lParam instanceof PrinterAddress) {
				synchronized (LOCK) {
					// A connect to the same address is absorbed. A different address drops to
					// ms_pending and parks the request.
					if (mPrinterAddress.equals((PrinterAddress) lParam)) {
						return 3;
					}
				}
				mMainFsm.changeState(ms_pending);
				return 2;
			}
			return 4;

		case WhatCancel:
			if ((wParam & (WhatConnect | WhatReconnect)) != 0) {	// 如果取消连接
				mMainFsm.changeState(ms_disconnected);
			}
			return 1;

		default:
			if ((nEvent & WhatMainJobMask) == nEvent) {
				// Jobs wait, parked, until a connected state pops them.
				return 2;	// 等待连接成功再处理
			}
			break;
		}
		
		return 0;
	}

	protected int onMainState___bonding(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mMainFsm.stopTick0();
			// The bond machine is reset only when it is bonding this printer, so a separate bond
			// of another device keeps running.
			if (isMainBonding()) {
				mBondFsm.changeState(bs_idle);
			}
			break;

		case 0x7F0000F1:
			// bond() goes through the message queue. The bond machine gets WhatBondDevice later
			// and enables the adapter first if needed.
			bond(mPrinterAddress.macAddress);

			// Overall guard around the bond machine's own waits. When it expires, the state moves
			// to ms_pending.
			mMainFsm.startTick0(65000L);	// 等待绑定操作超时
			break;

		case 0x7F0000F3:
			mMainFsm.changeState(ms_pending);
			return 1;

		case WhatDeviceBonded:
			// wParam comes from the bond machine's leave event: 1 for Success or Success2 (already
			// bonded), and 0 for failure, timeout or cancel.
			if (wParam != 0) {
				mMainFsm.changeState(ms___connecting);
			} else {
				mMainFsm.changeState(ms_pending);
			}
			return 1;
		}

		return 0;
	}

	protected int onMainState___connecting(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();

			synchronized (LOCK) {
				// Clearing mConnectThread tells a helper that is still running to stop retrying
				// and to close, not deliver, any socket it opens.
				mConnectThread = null;
			}
			
			break;

		case 0x7F0000F1:
			mMainFsm.startTick1(10L);	// 用于延时启动连接线程
			break;

		case 0x7F0000F3:
			mMainFsm.changeState(ms_pending);
			return 1;

		case WhatDeviceConnected:
			if (lParam instanceof BluetoothSocket) {
				BluetoothSocket socket = (BluetoothSocket) lParam;

				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (inputStream != null && outputStream != null) {
					mBluetoothSocket = socket;
					mInputStream = inputStream;
					mOutputStream = outputStream;
					// Free space is unknown until the printer answers a buffer-size request, so
					// writers wait for that reply before sending anything.
					mBufferSize = 0;
					synchronized (LOCK) {
						// The reader is created under LOCK because isMainInputRead compares
						// against it from reader callbacks. A reader that closeBluetoothSocket
						// clears is ignored from then on.
						mInputReader = new SocketPackageReader(mInputStream) {
							@Override
							protected void onReadEnd() {
								DzPrinter.this.onInputReadEnd(this);
							}

							@Override
							protected void onReadPackage(DataPackage dataPackage) {
								DzPrinter.this.onInputReadPackage(this, dataPackage);
							}

							@Override
							protected void onReadCommand(String command) {
								DzPrinter.this.onInputReadCommand(this, command);
							}
						};
					}
					// The old flow negotiates the package header first. The new flow marks the new
					// header in DataPackage and goes straight to the parameter query.
					if (SupportOldPackage) {
						mMainFsm.changeState(ms___packagestart);
					} else {
						DataPackage.setNewPackageStart();
						mMainFsm.changeState(ms___initparam);
					}
				} else {
					mMainFsm.changeState(ms_pending);
				}
			} else {
				mMainFsm.changeState(ms_pending);
			}
			return 1;

		case 0x7F0000F4:
			{
				Thread connectThread = new Thread(new Runnable() {
					@Override
					public void run() {
						String macAddress = null;
						BluetoothDevice device = null;
						BluetoothSocket socket = null;
						synchronized (LOCK) {
							if (mPrinterAddress != null) {
								macAddress = mPrinterAddress.macAddress;
							}
						}
						if (macAddress != null) {
							device = BluetoothUtils.getRemoteDevice(macAddress);
						}
						if (device != null) {
							// Makes up to 10 attempts, the first after 10 ms and the rest 200 ms
							// apart, and stops as soon as this thread is no longer mConnectThread.
							for (int iTry = 0; iTry < 10; iTry++) {
								try {
									Thread.sleep(iTry == 0 ? 10 : 200);
								} catch (InterruptedException e) {}

								synchronized (LOCK) {
									if (mConnectThread != Thread.currentThread()) {
										break;
									}
								}

								try {
									socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
									socket.connect();
									break;
								} catch (IOException e) {
									if (socket != null) {
										BluetoothUtils.closeSocket(socket);
										socket = null;
									}
								}
							}
						}
						// A null socket is also delivered, which sends the machine to ms_pending.
						// A thread that has lost ownership closes its socket instead.
						synchronized (LOCK) {
							if (mConnectThread == Thread.currentThread()) {
								sendMessage(WhatDeviceConnected, socket);
							} else if (socket != null) {
								BluetoothUtils.closeSocket(socket);
							}
						}
					}
				});
				synchronized (LOCK) {
					mConnectThread = connectThread;
				}
				connectThread.start();
				// If no result arrives within 10 s, tick0 moves the machine to ms_pending, and the
				// leave handler disowns the thread.
				mMainFsm.startTick0(10000l);	// 连接超时 10 秒
			}
			return 1;
		}

		return 0;
	}

	protected int onMainState___packagestart(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();

			break;

		case 0x7F0000F1:
			mMainFsm.startTick0(3000L);	// 等待包头发送完整和打印头发送回复
			mMainFsm.startTick1(10L);		// 用于延时发送
			break;

		case 0x7F0000F4:
			// DataPackage is switched to the old header before the -128 probe is written.
			DataPackage.setOldPackageStart();
			if (!sendPackage((byte) -128)) {
				mMainFsm.changeState(ms_disconnected);
			}
			return 1;

		case 0x7F0000F3:
			mMainFsm.changeState(ms_disconnected);
			return 1;

		case WhatOnReadDataPackage:
			// The printer answering with the same command confirms the header. onInputReadPackage
			// may already have switched to the new header if the reply carried -127.
			if (mDataPackage.mCMD == -128) {
				mMainFsm.changeState(ms___initparam);
				return 1;
			}
			break;
		}

		return 0;
	}

	/**
	 * Hides mBluetoothSocket during the change, so leave handlers that call closeBluetoothSocket
	 * find nothing to close. The socket is put back after the new state has been entered, keeping
	 * the link open across the move from connecting to connected.
	 */
	protected void changeMainStateWithoutCloseSocket(int nState) {
		BluetoothSocket socket = mBluetoothSocket;
		mBluetoothSocket = null;
		mMainFsm.changeState(nState);
		mBluetoothSocket = socket;
	}

	protected int onMainState___initparam(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();

			break;

		case 0x7F0000F1:
			synchronized (LOCK) {
				// Replies fill mOngoingParam. Starting from a clone keeps the fields the printer
				// does not report.
				mOngoingParam = mPrinterParam.clone();
			}

			mMainFsm.startTick0(5000L);	// 超时5秒
			mMainFsm.startTick1(10L);		// 用于延时发送
			break;

		case 0x7F0000F4:
			// Flag 1 asks for the basic set. The buffer-size request at the end of the batch
			// produces the WhatOnReadSyncPackage that ends this state.
			if (!sendRequestPrinterParamPackage(1)) {
				mMainFsm.changeState(ms_disconnected);
			}
			return 1;

		case 0x7F0000F3:
			mMainFsm.changeState(ms_disconnected);
			return 1;

		case WhatOnReadSyncPackage:
			// When the printer has announced the new header, an extended query follows in
			// ms___initparam2. Otherwise the values read so far are reported and the machine goes
			// to ms___idle with the socket kept.
			if (DataPackage.isNewPackageStart()) {
				mMainFsm.changeState(ms___initparam2);
			} else {
				notifyPrinterParamChangedIfNeeded();
				changeMainStateWithoutCloseSocket(ms___idle);
			}
			return 1;
		}

		return 0;
	}

	protected int onMainState___initparam2(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();

			break;

		case 0x7F0000F1:
			mMainFsm.startTick0(5000L);	// 超时5秒
			mMainFsm.startTick1(10L);		// 用于延时发送
			break;

		case 0x7F0000F4:
			if (!sendRequestPrinterParamPackage(2)) {
				// The extended query is optional. A failed write, like a timeout, still ends in
				// ms___idle with the socket kept.
				changeMainStateWithoutCloseSocket(ms___idle);
			}
			return 1;

		case 0x7F0000F3:
			notifyPrinterParamChangedIfNeeded();
			changeMainStateWithoutCloseSocket(ms___idle);
			return 1;

		case WhatOnReadSyncPackage:
			notifyPrinterParamChangedIfNeeded();
			changeMainStateWithoutCloseSocket(ms___idle);
			return 1;
		}

		return 0;
	}

	protected int onMainState_connected(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			closeBluetoothSocket();
			break;

		case 0x7F0000F1:
			// Entering the connected group reports Connected and resets the retry count used by
			// ms_pending.
			setPrinterState(PrinterState.Connected);
			mPendingRetryCount = 0;

			if (AutoBtDisconnect) {
				DzApplication.registerVisibilityChanged(mSpyAppVisibility);
			}
			break;

		case WhatDeviceDisconnected:
			if (isCurrentPrinter(lParam)) {
				mMainFsm.changeState(ms_pending);
				return 1;
			}
			break;

		case WhatConnect:
			return 1;

		case WhatAdapterDisabled:
		case WhatDisconnect:
			mMainFsm.changeState(ms_disconnected);
			return 1;

		case WhatReconnect:
			// A reconnect drops the link and parks the request. ms_disconnected replays it on its
			// first tick.
			mMainFsm.changeState(ms_disconnected);
			return 2;

		default:
			if ((nEvent & WhatMainJobMask) == nEvent) {
				return 2;
			}
			break;
		}

		return 0;
	}

	protected int onMainState___idle(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			setPrinterState(PrinterState.Connected);
			mMainFsm.startTick1(10);		// 用于延时处理缓存的消息
			return 0;

		case 0x7F0000F2:
			mMainFsm.stopTick1();
			return 0;

		case 0x7F0000F4:
			// Replaying parked messages takes priority. Only when none were waiting does the tick
			// fall through to the visibility check below.
			if (popPendingMessages(0xFFFF) > 0) {
				return 1;
			}
			// no break!

		case WhatOnAppVisibilityChanged:
			// While the app is hidden and auto-disconnect is on, the socket is closed through
			// ms___sleep.
			if (AutoBtDisconnect && DzApplication.getVisibility() != DzApplication.Visibility.Visible) {
				mMainFsm.changeState(ms___sleep);
			}
			return 1;

		case WhatConnect:
			if (lParam instanceof PrinterAddress) {
				PrinterAddress address = getPrinterAddress();
				if (address != null) {
					if (address.equals((PrinterAddress)lParam)) {
						// The same printer gets a health check tagged with WhatConnect. A
						// different printer causes a disconnect, and the request is replayed after
						// ms_disconnected's tick.
						mMainFsm.changeState(ms_____checking, nEvent);
						return 3;
					}
					mMainFsm.changeState(ms_disconnected);
					return 2;
				}
			}
			return 4;

		default:
			if ((nEvent & WhatMainJobMask) == nEvent) {
				// Every job first passes a buffer-size health check. The job itself is parked and
				// replayed once the check succeeds.
				mMainFsm.changeState(ms_____checking, nEvent);
				return 2;
			}
			break;
		}

		return 0;
	}

	protected int onMainState___sleep(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			// Closes the link while the app is hidden. The WhatDeviceDisconnected this produces is
			// absorbed below.
			closeBluetoothSocket();
			break;

		case WhatConnect:
		case WhatReconnect:
			mMainFsm.changeState(ms_disconnected);
			return 2;

		case WhatDeviceDisconnected:
			return 1;

		case WhatOnAppVisibilityChanged:
			if (DzApplication.getVisibility() == DzApplication.Visibility.Visible) {
				mMainFsm.changeState(ms_disconnected);
				// When the app is visible again, the machine goes through ms_disconnected and
				// reconnects to the last requested address.
				reconnect();
			}
			return 1;

		default:
			if ((nEvent & WhatMainJobMask) == nEvent) {
				mMainFsm.changeState(ms_disconnected);
				reconnect();
				return 2;
			}
			break;
		}

		return 0;
	}

	protected int onMainState_____checking(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			// mFlag records what started the check: WhatConnect, or the job's What code.
			mMainFsm.mFlag = wParam;

			if (!sendRequestBufferSizePackage()) {
				mMainFsm.changeState(ms_pending);
				break;
			}

			mMainFsm.startTick0(3000L); // 等待回应
			break;

		case 0x7F0000F2:
			mMainFsm.stopTick0();
			break;

		case 0x7F0000F3:
			mMainFsm.changeState(ms_pending);
			return 1;

		case WhatOnReadSyncPackage:
			// Connected2 forces a new Connected report even though the stored state does not
			// change (see setPrinterState).
			if (mMainFsm.mFlag == WhatConnect) {
				setPrinterState(PrinterState.Connected2);	// 连接可用
				mMainFsm.changeState(ms___idle);
			} else {
				// Parked jobs are requeued at the front so ms_____check_ok receives them next.
				// With none waiting, the machine goes back to idle.
				if (popPendingMessages(0xFFFF) > 0) {
					mMainFsm.changeState(ms_____check_ok);
				} else {
					mMainFsm.changeState(ms___idle);
				}
			}
			return 1;

		default:
			if ((nEvent & WhatMainJobMask) == nEvent) {
				return 2;
			}
			break;
		}

		return 0;
	}

	protected int onMainState_____check_ok(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			// If no job arrives within 100 ms the check lapses and the machine returns to idle, so
			// the next job runs its own check.
			mMainFsm.startTick0(100L);
			break;

		case 0x7F0000F2:
			mMainFsm.stopTick0();
			break;

		case 0x7F0000F3:
			mMainFsm.changeState(ms___idle);
			return 1;

		case WhatSendDataPackage:
			mMainFsm.changeState(ms_____snd_send_data, wParam, lParam);
			return 1;

		case WhatPrintBitmap:
			mMainFsm.changeState(ms_____prt_prepare, wParam, lParam);
			return 1;

		case WhatRefreshPrinterParam:
			mMainFsm.changeState(ms___getparam, wParam, lParam);
			return 1;

		case WhatSetPrinterParam:
			mMainFsm.changeState(ms___setparam, wParam, lParam);
			return 1;
		}

		return 0;
	}

	protected int onMainState___print(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			setPrinterState(PrinterState.Printing);
			// The wake lock is held for the whole print. Leaving releases it after a delay, so a
			// following job can keep the same lock.
			acquireWakeLock();
			break;

		case 0x7F0000F2:
			releaseWakeLock();

			// Clears the job fields on leave, so no later state sees a stale buffer list or copy
			// count.
			mPrintObject = null;
			mSendData = null;
			mCurBuffer = null;
			mPrintCopies = 0;
			break;

		case WhatCancel:
			if ((wParam & (WhatPrintBitmap)) != 0) {
				onPrintFailed(PrintFailReason.Cancelled, nEvent);
				return 1;
			}
			break;

		case WhatAdapterDisabled:
		case WhatDisconnect:
			onPrintFailed(PrintFailReason.Cancelled, nEvent);
			return 1;

		case WhatDeviceDisconnected:
			// Any WhatDeviceDisconnected is absorbed while printing, but only one for this printer
			// fails the job.
			if (isCurrentPrinter(lParam)) {
				onPrintFailed(PrintFailReason.Other, nEvent);
			}
			return 1;
		}

		return 0;
	}

	protected int onMainState_____prt_prepare(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			if (lParam instanceof PrintMessage) {
				PrintMessage printMessage = (PrintMessage)lParam;
				mPrintObject = printMessage.mObject;
				Bundle printParam = printMessage.mParam;
				onPrintProgress(mPrinterAddress, mPrintObject, PrintProgress.Connected, mPrinterAddress);

				if (mPrintObject instanceof Bitmap) {
					// The bitmap is encoded into buffers with a BitmapPackage built from the
					// current mPrinterParam.
					BitmapPackage dataBitmap = new BitmapPackage(mPrinterParam);
					dataBitmap.print((Bitmap) mPrintObject, printParam);
					mSendData = dataBitmap.getBufferList();
				} else if (mPrintObject instanceof IAtESCPOS) {
					ESCPOSPackage dataESCPOS = new ESCPOSPackage((IAtESCPOS) mPrintObject, printParam);
					
					mSendData = dataESCPOS.getBufferList();
				} else {
					mSendData = null;
				}
				
				if (mSendData == null || mSendData.isEmpty()) {
					onPrintFailed(PrintFailReason.Other, 0);
					break;
				}

				mCurBuffer = mSendData.head();
				if (mCurBuffer == null) {
					onPrintFailed(PrintFailReason.Other, 0);
					break;
				}
				// A null bundle, or a PRINT_COPIES value below 1, gives one copy.
				mPrintCopies = (printParam == null ? 1 : printParam.getInt("PRINT_COPIES", 1));
				if (mPrintCopies < 1) {
					mPrintCopies = 1;
				}
				// mPrintCopy is negative while a copy has not started yet. It is set to -1 here,
				// flips to positive when that copy's first buffer is written, and becomes -(n+1)
				// after copy n finishes. For two copies: -1, 1, Success 1, -2, 2, Success 2, then
				// idle.
				mPrintCopy = -1;
				// The query presets mIsPrintable to 20 and also requests the buffer size. That
				// reply is the sync event handled below, and it also sets mBufferSize.
				if (!sendRequestIsPrintablePackage(false)) {
					onPrintFailed(PrintFailReason.Other, 0);
					break;
				}
				mMainFsm.startTick0(3000L); // 等待回应
				break;
			}
			onPrintFailed(PrintFailReason.Other, 0);
			break;

		case 0x7F0000F2:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			break;

		case 0x7F0000F3:
			onPrintFailed(PrintFailReason.Timeout, 0);
			return 1;

		case 0x7F0000F4:
			// Tick1 caps the retry loop at 5 s. The last status is reported with its mapped reason
			// if it is above 20, and as Other otherwise.
			if (!onPrintFailed(mIsPrintable)) {
				onPrintFailed(PrintFailReason.Other, 0);
			}
			return 1;

		case WhatOnReadSyncPackage:
			switch (mIsPrintable) {
			// These statuses are queried again instead of failing at once. 20 is also the value
			// sendRequestIsPrintablePackage presets, so a reply without a status is retried in the
			// same way.
			case 20:
			case 30:
			case 33:
				// 打印头暂时不可打印，再次查询
				if (!sendRequestIsPrintablePackage(false)) {
					onPrintFailed(PrintFailReason.Other, 0);
					break;
				}
				mMainFsm.startTick0(3000L); // 等待回应
				if (!mMainFsm.isTickStarted1()) {
					mMainFsm.startTick1(5000L);
				}
				break;

			default:
				// Statuses up to 19 let printing start at the buffer wait, and values above 20
				// fail with their mapped reason.
				if (!onPrintFailed(mIsPrintable)) {
					mMainFsm.changeState(ms_____prt_waitbuffer);
				}
				break;
			}
			return 1;
		}

		return 0;
	}

	protected int onMainState_____prt_send_data(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
		case 0x7F0000F4:
			// All buffers of this copy have been written, so the machine waits for the printer to
			// finish.
			if (mCurBuffer == null) {
				mMainFsm.changeState(ms_____prt_waitfinish);
			} else if (mBufferSize >= mCurBuffer.length()) {
				if (mPrintCopy < 0) {
					mPrintCopy = -mPrintCopy;
					onPrintProgress(mPrinterAddress, mPrintObject, PrintProgress.StartCopy, mPrintCopy);
				}
				if (!writePackage(mCurBuffer)) {
					onPrintFailed(PrintFailReason.Other, 0);
					break;
				}

				mBufferSize -= mCurBuffer.length();
				mCurBuffer = mCurBuffer.next();

				// Tick1 at 0 brings the next buffer back through this handler as a separate tick,
				// instead of looping here.
				mMainFsm.startTick1(0);
			} else {
				mMainFsm.changeState(ms_____prt_waitbuffer);
			}
			break;

		case 0x7F0000F2:
			mMainFsm.stopTick1();
			break;
		}

		return 0;
	}

	protected int onMainState_____prt_waitbuffer(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
		case WhatOnReadSyncPackage:
			// mCurBuffer is not null here, because prt_prepare, send_data and waitfinish move to
			// this state only with a buffer pending.
			if (mBufferSize >= mCurBuffer.length()) {
				mMainFsm.changeState(ms_____prt_send_data);
			} else {
				// Not enough room yet: after 10 ms tick1 asks the printer for its buffer size
				// again, and the reply comes back as WhatOnReadSyncPackage.
				mMainFsm.startTick1(10L);
			}
			break;

		case 0x7F0000F2:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			break;

		case 0x7F0000F3:
			onPrintFailed(PrintFailReason.Timeout, 0);
			return 1;

		case 0x7F0000F4:
			// Each request has a 3 s window for its answer. When tick0 expires, the print fails
			// with Timeout.
			if (!sendRequestBufferSizePackage()) {
				onPrintFailed(PrintFailReason.Other, 0);
			} else {
				mMainFsm.startTick0(3000L); // 等待回应
			}
			return 1;
		}

		return 0;
	}

	protected int onMainState_____prt_waitfinish(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			// Starts polling the print status 10 ms after the last buffer has been written.
			mMainFsm.startTick1(10L);
			break;

		case 0x7F0000F2:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			mMainFsm.stopTick2();
			break;
			
		case 0x7F0000F3:
			onPrintFailed(PrintFailReason.Timeout, 0);
			return 1;

		case 0x7F0000F4:
			if (!sendRequestIsPrintablePackage(false)) {
				onPrintFailed(PrintFailReason.Other, 0);
			} else {
				mMainFsm.startTick0(3000L); // 等待回应
			}
			return 1;

		case WhatOnReadSyncPackage:
			switch (mIsPrintable) {
			case 1:
			case 2:
				mMainFsm.stopTick0();
				// For these statuses polling continues every 200 ms with no cap, and any cap
				// started by the statuses below is cleared.
				mMainFsm.startTick1(200L);	// 200毫秒后再次查询
				mMainFsm.stopTick2();
				break;

			case 20:
			case 30:
			case 33:
				// For these statuses polling continues, but tick2 limits the whole wait to 10 s
				// from the first such reply.
				mMainFsm.stopTick0();
				mMainFsm.startTick1(200L);	// 200毫秒后继续尝试查询是否打印结束
				if (!mMainFsm.isTickStarted2()) {
					mMainFsm.startTick2(10000L);	// 10秒钟后结束等待
				}
				break;

			default:
				// Any other status up to 20 completes this copy. The next copy restarts from the
				// head of mSendData through the buffer wait, or the machine returns to idle after
				// the last copy.
				if (!onPrintFailed(mIsPrintable)) {
					onPrintProgress(mPrinterAddress, mPrintObject, PrintProgress.Success, mPrintCopy);
					if (mPrintCopy >= mPrintCopies) {
						mMainFsm.changeState(ms___idle);
					} else {
						mCurBuffer = mSendData.head();
						if (mCurBuffer == null) {
							onPrintFailed(PrintFailReason.Other, 0);
						} else {
							mPrintCopy = -(mPrintCopy + 1);	// 准备下一份
							mMainFsm.changeState(ms_____prt_waitbuffer);
						}
					}
				}
				break;
			}
			return 1;

		case 0x7F0000F5:
			// When the 10 s cap expires after the last copy, the print counts as a success. Before
			// that, the last status gives the failure reason, or Other if it is 20 or lower.
			if (mPrintCopy >= mPrintCopies) {
				onPrintProgress(mPrinterAddress, mPrintObject, PrintProgress.Success, mPrintCopy);
				mMainFsm.changeState(ms___idle);
			} else if (!onPrintFailed(mIsPrintable)) {
				onPrintFailed(PrintFailReason.Other, 0);
			}
			return 1;
		}

		return 0;
	}

	protected int onMainState___getparam(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			synchronized (LOCK) {
				mOngoingParam = mPrinterParam.clone();
			}
			
			// 0xFF asks for both the basic and the extended sets on printers using the new header.
			// Other printers get only the basic set.
			if (!sendRequestPrinterParamPackage(DataPackage.isNewPackageStart() ? 0xFF : 1)) {
				mMainFsm.changeState(ms___idle);
				break;
			}

			setPrinterState(PrinterState.Working);
			acquireWakeLock();

			mMainFsm.startTick0(3000L);	// 等待打印头回复
			break;

		case 0x7F0000F2:
			releaseWakeLock();
			mMainFsm.stopTick0();
			break;

		case 0x7F0000F3:
			mMainFsm.changeState(ms___idle);
			return 1;

		case WhatOnReadSyncPackage:
			// Only a real difference between mOngoingParam and mPrinterParam produces
			// onPrinterParamChanged.
			notifyPrinterParamChangedIfNeeded();
			mMainFsm.changeState(ms___idle);
			return 1;

		case WhatCancel:
			if ((wParam & (WhatRefreshPrinterParam)) != 0) {
				mMainFsm.changeState(ms___idle);
				return 1;
			}
			break;
		}

		return 0;
	}

	protected int onMainState___setparam(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			if (lParam instanceof Bundle) {
				if (!sendSetPrinterParamPackage((Bundle) lParam)) {
					onSetParamProgress(mPrinterAddress, GeneralProgress.Failed);
					mMainFsm.changeState(ms___idle);
					break;
				}

				setPrinterState(PrinterState.Working);
				acquireWakeLock();

				// Start is reported only after the write succeeded. A write failure reports Failed
				// and goes back to idle without a Start.
				onSetParamProgress(mPrinterAddress, GeneralProgress.Start);
				mMainFsm.startTick0(3000L);	// 等待打印头回复
				break;
			}
			mMainFsm.changeState(ms___idle);
			break;

		case 0x7F0000F2:
			releaseWakeLock();
			mMainFsm.stopTick0();
			break;

		case 0x7F0000F3:
			onSetParamProgress(mPrinterAddress, GeneralProgress.Timeout);
			mMainFsm.changeState(ms___idle);
			return 1;

		case WhatOnReadSyncPackage:
			onSetParamProgress(mPrinterAddress, GeneralProgress.Success);
			// After the reply to the commit, the values are read back through ms___getparam, which
			// reports onPrinterParamChanged if anything differs.
			mMainFsm.changeState(ms___getparam);
			return 1;

		case WhatCancel:
			if ((wParam & (WhatSetPrinterParam)) != 0) {
				onSetParamProgress(mPrinterAddress, GeneralProgress.Cancelled);
				mMainFsm.changeState(ms___idle);
				return 1;
			}
			if ((wParam & (WhatSendDataPackage)) != 0) {
				if (lParam instanceof PackageBuffer.PackageBufferList) {
					onSendDataProgress((PackageBuffer.PackageBufferList) lParam, GeneralProgress.Cancelled);
					return 1;
				}
			}
			break;

		case WhatAdapterDisabled:
		case WhatDisconnect:
			onSetParamProgress(mPrinterAddress, GeneralProgress.Cancelled);
			mMainFsm.changeState(ms_disconnected);
			return 1;

		case WhatDeviceDisconnected:
			if (isCurrentPrinter(lParam)) {
				onSetParamProgress(mPrinterAddress, GeneralProgress.Failed);
			}
			mMainFsm.changeState(ms_pending);
			return 1;
		}

		return 0;
	}

	protected int onMainState___senddata(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			setPrinterState(PrinterState.Working);
			acquireWakeLock();
			break;

		case 0x7F0000F2:
			releaseWakeLock();
			mSendData = null;
			mCurBuffer = null;
			break;

		case WhatCancel:
			if ((wParam & (WhatSendDataPackage)) != 0) {
				// Cancel, disconnect and device loss report against mSendData, the list being
				// sent.
				onSendDataProgress(mSendData, GeneralProgress.Cancelled);
				mMainFsm.changeState(ms___idle);
				return 1;
			}
			break;

		case WhatAdapterDisabled:
		case WhatDisconnect:
			onSendDataProgress(mSendData, GeneralProgress.Cancelled);
			mMainFsm.changeState(ms_disconnected);
			return 1;

		case WhatDeviceDisconnected:
			if (isCurrentPrinter(lParam)) {
				onSendDataProgress(mSendData, GeneralProgress.Failed);
			}
			mMainFsm.changeState(ms_pending);
			return 1;
		}

		return 0;
	}

	protected int onMainState_____snd_send_data(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
			// Coming back from the buffer wait, with no package, resumes at the current buffer.
			if (lParam instanceof PackageBuffer.PackageBufferList) {
				// A list arriving from ms_____check_ok restarts at its head.
				mSendData = (PackageBuffer.PackageBufferList) lParam;
				mCurBuffer = mSendData.head();
			}

			if (mCurBuffer == null) {
				mMainFsm.changeState(ms___idle);
			} else {
				mMainFsm.startTick1(0);
			}
			break;

		case 0x7F0000F2:
			mMainFsm.stopTick1();
			break;

		case 0x7F0000F4:
			if (mCurBuffer == null) {
				onSendDataProgress(mSendData, GeneralProgress.Success);
				mMainFsm.changeState(ms___idle);
			} else if (mBufferSize >= mCurBuffer.length()) {
				// Start is reported once, just before the first buffer of the list is written.
				if (mCurBuffer == mSendData.head()) {
					onSendDataProgress(mSendData, GeneralProgress.Start);
				}
				if (!writePackage(mCurBuffer)) {
					onSendDataProgress(mSendData, GeneralProgress.Failed);
					mMainFsm.changeState(ms___idle);
					break;
				}

				mBufferSize -= mCurBuffer.length();
				mCurBuffer = mCurBuffer.next();

				// Tick1 at 0 brings the next buffer back through the tick branch. When mCurBuffer
				// becomes null there, Success is reported and the machine returns to idle.
				mMainFsm.startTick1(0);
			} else {
				mMainFsm.changeState(ms_____snd_waitbuffer);
			}
			break;
		}

		return 0;
	}

	protected int onMainState_____snd_waitbuffer(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F1:
		case WhatOnReadSyncPackage:
			if (mBufferSize >= mCurBuffer.length()) {
				mMainFsm.changeState(ms_____snd_send_data);
			} else {
				mMainFsm.startTick1(10L);
			}
			break;

		case 0x7F0000F2:
			mMainFsm.stopTick0();
			mMainFsm.stopTick1();
			break;

		case 0x7F0000F3:
			onSendDataProgress(mSendData, GeneralProgress.Timeout);
			mMainFsm.changeState(ms___idle);
			return 1;

		case 0x7F0000F4:
			if (!sendRequestBufferSizePackage()) {
				onSendDataProgress(mSendData, GeneralProgress.Failed);
				mMainFsm.changeState(ms___idle);
			} else {
				// Raw sends allow 60 s for the buffer-size answer, against 3 s while printing.
				mMainFsm.startTick0(60000L); // 等待回应
			}
			return 1;
		}

		return 0;
	}

	/**
	 * Reports the failure, then leaves the print group. Disconnect and adapter-off go to
	 * ms_disconnected, device loss goes to ms_pending, and every other event, including 0, goes to
	 * ms___idle.
	 */
	protected void onPrintFailed(PrintFailReason failReason, int event) {
		onPrintProgress(mPrinterAddress, mPrintObject, PrintProgress.Failed, failReason);

		switch (event) {
		case WhatAdapterDisabled:
		case WhatDisconnect:
			mMainFsm.changeState(ms_disconnected);
			break;

		case WhatDeviceDisconnected:
			mMainFsm.changeState(ms_pending);
			break;

		default:
			mMainFsm.changeState(ms___idle);
			break;
		}
	}

	/**
	 * Returns false for statuses up to 20, which callers treat as printable. Values 30 to 38 map
	 * to specific reasons and any other value above 20 maps to Other; each of these reports the
	 * failure and returns true. For example, 35 reports No_Paper and moves to idle.
	 */
	protected boolean onPrintFailed(byte isPrintable) {
		PrintFailReason failReason = null;
		if (isPrintable <= 20) {
			return false;
		}

		switch (isPrintable) {
		case 30: failReason = PrintFailReason.VolTooLow; break;
		case 31: failReason = PrintFailReason.VolTooHigh; break;
		case 32: failReason = PrintFailReason.TphNotFound; break;
		case 33: failReason = PrintFailReason.TphTooHot; break;
		case 34: failReason = PrintFailReason.CoverOpened; break;
		case 35: failReason = PrintFailReason.No_Paper; break;
		case 36: failReason = PrintFailReason.TphOpened; break;
		case 37: failReason = PrintFailReason.No_Ribbon; break;
		case 38: failReason = PrintFailReason.Unmatched_Ribbon; break;
		default: failReason = PrintFailReason.Other; break;
		}
		if (failReason == null) {
			return false;
		}
		onPrintFailed(failReason, 0);
		return true;
	}

	/**
	 * Runs under LOCK and clears mInputReader, so the closed reader's later callbacks are ignored.
	 * WhatDeviceDisconnected is sent only when a socket was open, so a second call does nothing.
	 */
	protected void closeBluetoothSocket() {
		synchronized (LOCK) {
			if (mBluetoothSocket != null) {
				// The address is resolved before closing so the disconnect event can name the
				// printer.
				String macAddress = mBluetoothSocket.getRemoteDevice().getAddress();
				PrinterAddress address = getPrinterAddress(macAddress);

				BluetoothUtils.closeSocket(mBluetoothSocket);
				mBluetoothSocket = null;
				mInputStream = null;
				mOutputStream = null;
				mInputReader = null;
				sendMessage(WhatDeviceDisconnected, address);
			}
		}
	}

	/**
	 * Any payload that is not a PrinterAddress never matches. Otherwise PrinterAddress.equals
	 * against the current address decides.
	 */
	protected boolean isCurrentPrinter(Object addressParam) {
		if (!(addressParam instanceof PrinterAddress)) {
			return false;
		}

		return ((PrinterAddress) addressParam).equals(getPrinterAddress());
	}

	protected PrinterAddress getPrinterAddress() {
		synchronized (LOCK) {
			return mPrinterAddress;
		}
	}

	protected PrinterAddress getPrinterAddress(String macAddress) {
		return getPrinterAddress(null, macAddress);
	}

	protected PrinterAddress getPrinterAddress(String shownName, String macAddress) {
		return getPrinterAddress(shownName, macAddress, AddressType.SPP);
	}

	/**
	 * Reuses the current or the requested address object when its MAC matches, so callbacks carry
	 * the object the caller passed to connect. Otherwise a new address is built.
	 */
	protected PrinterAddress getPrinterAddress(String shownName, String macAddress, AddressType addressType) {
		synchronized (LOCK) {
			if (mPrinterAddress != null) {
				if (mPrinterAddress.equals(macAddress)) {
					return mPrinterAddress;
				}
			}
			
			if (mReqConnectAddress != null) {
				if (mReqConnectAddress.equals(macAddress)) {
					return mReqConnectAddress;
				}
			}
		}

		return getPrinterAddress(new PrinterAddress(shownName, macAddress, addressType));
	}
	
	/**
	 * Fills a missing shown name from BluetoothUtils.getDeviceName. A named or null address is
	 * returned unchanged.
	 */
	protected static PrinterAddress getPrinterAddress(PrinterAddress address) {
		if (address != null && address.shownName == null) {
			return new PrinterAddress(BluetoothUtils.getDeviceName(address.macAddress), address.macAddress, address.addressType);
		}
		return address;
	}

	/**
	 * Moves mOngoingParam into mPrinterParam under LOCK and calls back outside it. mOngoingParam
	 * becomes a clone, so later replies do not change the object the callback received. Returns
	 * false when there is no address, no ongoing set, or the two sets are equal.
	 */
	protected boolean notifyPrinterParamChangedIfNeeded() {
		PrinterParam oldPrinterParam, newPrinterParam;
		synchronized (LOCK) {
			if (mPrinterAddress == null) {
				return false;
			}
			if (mOngoingParam == null) {
				return false;
			}
			if (mPrinterParam.equals(mOngoingParam)) {
				return false;
			}
			oldPrinterParam = mPrinterParam;
			newPrinterParam = mOngoingParam;
			mPrinterParam = newPrinterParam;
			mOngoingParam = newPrinterParam.clone();
		}

		onPrinterParamChanged(mPrinterAddress, oldPrinterParam, newPrinterParam);
		return true;
	}
	
	/**
	 * Reads 7 byte records and keeps the first one with a non-zero type and an address that is not
	 * all zero, formatted as hex bytes separated by colons. For example, 14 data bytes give two
	 * records. If no record qualifies, deviceAddrType stays 0 and deviceAddress keeps its earlier
	 * value.
	 */
	protected void onDeviceModuleInfo(DataPackage dataPackage) {
		if (dataPackage == null
				|| dataPackage.mData.length <= 1) {
			return;
		}
		
		// 每个模块信息 7 字节：地址类型 + 6 字节地址
		mOngoingParam.deviceAddrType = 0;
		for (int i = 0, c = dataPackage.mData.length / 7; i < c; i++) {
			int addrType = DzInteger.toInteger(dataPackage.mData[7 * i + 0]);
			int j = 1;
			for (; j < 7; j++) {
				if (dataPackage.mData[7 * i + j] != 0) {
					break;
				}
			}
			if (addrType != 0 && j < 7) {
				mOngoingParam.deviceAddrType = addrType;

				String deviceAddress = "";
				for (j = 1; j < 7; j++) {
					deviceAddress = deviceAddress + ":" + DzInteger.toHexString(dataPackage.mData[7 * i + j], true);
				}
				
				// substring(1) drops the colon placed in front of the first byte.
				mOngoingParam.deviceAddress = deviceAddress.substring(1);
				break;
			}
		}
	}
	
	/**
	 * Decodes one reply from the reader callback into mOngoingParam or a status field, then posts
	 * it as WhatOnReadDataPackage. The buffer-size reply instead posts WhatOnReadSyncPackage, and
	 * because every batch built below ends with that request, its reply marks the end of a batch.
	 */
	protected void onInputReadPackage(DataPackage dataPackage) {
		switch (dataPackage.mCMD) {
		default:
			break;

		case 119: {	// CMD_BUFFER_SIZE
			// Free space in bytes is the EBV count times 500, so 4 becomes 2000. The send states
			// subtract what they write until the next reply comes in.
			mBufferSize = dataPackage.popEBV() * 500;

			if (Log.eEnabled()) {
				if ((dataPackage.getDataLen() >= 2 && dataPackage.mData[1] != 0)
						|| (dataPackage.getDataLen() >= 3 && dataPackage.mData[2] != 0)) {
					Log.e("CMD_BUFFER_SIZE with ERROR: " + Arrays.toString(dataPackage.mData));
				}
			}

			sendMessage(WhatOnReadSyncPackage);
			return;
		}

		case 112:
			// Stored for the print states. If a batch brings no such reply, the preset 20 stays.
			mIsPrintable = dataPackage.popByte();
			break;

		case -128:
			{
				byte startPkg = dataPackage.popByte();
				// A -127 in the reply switches the new header on in DataPackage.
				if (startPkg == -127) {
					DataPackage.setNewPackageStart();

					if (Log.vEnabled()) {
						Log.v("This printer supported command package start char is " + DzInteger.toHexString(DataPackage.HOST_TO_DEVICE_DATA_START, true, DzArrays.HexSeperator.WithOx));
					}
				}
			}
			break;

		case -125:
			mOngoingParam.peripheralFlags = DzInteger.toInteger(dataPackage.popByte());
			break;

		case -124:
			mOngoingParam.hardwareFlags = DzInteger.toHexString(dataPackage.popInteger(), true);
			mOngoingParam.hardwareFlags = DzString.noNull(mOngoingParam.hardwareFlags);
			break;
			
		case 121:
			// Replies to command 121 can only be told apart by their order. mDeviceNameStage, set
			// by sendRequestPrinterParamPackage, chooses device name, series name or internal
			// name. With flags 0xFF the three 121 requests are read as stages 1, 2 and 3.
			switch (mDeviceNameStage) {
			case 1:
				mOngoingParam.deviceName = dataPackage.popString();
				mDeviceNameStage++;
				sendMessage(WhatOnReadDataPackage, dataPackage);
				return;
			case 2:
				mOngoingParam.seriesName = dataPackage.popString();
				mOngoingParam.seriesName = DzString.noNull(mOngoingParam.seriesName);
				mDeviceNameStage++;
				sendMessage(WhatOnReadDataPackage, dataPackage);
				return;
			case 3:
				mOngoingParam.devIntName = dataPackage.popString();
				mOngoingParam.devIntName = DzString.noNull(mOngoingParam.devIntName);
				mDeviceNameStage++;
				sendMessage(WhatOnReadDataPackage, dataPackage);
				return;
			}
			break;

		case 122: {
			byte nVersion = dataPackage.popByte();

			String deviceVersion = DzInteger.toHexString(nVersion, true);
			// Splits the hex text after its first character, so a text of "23" becomes "2.3".
			mOngoingParam.deviceVersion = deviceVersion.substring(0, 1) + "." + deviceVersion.substring(1);
			break;
		}

		case 124:
			mOngoingParam.softwareVersion = dataPackage.popString();
			break;

		case 120:
			mOngoingParam.deviceType = DzInteger.toInteger(dataPackage.popByte());
			break;

		case 114:
			mOngoingParam.printerWidth = dataPackage.popShort();
			break;

		case 113:
			mOngoingParam.printerDPI = dataPackage.popShort();
			break;
			
		case 67:
			mOngoingParam.printDensity = DzInteger.toInteger(dataPackage.popByte());
			break;

		case 68:
			mOngoingParam.printSpeed = DzInteger.toInteger(dataPackage.popByte());
			break;

		case 66:
			mOngoingParam.gapType = DzInteger.toInteger(dataPackage.popByte());
			break;

		case 69:
			mOngoingParam.gapLength = dataPackage.popEBV();
			break;

		case 71:
			mOngoingParam.motorMode = DzInteger.toInteger(dataPackage.popByte());
			break;

		case 72:
			mOngoingParam.autoPowerOffMins = dataPackage.popEBV();
			break;

		case 73:
			mOngoingParam.language = DzInteger.toInteger(dataPackage.popByte());
			break;

		case 125:
			onDeviceModuleInfo(dataPackage);
			break;

		case 82:
			// Supported gap types, motor modes and languages arrive as integer arrays and go
			// through PrinterParam's setters.
			mOngoingParam.setSupportedGapTypes(dataPackage.popIntArray());
			break;

		case 87:
			mOngoingParam.setSupportedMotorModes(dataPackage.popIntArray());
			break;

		case 89:
			mOngoingParam.setSupportedLanguages(dataPackage.popIntArray());
			break;
		}

		sendMessage(WhatOnReadDataPackage, dataPackage);
	}

	protected void onInputReadCommand(String command) {

	}

	/**
	 * Only the current reader may close the socket. A reader ending after its socket was replaced
	 * is ignored.
	 */
	protected void onInputReadEnd(SocketPackageReader socketReader) {
		if (isMainInputRead(socketReader)) {
			closeBluetoothSocket();
		}
	}

	protected void onInputReadPackage(SocketPackageReader socketReader, DataPackage dataPackage) {
		if (isMainInputRead(socketReader)) {
			onInputReadPackage(dataPackage);
		}
	}

	protected void onInputReadCommand(SocketPackageReader socketReader, String command) {
		if (isMainInputRead(socketReader)) {
			onInputReadCommand(command);
		}
	}

	/**
	 * Writes and flushes on the calling thread. An IOException is logged and returned as false,
	 * and callers turn that into a failure or a state change.
	 */
	protected boolean writePackage(PackageBuffer dataBuffer) {
		try {
			if (Log.vEnabled()) {
				Log.v("writePackage start writeSize:" + dataBuffer.length());
			}
			mOutputStream.write(dataBuffer.mBuffer, 0, dataBuffer.length());
			mOutputStream.flush();
			if (Log.vEnabled()) {
				Log.v("writePackage end");
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	protected boolean sendPackage(byte cmd) {
		PackageBuffer dataBuffer = new PackageBuffer();
		if (!dataBuffer.push(cmd)) {
			return false;
		}
		return writePackage(dataBuffer);
	}

	protected boolean sendPackage(byte cmd, byte data) {
		PackageBuffer dataBuffer = new PackageBuffer();
		if (!dataBuffer.push(cmd, data)) {
			return false;
		}
		return writePackage(dataBuffer);
	}
	
	/**
	 * Builds one batch. Flag 1 adds the basic queries, flag 2 the extended ones, and a buffer-size
	 * request always closes the batch because its reply is what moves the state machine on.
	 */
	protected boolean sendRequestPrinterParamPackage(int flags) {
		PackageBuffer dataBuffer = new PackageBuffer();

		// 请求设备类型、名称、版本及打印参数
		if ((flags & 1) != 0) {
			if (!dataBuffer.push((byte) 120)) {
				return false;
			}

			if (!dataBuffer.push((byte) 121)) {
				return false;
			}

			if (!dataBuffer.push((byte) 122)) {
				return false;
			}

			if (!dataBuffer.push((byte) 124)) {
				return false;
			}

			if (!dataBuffer.push((byte) 125)) {
				return false;
			}

			if (!dataBuffer.push((byte) 113)) {
				return false;
			}

			if (!dataBuffer.push((byte) 114)) {
				return false;
			}

			if (!dataBuffer.push((byte) 67)) {
				return false;
			}

			if (!dataBuffer.push((byte) 68)) {
				return false;
			}

			if (!dataBuffer.push((byte) 66)) {
				return false;
			}

			if (!dataBuffer.push((byte) 69)) {
				return false;
			}

			if (!dataBuffer.push((byte) 71)) {
				return false;
			}

			if (!dataBuffer.push((byte) 72)) {
				return false;
			}

			if (!dataBuffer.push((byte) 73)) {
				return false;
			}

			if (!dataBuffer.push((byte) 82)) {
				return false;
			}

			if (!dataBuffer.push((byte) 87)) {
				return false;
			}

			if (!dataBuffer.push((byte) 89)) {
				return false;
			}
		}

		// 请求系列名称、内部名称、外设状态及硬件标志
		if ((flags & 2) != 0) {
			if (!dataBuffer.push((byte) 121, (byte) 83)) {
				return false;
			}

			if (!dataBuffer.push((byte) 121, (byte) 68)) {
				return false;
			}

			if (!dataBuffer.push((byte) -128, (byte) 127)) {
				return false;
			}

			if (!dataBuffer.push((byte) -125)) {
				return false;
			}

			if (!dataBuffer.push((byte) -124, (byte) 0)) {
				return false;
			}

			if (!dataBuffer.push((byte) -128, (byte) 0)) {
				return false;
			}

		}

		if (!dataBuffer.push((byte) 119)) {
			return false;
		}
		
		// The stage is set before the write, so the first 121 reply is mapped correctly when it
		// arrives.
		if ((flags & 1) != 0) {
			mDeviceNameStage = 1;
		} else if ((flags & 2) != 0) {
			mDeviceNameStage = 2;
		} else {
			mDeviceNameStage = 0;
		}
		
		return writePackage(dataBuffer);
	}
	
	/**
	 * Only keys with a value of 0 or more are sent. The batch always ends with command 79 and the
	 * buffer-size request, whose reply ms___setparam waits for.
	 */
	protected boolean sendSetPrinterParamPackage(Bundle printParam) {
		PackageBuffer dataBuffer = new PackageBuffer();

		int nValue;
		nValue = printParam.getInt("PRINT_DENSITY", -1);
		if (nValue >= 0) {
			if (!dataBuffer.push((byte) 67, (byte) nValue)) {
				return false;
			}
		}
		nValue = printParam.getInt("PRINT_SPEED", -1);
		if (nValue >= 0) {
			if (!dataBuffer.push((byte) 68, (byte) nValue)) {
				return false;
			}
		}
		nValue = printParam.getInt("GAP_TYPE", -1);
		if (nValue >= 0) {
			if (!dataBuffer.push((byte) 66, (byte) nValue)) {
				return false;
			}
		}
		nValue = printParam.getInt("GAP_LENGTH_01MM", -1);
		if (nValue < 0) {
			nValue = printParam.getInt("GAP_LENGTH_PX", -1);
			if (nValue >= 0) {
				// Converts pixels using 2540 units per inch, which is hundredths of a millimetre.
				// For example, 24 px at 203 DPI gives 24 * 2540 / 203 = 300 after truncation.
				nValue = nValue * 2540 / mPrinterParam.printerDPI;
			}
		}
		if (nValue >= 0) {
			// Values above 16383 use a three byte form with the top bits set, clamped to 22 bits
			// (4194303 at most). For example, 20000 (0x4E20) is sent as 0xC0, 0x4E, 0x20.
			if (nValue > 16383) {
				nValue = Math.min(nValue, (1 << 22) - 1);
				byte data[] = {
						(byte) ((nValue >>> 16) | 0xC0), (byte) ((nValue >>> 8) & 0xFF), (byte) (nValue & 0xFF)
				};
				if (!dataBuffer.push((byte) 69, data)) {
					return false;
				}
				
			} else {
				if (!dataBuffer.push((byte) 69, (short) nValue, true)) {
					return false;
				}
			}
		}
		nValue = printParam.getInt("MOTOR_MODE", -1);
		if (nValue >= 0) {
			if (!dataBuffer.push((byte) 71, (byte) nValue)) {
				return false;
			}
		}
		nValue = printParam.getInt("AUTO_POWEROFF", -1);
		if (nValue >= 0) {
			if (!dataBuffer.push((byte) 72, (short) nValue, true)) {
				return false;
			}
		}
		nValue = printParam.getInt("LANGUAGE", -1);
		if (nValue >= 0) {
			if (!dataBuffer.push((byte) 73, (byte) nValue)) {
				return false;
			}
		}

		if (!dataBuffer.push((byte) 79)) {
			return false;
		}

		if (!dataBuffer.push((byte) 119)) {
			return false;
		}
		
		return writePackage(dataBuffer);
	}
	
	protected boolean sendRequestBufferSizePackage() {
		PackageBuffer dataBuffer = new PackageBuffer();
		if (!dataBuffer.push((byte) 119)) {
			return false;
		}
		return writePackage(dataBuffer);
	}

	protected boolean sendRequestIsPrintablePackage(boolean needCheckData) {
		// Presets 20, which the print states treat as a status to retry, so a reply without a
		// status does not look printable.
		mIsPrintable = 20;

		PackageBuffer dataBuffer = new PackageBuffer();
		if (!dataBuffer.push((byte) 112, (byte) (needCheckData ? 1 : 0))) {
			return false;
		}
		if (!dataBuffer.push((byte) 119)) {
			return false;
		}

		return writePackage(dataBuffer);
	}

	/**
	 * Only the reader created for the current socket passes. closeBluetoothSocket sets
	 * mInputReader to null, so the readers of closed sockets fail this check.
	 */
	protected boolean isMainInputRead(SocketPackageReader socketReader) {
		synchronized (LOCK) {
			return socketReader == mInputReader;
		}
	}

	/**
	 * No bond-wide handling is done here, so every event goes on to the bond state handlers.
	 */
	protected int onBondTreat(int nEvent, int wParam, Object lParam) {
		return 0;
	}

	protected int onBondState(int nState, int nEvent, int wParam, Object lParam) {
		switch (nState) {
		case bs_idle: return onBondState_idle(nState, nEvent, wParam, lParam);
		case bs_enableAdapter: return onBondState_enableAdapter(nState, nEvent, wParam, lParam);
		case bs_bonding: return onBondState_bonding(nState, nEvent, wParam, lParam);
		case bs_sppDiscovery: return onBondState_sppDiscovery(nState, nEvent, wParam, lParam);
		}
		return 0;
	}

	protected int onBondState_idle(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mBondFsm.stopTick1();
			break;

		case 0x7F0000F1:
			// Entering idle forgets the finished bond job and schedules a replay of parked bond
			// jobs.
			mBondingMessage = null;
			mBondFsm.startTick1(10L);		// 用于延时处理缓存的消息
			break;

		case 0x7F0000F4:
			{
				// Replays the parked WhatBondDevice and WhatSppDiscovery messages once idle.
				popPendingMessages(WhatBondFsmMask);
				return 1;
			}

		case WhatBondDevice:
			if (lParam instanceof BondDeviceMessage) {
				mBondingMessage = (BondDeviceMessage) lParam;
				// The adapter is made ready first. bs_bonding travels as the enter parameter and
				// is stored in mFlag.
				mBondFsm.changeState(bs_enableAdapter, bs_bonding);
				return 1;
			}
			return 4;

		case WhatSppDiscovery:
			mBondFsm.changeState(bs_enableAdapter, bs_sppDiscovery);
			return 1;
		}

		return 0;
	}

	protected int onBondState_enableAdapter(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();

			// A leave that carries a result is passed to the target state's handler, so that
			// handler's leave code reports the result. For example, a bond that fails here still
			// calls onBondProgress and sends WhatDeviceBonded to the main machine, although
			// bs_bonding was never entered.
			if (lParam instanceof GeneralProgress) {
				onBondState(mBondFsm.mFlag, 0x7F0000F2, wParam, lParam);
			}
			break;

		case 0x7F0000F1:
			mBondFsm.mFlag = wParam;

			mBondFsm.startTick1(10L);		// 用于延时发送
			break;

		case 0x7F0000F4:
			{
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter == null) {
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
				} else {
					// Any running discovery is cancelled before a bond or a new scan starts.
					BluetoothUtils.cancelDiscovery();

					if (adapter.isEnabled()) {
						mBondFsm.changeState(mBondFsm.mFlag);
					} else if (!adapter.enable()) {
						mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					} else {
						// Waits up to 15 s for the adapter to report STATE_ON, which arrives as
						// WhatAdapterEnabled, before timing out.
						mBondFsm.startTick0(15000L);	// 等待打开蓝牙适配器
					}
				}
				return 1;
			}

		case 0x7F0000F3:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return 1;

		case WhatAdapterEnabled:
			mBondFsm.changeState(mBondFsm.mFlag);
			return 1;

		case WhatCancel:
			return onBondState(mBondFsm.mFlag, nEvent, wParam, lParam);
		}

		// Other bond-mask events are answered by the target state, so a second bond or scan
		// request is judged as if that state were already active.
		if ((nEvent & WhatBondFsmMask) == nEvent) {
			return onBondState(mBondFsm.mFlag, nEvent, wParam, lParam);
		}

		return 0;
	}

	protected int onBondState_bonding(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();

			if (lParam instanceof GeneralProgress) {
				GeneralProgress progress = (GeneralProgress) lParam;
				onBondProgress(mBondingMessage.mAddress, progress);

				// wParam is 1 only for Success and Success2. ms___bonding uses it to decide
				// between connecting and going to ms_pending.
				mMainFsm.postEvent(WhatDeviceBonded, wParam, lParam);
			}
			return 0;

		case 0x7F0000F1:
			mBondFsm.startTick1(10L);		// 用于延时发送
			return 0;

		case 0x7F0000F4:
			{
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter == null) {
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
				} else {
					BluetoothDevice device = BluetoothUtils.getRemoteDevice(adapter, mBondingMessage.mAddress.macAddress);
					if (device == null) {
						mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					} else {
						// An existing bond gives Success2 at once. An unbonded device gets
						// createBond and a Start report, and a bond already in progress is just
						// waited on; in both of these cases the wait lasts up to 60 s.
						switch (device.getBondState()) {
						case BluetoothDevice.BOND_BONDING:
							break;

						case BluetoothDevice.BOND_BONDED:
							mBondFsm.changeState(bs_idle, 1, GeneralProgress.Success2);
							return 1;

						default:
							if (!BluetoothUtils.createBond(device)) {
								mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
								return 1;
							}
							onBondProgress(mBondingMessage.mAddress, GeneralProgress.Start);
							break;
						}

						mBondFsm.startTick0(60000L);	// 等待绑定时长
					}
				}
				return 1;
			}

		case 0x7F0000F3:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return 1;

		case WhatBondDevice:
			if (lParam instanceof BondDeviceMessage) {
				// A request for the same device is absorbed. A different device cancels this bond,
				// and the request is parked until bs_idle replays it.
				if (((BondDeviceMessage) lParam).mAddress.equals(mBondingMessage.mAddress)) {
					return 1;
				}
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return 2;
			}
			return 4;

		case WhatAdapterEnabling:
			return 1;

		case WhatDeviceBonded:
			if (lParam instanceof BluetoothDevice) {
				BluetoothDevice device = (BluetoothDevice) lParam;
				if (mBondingMessage.mAddress.equals(device.getAddress())) {
					// Success is set 100 ms after the system reports the bond.
					postRunnableDelayed(new Runnable() {
						@Override
						public void run() {
							mBondFsm.changeState(bs_idle, 1, GeneralProgress.Success);
						}
					}, 100L);
					return 1;
				}
			}
			return 0;

		case WhatDeviceUnbonded:
			if (lParam instanceof BluetoothDevice) {
				BluetoothDevice device = (BluetoothDevice) lParam;
				if (mBondingMessage.mAddress.equals(device.getAddress())) {
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
					return 1;
				}
			}
			return 0;

		case WhatDeviceBonding:
			if (lParam instanceof BluetoothDevice) {
				BluetoothDevice device = (BluetoothDevice) lParam;
				if (mBondingMessage.mAddress.equals(device.getAddress())) {
					return 1;
				}
			}
			return 0;

		case WhatDevicePairingRequest:
			if (lParam instanceof BluetoothDevice) {
				final BluetoothDevice device = (BluetoothDevice) lParam;
				if (mBondingMessage.mAddress.equals(device.getAddress())) {
					// Supplies the PIN 100 ms after the pairing request. mPassword is "0000"
					// unless the caller gave one.
					postRunnableDelayed(new Runnable() {
						@Override
						public void run() {
							BluetoothUtils.setPin(device, mBondingMessage.mPassword);
						}
					}, 100L);
					return 1;
				}
			}
			return 0;

		case WhatAdapterDisabled:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return 1;

		case WhatCancel:
			if ((wParam & (WhatBondDevice)) != 0) {
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return 1;
			}
			return 0;
		}

		// Any other bond-mask event cancels this bond and is parked, to run after bs_idle replays
		// it.
		if ((nEvent & WhatBondFsmMask) == nEvent) {
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return 2;
		}

		return 0;
	}

	protected int onBondState_sppDiscovery(int nState, int nEvent, int wParam, Object lParam) {
		switch (nEvent) {
		case 0x7F0000F2:
			mBondFsm.stopTick0();
			mBondFsm.stopTick1();

			// Leaving undoes the scan by unregistering the receiver and cancelling discovery. It
			// reports the result only when one was passed with the state change.
			if (mDiscoveryReceiver != null) {
				mContext.unregisterReceiver(mDiscoveryReceiver);
				mDiscoveryReceiver = null;
			}
			BluetoothUtils.cancelDiscovery();

			if (lParam instanceof GeneralProgress) {
				GeneralProgress progress = (GeneralProgress) lParam;
				onDeviceDiscovery(progress, null);
			}
			return 0;

		case 0x7F0000F1:
			mBondFsm.startTick1(10L);		// 用于延时发送
			return 0;

		case 0x7F0000F4:
			{
				// Found printers are reported as Info with their address. The system's
				// discovery-finished broadcast ends the scan as Success.
				mDiscoveryReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
							BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							if (device != null && BluetoothUtils.isPrinterDevice(device)) {
								onDeviceDiscovery(GeneralProgress.Info, getPrinterAddress(device.getName(), device.getAddress()));
							}
						} else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
							mBondFsm.changeState(bs_idle, 0, GeneralProgress.Success);
						}
					}
				};
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				mContext.registerReceiver(mDiscoveryReceiver, intentFilter);
				if (BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
					onDeviceDiscovery(GeneralProgress.Start, null);
					// A 30 s cap; when it expires the scan reports Timeout.
					mBondFsm.startTick0(30000L);	// 搜索超时
				} else {
					mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
				}
			}
			return 1;

		case 0x7F0000F3:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
			return 1;

		case WhatSppDiscovery:
			return 1;

		case WhatAdapterDisabled:
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return 1;

		case WhatCancel:
			if ((wParam & (WhatSppDiscovery)) != 0) {
				mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
				return 1;
			}
			return 0;
		}

		if ((nEvent & WhatBondFsmMask) == nEvent) {
			mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
			return 2;
		}

		return 0;
	}

	/**
	 * True only when the running bond job targets the printer that the main machine is connecting.
	 */
	protected boolean isMainBonding() {
		synchronized (LOCK) {
			if (mPrinterAddress == null) {
				return false;
			}
			if (mBondingMessage == null) {
				return false;
			}
			return mPrinterAddress.equals(mBondingMessage.mAddress);
		}
	}

	/**
	 * One lock is shared by the print, get-param, set-param and send-data states. Acquiring again
	 * while a delayed release is pending only cancels that release, so back-to-back jobs keep the
	 * same lock. Failures are logged and leave mWakeLock null.
	 */
	protected void acquireWakeLock() {
		synchronized (LOCK) {
			if (mWakeLock == null) {
				try {
					PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
					mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, Log.mModule);
					mWakeLock.acquire();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else if (mWakeRunnable != null) {
				removeCallbacks(mWakeRunnable);
				mWakeRunnable = null;
			}
		}
	}

	protected void releaseWakeLock() {
		releaseWakeLock(false);
	}

	/**
	 * With rightNow false the release is put off by 15 s, and each call starts the delay again.
	 * With rightNow true, as used by quit and by the delayed runnable, the lock is released at
	 * once.
	 */
	protected void releaseWakeLock(boolean rightNow) {
		synchronized (LOCK) {
			if (mWakeLock != null) {
				if (mWakeRunnable != null) {
					removeCallbacks(mWakeRunnable);
				}

				if (rightNow) {
					mWakeLock.release();
					mWakeLock = null;
					mWakeRunnable = null;
				} else {
					if (mWakeRunnable == null) {
						mWakeRunnable = new Runnable() {
							@Override
							public void run() {
								releaseWakeLock(true);
							}
						};
					}
					postRunnableDelayed(mWakeRunnable, 15000L);
				}
			}
		}
	}

	protected void cancelAsyncActions(int asyncWhatMask) {
		synchronized (LOCK) {
			mAsyncCancels |= asyncWhatMask;
		}
	}

	/**
	 * Adds the given bits and then removes notWhatMask, so the excluded kinds are never filtered
	 * even if they are part of asyncWhatMask.
	 */
	protected void cancelAsyncActions(int asyncWhatMask, int notWhatMask) {
		synchronized (LOCK) {
			mAsyncCancels |= asyncWhatMask;
			mAsyncCancels &= ~notWhatMask;
		}
	}

	protected boolean isAsyncActionCancelled(int asyncWhat) {
		synchronized (LOCK) {
			return (mAsyncCancels & asyncWhat) != 0;
		}
	}

	/**
	 * Throws instead of returning, so a long operation can stop at any check point.
	 */
	protected void isAsyncActionCancelledWithException(int asyncWhat) throws CancelActionException {
		if (isAsyncActionCancelled(asyncWhat)) {
			throw new CancelActionException();
		}
	}
	

	/**
	 * Guarded by LOCK and read by getPrinterState and waitPrinterState from any thread.
	 */
	protected PrinterState mPrinterState = PrinterState.Disconnected;

	/**
	 * Woken by onStateChange so waitPrinterState callers can check the state again.
	 */
	protected final WaitEvent mStateEvent = new WaitEvent();
	/**
	 * Notifies only on a real change. The exception is Connected2, which is stored as Connected
	 * but always reported as Connected2, so a confirmed connection is announced again. Nothing is
	 * sent without a printer address.
	 */
	protected void setPrinterState(PrinterState state) {
		PrinterAddress notifyAddress = null;
		synchronized (LOCK) {
			if (state == PrinterState.Connected2) {
				mPrinterState = PrinterState.Connected;
				notifyAddress = mPrinterAddress;
			} else if (mPrinterState != state) {
				mPrinterState = state;
				notifyAddress = mPrinterAddress;
			}
		}

		if (notifyAddress != null) {
			onStateChange(notifyAddress, state);
		}
	}

	/**
	 * Carries the object to print and its bundle through the message queue, and through the
	 * pending list if the job is parked.
	 */
	protected static class PrintMessage {
		public final Object mObject;
		public final Bundle mParam;
		
		public PrintMessage(Bitmap bitmap, Bundle printParam) {
			mObject = bitmap;
			this.mParam = printParam;
		}

		public PrintMessage(IAtESCPOS iAtESCPOS, Bundle printParam) {
			mObject = iAtESCPOS;
			this.mParam = printParam;
		}
	}

	/**
	 * Messages parked by handlers that returned 2. The list is null when empty.
	 */
	protected ArrayList<Message> mPendingMessages;

	protected void pushPendingMessage(Message msg) {
		pushPendingMessage(msg, false);
	}
	
	/**
	 * Parks the message returned by DzMessage.obtain; a null result is skipped. atHead puts it in
	 * front of the messages already parked.
	 */
	protected void pushPendingMessage(Message msg, boolean atHead) {
		msg = DzMessage.obtain(msg);
		if (msg == null) {
			return;
		}

		if (mPendingMessages == null) {
			mPendingMessages = new ArrayList<Message>();
		}

		if (atHead && mPendingMessages.size() > 0) {
			ArrayList<Message> messages = mPendingMessages;

			mPendingMessages = new ArrayList<Message>();
			mPendingMessages.add(msg);
			mPendingMessages.addAll(messages);
		} else {
			mPendingMessages.add(msg);
		}
	}

	/**
	 * Walks from the end and sends each match to the front of the queue, so the original order is
	 * kept. Parked [A, B] sends B and then A, which leaves the queue as A, B.
	 */
	protected int popPendingMessages(int asyncWhat) {
		if (mPendingMessages == null) {
			return 0;
		}

		int retCount = 0;
		for (int i = mPendingMessages.size() - 1; i >= 0; i--) {
			Message msg = mPendingMessages.get(i);
			if ((msg.what & asyncWhat) != 0) {
				mPendingMessages.remove(i);
				sendMessageAtFrontOfQueue(msg);
				retCount++;
			}
		}
		if (mPendingMessages.size() <= 0) {
			mPendingMessages = null;
		}

		return retCount;
	}

	protected boolean hasPendingMessages(int asyncWhat) {
		if (mPendingMessages == null) {
			return false;
		}

		for (int i = mPendingMessages.size() - 1; i >= 0; i--) {
			Message msg = mPendingMessages.get(i);
			if ((msg.what & asyncWhat) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes each match and answers it through onCancelMessage, so every parked caller gets its
	 * cancel callback.
	 */
	protected void cancelPendingMessages(int asyncWhat) {
		if (mPendingMessages == null) {
			return;
		}

		for (int i = mPendingMessages.size() - 1; i >= 0; i--) {
			Message msg = mPendingMessages.get(i);
			if ((msg.what & asyncWhat) != 0) {
				mPendingMessages.remove(i);
				onCancelMessage(msg);
			}
		}
		if (mPendingMessages.size() <= 0) {
			mPendingMessages = null;
		}
	}

	protected Context mContext;

	protected MiniFsm mMainFsm;
	protected MiniFsm mBondFsm;

	/**
	 * Bit set of What codes whose queued messages handleMessage must answer as cancelled. It is
	 * cleared when WhatCancel is handled.
	 */
	protected int mAsyncCancels = 0;

	protected BroadcastReceiver mAdapterReceiver;
	protected BroadcastReceiver mDiscoveryReceiver;

	protected BluetoothSocket mBluetoothSocket;
	protected InputStream mInputStream;
	protected OutputStream mOutputStream;
	protected SocketPackageReader mInputReader;
	/**
	 * Free printer buffer in bytes, from the last buffer-size reply minus the bytes written since
	 * then.
	 */
	protected int mBufferSize = 0;

	/**
	 * Last print status from the printer, preset to 20 before each query.
	 */
	protected byte mIsPrintable = 0;

	protected DataPackage mDataPackage;

	/**
	 * Which name field the next 121 reply fills: 1 device, 2 series, 3 internal, and 0 for none.
	 */
	protected byte mDeviceNameStage = 0;

	protected Object mPrintObject;
	protected PackageBuffer.PackageBufferList mSendData;
	/**
	 * Next buffer of the current copy or raw send; null once all have been written.
	 */
	protected PackageBuffer.PackageListBuffer mCurBuffer;
	protected int mPrintCopies;
	/**
	 * Copy counter; the sign marks whether the copy has started (see ms_____prt_prepare).
	 */
	protected int mPrintCopy;

	protected PrinterAddress mReqConnectAddress;
	protected BondDeviceMessage mBondingMessage;

	protected PowerManager.WakeLock mWakeLock = null;
	protected Runnable mWakeRunnable = null;
	
	/**
	 * Seconds to wait in ms_pending before each automatic retry when no job is waiting. The sixth
	 * entry finds no value and stops retrying.
	 */
	protected static long mPendingRetryDelay[] = { // 连接失败后重连的等待秒数
		2, 5, 11, 23, 47
	};
	/**
	 * Index into mPendingRetryDelay, and the count of retries made for parked jobs. It is reset on
	 * entering ms_disconnected and ms_connected.
	 */
	protected int mPendingRetryCount = 0;

	/**
	 * 当前打印头地址。
	 */
	protected PrinterAddress mPrinterAddress = null;
	/**
	 * 当前打印参数。
	 */
	protected PrinterParam mPrinterParam = Command.Default_PrinterParam.clone();
	/**
	 * 操作过程中获取的打印参数，如果此参数与【mPrinterParam】不相等，则说明打印参数发生了改变。
	 */
	protected PrinterParam mOngoingParam = Command.Default_PrinterParam.clone();

	/**
	 * Bond request handed to the bond machine. mAddress is compared with system bond events to
	 * decide whether they belong to this request.
	 */
	protected class BondDeviceMessage {
		public final PrinterAddress mAddress;
		public final String mPassword;

		public BondDeviceMessage(String macAddress, String password) {
			this(new PrinterAddress(macAddress, AddressType.SPP), password);
		}

		public BondDeviceMessage(PrinterAddress address, String password) {
			if (password == null || password.isEmpty()) {
				password = "0000";
			}
			this.mAddress = address;
			this.mPassword = password;
		}
	}

	protected IDzPrinterCallback mCallback;

	protected class CancelActionException extends Exception {
		private static final long serialVersionUID = 1L;

		public CancelActionException() {
			super("CancelActionException");
		}
	}

	/**
	 * These What codes are single bits so they can be combined into cancel masks. Job kinds lie
	 * within WhatMainJobMask (0xFF00), bond jobs within WhatBondFsmMask (0xF0000), and WhatAllMask
	 * covers both plus the connection codes.
	 */
	public static final int WhatInit = 0x00000001;
	public static final int WhatCancel = 0x00000002;
	public static final int WhatConnect = 0x00000004;
	public static final int WhatDisconnect = 0x00000008;
	public static final int WhatReconnect = 0x00000010;
	public static final int WhatNfcDiscovery = 0x00000020;
	public static final int WhatPrintBitmap = 0x00000100;
	public static final int WhatRefreshPrinterParam = 0x00000200;
	public static final int WhatSetPrinterParam = 0x00000400;
	public static final int WhatSendDataPackage = 0x00000800;
	public static final int WhatMainJobMask = 0x0000FF00;
	
	public static final int WhatBondDevice = 0x00010000;
	public static final int WhatSppDiscovery = 0x00020000;
	public static final int WhatBondFsmMask = 0x000F0000;

	public static final int WhatAllMask = 0x000FFFFF;
	
	// WhatAdapterXXX：适配器状态消息，由系统产生。
	protected static final int WhatAdapterEnabling = 0x00100000;
	/**
	 * From WhatAdapterEnabling upward the codes are plain values rather than single bits; for
	 * example, WhatAdapterDisabled shares bits with the two codes before it. All of them lie
	 * outside WhatAllMask.
	 */
	protected static final int WhatAdapterEnabled = 0x00200000;
	protected static final int WhatAdapterDisabled = 0x00300000;
	// WhatDeviceXXX：设备绑定状态消息，由系统产生。
	protected static final int WhatDeviceBonding = 0x00400000;
	protected static final int WhatDeviceBonded = 0x00500000;
	protected static final int WhatDeviceUnbonded = 0x00600000;
	protected static final int WhatDevicePairingRequest = 0x00700000;
	
	// WhatDeviceXXX：蓝牙设备连接消息。
	protected static final int WhatDeviceConnected = 0x00800000;
	protected static final int WhatDeviceDisconnected = 0x00900000;

	
	/**
	 * Internal events posted by the socket reader callbacks and by mSpyAppVisibility.
	 */
	protected static final int WhatOnReadSyncPackage = 0x10000000;
	protected static final int WhatOnReadDataPackage = 0x20000000;
	protected static final int WhatOnAppVisibilityChanged = 0x30000000;

	/**
	 * Used by ms_pending when jobs are parked: up to 3 retries, 1 s apart.
	 */
	protected static final int ConnectedRetryCount = 3;
	protected static final long ConnectedRetryDelay = 1000L;

	/**
	 * The values of the connecting and connected states are a group constant plus an offset, and
	 * the print and send-data sub-states add a further offset within their group.
	 */
	protected static final int ms_disconnected = 0x01000000; // 断开连接
	protected static final int ms_pending = 0x02000000; // 断开连接，但是正在等待重新连接

	protected static final int ms_connecting = 0x10000000; // 连接中
	protected static final int ms___bonding = ms_connecting + 0x00010000; // 绑定中
	protected static final int ms___connecting = ms_connecting + 0x00030000; // 连接中
	protected static final int ms___packagestart = ms_connecting + 0x00040000; // 发送包头
	protected static final int ms___initparam = ms_connecting + 0x00050000; // 初始连接参数
	protected static final int ms___initparam2 = ms_connecting + 0x00060000; // 初始连接参数
	
	protected static final int ms_connected = 0x20000000; // 已连接
	protected static final int ms___idle = ms_connected + 0x00010000; // 空闲
	protected static final int ms___sleep = ms_connected + 0x00020000; // 睡眠，暂时断开连接
	protected static final int ms___check = ms_connected + 0x00100000; // 正在检验连接健康度
	protected static final int ms_____checking = ms___check + 0x00000100; // 正在检验连接健康度
	protected static final int ms_____check_ok = ms___check + 0x00000200; // 连接检验通过
	protected static final int ms___print = ms_connected + 0x00110000; // 正在打印
	protected static final int ms_____prt_prepare = ms___print + 0x00000100; // 打印准备工作
	protected static final int ms_____prt_send_data = ms___print + 0x00001100; // 发送数据
	protected static final int ms_____prt_waitbuffer = ms___print + 0x00001200; // 等待缓冲区空闲
	protected static final int ms_____prt_waitfinish = ms___print + 0x00002100; // 等待打印完成
	protected static final int ms___getparam = ms_connected + 0x00210000; // 获取打印头参数
	protected static final int ms___setparam = ms_connected + 0x00220000; // 设置打印头参数
	protected static final int ms___senddata = ms_connected + 0x00130000; // 发送数据
	protected static final int ms_____snd_send_data = ms___senddata + 0x00001100; // 发送数据
	protected static final int ms_____snd_waitbuffer = ms___senddata + 0x00001200; // 等待缓冲区空闲

	/**
	 * States of the bond machine. bs_enableAdapter keeps the state it leads to in mFlag.
	 */
	protected static final int bs_idle = 0x01000000; // 空闲
	protected static final int bs_enableAdapter = 0x02000000; // 等待适配器启动
	protected static final int bs_bonding = 0x03000000; // 绑定设备
	protected static final int bs_sppDiscovery = 0x08000000; // 扫描互联设备
}
