package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

/**
 * A Mini State Machine!<br>
 */
public abstract class MiniFsm {
	public static final DzLog Log = DzLog.getLog("MiniFsm");

	/**
	 * State IDs nest by byte: the top byte is the outermost level and each lower non-zero byte a
	 * substate, e.g. 0x01020000 is a child of 0x01000000.
	 */
	static public final int STATE_NONE = (0);

	static public final int EVENT_ENTRY = (0x7F0000F1);
	static public final int EVENT_EXIT = (0x7F0000F2);

	static public final int EVENT_TICK0 = (0x7F0000F3);
	static public final int EVENT_TICK1 = (0x7F0000F4);
	static public final int EVENT_TICK2 = (0x7F0000F5);
	static public final int EVENT_TICK3 = (0x7F0000F6);
	static public final int EVENT_TICK = EVENT_TICK0;

	static public final int RESULT_NOTTREATED = (0); // Not be treated
	static public final int RESULT_TREATED = (1); // Treated but not finished
	static public final int RESULT_PENDING = (2); // Treated and pending
	static public final int RESULT_SUCCESS = (3); // Treated and succeed
	static public final int RESULT_FAILED = (4); // Treated and failed

	public MiniFsm(String name) {
		mName = name;
	}

	final public String mName;
	public int mFlag = 0;

	/**
	 * State machine response function, derived class must be override this
	 * function
	 * 
	 * @param stateID
	 *            the state should be treated
	 * @param eventID
	 *            the event to be treated
	 * @param wParam
	 *            the event's integer parameter
	 * @param lParam
	 *            the event's object parameter
	 * @return Treated result
	 *         {@linkplain MiniFsm#RESULT_NOTTREATED} means that no treatment
	 *         {@linkplain MiniFsm#RESULT_TREATED} means that the event treated
	 *         but not finished {@linkplain MiniFsm#RESULT_SUCCESS} means that
	 *         the event treated and succeed {@linkplain MiniFsm#RESULT_FAILED}
	 *         means that the event treated but failed
	 */
	public abstract int stateEvent(int stateID, int eventID, int wParam, Object lParam);

	protected int mState = STATE_NONE;

	public int getActiveState() {
		return mState;
	}

	public void changeState(int state) {
		changeState(state, 0, null);
	}

	public void changeState(int state, int wParam) {
		changeState(state, wParam, null);
	}

	public void changeState(int state, Object lParam) {
		changeState(state, 0, lParam);
	}

	public void changeState(int state, int wParam, Object lParam) {
		if (state == mState) {
			// 当前状态，直接退出
			return;
		}

		// 0 means idle and 1 inside a transition. 2 means a request came in during exit or entry
		// handling; it is stored, only the last one is kept, and it runs once this transition
		// ends.
		if (mAsyncStateChange != 0) {
			// 场景，在state event丶enter event丶exit event中，调用了changeState
			// 目的，异步切换状态
			mAsyncStateChange = 2;
			mAsyncState = state;
			mAsyncwParam = wParam;
			mAsynclParam = lParam;
			return;
		}

		int oldMask = getStateMask(mState);
		int newMask = getStateMask(state);
		int rootMask = -1;

		// Shifts the mask left a byte at a time until both states agree under it, giving their
		// common ancestor, e.g. 0x01020000 to 0x01030000 stops at 0xFF000000. With different top
		// bytes it ends at 0.
		for (; rootMask != 0 && ((rootMask & mState) != (rootMask & state)); rootMask <<= 8)
			;
		// Now: rootMask contain the same level state mask

		mAsyncStateChange = 1;

		try {
		// 1, send exit super event to old exit super
		int mask;
		// Exits go innermost first and stop before the common ancestor, which stays active.
		for (mask = oldMask; mask != rootMask; mask <<= 8) {
			if (Log.vEnabled())
				Log.v(null, "%s.stateEvent(0x%08X, %s, %d, ...)", mName, mState & mask, "EVENT_EXIT", wParam);
			stateEvent(mState & mask, EVENT_EXIT, wParam, lParam);
		}

		// Called after all exits but before mState changes.
		onStateChange(mState, state);

		mState = state;
		// 2, send entry super event to new entry super
		mask = 0xFF000000 | (rootMask >>> 8);
		// The sign bit is cleared so masks compare by depth. Moving to an ancestor, e.g.
		// 0x01020000 to 0x01000000, sends no entry.
		if ((mask & Integer.MAX_VALUE) <= (newMask & Integer.MAX_VALUE)) {
			// Each step adds one byte: 0xFF000000, 0xFFFF0000, 0xFFFFFF00, 0xFFFFFFFF.
			for (;; mask |= (mask >>> 8)) {
				if (Log.vEnabled())
					Log.v(null, "%s.stateEvent(0x%08X, %s, %d, ...)", mName, state & mask, "EVENT_ENTRY", wParam);
				stateEvent(state & mask, EVENT_ENTRY, wParam, lParam);

				if (mask == newMask)
					break;
			}
		}
		} catch (RuntimeException e) {
			mAsyncStateChange = 0;
			throw e;
		}

		if (mAsyncStateChange == 2) {
			mAsyncStateChange = 0;
			lParam = mAsynclParam;
			mAsynclParam = null;
			changeState(mAsyncState, mAsyncwParam, lParam);
		} else {
			mAsyncStateChange = 0;
		}
	}

