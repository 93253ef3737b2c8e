package com.syrovia.bluetooth;

import com.syrovia.data.Package;

import java.io.InputStream;

/**
 * 封包数据接收器。
 * 调用方式：
 * <ol>
 * 	<li>在合适的地方创建对象，并传入输入流对象。</li>
 * 	<li>在实现 StreamPackageReader 的地方实现方法 onPackageRead()。该方法在接收到一个完整的封包后被调用。</li>
 * </ol>
 */
public abstract class StreamPackageReader extends SocketReader {
	/**
	 * 构造函数。
	 * @param stream 输入流对象。
	 */
	public StreamPackageReader(InputStream stream) {
		super(stream);
	}

	protected abstract void onPackageRead(Package pack);
	protected abstract void onCommandRead(String command);

	@Override
	protected final void onByteRead(byte data) {
		packageReader.receiveByte(data);
	}

	/**
	 * Each byte read by the SocketReader thread is fed in here, so both callbacks run on that
	 * thread.
	 */
	private PackageReader packageReader = new PackageReader() {
		@Override
		protected final void onPackageRead(Package pack) {
			StreamPackageReader.this.onPackageRead(pack);
		}

		@Override
		protected final void onCommandRead(String command) {
			StreamPackageReader.this.onCommandRead(command);
		}
	};
}
