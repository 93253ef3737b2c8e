/*
 * Takes over uncaught exceptions for the whole process and builds a report from the innermost
 * cause, device data and the app version. With a listener, the report is saved to DzCrashInfo.bin,
 * which install deletes on the next start; without one, it is copied to the clipboard of the main
 * activity. A toast and a pause may come first, and then the process is killed.
 */
package com.syrovia.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.syrovia.barcode.writer.BaseBarcodeWriter;
import com.syrovia.bluetooth.PackageReader;
import com.syrovia.view.DzWindow;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误信息.
 * 使用的时候需要在应用的入口Activity的的onCreate或者Application的onCreate方法中调用CrashHandler.install()
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * With a listener, a report left by an earlier crash is deleted, if it is not empty, before
	 * the new handler is set; read errors are only printed and do not stop installation.
	 */
	public static void install(PackageReader.PackageListener listener) {
		boolean showToast = true;
		boolean killAfter = true;

		if (listener != null) {
			try {
				String msg = DzApplication.readFile("DzCrashInfo.bin");
				if (!TextUtils.isEmpty(msg)) {
					DzApplication.deleteFile2("DzCrashInfo.bin");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(listener, showToast, killAfter));
	}

	/**
	 * With no listener the report goes to the clipboard, no toast is shown, and the process is
	 * still killed.
	 */
	public CrashHandler() {
		this(null, false, true);
	}

	private CrashHandler(PackageReader.PackageListener listener, boolean showToast, boolean killAfter) {
		this.listener = listener;
		this.showToast = showToast;
		this.killAfter = killAfter;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		try {
			ex = rootCause(ex);
			ex.printStackTrace();

			String msg = BaseBarcodeWriter.getFormattedText(
					ResourceIds.crashReportFormat,
					DzDateTime.now(),
					Build.MODEL + "@" + Build.MANUFACTURER,
					Build.VERSION.SDK,
					Build.VERSION.RELEASE,
					DzApplication.getVersionString(true),
					thread.toString(),
					describe(ex),
					BaseBarcodeWriter.getString2(ResourceIds.crashReportSuffix));

			if (listener != null) {
				DzApplication.writeFile("DzCrashInfo.bin", msg);
			} else {
				final String message = msg;
				try {
					ClipboardManager c = (ClipboardManager) ((Context) DzWindow.getMainActivity()).getSystemService(Context.CLIPBOARD_SERVICE);
					if (Build.VERSION.SDK_INT >= 11) {
						ClipData mClipData = ClipData.newPlainText("text", message);
						c.setPrimaryClip(mClipData);
					} else {
						c.setText(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (showToast) {
				final String message = BaseBarcodeWriter.getFormattedText(ResourceIds.crashToastFormat, ex.toString());

				// The toast is shown from a new thread that prepares and runs its own looper. The
				// 4.5 s sleep keeps the process alive long enough for the toast to appear before
				// the kill.
				new Thread() {
					@Override
					public final void run() {
						Looper.prepare();
						DzToast.makeToast(message);
						Looper.loop();
					}
				}.start();

				Thread.sleep(4500);
			}

			if (killAfter) {
				DzApplication.killProcess();
			}
		} catch (Throwable ex2) {
			// Any failure while reporting, including an interrupted sleep, still ends the process.
			DzApplication.killProcess();
		}
	}

	/**
	 * Follows getCause until it returns null, so a wrapped exception is reported by its innermost
	 * cause; null input gives null.
	 */
	private static Throwable rootCause(Throwable e) {
		if (e == null) {
			return null;
		}
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e;
	}

	private static String describe(Throwable error) {
		error = rootCause(error);
		StringBuilder s = new StringBuilder();
		s.append("\n" + error.toString() + "\n");
		StackTraceElement[] traces = error.getStackTrace();

		if (traces != null && traces.length > 0) {
			for (StackTraceElement trace : traces) {
				s.append(trace.toString() + "\n");
			}
		}

		return s.toString();
	}

	private PackageReader.PackageListener listener;
	private boolean showToast;
	private boolean killAfter;
}
