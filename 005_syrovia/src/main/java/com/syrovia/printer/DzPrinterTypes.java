/*
 * Declares printer-side types nested in an interface: a cloneable parameter record for a connected
 * printer, a callback contract for progress and parameter changes, an address subclass that
 * carries signal strength, and a static helper. The helper maps numeric address types to link
 * kinds and packet sizes, and it rotates or re-encodes bitmaps. It also checks and requests
 * runtime permissions, registers receivers by reflection, and reads string resources through the
 * application context held by AppContext. getString and getFormattedString catch any Throwable and
 * return null, so the string helpers built on them must expect null rather than an exception.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.syrovia.packet.BufferChain;
import com.syrovia.common.AppContext;
import com.syrovia.common.ArrayUtils;
import com.syrovia.common.BoolUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.PrintDirection;
import com.syrovia.common.ReflectUtils;
import com.syrovia.common.StringIds;
import com.syrovia.common.StringUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

@SuppressLint("DefaultLocale")
public interface DzPrinterTypes extends IDzPrinter {

	/**
	 * Holds one printer's identity and settings; equals compares every field, so a change in any
	 * one of them makes two instances unequal.
	 */
	@SuppressWarnings("unused")
	final static class PrinterParam implements Cloneable {
		// 除名称、版本、地址、支持列表及厂商信息外，其余参数均使用默认值
		public PrinterParam(int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType, int printerDPI, int printerWidth, int printDarkness, int darknessCount, int darknessMinSuggested, int printSpeed, int speedCount, int gapType, int gapLength, int motorMode, int autoPowerOffMins, int language, int[] supportedGapTypes, int[] supportedMotorModes, int[] supportedLanguages, String manufacturer, String seriesName, String devIntName, int peripheralFlags, int hardwareFlags, int softwareFlags, int attributeFlags) {
			super();
			this.deviceName = deviceName;
			this.deviceVersion = deviceVersion;
			this.softwareVersion = softwareVersion;
			this.deviceAddress = deviceAddress;
			// Address type, resolution, darkness, speed, gap, motor, power-off time, language and
			// all four flag fields are fixed here whatever the arguments say; parseAddressType
			// maps this 0 to SPP because its low nibble is 0.
			this.deviceAddrType = 0;
			this.printerDPI = 203;
			// 384 dots at 203 dpi is about 1.89 inches, roughly 48 mm of printable width.
			this.printerWidth = 384;
			this.printDarkness = 5;
			this.darknessCount = 15;
			this.darknessMinSuggested = 5;
			this.printSpeed = 2;
			this.speedCount = 5;
			this.gapType = 2;
			this.gapLength = 300;
			this.motorMode = 0;
			this.autoPowerOffMins = 15;
			this.language = 17;
			// The setters copy the caller's arrays, so later edits to the passed arrays do not
			// reach this object; null or empty input yields a zero-length array, never null.
			setSupportedGapTypes(supportedGapTypes);
			setSupportedMotorModes(supportedMotorModes);
			setSupportedLanguages(supportedLanguages);
			this.manufacturer = manufacturer;
			this.seriesName = seriesName;
			this.devIntName = devIntName;
			this.peripheralFlags = 0;
			this.hardwareFlags = 0;
			this.softwareFlags = 0;
			this.attributeFlags = 0;
		}

		/**
		 * Installs a fresh array instead of writing into the old one, which matters because copy()
		 * shares array references between the clone and the original.
		 */
		public final void setSupportedGapTypes(int[] supportedGapTypes) {
			if (supportedGapTypes != null && supportedGapTypes.length > 0) {
				this.supportedGapTypes = new int[supportedGapTypes.length];
				System.arraycopy(supportedGapTypes, 0, this.supportedGapTypes, 0, supportedGapTypes.length);
			} else {
				this.supportedGapTypes = new int[0];
			}
		}

		public final void setSupportedMotorModes(int[] supportedMotorModes) {
			if (supportedMotorModes != null && supportedMotorModes.length > 0) {
				this.supportedMotorModes = new int[supportedMotorModes.length];
				System.arraycopy(supportedMotorModes, 0, this.supportedMotorModes, 0, supportedMotorModes.length);
			} else {
				this.supportedMotorModes = new int[0];
			}
		}

		public final void setSupportedLanguages(int[] supportedLanguages) {
			if (supportedLanguages != null && supportedLanguages.length > 0) {
				this.supportedLanguages = new int[supportedLanguages.length];
				System.arraycopy(supportedLanguages, 0, this.supportedLanguages, 0, supportedLanguages.length);
			} else {
				this.supportedLanguages = new int[0];
			}
		}

		/**
		 * Set only by this initializer and never by the constructor, so every instance starts with
		 * 2 regardless of the deviceType argument.
		 */
		public int deviceType = 2;
		public String deviceName;
		public String deviceVersion;
		public String softwareVersion;
		public String deviceAddress;
		public int deviceAddrType;

		public int printerDPI; // 打印机硬件分辨率
		public int printerWidth; // 打印幅面宽度
		public int printDarkness; // 打印机浓度
		public int darknessCount; // 浓度总等级
		public int darknessMinSuggested; // 打印机参考有效浓度（最小值）
		public int printSpeed; // 打印速度
		public int speedCount; // 速度总等级
		public int gapType; // 间隙类型
		public int gapLength; // 间隙长度
		public int motorMode; // 走纸方式
		public int autoPowerOffMins; // 自动关机时间
		public int language; // 打印机当前语言环境

		private int[] supportedGapTypes; // 打印机支持的间隙类型
		private int[] supportedMotorModes; // 打印机支持的走纸方式
		private int[] supportedLanguages; // 打印机支持的打印机语言环境

		public String manufacturer; // 打印机厂商名称
		public String seriesName; // 打印机设备序列名称
		public String devIntName; // 打印机设备内部名字

		public int peripheralFlags; // 打印机外设支持情况
		public int hardwareFlags; // 打印机硬件支持情况
		public int softwareFlags; // 打印机软件支持情况
		public int attributeFlags; // 打印机属性标志

		@Override
		public String toString() {
			return "PrinterParam [deviceType=" + deviceType //
					+ ", deviceName=" + deviceName //
					+ ", deviceVersion=" + deviceVersion //
					+ ", softwareVersion=" + softwareVersion //
					+ ", deviceAddress=" + deviceAddress //
					+ ", deviceAddrType=" + IntValue.formatHex(deviceAddrType, true, ArrayUtils.HexFormat.WithOx) //
					+ ", printerDPI=" + printerDPI //
					+ ", printerWidth=" + printerWidth //
					+ ", printDarkness=" + printDarkness //
					+ ", darknessCount=" + darknessCount //
					+ ", darknessMinSuggested=" + darknessMinSuggested //
					+ ", printSpeed=" + printSpeed //
					+ ", speedCount=" + speedCount //
					+ ", gapType=" + gapType //
					+ ", gapLength=" + gapLength //
					+ ", motorMode=" + motorMode //
					+ ", autoPowerOffMins=" + autoPowerOffMins //
					+ ", language=" + language //
					+ ", supportedGapTypes=" + Arrays.toString(supportedGapTypes) //
					+ ", supportedMotorModes=" + Arrays.toString(supportedMotorModes) //
					+ ", supportedLanguages=" + Arrays.toString(supportedLanguages) //
					+ ", manufacturer=" + manufacturer //
					+ ", seriesName = " + seriesName //
					+ ", devIntName = " + devIntName //
					+ ", peripheralFlags = " + IntValue.formatFlags(peripheralFlags) //
					+ ", hardwareFlags = " + IntValue.formatFlags(hardwareFlags) //
					+ ", softwareFlags = " + IntValue.formatFlags(softwareFlags) //
					+ ", attributeFlags = " + IntValue.formatFlags(attributeFlags) //
					+ "]";
		}

		/**
		 * Compares every field, including array contents via Arrays.equals; a non-PrinterParam
		 * argument throws ClassCastException at the cast, and the catch turns that into false
		 * after printing the stack trace.
		 */
		@Override
		public boolean equals(Object object) {
			if (this == object)
				return true;
			if (object == null)
				return false;

			try {
				final PrinterParam param = (PrinterParam) object;
				if (deviceType != param.deviceType)
					return false;
				if (!StringUtils.isEqual(deviceName, param.deviceName))
					return false;
				if (!StringUtils.isEqual(deviceVersion, param.deviceVersion))
					return false;
				if (!StringUtils.isEqual(deviceAddress, param.deviceAddress))
					return false;
				if (deviceAddrType != param.deviceAddrType)
					return false;
				if (printerDPI != param.printerDPI)
					return false;
				if (printerWidth != param.printerWidth)
					return false;
				if (gapLength != param.gapLength)
					return false;
				if (gapType != param.gapType)
					return false;
				if (language != param.language)
					return false;
				if (motorMode != param.motorMode)
					return false;
				if (printDarkness != param.printDarkness)
					return false;
				if (darknessCount != param.darknessCount)
					return false;
				if (darknessMinSuggested != param.darknessMinSuggested)
					return false;
				if (printSpeed != param.printSpeed)
					return false;
				if (speedCount != param.speedCount)
					return false;
				if (autoPowerOffMins != param.autoPowerOffMins)
					return false;

				if (!StringUtils.isEqual(softwareVersion, param.softwareVersion))
					return false;
				if (!Arrays.equals(supportedGapTypes, param.supportedGapTypes))
					return false;
				if (!Arrays.equals(supportedLanguages, param.supportedLanguages))
					return false;
				if (!Arrays.equals(supportedMotorModes, param.supportedMotorModes))
					return false;

				if (!StringUtils.isEqual(manufacturer, param.manufacturer))
					return false;
				if (!StringUtils.isEqual(seriesName, param.seriesName))
					return false;
				if (!StringUtils.isEqual(devIntName, param.devIntName))
					return false;

				if (peripheralFlags != param.peripheralFlags)
					return false;
				if (hardwareFlags != param.hardwareFlags)
					return false;
				if (softwareFlags != param.softwareFlags)
					return false;
				if (attributeFlags != param.attributeFlags)
					return false;

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * Shallow clone whose three supported-type arrays are shared with the original; because
		 * the setters replace arrays rather than mutate them, setting a list on one copy leaves
		 * the other untouched. The null branch cannot be reached while the class implements
		 * Cloneable.
		 */
		public PrinterParam copy() {
			try {
				return (PrinterParam) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Makes clone public by delegating to copy(), so both produce the same shallow copy.
		 */
		@Override
		public Object clone() {
			return copy();
		}
	}

	/**
	 * Adds data, parameter and address progress notifications to the base callback; onParamChanged
	 * receives both the previous and the new parameter snapshot.
	 */
	interface PrinterCallback extends IDzPrinterCallback {
		// 数据发送进度
		void onDataProgress(BufferChain data, GeneralProgress finished);

		// 打印机参数发生变化
		void onParamChanged(PrinterAddress printer, PrinterParam oldParam, PrinterParam newParam);

		void onProgressResult(GeneralProgress GeneralProgress, Object result);

		void onAddressProgress(PrinterAddress printerAddress, GeneralProgress finished);

		void onAddressFinished(PrinterAddress address, GeneralProgress finished);
	}

	/**
	 * Copies name, MAC and address type from an existing address and adds the link type it was
	 * found over and its signal strength, which may be null.
	 */
	final static class RssiPrinterAddress extends PrinterAddress {

		private AddressType connectType;
		private Integer rssi;

		public RssiPrinterAddress(PrinterAddress data, AddressType connectType, Integer rssi) {
			super(data.shownName, data.macAddress, data.addressType);
			this.connectType = connectType;
			this.rssi = rssi;
		}

		@Override
		public String toString() {
			return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType=" + addressType + ", rssi=" + rssi + "]";
		}

		/**
		 * The base comparison must succeed first; connectType and rssi are compared only when both
		 * sides are RssiPrinterAddress, while a plain PrinterAddress or a String that passes the
		 * base check counts as equal.
		 */
		@Override
		public boolean equals(Object object) {
			if (this == object)
				return true;
			if (object == null)
				return false;
			if (!super.equals(object))
				return false;

			try {
				if (object instanceof RssiPrinterAddress) {
					final RssiPrinterAddress data = (RssiPrinterAddress) object;
					if (connectType != data.connectType)
						return false;
					// Two null rssi values are equal; null against a value is not.
					if (rssi == null)
						return data.rssi == null;

					return data.rssi != null && rssi.equals(data.rssi);
				} else if (object instanceof PrinterAddress) {
					return true;
				} else if (object instanceof String) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	static abstract class PrinterHelper {
		/**
		 * The 0xF0 to 0xF7 range is tested before the low nibble, so 0xF4 gives WiFi, not BLE;
		 * otherwise only the low four bits decide, e.g. 0x14 gives BLE, 0x1F or 0xFF gives DUAL,
		 * and 0xF8 (low nibble 8) gives SPP.
		 */
		public static AddressType parseAddressType(int addrType) {
			if (addrType >= 0xF0 && addrType < 0xF8)
				return AddressType.WiFi;

			switch (addrType & 0x0F) {
				case 4:
					return AddressType.BLE;
				case 15:
					return AddressType.DUAL;
				default:
					return AddressType.SPP;
			}
		}

		/**
		 * Chunk size per link kind; null gives 0, and any enum constant not named in the switch
		 * falls through to 16.
		 */
		public static int getPacketSize(AddressType addressType) {
			if (addressType == null)
				return 0;

			switch (addressType) {
				case BLE:
					return 20;
				case SPP:
					return 16;
				case DUAL:
					return 31;
				case WiFi:
					return 240;
			}

			return 16;
		}

		/**
		 * Rotates about the bitmap centre; createBitmap sizes the result to the rotated bounds, so
		 * a 90-degree turn of a 384x200 image yields 200x384. A null input or an out-of-memory
		 * error gives null.
		 */
		public static Bitmap rotateBitmap(Bitmap bitmap, PrintDirection direction) {
			if (bitmap == null)
				return null;

			Matrix matrix = new Matrix();
			matrix.setRotate(direction.getAngle(), bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
			try {
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Returns the argument itself when its config already matches, so the result may not be a
		 * separate bitmap; otherwise draws the source at the origin onto a new bitmap of equal
		 * size in the requested config. A null input or an out-of-memory error gives null.
		 */
		public static Bitmap convertBitmapConfig(Bitmap src, Bitmap.Config config) {
			if (src == null)
				return null;
			if (src.getConfig() == config)
				return src;

			try {
				Bitmap target = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);

				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setDither(false);
				paint.setFilterBitmap(true);

				Canvas canvas = new Canvas(target);
				canvas.drawBitmap(src, 0.0f, 0.0f, paint);

				return target;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * The string lookup yields null on any failure, and that null is passed with the default
		 * to BoolUtils.parseBoolean.
		 */
		@SuppressWarnings("unused")
		public static boolean getResourceBoolean(int strId, boolean defaultValue) {
			return BoolUtils.parseBoolean(getString(strId), defaultValue);
		}

		/**
		 * Falls back only when the lookup yields null; an empty string resource is returned as is.
		 */
		@SuppressWarnings("unused")
		public static String getStringOrDefault(int strId, String defaultValue) {
			String string = getString(strId);
			return string == null ? defaultValue : string;
		}

		/**
		 * Returns true only when the permission is already held; every other path returns false,
		 * including the path that starts a request, whose outcome arrives later through the
		 * activity's permission result callback.
		 */
		public static boolean checkAndRequestPermission(Activity activity, String permission, String message) {
			try {
				// Below API 23 a plain check decides. From API 23 on, an app targeting below 23 is
				// checked through PermissionChecker and any other app through
				// Activity.checkSelfPermission.
				if (Build.VERSION.SDK_INT < 23) {
					if (activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
						return true;
					} else {
						if (!TextUtils.isEmpty(message))
							Logger.print(getFormattedString(StringIds.dzprinter_permission_failed, new Object[] { message }));
						return false;
					}
				} else if (AppContext.getTargetSdkVersion() < 23 //
						? PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED //
						: activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
					return true;
				} else if (activity.shouldShowRequestPermissionRationale(permission)) {
					// Reached when the system asks for a rationale, typically after an earlier
					// denial; no new request is made and only the failure message is logged.
					if (!TextUtils.isEmpty(message))
						Logger.print(getFormattedString(StringIds.dzprinter_permission_failed, new Object[] { message }));
					return false;
				} else {
					// 如果权限没有拒绝，则调用系统接口获取权限
					activity.requestPermissions(new String[] { permission }, permission.hashCode() & 0x7FFFFFFF);

					// The request above uses the permission's hash with the sign bit cleared, so
					// the code is never negative (a hash of -5 becomes 0x7FFFFFFB); the ignored
					// message is then logged and false returned.
					if (!TextUtils.isEmpty(message))
						Logger.print(getFormattedString(StringIds.dzprinter_permission_ignored, new Object[] { message }));
					return false;
				}
			} catch (Throwable t) {
				// Any Throwable, such as the NullPointerException from a null activity, counts as
				// not granted.
				t.printStackTrace();
				return false;
			}
		}

		/**
		 * Looks the method up by reflection on the context's runtime class and invokes it; returns
		 * the Intent the call produced, or null for a null context or receiver, a null method
		 * lookup, or any non-Intent result.
		 */
		public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
			if (context == null || receiver == null)
				return null;

			Method method = ReflectUtils.findMethod(context.getClass(), "registerReceiver", BroadcastReceiver.class, IntentFilter.class);
			if (method == null)
				return null;

			Object result = ReflectUtils.invokeMethod(method, context, receiver, filter);
			return result instanceof Intent ? (Intent) result : null;
		}

		/**
		 * Reflective counterpart of registerReceiver; a null context, receiver or method lookup
		 * makes it a no-op.
		 */
		public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
			if (context == null || receiver == null)
				return;

			Method method = ReflectUtils.findMethod(context.getClass(), "unregisterReceiver", BroadcastReceiver.class);
			if (method == null)
				return;

			ReflectUtils.invokeMethod(method, context, receiver);
		}

		/**
		 * Null until AppContext holds a context; getString and getFormattedString depend on
		 * catching the NullPointerException that a null result causes.
		 */
		public static Resources getResources() {
			Context context = AppContext.getContext();
			if (context == null)
				return null;

			return context.getResources();
		}

		/**
		 * Null for a missing context or an unknown id, since any Throwable is swallowed.
		 */
		public static String getString(int resId) {
			try {
				return getResources().getString(resId);
			} catch (Throwable e) {
				return null;
			}
		}

		/**
		 * Formats the args into the resource the way String.format would; failures, including a
		 * bad format, give null.
		 */
		public static String getFormattedString(int resId, Object... args) {
			try {
				return getResources().getString(resId, args);
			} catch (Throwable e) {
				return null;
			}
		}

		/**
		 * Turns literal two-character sequences such as a backslash followed by n into real
		 * control characters, so a resource holding a\nb becomes two lines; null or empty results
		 * are returned unchanged.
		 */
		@SuppressWarnings("unused")
		public static String getFormattedText(int resId, Object... args) {
			String result = getFormattedString(resId, args);
			if (TextUtils.isEmpty(result))
				return result;

			// 将转义的 \r、\n 和 \t 转换回来
			return result.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
		}

	}
}
