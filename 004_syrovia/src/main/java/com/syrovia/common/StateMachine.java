/*
 * Runs a hierarchical state machine whose state int packs one nesting level per byte, outermost in
 * the high byte, so 0x01020000 is a child of 0x01000000. handleEvent offers an event to the
 * current state, then to each enclosing level. changeState sends exit events up to the common
 * ancestor and entry events down to the new state, all through the subclass's onStateEvent.
 * sendEvent and the three timers post messages to a Handler created on first use, which feeds them
 * back into handleEvent on that Handler's thread.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

/**
 * 状态机
 * 
 */
public abstract class StateMachine {
	private String name;

	/**
	 * Base for the reserved entry, exit and timer event ids, which subclasses receive as the what
	 * argument.
	 */
	private static final int RESERVED_STATE = 0x7F0000F0;

	// 第一次进入状态事件
	private static final int ON_STATE_ENTRY = RESERVED_STATE + 1;
	// 最后一次退出状态事件
	private static final int ON_STATE_EXIT = RESERVED_STATE + 2;

	// 一级定时器
	private static final int TIMER_1 = RESERVED_STATE + 3;
	// 二级定时器
	private static final int TIMER_2 = RESERVED_STATE + 4;
	// 三级定时器
	private static final int TIMER_3 = RESERVED_STATE + 5;

	// 消息处理
	private Handler handler;

	// 当前状态
	private int state = 0;

	public int defaultState = 0;

	/**
	 * 0 when idle, 1 during a transition's exit and entry callbacks, and 2 when a further change
	 * was requested from inside those callbacks.
	 */
	private byte dispatching = 0;
	private int pendingState;
	private int pendingArg;
	private Object pendingData;

	// 日志输出
	private static Logger log = Logger.getInstance("MiniFsm");
	private static boolean loggingEnabled = false;

	/**
	 * 创建状态机
	 * 
	 * @param name
	 *            状态机名称
	 */
	public StateMachine(String name) {
		this.name = name;
	}

	/**
	 * 状态机动作执行
	 * 
	 * @param state
	 *            当前状态
	 * @param what
	 *            动作标识
	 * @param arg
	 *            附加参数
	 * @param data
	 *            动作数据
	 * @return 当前动作是否被处理，0：没有被处理，1：已经被处理
	 */
	public abstract int onStateEvent(int state, int what, int arg, Object data);

	/**
	 * 设置当前状态
	 * 
	 * @param state
	 *            要设置的状态
	 */
	public final void setState(int state) {
		changeState(state, 0, null);

	}

	public final void setStateArg(int state, int arg) {
		changeState(state, arg, null);
	}

	/**
	 * 设置当前状态
	 * 
	 * @param state
	 *            要设置的状态
	 * @param arg
	 *            附加参数
	 * @param data
	 *            动作数据
	 */
	public final void changeState(int state, int arg, Object data) {
		if (state == this.state)
			return;

		// A change requested from an exit or entry callback is stored and applied after the
		// current transition ends. If several are requested, only the last one is kept.
		if (dispatching != 0) {
			dispatching = 2;

			pendingState = state;
			pendingArg = arg;
			pendingData = data;
			return;
		}

		// 获取最低有效字节的掩码
		int loMask = lowestByteMask(this.state);
		int hiMask = lowestByteMask(state);
		// 查找新旧状态相同部分的掩码
		int mask = -1;
		// Shifts a byte-prefix mask left until the old and new states agree on it, or until it
		// reaches 0 when even the outermost bytes differ. Example: 0x01020000 to 0x01030000 fails
		// at 0xFFFFFFFF, 0xFFFFFF00 and 0xFFFF0000, then stops at 0xFF000000.
		while (true) {
			if (mask == 0)
				break;
			else if ((mask & this.state) == (mask & state))
				break;

			mask <<= 8;
		}

		// Exits run innermost first, one for each level below the common part. In the example
		// above, only 0x01020000 receives ON_STATE_EXIT.
		dispatching = 1;

		// 退出以前的处理
		for (int exitMask = loMask; exitMask != mask; exitMask <<= 8)
			onStateEvent(this.state & exitMask, ON_STATE_EXIT, arg, data);
		this.state = state;
		// 进入新状态
		int entryMask = 0xFF000000 | mask >>> 8;
		// Entry starts one level below the common part and widens one byte at a time down to the
		// new state's depth, outermost first. The sign bit is masked off so the masks compare by
		// depth. Moving from 0x01020000 up to 0x01000000 compares 0xFFFF0000 against 0xFF000000,
		// so no entry runs.
		if ((entryMask & 0x7FFFFFFF) <= (hiMask & 0x7FFFFFFF)) {
			while (true) {
				onStateEvent(state & entryMask, ON_STATE_ENTRY, arg, data);
				if (entryMask == hiMask)
					break;
				entryMask |= entryMask >>> 8;
			}
		}

		// dispatching is reset before the recursive call, so the pending change runs as a normal
		// transition.
		if (dispatching == 2) {
			dispatching = 0;

			Object pendingData = this.pendingData;
			this.pendingData = null;
			changeState(this.pendingState, this.pendingArg, pendingData);
		} else
			dispatching = 0;
	}

	public final int dispatchEvent(int event) {
		return handleEvent(event, 0, null);
	}