	protected void onStateChange(int oldState, int newState) {
		if (Log.vEnabled())
			Log.v(null, "%s.onStateChange(0x%08X, 0x%08X)", mName, oldState, newState);
	}

	public int treatEvent(int eventID) {
		return treatEvent(eventID, 0, null);
	}

	public int treatEvent(int eventID, int wParam) {
		return treatEvent(eventID, wParam, null);
	}

	public int treatEvent(int eventID, int wParam, Object lParam) {
		int mask = getStateMask(mState);
		int oldState = mState;

		int result = RESULT_NOTTREATED;
		// Offers the event to the innermost state first, then to each parent, until one treats it.
		// In STATE_NONE no handler is called.
		for (; (mState & mask) != 0; mask <<= 8) {
			try {
				if (Log.vEnabled())
					Log.v(null, "%s.stateEvent(0x%08X, 0x%08X, %d, ...)", mName, mState & mask, eventID, wParam);
				result = stateEvent(mState & mask, eventID, wParam, lParam);
			} catch (Exception e) {
				// A throwing handler counts as not treated, so the event goes on to the parent.
				Log.e(null, "%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", mName, mState & mask, eventID, wParam,
						e.getMessage());
			}

			if (result != RESULT_NOTTREATED)
				break;

			// A handler that changed state counts as having treated the event, whatever it
			// returned.
			if (oldState != mState) {
				// 已由上层切换了，事件已处理。
				result = RESULT_TREATED;
				break;
			}

			// 状态没能处理，继续传递下一状态走看
		}

		return result;
	}

	public boolean postEvent(int eventID) {
		return postEvent(eventID, 0, null);
	}

	public boolean postEvent(int eventID, int wParam) {
		return postEvent(eventID, wParam, null);
	}

	public boolean postEvent(int eventID, Object lParam) {
		return postEvent(eventID, 0, lParam);
	}

	public boolean postEvent(int eventID, int wParam, Object lParam) {
		// The handler is made on first use and bound to the calling thread's Looper, so posted
		// events and ticks all run on that thread; treatEvent's result is dropped.
		createHandler();
		Message msg = mThisHandler.obtainMessage(eventID, wParam, 0, lParam);
		if (msg == null)
			return false;
		msg.sendToTarget();
		return true;
	}

	public boolean isStateActive(int state) {
		// True for the active state and each of its ancestors, e.g. 0x01000000 while in
		// 0x01020000.
		if (state == (getStateMask(state) & mState)) {
			return true;
		}
		return false;
	}

	/**
	 * 开启某一定时器。<br>
	 * 
	 * @param tick
	 *            指定定时器序号，其值一般位于[0~3]之间。
	 * @param timeoutMS
	 *            指定定时器超时时间。
	 */
	public void startTick(int tick, long timeoutMS) {
		// Restarting a tick cancels its pending timeout first, so at most one is queued per tick.
		stopTick(tick);

		createHandler();

		tick = getTickEvent(tick);

		mThisHandler.sendEmptyMessageDelayed(tick, timeoutMS);
	}

	/**
	 * 开启定时器0。<br>
	 * 
	 * @param timeoutMS
	 *            指定定时器超时时间。
	 */
	public void startTick0(long timeoutMS) {
		startTick(EVENT_TICK0, timeoutMS);
	}

