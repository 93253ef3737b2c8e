/*
 * Runs the SocketReader thread's bytes through a data PackageReader, which sends finished packets
 * and text commands to this class's abstract callbacks. sendCommand registers the command awaiting
 * a reply with that parser.
 */
package com.syrovia.bluetooth;

import com.syrovia.common.Commands;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PackageReader;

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
		// Field initializers have run by this point, so releasing the reader thread here ensures
		// packageReader exists before any byte arrives.
		constructed.countDown();
	}

	protected abstract void onPackageRead(DataPacket pack);
	protected abstract void onCommandRead(String command);

	@Override
	protected final void onByte(byte data) {
		packageReader.receiveByte(data);
	}

	/**
	 * 把等待应答的命令交给数据包解析器：收到的数据先由它处理。
	 */
	public final void sendCommand(Commands.Command command) {
		packageReader.setListener(command);
	}

	private PackageReader packageReader = new PackageReader() {
		@Override
		protected final void onPacket(DataPacket pack) {
			StreamPackageReader.this.onPackageRead(pack);
		}

		@Override
		protected final void onCommand(String command) {
			StreamPackageReader.this.onCommandRead(command);
		}
	};
}
