/*
 * Keeps a duplicate-free list of Handlers and sends each one its own message built from a shared
 * template. All list access is synchronized on this object. DzApplication uses the same object as
 * its lock, so its synchronized blocks and these methods exclude each other.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

import com.syrovia.core.util.ResourceUtils;

import java.util.ArrayList;

/**
 * 消息列表
 * 
 */
public final class HandlerList {
	private ArrayList<Handler> handlers = new ArrayList<Handler>();

	/**
	 * 添加消息接收器
	 * 
	 * @param handler
	 *            要添加的接收器
	 */
	public final synchronized void addHandler(Handler handler) {
		if (handler == null)
			return;

		// Duplicates are ignored, so a handler added twice receives one message per dispatch.
		if (!handlers.contains(handler))
			handlers.add(handler);
	}

	/**
	 * 移除消息接收器
	 * 
	 * @param handler
	 *            要移除的接收器
	 */
	public final synchronized void removeHandler(Handler handler) {
		if (handler == null)
			return;

		handlers.remove(handler);
	}

	/**
	 * 分发消息
	 * 
	 * @param message
	 *            要分发的消息
	 * @return 如果消息分发到至少一个消息接收器则返回TRUE，否则，返回FALSE。
	 */
	private synchronized boolean dispatchMessage(Message message) {
		if (handlers.size() <= 0)
			return false;

		// Each handler is sent the result of copyMessage rather than the obtained message itself.
		for (Handler handler : handlers)
			handler.sendMessage(ResourceUtils.Common.copyMessage(message));

		return true;
	}

	/**
	 * 分发消息到所有注册的消息接收器。
	 * 
	 * @param what
	 *            要发送的消息类型
	 * @param data
	 *            要发送的消息对象
	 * @return 如果消息分发到至少一个消息接收器则返回TRUE，否则，返回FALSE。
	 */
	public final boolean sendToHandlers(int what, Object data) {
		// The template has no target handler; arg1 and arg2 are 0, and data goes into obj.
		Message message = Message.obtain(null, what, 0, 0, data);
		return dispatchMessage(message);
	}

	@Override
	public final String toString() {
		return new StringBuilder().append("ProcessIntent [mHandlers=").append(handlers).append("]").toString();
	}
}
