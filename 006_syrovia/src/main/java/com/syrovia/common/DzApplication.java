/*
 * Application subclass that keeps process-wide state in statics: the Application instance (set by
 * the constructor or fetched reflectively), a bit set of custom flags, and the current visibility
 * and active activity. Changes to flags, visibility or the active activity are announced through
 * the shared GlobalIntent using the WhatGI_ codes. Visibility is recomputed by a debounced
 * main-thread task. That task is triggered by screen and unlock broadcasts plus activity lifecycle
 * callbacks, or below API 14 by a one-second polling loop. onCreate sets the log level, installs
 * the crash handler, schedules a first check and registers those triggers.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzWindow;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * DzApplication - 应用入口类
 */
@SuppressLint("NewApi")
public class DzApplication extends Application {

    /**
     * DzApplication - 日志对象
     */
    public static final DzLog Log = DzLog.getLog("DzApplication");

    /**
     * 应用内部的广播信息接收器
     */
    public static final ProcessIntent GlobalIntent = new ProcessIntent();

    /**
     * GlobalIntent 内部广播消息
     */
    public static final int WhatGI_FlagsChanged = 1;

    /**
     * Sent with the new Visibility value whenever the recomputed state differs from the last one.
     */
    public static final int WhatGI_VisibilityChanged = 2;

    /**
     * Sent with the newly active Activity whenever it differs, compared by reference, from the
     * last one.
     */
    public static final int WhatGI_ActActivityChanged = 3;

    /**
     * 应用可见性枚举定义
     */
    public enum Visibility {
        Hidden, // 隐藏状态（当前应用已退到后台，或者屏幕已关闭）
        Visible, // 可见状态（当前应用在前台显示）
        Locked, // 锁屏状态（屏幕已点亮但处于锁屏）
    }

    /**
     * 默认的应用对象，建议使用 getContext() 获取
     */
    protected static Application sApp = null;

    // 自定义的应用标识，可用于应用临时需要标记某些标识使用，如调试模式等标志
    protected static volatile int sFlags = 0;

    // 应用当前可见性
    protected static Visibility sVisibility = Visibility.Visible;

    /**
     * 获取应用程序对象。如果尚未设置，则通过 ActivityThread.currentApplication() 获取
     */
    public static Application getApplication() {
        // Falls back to the hidden static ActivityThread.currentApplication() through reflection.
        // On failure sApp stays null, so each later call tries again.
        if (sApp == null) {
            //尝试获取当前的application
            try {
                Class<?> clazzActivityThread = Class.forName("android.app.ActivityThread");
                Method method = DzClass.getMethod(clazzActivityThread, "currentApplication", null);
                if (method == null) {
                    Log.e("Get method android.app.ActivityThread.currentApplication failed!");
                } else {
                    // The target is a static method, so invoke gets a null receiver.
                    sApp = (Application) method.invoke(null, null);
                }
            } catch (ClassNotFoundException e) {
                Log.e("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable e) {
                Log.e("", "DzApplication.getApplication() failed for %s", e.toString());
            }
        }

        return sApp;
    }

    /**
     * 获取系统提供的有效上下文
     */
    public static Context getContext() {
        return getApplication();
    }

    /**
     * 获取应用数据存储路径。
     * 非私有路径时，在 sd 卡上，存储路径为：/sdcard/app_path/（app_path 为空时使用 app_name，失败时使用应用的 files 目录）
     * 私有路径时，在应用私有目录下，为 Context.getDir("data") 返回的目录
     */
    public static String getDataPath(boolean isPublic) {
        String path;
        if (isPublic) {
            try {
                // The folder name comes from app_path, else app_name, and is appended to the
                // external storage root. Any Throwable here falls back to the app's files
                // directory.
                path = DzResource.getString(R.string.app_path);
                if (TextUtils.isEmpty(path)) path = DzResource.getString(R.string.app_name);
                path = DzFile.getSafePath(Environment.getExternalStorageDirectory().getAbsolutePath()) + path;
            } catch (Throwable e) {
                path = getContext().getFilesDir().getAbsolutePath();
            }
        } else
            path = getContext().getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
        // Both branches pass through DzFile.getSafePath. The private branch uses getDir("data"),
        // which the platform creates if it is absent.
        return DzFile.getSafePath(path);
    }

    /**
     * 获取包信息对象，至少包含版本号等信息。
     */
    public static PackageInfo getPackageInfo() {
        return getPackageInfo(getContext());
    }

    /**
     * 获取指定应用程序的包信息，至少包含版本号等信息。
     */
    public static PackageInfo getPackageInfo(Context context) {
        if (context == null) return null;
        return getPackageInfo(context, context.getPackageName());
    }

    /**
     * 获取指定应用程序的包信息，至少包含版本号等信息。
     */
    public static PackageInfo getPackageInfo(String packageName) {
        return getPackageInfo(null, packageName);
    }

    /**
     * 获取指定应用程序的包信息，至少包含版本号等信息。
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        // Empty package names return null, and a null context falls back to the application. An
        // unknown package is logged and returns null, and flags 0 request only the basic fields
        // such as versionName.
        if (TextUtils.isEmpty(packageName)) return null;
        if (context == null) {
            context = getContext();
            if (context == null) return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "DzApplication.getPackageInfo(%s) failed for NameNotFoundException", packageName);
        }
        return null;
    }

    /**
     * 获取当前应用的版本名称
     */
    public static String getVersion() {
        PackageInfo pi = getPackageInfo();
        // Null when no package info can be obtained.
        return pi == null ? null : pi.versionName;
    }

    /**
     * 获取当前应用的可见性
     */
    public static Visibility getVisibility() {
        return sVisibility;
    }

    /**
     * 获取当前设备是否支持BLE蓝牙
     */
    public static boolean isSupportBLE() {
        return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 检查应用标志集中的某一种指定的标志是否已设置
     *
     * @param flag 要检查的应用标志，可以组合使用
     *
     * @return 如果指定的标志全部已设置，返回 true；否则返回 false
     */
    public static synchronized boolean hasFlag(int flag) {
        // All requested bits must be set, so hasFlag(0) is always true. With sFlags 0b0110,
        // hasFlag(0b0100) is true and hasFlag(0b0101) is false.
        if ((sFlags & flag) == flag) return true;
        return false;
    }

    /**
     * 在应用标志集中设置某一种的标志
     *
     * @param flag 要设置的应用标志，可以组合使用
     */
    public static synchronized void setFlag(int flag) {
        // Broadcasts WhatGI_FlagsChanged only when bits actually change, with the newly set bits
        // first and 0 second. For example, old flags 0b0010 with setFlag(0b0110) give 0b0110 and
        // send 0b0100, 0.
        int oldFlags = sFlags;
        sFlags |= flag;
        if (oldFlags != sFlags) {
            GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, sFlags & ~oldFlags, 0);
        }
    }

    /**
     * 在应用标志集中去除某一种的标志
     *
     * @param flag 要重置的应用标志，可以组合使用
     */
    public static synchronized void resetFlag(int flag) {
        // Mirrors setFlag with the cleared bits in the second argument. For example, old flags
        // 0b0110 with resetFlag(0b0011) leave 0b0100 and send 0, 0b0010.
        int oldFlags = sFlags;
        sFlags &= ~flag;
        if (oldFlags != sFlags) {
            GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, 0, ~sFlags & oldFlags);
        }
    }

