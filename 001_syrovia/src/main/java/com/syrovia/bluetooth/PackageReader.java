/*
 * Reassembles a byte stream, one byte at a time, into either binary packages or text commands, and
 * passes each complete one to the abstract callbacks. A buffer whose first byte equals
 * Package.HEAD_HEADER is a package and is handed to Package.parse. Any other buffer is a text
 * command that ends at 0, CR or LF. One timer field holds three states: positive is the deadline
 * for a partial message, negative is a one-second quiet window after bad data, and zero means
 * idle.
 */
package com.syrovia.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.HexUtils;
import com.syrovia.common.Logger;
import com.syrovia.common.StrUtils;
import com.syrovia.data.Package;

import java.io.InvalidObjectException;

/**
 * 封包数据接收器。
 * 使用方法：
 * <ol>
 * 	<li>在合适的地方创建对象。</li>
 * 	<li>在实现 PackageReader 的地方实现方法 onPackageRead()。该方法在接收到一个完整的封包后被调用。</li>
 * 	<li>在接收到数据时，调用方法 receiveBytes()。</li>
 * </ol>
 */
public abstract class PackageReader {
	/**
	 * 调试接口
	 */
	private static Logger log = Logger.getLogger("Bluetooth.PackageReader");

	/**
	 * 接收封包数据。当封包接收完毕后会触发 onPackageRead() 回调。
	 * @param data
	 */
	public final void receiveByte(byte data) {
		// Uptime is used because it keeps rising even when the wall clock is changed.
		long n = SystemClock.uptimeMillis();
		if (ignoreUntil != 0) {
			if (ignoreUntil > 0) {
				// 刚收到过包
				if (n >= ignoreUntil) {
					// 丢弃超时未收全的数据
					if (bufferLength != 0) {
						log.warn("Ignored data: " + ByteUtils.dump(buffer, 0, bufferLength));
						bufferLength = 0;
					}

					// 超时后 1 秒内到达的数据同样丢弃
					if (n < (ignoreUntil + 1000)) {
						log.warn("Ignored data: 0x" + HexUtils.toHex(data, false));
						ignoreUntil = -(n + 1000);
						return;
					}
				}
			} else if (n < -ignoreUntil) {
				// 刚收到过垃圾数据
				log.warn("Ignored data: 0x" + HexUtils.toHex(data, false));
				// Each dropped byte pushes the window forward, so the sender must pause for a full
				// second before any byte is accepted again.
				ignoreUntil = -(n + 1000);
				return;
			}
		}

		// True with an empty buffer means a message just finished, so control falls through and
		// resets the timer to zero.
		if (handleByte(data)) {
			// 包接收中，更新超时时间
			if (bufferLength > 0) {
				ignoreUntil = n + 10000;
				return;
			}
		} else {
			// 当前数据无效，1 秒内不接收
			ignoreUntil = -(n + 1000);

			// 丢弃超时未收全的数据
			bufferLength = 0;
			return;
		}

		ignoreUntil = 0;
	}

	public final void receiveBytes(byte[] datas) {
		if (datas != null && datas.length > 0) {
			for (byte data : datas) {
				receiveByte(data);
			}
		}
	}

	private boolean handleByte(byte data) {
		if (bufferLength >= 1024) {
			log.warn("Package exceeds max package size!");
			return false;
		}

		// A full buffer has already been rejected above, so this index is always below 1024.
		buffer[bufferLength++] = data;

		if (buffer[0] == Package.HEAD_HEADER) {
			try {
				// The whole buffer is parsed again on every byte, and a null result means more
				// bytes are still needed.
				Package pack = Package.parse(buffer, 0, bufferLength);
				if (pack == null) return true;

				if (log.isDebugEnabled()) {
					log.debug("onReadPackage: " + ByteUtils.dump(buffer, 0, bufferLength));
				}

				// An exception thrown by the callback is swallowed, so the buffer is still
				// cleared.
				try {
					onPackageRead(pack);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 接收完毕，清零
				bufferLength = 0;

				return true;
			} catch (InvalidObjectException e) {
				log.warn("Invalid package: " + ByteUtils.dump(buffer, 0, bufferLength));
				e.printStackTrace();
				return false;
			}
		}

		// Bytes are signed, so a negative value means 0x80 or higher. A leading byte outside
		// 0..126 is rejected.
		if (buffer[0] < 0 || buffer[0] >= 127) {
			log.warn("Invalid leading byte: " + ByteUtils.dump(buffer, 0, bufferLength));
			return false;
		}

		if (data == 0 || data == '\r' || data == '\n') {
			// A lone CR or LF is not sent on, so CRLF yields one command. trim also removes the
			// terminator itself.
			if (bufferLength > 1) {
				String s = StrUtils.fromBytes(buffer, 0, bufferLength);
				if (s == null) {
					log.warn("Invalid command: " + ByteUtils.dump(buffer, 0, bufferLength));
					return false;
				}

				s = s.trim();
				if (!TextUtils.isEmpty(s)) {
					if (log.isDebugEnabled()) {
						log.debug("onReadCommand: " + s);
					}

					try {
						onCommandRead(s);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// 接收完毕，清零
			bufferLength = 0;
		}

		return true;
	}

	protected abstract void onPackageRead(Package pack);
	protected abstract void onCommandRead(String command);

	public interface PackageListener {
	}

	private byte[] buffer = new byte[1024];
	private int bufferLength = 0;
	private PackageListener listener = null;
	private long ignoreUntil = 0;
}
