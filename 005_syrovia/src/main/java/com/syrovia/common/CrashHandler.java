/*
 * Installs a process-wide handler for uncaught exceptions that reduces the throwable to its
 * innermost cause and builds a crash report with device, build and stack details. It saves the
 * report to a file or the clipboard, may show a notice, and ends the process. install picks the
 * mode: with a listener it first clears any non-empty report left in the crash file, then sets a
 * handler that writes that file, shows the notice and kills the process. The public constructor
 * gives a handler that copies to the clipboard, shows no notice and kills.
 */
package com.syrovia.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.syrovia.bluetooth.PackageReader;
import com.syrovia.printer.PrinterHelper;
import com.syrovia.view.WindowHelper;

/**
 * 捕获程序未处理的异常，保存崩溃信息并提示，然后结束进程
 *
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Crash file name; it is written only when a listener was given, and install deletes it when
     * it holds text.
     */
    private static final String CrashFileName = "DzCrashInfo.bin";
    private PackageReader.Listener listener;
    private boolean showDialog;
    private boolean killOnCrash;

    public static void install(PackageReader.Listener lsn) {
        if (lsn != null) {
            try {
                String text = AppContext.readFile(CrashFileName);
                if (!TextUtils.isEmpty(text)) {
                    AppContext.deleteFile2(CrashFileName);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        // 传入监听器时崩溃信息保存到文件，否则复制到剪贴板
        CrashHandler h = new CrashHandler(lsn, true, true);
        // Replaces the default handler for every thread, after any old report has been cleared.
        Thread.setDefaultUncaughtExceptionHandler(h);
    }
    
    public CrashHandler() {
        this(null, false, true);
    }

    private CrashHandler(PackageReader.Listener lsn, boolean showDialog, boolean killOnCrash) {
        this.listener = lsn;
        this.showDialog = showDialog;
        this.killOnCrash = killOnCrash;
    }
    
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        try {
            // The report uses the innermost cause, so wrapping exceptions are skipped and the
            // exception that began the chain is shown.
            Throwable cause = rootCause(ex);
            
            cause.printStackTrace();
            
            final String text = PrinterHelper.Res.getFormattedText(StringIds.crashInfo,
                            TimeUtils.currentTime(),
                            Build.MODEL + "@" + Build.MANUFACTURER,
                            Build.VERSION.SDK,
                            Build.VERSION.RELEASE,
                            AppContext.getVersionString(true),
                            thread.toString(),
                            stackTraceOf(cause),
                            PrinterHelper.Res.getString2(StringIds.crashExtra));

            if (listener != null) {
                AppContext.writeFile(CrashFileName, text);
            } else {
                try {
                    // The clipboard comes from the activity that WindowHelper returns. Any failure
                    // here is printed and the report is lost, but the notice and kill steps still
                    // run.
                    ClipboardManager cm = (ClipboardManager) ((Context) WindowHelper.getBottomActivity()).getSystemService(Context.CLIPBOARD_SERVICE);
                    // ClipData and setPrimaryClip exist from API 11; older systems use setText.
                    if (Build.VERSION.SDK_INT >= 11) {
                        cm.setPrimaryClip(ClipData.newPlainText("text", text));
                    } else {
                        cm.setText(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (showDialog) {
                final String reportText = PrinterHelper.Res.getFormattedText(StringIds.crashReport, 
                        TimeUtils.currentTime(),
                        PrinterHelper.Res.getString2(StringIds.crashExtra),
                        AppContext.getVersionString(true),
                        Build.MODEL + "@" + Build.MANUFACTURER,
                        Build.VERSION.RELEASE,
                        cause.toString());

                // MessageBox is shown from a fresh thread that gets its own Looper, so it does not
                // depend on the crashing thread's message loop.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        MessageBox.show(reportText);
                        Looper.loop();
                    }
                }.start();

                // Blocks the crashing thread for 4500 ms (1500 × 3) so the notice stays visible
                // before the process is killed below.
                Thread.sleep(1500 * 3);            
            }

            if (killOnCrash) {
                AppContext.killProcess();
            }
        } catch (Throwable t) {
            // Any failure while building or saving the report still ends the process, even when
            // killOnCrash is false.
            AppContext.killProcess();
        }
    }
    
    /**
     * Follows getCause until it returns null and returns the last throwable; A caused by B caused
     * by C gives C. Null input returns null.
     */
    private static Throwable rootCause(Throwable ex) {
        if (ex == null)
            return null;
        Throwable cause;
        while ((cause = ex.getCause()) != null)
            ex = cause;
        return ex;
    }
    
    private static String stackTraceOf(Throwable e) {
        // Has no effect on a throwable that is already innermost, as passed from
        // uncaughtException.
        e = rootCause(e);
        StringBuilder sb = new StringBuilder();
        // The text starts with a blank line, then the exception's toString, then one stack frame
        // per line.
        sb.append("\n").append(e.toString()).append("\n");
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            for (StackTraceElement stack : stackTrace) {
                sb.append(stack.toString()).append("\n");
            }
        }
        return sb.toString();
    }
}
