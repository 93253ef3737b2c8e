/*
 * Static helpers around the default BluetoothAdapter: they list bonded devices, look up devices by
 * address, read names and bond state, pair through reflection, close sockets and stop discovery.
 * Most helpers catch Throwable and return an empty set, null, "", false or BOND_NONE instead of
 * throwing. parseAddressType is the core check. It classifies a name by the check-digited number
 * after its last '-'. Its result drives printer filtering, getPrinterAddressType and the dpi
 * written into DeviceConfig.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.view.DzResource;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BluetoothUtils {
	/**
	 * 调试接口
	 */
	private static Logger log = Logger.getLogger("Bluetooth.Utils");

	/**
	 * 标准串口服务的 UUID 字符串
	 */
	public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * 按名称直接识别为 LSPP 的设备列表
	 */
	private static String lsppNames = DzResource.getString(R.string.DzPrinter_legacy_printer_names);

	/**
	 * Returns an empty mutable set when there is no adapter or the call throws, so callers can
	 * always iterate over the result.
	 */
	private static Set<BluetoothDevice> getBondedDevices() {
		try {
			// 获取本地蓝牙适配器
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// 获取和本机蓝牙配对的蓝牙设备
			if (adapter != null) return adapter.getBondedDevices();
		} catch (Throwable e) {
			log.info("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
		}
		return new HashSet<BluetoothDevice>();
	}

	/**
	 * The filter uses getConnectionType, so a device counts as a printer by its name and not by
	 * its hardware address.
	 */
	public static Set<BluetoothDevice> getPrinterDevices() {
		Set<BluetoothDevice> devices = getBondedDevices();
		Set<BluetoothDevice> printerDevices = new HashSet<BluetoothDevice>();

		if (devices != null) {
			// 遍历已配对的设备，筛选出打印机
			for (BluetoothDevice device : devices) {
				if (isPrinterDevice(device)) printerDevices.add(device);
			}
		}

		return printerDevices;
	}

	public static BluetoothDevice getRemoteDevice(String macAddress) {
		try {
			// 获取本地蓝牙适配器
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) return null;
			return getRemoteDeviceByAdapter(adapter, macAddress);
		} catch (Throwable e) {
			log.info("BluetoothUtils.getRemoteDevice(%s) failed for %s", macAddress, e.toString());
		}
		return null;
	}

	/**
	 * The Android getRemoteDevice throws on a malformed address; that case and any other failure
	 * return null.
	 */
	public static BluetoothDevice getRemoteDeviceByAdapter(BluetoothAdapter adapter, String macAddress) {
		if (adapter == null) return null;
		try {
			return adapter.getRemoteDevice(macAddress);
		} catch (Throwable e) {
			log.info("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", macAddress, e.toString());
		}
		return null;
	}

	public static String getDeviceName(String macAddress) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return getDeviceNameByAdapter(adapter, macAddress);
	}

	private static String getDeviceNameByAdapter(BluetoothAdapter adapter, String macAddress) {
		try {
			BluetoothDevice device = getRemoteDeviceByAdapter(adapter, macAddress);
			if (device == null) return "";
			return device.getName();
		} catch (Throwable e) {
			return "";
		}
	}

	public static String getDeviceAddress(BluetoothDevice curBluetoothDevice) {
		if (curBluetoothDevice == null) return null;
		try {
			return StringUtils.toUpper(curBluetoothDevice.getAddress());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unknown device types, and any value not listed here, fall back to SPP.
	 */
	public static IDzPrinter.AddressType getAddressType(BluetoothDevice curBluetoothDevice) {
		if (curBluetoothDevice == null) return null;
		switch (curBluetoothDevice.getType()) {
		case BluetoothDevice.DEVICE_TYPE_CLASSIC:
			return IDzPrinter.AddressType.SPP;
		case BluetoothDevice.DEVICE_TYPE_LE:
			return IDzPrinter.AddressType.BLE;
		case BluetoothDevice.DEVICE_TYPE_DUAL:
			return IDzPrinter.AddressType.DUAL;
		}
		return IDzPrinter.AddressType.SPP;
	}

	/**
	 * LSPP devices are reported as SPP. A None result matches no case and returns null.
	 */
	public static IDzPrinter.AddressType getPrinterAddressType(String macAddress) {
		switch (parseAddressType(macAddress, true, null)) {
		case BLE:
			return IDzPrinter.AddressType.BLE;
		case SPP:
		case LSPP:
			return IDzPrinter.AddressType.SPP;
		case Dual:
			return IDzPrinter.AddressType.DUAL;
		}
		return null;
	}

	public static int getBondState(String macAddress) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return getBondStateByAdapter(adapter, macAddress);
	}

	private static int getBondStateByAdapter(BluetoothAdapter adapter, String macAddress) {
		try {
			BluetoothDevice device = getRemoteDeviceByAdapter(adapter, macAddress);
			if (device == null) return BluetoothDevice.BOND_NONE;
			return device.getBondState();
		} catch (Throwable e) {
			return BluetoothDevice.BOND_NONE;
		}
	}

	public static boolean createBond(BluetoothDevice curBluetoothDevice) {
		try {
			// createBond is called through reflection; any failure, including a missing method,
			// gives false.
			return (Boolean) curBluetoothDevice.getClass().getMethod("createBond").invoke(curBluetoothDevice);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean setPin(BluetoothDevice curBluetoothDevice, String pin) {
		try {
			// The PIN is encoded as UTF-8 bytes. A null pin throws inside the try and so returns
			// false.
			return invokeSetPin(curBluetoothDevice, pin.getBytes("UTF-8"));
		} catch (Throwable e) {
			return false;
		}
	}

	private static boolean invokeSetPin(BluetoothDevice curBluetoothDevice, byte[] pinBytes) {
		try {
			return (Boolean) curBluetoothDevice.getClass().getMethod("setPin", byte[].class).invoke(curBluetoothDevice, pinBytes);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each close has its own try, so one failure does not skip the rest; the streams are closed
	 * before the socket.
	 */
	public static void closeSocket(BluetoothSocket socket) {
		if (socket != null) {
			try {
				socket.getInputStream().close();
			} catch (Throwable e) {
			}

			try {
				socket.getOutputStream().close();
			} catch (Throwable e) {
			}

			try {
				socket.close();
			} catch (Throwable e) {
			}
		}
	}

	public static void cancelDiscovery() {
		BluetoothAdapter curBluetoothAdapter;
		try {
			curBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// 只有正在扫描时才需要取消
			if (curBluetoothAdapter == null || !curBluetoothAdapter.isDiscovering()) return;
			curBluetoothAdapter.cancelDiscovery();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static String trimAddressSuffix(String macAddressSuffix) {
		if (!TextUtils.isEmpty(macAddressSuffix)) {
			// Only the last '-' suffix is removed, and only when '-' is not the first character.
			// Example: "P1-12345678" becomes "P1", while "-12" is left unchanged.
			int i = macAddressSuffix.lastIndexOf('-');
			if (i > 0) macAddressSuffix = macAddressSuffix.substring(0, i);
		}

		return macAddressSuffix;
	}

	public static ConnectionType getConnectionType(BluetoothDevice bluetoothDevice) {
		if (bluetoothDevice == null) return ConnectionType.None;
		return parseAddressType(bluetoothDevice.getName(), true, null);
	}

	public static ConnectionType getConnectionTypeByAddress(String macAddress) {
		return parseAddressType(macAddress, true, null);
	}

	public static ConnectionType parseConnectionType(String macAddress, DeviceConfig deviceConfig) {
		return parseAddressType(macAddress, true, deviceConfig);
	}

	/**
	 * The parameter gets either an address or a device name. Matching names configured as LSPP are
	 * checked first, and only while BLE is enabled.
	 */
	private static ConnectionType parseAddressType(String macAddress, boolean isDot, DeviceConfig deviceConfig) {
		if (TextUtils.isEmpty(macAddress)) return ConnectionType.None;

		// 设备判断
		if (DzPrinter.isBleEnabled()) {
			String[] addresses = StringUtils.splitAny(lsppNames);
			if (addresses != null && addresses.length > 0) {
				for (String address : addresses) {
					if (macAddress.equalsIgnoreCase(address.trim())) {
						return ConnectionType.LSPP;
					}
				}
			}
		}

		int b = macAddress.lastIndexOf('-');
		// '-' 后至少 8 位数字：第 1、2 位决定设备类型，第 3 位为校验码，第 4 位（9 位及以上时）决定分辨率
		if (b <= 0 || (b + 8) >= macAddress.length()) return ConnectionType.None;

		macAddress = macAddress.substring(b + 1);
		if (!TextUtils.isDigitsOnly(macAddress)) return ConnectionType.None;

		// The check digit at index 3 is verified unless the suffix has exactly 8 digits and that
		// digit is '0'. The weights are 2, 3 and 5 for digits 0 to 2, then 7 at even and 9 at odd
		// indexes from 4 on. Example: "12345678" sums to 2+6+15+35+54+49+72 = 233, so the table
		// character at index 3 must equal '4'.
		if (macAddress.length() >= 9 || macAddress.charAt(3) != '0') {
			int sum = (macAddress.charAt(0) - '0') << 1;
			sum += (macAddress.charAt(1) - '0') * 3;
			sum += (macAddress.charAt(2) - '0') * 5;

			for (int i = 4; i < macAddress.length(); i++) {
				sum += (macAddress.charAt(i) - '0') * ((i & 0x01) == 0 ? 7 : 9);
			}

			final String checked = "5682904137";
			if (checked.charAt(sum % 10) != macAddress.charAt(3)) return ConnectionType.None;
		}

		ConnectionType deviceType = null;
		// Digits 1 and 2 form 0..99, and dividing by 20 picks the type: 0-19 is SPP, 20-39 is
		// Dual, 40-59 is BLE, and 60 or more is None. Example: "45" gives 2, which is BLE.
		switch (Integer.parseInt(macAddress.substring(1, 3)) / 20) {
		case 0:
			deviceType = ConnectionType.SPP;
			break;
		case 1:
			deviceType = ConnectionType.Dual;
			break;
		case 2:
			deviceType = ConnectionType.BLE;
			break;
		default:
			return ConnectionType.None;
		}

		if (deviceConfig != null) {
			if (macAddress.length() >= 9) {
				// With 9 or more digits, digit 4 mod 5 picks the dpi. Example: '7' gives 2, which
				// is 203.
				switch ((macAddress.charAt(4) - '0') % 5) {
				case 0:
					deviceConfig.dpi = 305;
					break;
				case 1:
					deviceConfig.dpi = 180;
					break;
				case 2:
					deviceConfig.dpi = 203;
					break;
				case 3:
					deviceConfig.dpi = 300;
					break;
				case 4:
					deviceConfig.dpi = 600;
					break;
				default:
					break;
				}
			} else {
				deviceConfig.dpi = 203;
			}
		}

		return deviceType;
	}

	/**
	 * 地址中十六进制数字的个数；完整的 MAC 地址为 12 个。
	 */
	public static int countHexDigits(String macAddress) {
		// Counts every character that is a base-16 digit, separators ignored. Example: "AA:BB"
		// gives 4.
		int count = 0;
		if (macAddress != null) {
			for (int i = 0; i < macAddress.length(); i++) {
				if (Character.digit(macAddress.charAt(i), 16) >= 0) ++count;
			}
		}
		return count;
	}

	public static boolean isPrinterDevice(BluetoothDevice bluetoothDevice) {
		return getConnectionType(bluetoothDevice) != ConnectionType.None;
	}

	public static boolean isPrinterAddress(String macAddress) {
		return parseAddressType(macAddress, true, null) != ConnectionType.None;
	}

	/**
	 * A name with ':' after its first character is matched as a MAC address, and the first equal
	 * device is returned. Otherwise each listed name is tried against the full shown name or that
	 * name without its '-' suffix. A later matching name replaces an earlier result, so the last
	 * name that matches wins.
	 */
	public static IDzPrinter.PrinterAddress findPrinter(String name) {
		List<IDzPrinter.PrinterAddress> devices = IDzPrinter.Factory.getAllPrinters();
		if (devices == null || TextUtils.isEmpty(name)) return null;

		IDzPrinter.PrinterAddress result = null;
		if (name.indexOf(':') > 0) {
			for (IDzPrinter.PrinterAddress d : devices) {
				if (name.equalsIgnoreCase(d.macAddress)) return d;
			}
		} else {
			String[] names = StringUtils.splitAny(name);
			for (String n : names) {
				if (TextUtils.isEmpty(n)) continue;

				for (IDzPrinter.PrinterAddress d : devices) {
					if (n.equalsIgnoreCase(d.shownName)) {
						result = d;
						break;
					} else if (n.equalsIgnoreCase(trimAddressSuffix(d.shownName))) {
						result = d;
						break;
					}
				}
			}
		}

		return result;
	}

	public enum ConnectionType {
		None,	// 无效的设备
		LSPP,
		SPP,	// 当前是 SPP 设备
		BLE,	// 当前是 BLE 设备
		Dual,	// 当前是 双模设备
	}

	/**
	 * 识别出蓝牙设备详细配置对象
	 */
	public static final class DeviceConfig {
		/**
		 * The default of 203 stays in place whenever a suffix does not set another value.
		 */
		public int dpi = 203;
	}
}
