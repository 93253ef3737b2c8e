package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

/**
 * 简单的状态机基类。
 */
public abstract class MiniFsm {
    /**
     * States are hierarchical and packed into bytes of an int. The top byte is the outermost state
     * and each lower nonzero byte is a substate. Example: 0x01020000 is child 0x02 of parent
     * 0x01000000.
     */
    private static Logger LOG = Logger.getLogger("MiniFsm");

    private static boolean debugEnabled = false;

    private String name;                // name of "this", for debugging

    /**
     * Constructor 简单状态机构造函数。
     *
     * @param name FSM's name, for debugging
     */
    public MiniFsm(String name) {
        this.name = name;
    }

    /**
     * Handle event "evt" for state "state"
     */
    public abstract int handleStateEvent(int state, int evt, int arg1, Object arg); // 子类实现

    /**
     * 转向指定的状态。
     *
     * @param state the state leading into
     */
    public final void sendEvent(int state) {
        transitionTo(state, 0, null);
    }

    /**
     * Transit to a new state.
     *
     * @param state New state
     * @param arg1  Generic argument, often used as State-specific code
     */
    public final void transitionTo(int state, int arg1) {
        transitionTo(state, arg1, null);
    }

    /**
     * State transiting.
     *
     * @param state New state
     * @param arg1  Generic argument, often used as State-specific code
     * @param arg   State-specific object
     */
    public final void transitionTo(int state, int arg1, Object arg) {// 状态转向
        // Moving to the current state sends no exit or enter events.
        if (state == currentState) {
            return;
        }
        // A transition requested during an exit or enter phase is stored and run afterwards. A
        // later request overwrites an earlier one.
        if (pendingFlag != PENDING_NONE) {
            pendingFlag = PENDING_TRANSITION;
            pendingState = state;
            pendingArg1 = arg1;
            pendingArg = arg;
            return;
        }

        int oldStateMask = getStateMask(currentState);      // 当前状态的MASK 用来退出位MASK所指示的状态
        int newStateMask = getStateMask(state);             // 要转向状态的MASK 用来进入位MASK所指示的状态
        int exitStateMask;                                  // 要退出的状态MASK
        // Finds the deepest level where both states match. Example: from 0x01020300 to 0x01050000,
        // the loop stops at 0xFF000000. If no level matches, the mask ends at 0.
        for (exitStateMask = ~0; exitStateMask != 0 && (exitStateMask & currentState) != (exitStateMask & state); exitStateMask <<= 8) // 查找新旧状态相同的父状态位置
            ;
        pendingFlag = PENDING_EXIT_PHASE;
        try {
            // Exits from the deepest level upwards. In the example above, 0x01020300 exits, then
            // 0x01020000 exits, and 0x01000000 stays active.
            for (int stateMask = oldStateMask; stateMask != exitStateMask; stateMask <<= 8) {
                handleStateEvent(currentState & stateMask, 2130706674, arg1, arg); // 退出状态事件
            }
            currentState = state;
            // Enters from just below the shared level downwards; in the example only 0x01050000 is
            // entered. Masking off bit 31 keeps the comparison in range for masks with the top bit
            // set. Moving to an ancestor of the current state enters nothing.
            for (int stateMask = exitStateMask >>> 8, enterStateMask = stateMask | 0xFF00_0000;     // 先发进入父状态消息 再逐级发送子状态的消息
                    (enterStateMask & 0x7FFF_FFFF) <= (newStateMask & 0x7FFF_FFFF); enterStateMask |= (enterStateMask >>> 8)) {  // 注意>>> 无符号右移   0xFF00_0000 0xFFFF_0000 0xFFFF_FF00 0xFFFF_FFFF
                handleStateEvent(currentState & enterStateMask, 2130706673, arg1, arg);  // 进入状态事件
                if (enterStateMask == newStateMask) break;
            }
        } catch (RuntimeException | Error e) {
            pendingFlag = PENDING_NONE;
            pendingArg = null;
            throw e;
        }
        // Runs the deferred transition only after this one has fully completed.
        if (pendingFlag == PENDING_TRANSITION) {
            pendingFlag = PENDING_NONE;
            arg = pendingArg;
            pendingArg = null;
            transitionTo(pendingState, pendingArg1, arg);
        } else {
            pendingFlag = PENDING_NONE;
        }
    }

