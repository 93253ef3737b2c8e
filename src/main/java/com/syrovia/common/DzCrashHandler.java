/*
 * Acts as the process-wide handler for uncaught exceptions. On a crash it finds the root cause and
 * builds a report with the time, device model, OS and app versions, the thread and the stack
 * trace, then copies the report to the clipboard. Depending on its two flags, it shows a toast on
 * a new Looper thread while this thread waits, and then kills the process. If anything in that
 * sequence throws, the process is killed anyway.
 */
package com.syrovia.common;

import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.syrovia.view.DzResource;

/**
 * DzCrashHandler
 * <ul>
 * <li>记录程序异常情况抛出提示信息或者关闭程序
 * </ul>
 */
public class DzCrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Installs a handler with both flags set, so it shows the message and then exits.
     */
    public static void install() {
        DzCrashHandler crashHandler = new DzCrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    public static void install(boolean showMessage, boolean exitApplication) {
        DzCrashHandler crashHandler = new DzCrashHandler(showMessage, exitApplication);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    public DzCrashHandler() {
        this(true, true);
    }

    public DzCrashHandler(boolean showMessage, boolean exitApplication) {
        mShowMessage = showMessage;
        mExitApplication = exitApplication;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        try {
            Throwable ex2 = getRootCause(ex); // 获取原始异常

            String detailInfo = DzResource.getStringT(R.string.DzCommon_uncaughtExceptionDetail, // 发生异常的细节信息。
                    TimeUtils.nowString(),
                    android.os.Build.MODEL,
                    android.os.Build.VERSION.SDK,
                    android.os.Build.VERSION.RELEASE,
                    DzApplication.getVersionString(false),
                    thread.toString(),
                    getExceptionDetail(ex2));

            DzClipboard.setContent(detailInfo); // 复制到剪贴板。

            if (mShowMessage) {
                final String info = DzResource.getStringT(R.string.DzCommon_uncaughtExceptionMessage, // 提示信息。
                        ex2.toString());

                // A Toast needs a thread with a Looper. This thread prepares its own Looper and
                // then loops without returning, while the crashing thread sleeps 4.5 seconds so
                // the toast can appear before the exit.
                new Thread() {
                    @Override
                    public void run() {
                        // 在新线程中准备Looper后显示提示信息。
                        Looper.prepare();
                        DzToast.makeToast(info);
                        Looper.loop();
                    }
                }.start();
                // 等待提示信息显示。
                Thread.sleep(4500);
            }

            if (mExitApplication) {
                exitProcess();
            }
        } catch (Throwable t) {
            // 出错了，强制关闭程序进程
            exitProcess();
        }

    }

    /**
     * 获取原始异常。<br>
     *
     * @param ex 异常信息。
     * @return 返回原始异常。
     */
    public static Throwable getRootCause(Throwable ex) {
        if (ex == null)
            return null;
        // Follows getCause to the deepest exception, so a wrapped failure is reported by its
        // innermost cause.
        while (ex.getCause() != null)
            ex = ex.getCause(); // 获取原始异常
        return ex;
    }

    /**
     * 获取异常的细节信息。<br>
     *
     * @param ex 异常信息。
     * @return 返回异常的细节信息。
     */
    public static String getExceptionDetail(Throwable ex) {
        ex = getRootCause(ex); // 获取原始异常
        StringBuilder sb = new StringBuilder();

        // The report starts with the root exception's toString and then has one stack frame per
        // line; only the root's frames are included.
        sb.append("\n" + ex.toString() + "\n");

        StackTraceElement[] stes = ex.getStackTrace(); // 异常的堆栈信息。
        if (stes != null && stes.length > 0) {
            for (StackTraceElement ste : stes)
                sb.append(ste.toString() + "\n");
        }

        return sb.toString();
    }

    /**
     * 强制关闭程序进程。<br>
     */
    public static void exitProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        // Runs only if killProcess has not already ended the process.
        System.exit(1);
    }

    protected final boolean mShowMessage;
    protected final boolean mExitApplication;
}