	/**
	 * 开启定时器1。<br>
	 * 
	 * @param timeoutMS
	 *            指定定时器超时时间。
	 */
	public void startTick1(long timeoutMS) {
		startTick(EVENT_TICK1, timeoutMS);
	}

	/**
	 * 开启定时器2。<br>
	 * 
	 * @param timeoutMS
	 *            指定定时器超时时间。
	 */
	public void startTick2(long timeoutMS) {
		startTick(EVENT_TICK2, timeoutMS);
	}

	/**
	 * 开启定时器3。<br>
	 * 
	 * @param timeoutMS
	 *            指定定时器超时时间。
	 */
	public void startTick3(long timeoutMS) {
		startTick(EVENT_TICK3, timeoutMS);
	}

	/**
	 * 停止某一定时器。<br>
	 * 
	 * @param tick
	 *            指定定时器序号，其值一般位于[0~3]之间。
	 */
	public void stopTick(int tick) {
		if (mThisHandler == null)
			return;
		tick = getTickEvent(tick);
		mThisHandler.removeMessages(tick);
	}

	/**
	 * 停止定时器0。<br>
	 */
	public void stopTick0() {
		stopTick(EVENT_TICK0);
	}

	/**
	 * 停止定时器1。<br>
	 */
	public void stopTick1() {
		stopTick(EVENT_TICK1);
	}

	/**
	 * 停止定时器2。<br>
	 */
	public void stopTick2() {
		stopTick(EVENT_TICK2);
	}

	/**
	 * 停止定时器3。<br>
	 */
	public void stopTick3() {
		stopTick(EVENT_TICK3);
	}

	/**
	 * 某一定时器是否已经被开启了。<br>
	 * 
	 * @param tick
	 *            指定定时器序号，其值一般位于[0~3]之间。
	 * @return 返回指定的定时器是否已经被开启了。
	 */
	public boolean isTickStarted(int tick) {
		if (mThisHandler == null)
			return false;
		tick = getTickEvent(tick);
		return mThisHandler.hasMessages(tick);
	}

	/**
	 * 定时器0是否已经被开启了。<br>
	 * 
	 * @return 返回定时器0是否已经被开启了。
	 */
	public boolean isTickStarted0() {
		return isTickStarted(EVENT_TICK0);
	}

	/**
	 * 定时器1是否已经被开启了。<br>
	 * 
	 * @return 返回定时器1是否已经被开启了。
	 */
	public boolean isTickStarted1() {
		return isTickStarted(EVENT_TICK1);
	}

	/**
	 * 定时器2是否已经被开启了。<br>
	 * 
	 * @return 返回定时器2是否已经被开启了。
	 */
	public boolean isTickStarted2() {
		return isTickStarted(EVENT_TICK2);
	}

	/**
	 * 定时器3是否已经被开启了。<br>
	 * 
	 * @return 返回定时器3是否已经被开启了。
	 */
	public boolean isTickStarted3() {
		return isTickStarted(EVENT_TICK3);
	}

	protected static int getStateMask(int state) {
		// Covers the bytes down to the lowest non-zero one, e.g. 0x01020000 gives 0xFFFF0000 and 0
		// gives 0.
		return ((state & 0xFF) != 0 ? 0xFFFFFFFF : ((state & 0xFF00) != 0 ? 0xFFFFFF00
				: ((state & 0xFF0000) != 0 ? 0xFFFF0000 : ((state & 0xFF000000) != 0 ? 0xFF000000 : 0))));
	}

	protected static int getTickEvent(int tick) {
		// Indices 0-9 map to EVENT_TICK0 + n, e.g. 2 gives EVENT_TICK2. Other values, such as the
		// EVENT_TICK constants themselves, pass through.
		return tick >= 0 && tick < 10 ? tick + EVENT_TICK0 : tick;
	}

	protected Handler mThisHandler = null;

	protected void createHandler() {
		if (mThisHandler == null) {
			mThisHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					treatEvent(msg.what, msg.arg1, msg.obj);
					return true;
				}
			});
		}
	}

	protected byte mAsyncStateChange = 0;
	protected int mAsyncState;
	protected int mAsyncwParam;
	protected Object mAsynclParam;
}
