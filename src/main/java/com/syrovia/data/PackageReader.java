/*
 * Turns a byte stream, fed one byte at a time, into parsed binary packets and trimmed text
 * commands, buffering up to 1024 bytes. An optional drain listener gets the first chance at
 * buffered bytes. While it is set, it is called before parsing on every byte, and a negative
 * result from it bypasses parsing. receiveByte wraps processByte with a time-based recovery state.
 * A partial packet older than 10 seconds is discarded, and after an error incoming bytes are
 * dropped until a one-second gap of silence.
 */
package com.syrovia.data;

import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.common.DataHandler;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.ByteUtils;
import com.syrovia.common.StringUtils;

import java.io.InvalidObjectException;

/**
 * Splits incoming bytes into binary packets, which start with DataPacket.recvStart, and text
 * commands, which end in '\0', '\r' or '\n'. Subclasses receive them through onPacket and
 * onCommand.
 */
public abstract class PackageReader {

	private static Logger LOG = Logger.getLogger("DzPrinter.PackageReader");

	/**
	 * Setting a listener drains it at once, so bytes already buffered reach it before any new
	 * input arrives.
	 */
	public final void setListener(DataHandler.DrainListener listener) {
		this.listener = listener;
		if (this.listener != null) {
			drainListener();
		}
	}

	protected abstract void onPacket(DataPacket packet);
	protected abstract void onCommand(String command);

	public final void receiveByte(byte data) {
		long ms = SystemClock.uptimeMillis();

		// ignoreUntil > 0：未完成数据包的超时时刻；ignoreUntil < 0：忽略数据直到 -ignoreUntil
		if (ignoreUntil != 0) {
			if (ignoreUntil > 0) {
				// The pending partial packet has timed out. If this byte arrives within one second
				// of the deadline, it is dropped as well. For example, with a deadline of 15000, a
				// byte at 15500 is dropped and ignoring runs until 16500. A byte at 17000 is
				// instead parsed from an empty buffer.
				if (ms >= ignoreUntil) {
					if (length != 0) {
						LOG.errorForce("Ignored data: " + ByteUtils.toHexString(buffer, 0, length));
						length = 0;
					}
					if (ms < ignoreUntil + 1000) {
						LOG.errorForce("Ignored data: 0x" + IntValue.toHexString(data));
						ignoreUntil = -(ms + 1000);
						return;
					}
				}
			} else if (ms < -ignoreUntil) {
				LOG.errorForce("Ignored data: 0x" + IntValue.toHexString(data));
				ignoreUntil = -(ms + 1000);
				return;
			}
		}

		if (!processByte(data)) {
			ignoreUntil = -(ms + 1000);
			length = 0;
		} else if (length > 0) {
			ignoreUntil = ms + 10000;
		} else {
			ignoreUntil = 0;
		}
	}

	public final void receiveBytes(byte[] data_list) {
		if (data_list != null && data_list.length > 0)
			for (byte data : data_list) {
				receiveByte(data);
			}
	}

	public final void receiveBytes(byte[] data_list, int count) {
		if (data_list != null && count > 0)
			for (int i = 0; i < count; ++i) {
				receiveByte(data_list[i]);
			}
	}

	public final void receiveBytes(byte[] data_list, int offset, int count) {
		if (data_list != null && count > 0)
			for (int i = 0; i < count; ++i) {
				receiveByte(data_list[offset + i]);
			}
	}

    private boolean processByte(byte data) {
		// The limit matches the size of buffer. An overlong input is treated as a data error,
		// which makes receiveByte clear the buffer.
		if (length >= 1024) {
			LOG.errorForce("Package exceeds max package size!");
			return false;   // 缓冲区满
		}
		buffer[length++] = data;

		if (listener != null) {
			if (drainListener())
				return true;    // 有监听函数，由监听函数处理数据合法性
			// When the listener consumes every buffered byte, the byte counts as handled and no
			// parsing runs.
			if (length <= 0) {
				return true;    // 已消耗完毕
			}
		}

		if (buffer[0] == DataPacket.recvStart) {
			// 数据包头
			try {
				// Only a non-null result is treated as a complete packet. A null result keeps the
				// bytes buffered so that later bytes can complete the packet.
				DataPacket packet = DataPacket.parse(buffer, 0, length);
				if (packet != null) {
					// 一个完整的数据包已接收成功，处理之
					try {
						// Exceptions from the subclass are caught here, so a handler failure does
						// not reset or block the stream.
						onPacket(packet);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 这里不退出，继续下一次进入函数进行处理
					length = 0;
				}
			} catch (InvalidObjectException invalid) {
				// 处理数据包时出现校验错误
				LOG.errorForce("Invalid package: " + ByteUtils.toHexString(buffer, 0, length));
				invalid.printStackTrace();
				return false;   // 数据错误
			}
		} else if (buffer[0] < 0 || buffer[0] >= 127) {
			LOG.errorForce("Invalid leading byte: " + ByteUtils.toHexString(buffer, 0, length));
			return false;   // 数据错误
		} else if (data == '\0' || data == '\r' || data == '\n') {
			// 命令的最后一个字符，下一个字符重新开始
			if (length > 1) {
				// 命令长度大于1个字符（不包含'\0'、'\r'和'\n'）
				String command = StringUtils.decode(buffer, 0, length);
				if (command == null) {
					LOG.errorForce("Invalid command: " + ByteUtils.toHexString(buffer, 0, length));
					return false;   // 数据错误
				}

				command = command.trim();
				if (!TextUtils.isEmpty(command)) {
					// 命令有效，处理之
					if (LOG.isVerboseEnabled()) {
						LOG.verbose("onReadCommand: " + command);
					}

					try {
						onCommand(command);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			length = 0;
		}

		return true;
	}

	private boolean drainListener() {
		int nDone = 0;
		int rc = 0;

		// Each positive return from consume is added to the count of bytes taken from the front of
		// buffer. A zero or negative return stops the loop.
		for (; nDone < length; nDone += rc) {
			if (listener == null) {
				rc = 0;
				break;
			}
			rc = listener.consume();
			if (rc <= 0)
				break;  // 不再处理后续数据
		}

		if (nDone > 0) {
			if (nDone >= length) {
				length = 0;
			} else {
				ByteUtils.copyRange(buffer, 0, buffer, nDone, length);
				length -= nDone;
			}
		}

		// Only a negative final result reports the data as handled. A zero result lets processByte
		// go on parsing whatever remains.
		return rc < 0;
	}

	private byte[] buffer = new byte[1024];
	private int length = 0; // 接收到的数据长度
	private DataHandler.DrainListener listener = null;
	private long ignoreUntil = 0;
}