	/**
	 * 向状态机发送事件
	 * 
	 * @param event
	 *            要发送的事件ID
	 * @param arg
	 *            附加参数
	 * @param data
	 *            要传递的数据
	 * @return 当前事件是否被处理，0：没有被处理，1：已经被处理
	 */
	public int handleEvent(int event, int arg, Object data) {
		// 获取当前状态的最低字节的掩码
		int oldState = state;
		int mask = lowestByteMask(state);

		// Offers the event to the deepest level first, then to each parent. For example, state
		// 0x01020000 sees 0x01020000 and then 0x01000000, and the loop ends when the mask shifts
		// to 0.
		while ((state & mask) != 0) {
			// 发送当前状态的消息对象
			int result = 0;
			try {
				result = onStateEvent(state & mask, event, arg, data);
			} catch (Exception e) {
				// The exception is logged and treated as not handled, so the parent level still
				// receives the event.
				log.error("%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", name, state & mask, event, arg, e.getMessage());
			}

			if (result != 0) {
				return result;
			}

			// A callback that changed the state counts as handled even when it returned 0, and the
			// old parent levels are not asked.
			if (oldState != state) {
				return 1;
			}

			// 获取下一个顶层
			mask <<= 8;
		}
		return 0;
	}

	/**
	 * 发送事件到消息队列
	 * 
	 * @param event
	 * @param arg
	 * @param data
	 * @return
	 */
	public final boolean sendEvent(int event, int arg, Object data) {
		ensureHandler();

		// arg goes into arg1 and data into obj; the Handler callback passes both back to
		// handleEvent.
		Message msg = handler.obtainMessage(event, arg, 0, data);
		if (msg == null)
			return false;

		msg.sendToTarget();
		return true;
	}

	private void scheduleDelayed(int event, long durationMillis) {
		// Removing the pending message first means restarting a timer replaces its earlier
		// deadline.
		cancelPending(event);

		ensureHandler();

		int what = toMessageWhat(event);
		handler.sendEmptyMessageDelayed(what, durationMillis);
	}

	/**
	 * 启动一级定时器
	 * 
	 * @param durationMillis
	 *            时长，单位毫秒
	 */
	public final void startTimer1(long durationMillis) {
		scheduleDelayed(TIMER_1, durationMillis);
	}

	/**
	 * 启动二级定时器
	 * 
	 * @param durationMillis
	 *            时长，单位毫秒
	 */
	public final void startTimer2(long durationMillis) {
		scheduleDelayed(TIMER_2, durationMillis);
	}

	/**
	 * 启动三级定时器，时长固定为10秒
	 * 
	 * @param durationMillis
	 *            未使用
	 */
	public final void startTimer3(long durationMillis) {
		scheduleDelayed(TIMER_3, 10000);
	}

	private void cancelPending(int event) {
		if (handler == null)
			return;

		int what = toMessageWhat(event);
		handler.removeMessages(what);
	}

	/**
	 * 停止一级定时器
	 */
	public final void stopTimer1() {
		cancelPending(TIMER_1);
	}

	/**
	 * 停止二级定时器
	 */
	public final void stopTimer2() {
		cancelPending(TIMER_2);
	}

	/**
	 * 停止三级定时器
	 */
	public final void stopTimer3() {
		cancelPending(TIMER_3);
	}

	private boolean hasPending(int event) {
		if (handler == null)
			return false;

		int what = toMessageWhat(event);
		return handler.hasMessages(what);
	}

	/**
	 * 检测二级定时器是否在执行
	 * 
	 * @return TRUE：正在执行；FALSE：已经执行或者没有开始
	 */
	public final boolean isTimer2Pending() {
		return hasPending(TIMER_2);
	}

	/**
	 * 检测三级定时器是否在执行
	 * 
	 * @return TRUE：正在执行；FALSE：已经执行或者没有开始
	 */
	public final boolean isTimer3Pending() {
		return hasPending(TIMER_3);
	}

	/**
	 * 获取最低有效字节的掩码
	 * 
	 * @param states
	 *            要判断的数据
	 * @return 最低有效字节的掩码
	 */
	private static int lowestByteMask(int states) {
		if ((states & 0xFF) != 0)
			return 0xFFFFFFFF;
		else if ((states & 0xFF00) != 0)
			return 0xFFFFFF00;
		else if ((states & 0xFF0000) != 0)
			return 0xFFFF0000;
		else if ((states & 0xFF000000) != 0)
			return 0xFF000000;
		else
			return 0;
	}

	/**
	 * 将事件转换为消息What对象
	 * 
	 * @param event
	 *            事件
	 * @return 消息What对象
	 */
	private static int toMessageWhat(int event) {
		// Ids 0 to 9 are shifted up by TIMER_1; the timer ids and all other values pass through
		// unchanged.
		if (event >= 0 && event < 10) {
			event += TIMER_1;
		}
		return event;
	}

	private void ensureHandler() {
		if (handler == null) {
			// The Handler binds to the looper of the thread that makes the first sendEvent or
			// timer call. Every message, timer ones included, goes to handleEvent with what as the
			// event.
			handler = new Handler(new Handler.Callback() {
				@Override
				public final boolean handleMessage(Message msg) {
					handleEvent(msg.what, msg.arg1, msg.obj);
					return true;
				}
			});
		}
	}
}
