/*
 * Shows long toasts with centered text, keeping one current toast so that showing a new one
 * cancels the one before. makeToast picks a context and, on a thread without a Looper, reposts
 * itself to the main thread. showToast records the toast and starts a ToastChecker. The checker
 * and cancelToast share currentToast and currentToastTag under the DzToast.class monitor. The
 * checker polls until the toast hides, is replaced, or reaches a check limit, then clears that
 * shared state.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovia.view.DzWindow;
import com.syrovia.view.MainThreadHandler;
import com.syrovia.view.ViewFinder;

/**
 * 提供Toast的显示功能，文字居中显示，显示新的Toast时取消之前的Toast。
 */
@SuppressLint("ShowToast")
public class DzToast {
    public static final Logger LOG = Logger.getLogger("DzCommon");

    /**
     * The toast most recently passed to showToast. It is cleared by cancelToast or by ToastChecker
     * once the toast hides or times out.
     */
    protected static Toast currentToast = null;
    protected static Object currentToastTag = null;

    /**
     * 生成并显示一个长时间显示的Toast。显示窗口为 {@link DzWindow#getActiveActivity()}；若其为null则使用 {@link DzApplication#getContext()}。
     *
     * @param text The text to show. Can be formatted text.
     * @return 返回显示的Toast对象，若调用失败则返回null。
     */
    public static Toast makeToast(CharSequence text) {
        // The active activity is preferred. If there is none, the application context is used, and
        // with neither the method returns null.
        Context context = DzWindow.getActiveActivity();
        if (context == null) {
            context = DzApplication.getContext();
        }
        if (context == null) {
            return null;
        }
        // On a thread with no Looper, the toast is built later on the main thread, so the caller
        // gets null even though the toast will still appear.
        if (Looper.myLooper() == null) {
            // Toast.makeText needs a Looper, so the toast is built and shown on the main thread.
            final CharSequence pendingText = text;
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    makeToast(pendingText);
                }
            });
            return null;
        }
        return showToast(Toast.makeText(context, text, Toast.LENGTH_LONG), null);
    }


    /**
     * 显示指定的Toast，并取消之前显示的Toast。
     */
    private static Toast showToast(final Toast toast, Object tag) {
        if (toast == null) return null;
        synchronized (DzToast.class) {
            // cancelToast locks the same DzToast.class monitor. Java monitors are reentrant, so
            // calling it while already holding the lock does not deadlock.
            cancelToast(null);//显示一个toast之前 先cancel之前的toast

            currentToast = toast;
            currentToastTag = tag;

            TextView textView = ViewFinder.findView(toast.getView(), TextView.class);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }

            if (Looper.myLooper() == null) {
                MainThreadHandler.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        toast.show();  // 系统函数
                    }

                });
            } else {
                toast.show();  // 系统函数
            }

            // The first check runs 1000 ms after showing.
            MainThreadHandler.getMainHandler().postDelayed(new ToastChecker(toast), 1000); // If the Toast can not be shown (e.g. Activity is destroyed), it will be canceled automatically.
        }
        return toast;
    }

    /**
     * Runs at 1000 ms and then every 200 ms. The count is incremented before the limit test, so
     * the 51st run, at 1000 + 50 × 200 = 11000 ms, cancels the toast as timed out.
     */
    static final class ToastChecker implements Runnable {
        private Toast toast;
        private boolean wasShown = false;
        private int checkCount = 0;

        public ToastChecker(Toast t) {
            toast = t;
        }

        @Override
        public void run() {
            synchronized (DzToast.class) {
                // If a newer toast has replaced this one, or it has no view, only this toast is
                // cancelled. The shared fields are left for the newer toast.
                if (toast != currentToast || toast.getView() == null) {
                    toast.cancel();
                    return;
                }

                boolean isShown = toast.getView().isShown();
                ++checkCount;

                if (checkCount > 5 * 10) {
                    toast.cancel();
                    currentToast = null;
                    currentToastTag = null;
                    LOG.warn("Toast checking timeout.");
                    return;
                }

                // A toast that was seen shown and is now hidden is treated as finished. A toast
                // that is never seen shown keeps polling until the timeout.
                if (wasShown && !isShown) {
                    currentToast = null;
                    currentToastTag = null;
                    LOG.debug("Toast is hided.");
                    return;
                }

                wasShown = isShown;
                MainThreadHandler.getMainHandler().postDelayed(this, 200);
            }
        }

    }


    /**
     * Cancel the current Toast if it's showing.
     */
    private static boolean cancelToast(final Object tag) {
        final Toast toast;
        // The current toast is taken out under the lock, and cancel() runs after the lock is
        // released. It runs directly on the main thread, or is posted there from other threads.
        synchronized (DzToast.class) {
            if (currentToast == null) return false;
            toast = currentToast;
            currentToast = null;
            currentToastTag = null;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.cancel(); // 系统函数
        } else {
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    toast.cancel(); // 系统函数
                }

            });
        }
        return true;
    }
}
