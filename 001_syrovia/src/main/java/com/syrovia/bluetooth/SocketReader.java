package com.syrovia.bluetooth;

import com.syrovia.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * 数据接收器。
 * 调用方式：
 * <ol>
 * 	<li>在合适的地方创建对象，并传入输入流对象。</li>
 * 	<li>在实现 SocketReader 的地方实现方法 onByteRead() 方法。</li>
 * 	<li>在输入流被关闭后会触发 onStreamClosed() 方法。</li>
 * </ol>
 */
public abstract class SocketReader {
	/**
	 * 调试接口
	 */
	@SuppressWarnings("hiding")
	public static final Logger log = Logger.getLogger("Bluetooth.SocketReader");

	/**
	 * 构造函数。
	 * @param stream 输入流对象。
	 */
	public SocketReader(InputStream stream) {
		// Priority 8 is above Thread.NORM_PRIORITY (5).
		this(stream, 8);
	}

	/**
	 * 构造函数。
	 * @param stream 输入流对象。
	 * @param priority 工作线程优先级。
	 */
	private SocketReader(InputStream stream, int priority) {
		this.stream = stream;

		// The thread starts inside the constructor and reads one byte per read() call.
		Thread thread = new Thread() {
			final public void run() {
				try {
					constructed.await();
					while (true) {
						int b = SocketReader.this.stream.read();
						if (b < 0) {
							log.info("read() return -1.");
							break;
						}

						SocketReader.this.onByteRead((byte) b);
					}
				} catch (IOException | InterruptedException e) {
					log.info("read() exception!");
				}

				// This is reached on end of stream and on IOException alike.
				SocketReader.this.onStreamClosed();
			}
		};
		thread.setPriority(priority);
		thread.start();
	}

	protected abstract void onByteRead(byte data);

	protected abstract void onStreamClosed();

	protected final InputStream stream;

	/**
	 * Counted down by the subclass at the end of its constructor. The thread waits for it before
	 * its first read, so onByteRead never runs before the subclass's fields are set.
	 */
	protected final CountDownLatch constructed = new CountDownLatch(1);
}