    /**
     * @param evt the event to dispatch
     * @return result of event handling
     */
    public final int dispatchEventForResult(int evt) {
        return dispatchEvent(evt, 0, null);
    }

    /**
     * Dispatch an event to the FST for interested states
     *
     * @param evt  Event
     * @param arg1 Generic argument, often used as event-specific value
     * @return result of event handling, 1 is transit
     */
    public final int dispatchEvent(int evt, int arg1) {
        return dispatchEvent(evt, arg1, null);
    }

    /**
     * Dispatch an event to the FST for interested states
     *
     * @param evt  Event
     * @param arg1 Generic argument, often used as event-specific value
     * @param arg  Event-specific object
     * @return result of event handling
     */
    public int dispatchEvent(int evt, int arg1, Object arg) { // 查找当前状态
        // The event goes to the deepest level first, then each parent. A nonzero result stops it.
        // A state change inside a handler returns 1 and hides the event from the parents.
        // Exceptions are logged and count as 0. With state 0, the result is 0.
        int stateMask = getStateMask(currentState);
        int stateOld = currentState;
        while ((currentState & stateMask) != 0) { // 直到最后一个状态
            int ret = 0;
            try {
                ret = handleStateEvent(currentState & stateMask, evt, arg1, arg);  // 子状态优先处理
            } catch (Exception e) {
                LOG.warn("%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", name, (currentState & stateMask), evt, arg1, e.getMessage());
            }
            if (ret != 0) return ret;
            if (stateOld != currentState) {
                return 1;
            } else {
                stateMask <<= 8;
            }
        }
        return 0;
    }

    /**
     * Post an event message to the FSM's handler.
     *
     * @param evt  Event
     * @param arg1 Generic argument, often used as State-specific code
     * @param arg  State-specific object
     */
    public final boolean postEvent(int evt, int arg1, Object arg) {
        ensureHandler();
        Message m = null;

        if ((m = handler.obtainMessage(evt, arg1, 0, arg)) == null) {
            return false;
        }
        m.sendToTarget();
        return true;
    }

    /**
     * Returns false until ensureHandler() has created the handler.
     */
    public final synchronized boolean postRunnable(Runnable r) {
        return handler == null ? false : handler.post(r);
    }

    /**
     * 指定的状态是否为当前状态或其上级状态，如 0x01020000 时 0x01000000 也是激活的。
     */
    public final boolean isStateActive(int state) {
        return state == (getStateMask(state) & currentState);
    }

    /**
     * Check whether the highest byte of the current state is 0x08.
     *
     * @param mask not used
     * @return Whether the highest byte of the current state is 0x08
     */
    public final boolean isStateFlagSet(int mask) {
        if (0x08000000 == (getStateMask(0x08000000) & currentState)) return true;
        else return false;
    }

    // --------------------------------
    //  handling of timeout & retry
    // --------------------------------

    /**
     * Send a delayed message (and cancel previous pending one)
     *
     * @param msg   Type of the message
     * @param delay Delayed time
     */
    private void sendDelayed(int msg, long delay) {
        // Cancels first so each timer kind has at most one pending message, and its countdown
        // restarts.
        cancelDelayed(msg);     // 取消该消息原先延时的过程消息
        ensureHandler();
        msg = toMessageWhat(msg);   // 将自定义的消息转为系统消息
        handler.sendEmptyMessageDelayed(msg, delay);
    }

    /**
     * Schedule a timeout
     *
     * @param delay Timeout in milliseconds
     */
    public final void scheduleTimeout(long delay) {
        sendDelayed(2130706675, delay);
    }

