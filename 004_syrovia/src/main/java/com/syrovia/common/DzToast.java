/*
 * Shows at most one long toast at a time: showing a new toast cancels the one being tracked. A
 * ToastChecker polling on the main handler clears the tracked toast once it has been seen shown
 * and then hidden, or after about eleven seconds. The class monitor guards currentToast and
 * currentTag for both callers and the checker.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovia.view.DzWindow;
import com.syrovia.view.MainHandler;
import com.syrovia.view.ViewUtils;

/**
 * Toast显示工具类
 * 
 */
@SuppressLint("ShowToast")
public class DzToast {
	public static final Logger log = Logger.getInstance("DzCommon");

	/**
	 * 当前显示的Toast的视图
	 */
	protected static Toast currentToast = null;

	/**
	 * 当前显示Toast的标记
	 */
	protected static Object currentTag = null;

	/**
	 * 在界面上显示Toast
	 * 
	 * @param text
	 * @return
	 */
	public static Toast showToast(CharSequence text) {
		Context context = DzApplication.getContext();
		// Falls back to the active activity when no application context is available, and returns
		// null when neither exists.
		if (context == null && (context = DzWindow.getActiveActivity()) == null)
			return null;
		return showToastView(Toast.makeText(context, text, Toast.LENGTH_LONG), null);
	}

	/**
	 * 在界面上显示自定义Toast View
	 * 
	 * @param toast
	 *            要显示的Toast自定义View
	 * @param tag
	 *            要显示的Toast的标记
	 * @return
	 */
	private static Toast showToastView(Toast toast, Object tag) {
		if (toast == null)
			return null;

		synchronized (DzToast.class) {
			cancelToast(null);
			currentToast = toast;
			currentTag = tag;
			// Centers the text of the TextView child that ViewUtils finds in the toast's view.
			TextView tv = ViewUtils.findChildByClass(toast.getView(), TextView.class);
			if (tv != null) {
				tv.setGravity(Gravity.CENTER);
			}
			toast.show();
			// The first check comes after 1000 ms, then one every 200 ms. The 51st check, at about
			// 1000 + 50 × 200 = 11000 ms, gives up and cancels the toast.
			MainHandler.getHandler().postDelayed(new ToastChecker(toast), 1000);
		}
		return toast;
	}

	/**
	 * 取消当前显示的Toast
	 * 
	 * @param tag
	 *            要取消的Toast的标记
	 * @return TRUE：Toast被取消；FALSE：没有相应的Toast。
	 */
	private static boolean cancelToast(Object tag) {
		final Toast toast;
		synchronized (DzToast.class) {
			if (currentToast == null)
				return false;
			toast = currentToast;
			currentToast = null;
			currentTag = null;
		}
		// Toast.cancel runs on the main thread: directly when already there, otherwise posted to
		// it.
		if (Looper.myLooper() == Looper.getMainLooper())
			toast.cancel();
		else
			MainHandler.getHandler().post(new Runnable() {
				@Override
				public final void run() {
					toast.cancel();
				}
			});
		return true;
	}

	/**
	 * Toast检查，用来保证Toast会被正常取消。
	 * 
	 */
	final static class ToastChecker implements Runnable {
		private Toast toast;
		private boolean shown = false;
		private int checkCount = 0;

		public ToastChecker(Toast toast) {
			this.toast = toast;
		}

		@Override
		public final void run() {
			synchronized (DzToast.class) {
				// A checker whose toast has been replaced, or has no view, cancels that toast and
				// stops rescheduling itself.
				if (toast != currentToast || toast.getView() == null) {
					toast.cancel();
					return;
				}

				boolean isShowing = toast.getView().isShown();

				checkCount++;
				// Tracking is cleared only after the view was seen shown and then not shown, so a
				// toast still waiting to appear keeps being polled.
				if (checkCount > 50) {
					toast.cancel();
					currentToast = null;
					currentTag = null;

					log.warn("Toast checking timeout.");
				} else if (shown && !isShowing) {
					currentToast = null;
					currentTag = null;

					log.verbose("Toast is hided.");
				} else {
					shown = isShowing;
					MainHandler.getHandler().postDelayed(this, 200);
				}
			}
		}
	}
}
