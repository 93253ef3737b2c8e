package com.syrovia.common;

import android.os.Handler;
import android.os.Message;


import java.util.ArrayList;

/**
 * 进程内消息与发送消息的管理对象。
 * <p>该类可以维护多个消息处理对象 ({@link Handler})，然后调用{@link #sendMessage2(int, Object)}函数，即可以向所有注册的消息处理对象发送包含指定消息类型与参数对象的消息。
 * 该类常用于进程内跨对象的消息管理。</p>
 *
 */
public final class ProcessIntent {

	/**
	 * Guarded by this. Duplicates are rejected using equals().
	 */
	private ArrayList<Handler> handlers = new ArrayList<Handler>();

	/**
	 * Constructor
	 */
	public ProcessIntent() {
	}

	/** 为该对象添加一个消息接收对象 ({@link Handler})。如果指定的消息接收类已存在，或者为空，则不做任何操作。 */
	public final synchronized void addHandler(Handler h) {
		if (h == null || handlers.contains(h)) return;
		handlers.add(h);
	}

	/** 删除该对象一个消息接收对象 ({@link Handler})。如果指定的消息接收类不存在，或者为空，则不做任何操作。 */
	public final synchronized void removeHandler(Handler h) {
		if (h == null) return;
		handlers.remove(h);
	}

	private synchronized boolean dispatchMessage(Message msg) {
		// Returns false, sending nothing, when no handler is registered.
		if (handlers.size() <= 0) return false;
		// Each handler gets its own copy, because one Message can be queued only once. Sending
		// happens while holding the lock.
		for (Handler h : handlers) {
			// 每个消息处理对象都收到一份消息的副本
			h.sendMessage(ByteUtils.copyMessage(msg));
		}
		return true;
	}

	/**
	 * 向该对象中所有已经注册的消息接收对象发送消息。
	 * <p>
	 * 该函数将消息放到各消息接收对象的消息队列中，并不立即执行。
	 * </p>
	 *
	 * @param what 消息类型。
	 *
	 * @param obj
	 *        消息的参数对象。
	 *
	 * @return 若发送消息成功则返回true；否则返回false。
	 */
	public final boolean sendMessage2(int what, Object obj) {
		// arg1 and arg2 are always 0; receivers read only what and obj.
		return dispatchMessage(Message.obtain(null, what, 0, 0, obj));
	}

	@Override
	public final String toString() {
		return "ProcessIntent [mHandlers=" + handlers + "]";
	}

}