    /**
     * Schedule a retry
     *
     * @param delay Retry delay in milliseconds
     */
    public final void scheduleRetry(long delay) {
        sendDelayed(2130706676, delay);
    }

    /**
     * Schedule a long timeout; always uses 10000 milliseconds.
     *
     * @param delay not used
     */
    public final void scheduleLongTimeout(long delay) {
        sendDelayed(2130706677, 10000);
    }

    /**
     * Schedule a delayed event
     *
     * @param delay Delay time in milliseconds
     */
    public final void scheduleDelay(long delay) {
        sendDelayed(2130706678, delay);
    }

    /**
     * Cancel a scheduled message
     *
     * @param msg Message type
     */
    private void cancelDelayed(int msg) {
        if (handler == null) return; // nothing to do
        msg = toMessageWhat(msg);
        handler.removeMessages(msg);
    }

    /**
     * Cancel a scheduled timeout message
     */
    public final void cancelTimeout() {
        cancelDelayed(2130706675);
    }

    /**
     * Cancel a scheduled retry message
     */
    public final void cancelRetry() {
        cancelDelayed(2130706676);
    }

    /**
     * Cancel a scheduled long timeout message
     */
    public final void cancelLongTimeout() {
        cancelDelayed(2130706677);
    }

    /**
     * Cancel a delayed event
     */
    public final void cancelDelay() {
        cancelDelayed(2130706678);
    }

    /**
     * Check and see if a message is scheduled/pending with the given message
     */
    private boolean hasPending(int msg) {
        if (handler == null) return false; // no handler, no messages
        msg = toMessageWhat(msg);
        return handler.hasMessages(msg);
    }

    /**
     * @return If retry messages pending
     */
    public final boolean hasRetryPending() {
        return hasPending(2130706676);
    }

    /**
     * @return If long timeout messages pending
     */
    public final boolean hasLongTimeoutPending() {
        return hasPending(2130706677);
    }

    //////////////////////////////////////////////
    // Routines related to state & state handler
    //////////////////////////////////////////////

    // 返回从最高字节到状态中最低非零字节的掩码
    private static int getStateMask(int state) {
        // Example: 0x01020000 gives 0xFFFF0000, and 0 gives 0.
        if ((state & 0x0000_00FF) != 0) return 0xFFFF_FFFF;
        if ((state & 0x0000_FF00) != 0) return 0xFFFF_FF00;
        if ((state & 0x00FF_0000) != 0) return 0xFFFF_0000;
        if ((state & 0xFF00_0000) != 0) return 0xFF00_0000;
        return 0;
    }

    //////////////////
    // Current State
    //////////////////

    private int currentState = 0;
    public int stateMask = 0;

    //////////////////
    // Pending Flag
    //////////////////

    private static final byte PENDING_NONE = 0;
    private static final byte PENDING_EXIT_PHASE = 1;
    private static final byte PENDING_TRANSITION = 2;

    private byte pendingFlag = PENDING_NONE;
    private int pendingState;       // 此处没有创建队列
    private int pendingArg1;
    private Object pendingArg;

    private Handler handler; // Handler for scheduled messages (delayed)

    public final synchronized void ensureHandler() {
        // The Handler binds to the calling thread's Looper. The first call must come from a Looper
        // thread, and all timer events are dispatched on that thread.
        if (handler == null) handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                dispatchEvent(msg.what, msg.arg1, msg.obj); // 交给当前各状态处理
                return true;
            }

        });
    }

    //////////////////////////////
    // For tracking scheduled msg
    //////////////////////////////

    private static int toMessageWhat(int msg) {
        // 0 ~ 9 的消息映射到定时器消息的起始值之后
        if (msg >= 0 && msg < 10) {
            // Example: 0 maps to 2130706675. Values of 10 and above pass through unchanged.
            return msg + 2130706675;
        }
        return msg;
    }
}
