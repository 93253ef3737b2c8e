/*
 * Builds printer parameters for one connection from a clone of a fixed template. When an address
 * is supplied, the clone's device address, address type and shown name are overwritten, and its
 * DPI is taken from that name. With a null address the clone comes back holding the template's
 * values unchanged.
 */
package com.syrovia.data;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

/**
 * 默认的打印机参数。
 *
 */
public final class DefaultPrinterParams {
	
	private static int[] countValues = {2, 3, 0};
	private static int[] sizeValues = {22, 12};
	private static int[] extraValues = {17, 1};

	private static IDzPrinter2.PrinterParam defaultParam = new IDzPrinter2.PrinterParam(
			2,
			"DPXX-XXXXXXXX",
			"2.0",
			"2.0.20160118",
			"",
			0,
			203,
			384,
			5,
			2,
			2,
			300,
			0,
			15,
			17,
			countValues,
			sizeValues,
			extraValues,
			"",
			"",
			0,
			0,
			0
	);

	public static IDzPrinter2.PrinterParam createParam(IDzPrinter.PrinterAddress printerAddress) {
		IDzPrinter2.PrinterParam param = defaultParam.clone();
		if (null != printerAddress) {
			param.deviceAddress = printerAddress.macAddress;
			param.deviceAddrType = IDzPrinter2.DeviceAddrTypeConverter.type(printerAddress.addressType);
			param.deviceName = printerAddress.shownName;

			// 根据打印机名称获取其他参数
			BluetoothUtils.DeviceInfo info = new BluetoothUtils.DeviceInfo();
			// Only the DPI is taken from the info parsed out of the name; its other fields are
			// ignored.
			BluetoothUtils.parseDeviceType(param.deviceName, info);
			param.printerDPI = info.dpi;

		}
		return param;
	}

	
}
