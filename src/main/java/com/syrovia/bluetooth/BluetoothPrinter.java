/*
 * Adapts a connected Bluetooth socket to DataChannel. The constructor wraps the socket's input
 * stream in a StreamPackageReader whose callbacks pass each packet, command text and end of stream
 * to onPacketReceived, onTextReceived and onPrinterStateChanged(Disconnected). Commands go through
 * that reader, while raw data is written straight to the output stream. close releases the socket
 * once and clears every reference, after which writeData2 returns false.
 */
package com.syrovia.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;

import com.syrovia.common.Commands;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPacket;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("MissingPermission")
public abstract class BluetoothPrinter implements DataChannel {

	private BluetoothSocket		socket;
	private InputStream			inputStream;
	private OutputStream		outputStream;
	private StreamPackageReader	reader;

	public BluetoothPrinter(BluetoothSocket socket) throws IOException {
		// Both streams are fetched before the socket field is set, so if either getter throws
		// IOException no printer is created.
		this.inputStream  = socket.getInputStream();
		this.outputStream = socket.getOutputStream();

		this.reader = new StreamPackageReader(inputStream) {

			@Override
			protected final void onPackageRead(DataPacket packet) {
				BluetoothPrinter.this.onPacketReceived(packet);
			}

			@Override
			protected final void onCommandRead(String text) {
				BluetoothPrinter.this.onTextReceived(text);
			}

			@Override
			protected final void onStreamClosed() {
				BluetoothPrinter.this.onPrinterStateChanged(IDzPrinter.PrinterState.Disconnected);
			}

		};

		this.socket = socket;
	}

	private boolean hasSocket() {
		return this.socket != null;
	}

	@Override
	public final String getDeviceName() {
		// Looks up the name by the remote device's address through BluetoothUtils, and returns
		// null once the socket is closed.
		return socket == null ? null : BluetoothUtils.getDeviceName(socket.getRemoteDevice().getAddress());
	}

	@Override
	public final boolean isSupported(IDzPrinter2.PrinterParam param) {
		// Only bit 0 of peripheralFlags decides support.
		return (param.peripheralFlags & 1) != 0;
	}

	@Override
	public final void sendCommand(Commands.Command command) {
		reader.sendCommand(command);
	}

	/**
	 * Rejects a null array, a non-positive length or a range past the end: with 10 bytes, start 4
	 * and length 6 pass, while length 7 returns false. Write or flush failures are caught and
	 * reported as false.
	 */
	@Override
	public final boolean writeData2(byte[] data, int start, int length) {
		// Writes length bytes of data from start
		if (data == null || length <= 0 || start + length > data.length)
			return false;

		if (!hasSocket())
			return false;

		try {
			outputStream.write(data, start, length);
			outputStream.flush();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public final void close() {
		// The hasSocket check makes a second close do nothing.
		if (hasSocket()) {
			BluetoothUtils.closeSocket(socket);
			socket = null;
			inputStream = null;
			outputStream = null;
			reader = null;
		}
	}

}