    /**
     * 判断当前应用是否是DEBUG版本，用于相关调试，如日志记录等
     */
    public static boolean isDebuggable() {
        // Reads sApp directly instead of calling getApplication, so it returns false until the
        // constructor or getApplication has set it. The three checks run in order and stop at the
        // first true.
        if (sApp == null) return false;
        if (isAppInfoDebuggable()) return true;
        if (isStringDebuggable()) return true;
        return isSignKeyDebuggable();
    }

    /**
     * 通过应用信息中的 FLAG_DEBUGGABLE 标志判断当前应用是否是DEBUG版本
     */
    public static boolean isAppInfoDebuggable() {
        if (sApp == null) return false;
        try {
            // FLAG_DEBUGGABLE is set when the manifest marks the app as debuggable; any error
            // counts as not debuggable.
            if ((sApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 通过在资源中配置一个DzCommon_debuggable字符串来控制当前应用是否是DEBUG版本，用于相关调试，如日志记录等
     */
    public static boolean isStringDebuggable() {
        if (sApp == null) return false;
        // The DzCommon_debuggable resource is read through DzConfig.getBool.
        return DzConfig.getBool(R.string.DzCommon_debuggable);
    }

    /**
     * 判断当前应用是否使用Debug版本的证书签名的，用于相关调试，如日志记录等
     */
    public static boolean isSignKeyDebuggable() {
        if (sApp == null) return false;
        try {
            // Each signing certificate is parsed as X.509 and its subject compared with DEBUG_DN;
            // any lookup or parsing failure counts as not debuggable.
            PackageInfo pinfo = sApp.getPackageManager().getPackageInfo(sApp.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;
            for (int i = 0; i < signatures.length; i++) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                // DEBUG_DN is the subject the Android SDK gives to its generated debug keystore.
                if (cert.getSubjectX500Principal().equals(DEBUG_DN)) return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    // 使用Debug版证书签名时的主信息
    protected final static X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Runs before onCreate, so the static accessors work from the moment the framework creates the
     * application.
     */
    public DzApplication() {
        sApp = this;
        Log.d("Application initialized.");
    }

    /**
     * 注册应用可见性广播接收器
     */
    public static void registerVisibilityChanged(Handler handler) {
        // Makes sure the triggers are registered first, then hands the handler to GlobalIntent,
        // through which the WhatGI_ messages are sent.
        registerVisibilityChanged();
        GlobalIntent.registerReceiver(handler);
    }

    /**
     * Created only below API 14, which lacks activity lifecycle callbacks. It requests a refresh
     * and reposts itself every second for the life of the process.
     */
    protected static Runnable sRefreshVisibilityRunnable = Build.VERSION.SDK_INT >= 14 ? null : new Runnable() {
        @Override
        public void run() {
            refreshVisibility(20);
            DzHandler.getMainHandler().postDelayed(this, 1000);
        }
    };

    /**
     * True while a refresh is pending; guarded by the GlobalIntent lock.
     */
    protected static boolean sRefreshVisibility = false;

    /**
     * 延迟刷新当前应用可见性
     */
    public static void refreshVisibility(long delayMillis) {
        // Debounce: requests made while one is pending are dropped. For example, onActivityPaused
        // and onActivityResumed arriving within 20 ms produce a single check.
        synchronized (GlobalIntent) {
            if (sRefreshVisibility) return;
            sRefreshVisibility = true;
        }
        DzHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (GlobalIntent) {
                    // The flag is cleared before checking, so any trigger during the check
                    // schedules a fresh one.
                    sRefreshVisibility = false;
                }
                // 检查最新的应用状态
                try {
                    Visibility visibility;
                    // Background takes priority over screen state; otherwise the screen state
                    // (Visible, Locked or Hidden) is used directly.
                    if (isAppBackground()) {
                        visibility = Visibility.Hidden;
                    } else if (getScreenVisibility() == Visibility.Visible) {
                        visibility = Visibility.Visible;
                    } else {
                        visibility = getScreenVisibility();
                    }
                    // Broadcasts only on change, so repeated triggers with the same state send
                    // nothing.
                    if (visibility != sVisibility) {
                        sVisibility = visibility;
                        if (Log.dEnabled()) Log.d("Application's visibility is changed to " + visibility);
                        GlobalIntent.sendBroadcast(WhatGI_VisibilityChanged, visibility);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 检查当前激活的Activty
                try {
                    // The active activity is tracked the same way and broadcast whenever the
                    // reference differs.
                    Activity actActivity = DzWindow.getActiveActivity();
                    if (actActivity != sActiveActivity) {
                        sActiveActivity = actActivity;
                        if (Log.dEnabled()) Log.d("Active activity is changed to " + actActivity);
                        GlobalIntent.sendBroadcast(WhatGI_ActActivityChanged, actActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delayMillis);
    }

    protected static boolean sVisibilityRegistered = false;

    /**
     * 注册当前应用跟踪状态改变的接收器
     */
    public static void registerVisibilityChanged() {
        // Registration happens only once. Without an application it returns before setting the
        // flag, so a later call can retry.
        synchronized (GlobalIntent) {
            if (sVisibilityRegistered) return;
            if (getApplication() == null) return;
            sVisibilityRegistered = true;
        }

        IntentFilter filter = new IntentFilter();
        // Screen on, screen off and USER_PRESENT (unlock) each schedule a check 20 ms later.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Log.vEnabled()) Log.v("On screen action: " + intent.getAction());
                refreshVisibility(20);
            }
        }, filter);

        // From API 14, activity start, resume, pause and stop each trigger a check; below that,
        // the polling runnable is started instead.
        if (Build.VERSION.SDK_INT >= 14) {
            getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(Activity activity) {
                    refreshVisibility(20);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    refreshVisibility(20);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    refreshVisibility(20);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    refreshVisibility(20);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }
            });
        } else {
            if (sRefreshVisibilityRunnable != null)
                DzHandler.getMainHandler().postDelayed(sRefreshVisibilityRunnable, 20);
        }
    }

    /**
     * The last activity broadcast with WhatGI_ActActivityChanged, written only by the main-thread
     * refresh task.
     */
    protected static Activity sActiveActivity = null;

    // 检查应用程序是否是后台程序
    public static boolean isAppBackground() {
        // Finds this app's process by matching the process name to the package name. Only
        // IMPORTANCE_BACKGROUND counts as background, and if no matching process is listed the app
        // counts as foreground.
        Context context = getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        }
        return false;
    }

    // 判断当前屏幕是否可见
    public static Visibility getScreenVisibility() {
        //若为true，则表示屏幕“亮”了，否则屏幕“暗”了。
        if (((PowerManager) getApplication().getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
            //若为true，则表示屏幕“锁”了，否则屏幕“没锁”
            if (((KeyguardManager) getApplication().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) return Visibility.Locked;

            // Screen on with the keyguard showing gives Locked; screen on and unlocked gives
            // Visible.
            return Visibility.Visible;
        } else {
            // A screen that is off always counts as Hidden.
            return Visibility.Hidden;
        }
    }

    @Override
    public void onCreate() {
        // The log level is set before anything else logs.
        DzLog.initDefaultLogLevel();

        super.onCreate();

        Log.d("Application onCreate()");

        // The crash handler is installed before visibility tracking starts.
        DzCrashHandler.install();

        // The first check runs 2 seconds after launch; later checks come from the registered
        // triggers at 20 ms.
        refreshVisibility(2000);
        registerVisibilityChanged();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("Application onLowMemory()");
    }

    @Override
    public void onTerminate() {
        Log.d("Application onTerminate()");
        super.onTerminate();
    }
}
