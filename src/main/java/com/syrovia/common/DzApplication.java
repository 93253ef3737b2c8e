/*
 * Holds the process-wide Application, sets the UI locale at startup, and tracks whether the app is
 * visible and which activity is active. getApplication returns the instance stored by onCreate, or
 * fetches it by reflection if it is not yet set. Screen broadcasts, activity lifecycle callbacks
 * (SDK 14 and up) or a repeating keep-alive task (below 14) all call scheduleVisibilityCheck. That
 * method runs a short burst of checks on the main thread and reports changes through listeners as
 * message 2 (visibility) and message 3 (active activity). Shared flags are guarded by lock, which
 * is the listeners object itself, so ProcessIntent's synchronized methods use the same monitor. It
 * also has small helpers for package info, debug detection and private file I/O.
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
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.syrovia.barcode.writer.BaseBarcodeWriter;
import com.syrovia.view.DzWindow;
import com.syrovia.view.MainThreadHandler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * App的基础应用类。
 */
@SuppressLint("NewApi")
public final class DzApplication extends Application {
    public static final Logger LOG = Logger.getLogger("DzApplication");

    /**
     * scheduleVisibilityCheck picks the value: Hidden when the app is not in the foreground or the
     * screen is off, Locked when the screen is on but the keyguard restricts input, and Visible
     * otherwise.
     */
    public static enum Visibility {
        Hidden,  // 表示用户不可见
        Visible, // 表示用户可见，且可与用户交互
        Locked   // 表示用户可见，但被锁屏界面挡住
    }

    /** 应用的全局消息处理对象；通过 sendMessage2() 函数发送全局的消息。 */
    public static final ProcessIntent listeners = new ProcessIntent();

    /** 全局锁对象。 */
    public static final Object lock = listeners;

    /**
     * Set first thing in onCreate, or lazily by getApplication. It stays null until one of them
     * succeeds, so getContext and getApplication can return null.
     */
    private static Application application = null;
    private static volatile int initState  = 0;

    /**
     * 应用的可见状态。参考 {@link Visibility}。
     * <ul><li>对 SDK 版本 >= 14，通过 Activity 生命周期回调检测。</li>
     * <li>对 SDK 版本 < 14，通过 {@link #keepAliveTask} 定时检测是否可见。</li>
     * </ul>
     */
    protected static Visibility visibility = Visibility.Visible;

    /**
     * isSignedWithDebugCert compares each signing certificate's subject against this principal.
     */
    private static X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * 对于 SDK 版本 < 14，会通过定时器定时判断应用的可见状态。
     * For low SDK version (< 14), we will schedule a keep-alive task for checking the visibility status.
     */
    private static Runnable keepAliveTask = (Build.VERSION.SDK_INT >= 14 ? null : new Runnable() {

        @Override
        public void run() {
            // This is ignored while an earlier burst is still counting down, so the one-second
            // ticks do not stack up checks.
            DzApplication.scheduleVisibilityCheck(100);
            // The task posts itself again, so once started it repeats for the life of the process.
            MainThreadHandler.getMainHandler().postDelayed(this, 1000);
        }

    });

    /** 剩余的可见状态检测次数。 */
    protected static int               checkCount          = 0;
    /**
     * Set only once, under lock, and only after the application is known. A call made while the
     * application is still null leaves it false, so a later call can still register.
     */
    private static boolean             lifecycleRegistered = false;
    /**
     * The last activity reported with message 3. It is compared by reference, not by equals.
     */
    protected static Activity          activeActivity      = null;

    /** 应用的语言枚举类。 */
    public static enum Language {
        /**
         * getSavedLanguage reads a constant from the "dz_language" preference. onCreate maps
         * SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE and ENGLISH to fixed locales, and AUTO to the
         * device default.
         */
        AUTO(ResourceIds.langAuto), SIMPLIFIED_CHINESE(ResourceIds.langSimplifiedChinese), TRADITIONAL_CHINESE(
                ResourceIds.langTraditionalChinese), ENGLISH(ResourceIds.langEnglish),;

        /** 构造函数。 */
        Language(int resUnknown) {
        }
    }

    /**
     * Set by onCreate from a resource string. There AUTO or an unparsable value is replaced by
     * SIMPLIFIED_CHINESE, so after onCreate this is never AUTO.
     */
    private static Language language    = Language.SIMPLIFIED_CHINESE;
    /**
     * The locale applied in onCreate. onConfigurationChanged compares the new system locale
     * against it.
     */
    private static Locale   locale      = null;

    /**
     * 获取当前应用对象。
     * @return 返回当前应用对象。
     */
    public static Application getApplication() {
        // Reflection runs only while the field is null. A failure leaves it null, so the next call
        // tries again.
        if (application == null) {
            try {
                Class<?> mActivityThreadClass = Class.forName("android.app.ActivityThread");
                // ActivityThread.currentApplication is a static platform method that is not public
                // API, so it is found by name and invoked with a null receiver.
                Method m = ReflectUtils.findMethod(mActivityThreadClass, "currentApplication", (Class<?>[]) null);
                if (m == null) {
                    LOG.error("Get method android.app.ActivityThread.currentApplication failed!");
                } else {
                    application = (Application)m.invoke(null, (Object[])null);
                }
            } catch (ClassNotFoundException e) {
                LOG.error("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable t) {
                LOG.warn("DzApplication.getApplication() failed for %s", t.toString());
            }
        }
        return application;
    }

    /**
     * 获取当前应用的 Context 对象。
     * @return 返回当前应用的 Context 对象。
     */
    public static Context getContext() {
        return getApplication();
    }

    /**
     * 获取当前应用的版本字符串，格式为“版本名(版本代码)”。
     * @param isCode 未使用。
     * @return 返回当前应用的版本字符串；若获取失败则返回null。
     */
    public static String getVersionString(boolean isCode) {
        Context context = getApplication();
        // A null context short-circuits to a null PackageInfo, so the method returns null instead
        // of throwing.
        PackageInfo packageInfo = context == null ? null : getPackageInfo2(context, context.getPackageName());
        if (packageInfo == null) return null;
        // For example, versionName "1.2" and versionCode 7 give "1.2(7)".
        return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
    }

    /**
     * 获取指定应用的 {@link PackageInfo} 对象，该函数返回采用默认的 {@link PackageManager#getPackageInfo(String, int)} 函数获取的 {@link PackageInfo} 对象。
     * @param context
     * <ul><li>若指定为null，则使用当前应用的 Context。</li>
     * <li>若指定为非null，则使用指定的 Context。</li>
     * </ul>
     * @param packageName 指定应用的包名。
     * @return 返回指定应用的 {@link PackageInfo} 对象；若获取失败则返回null。
     */
    private static PackageInfo getPackageInfo2(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) return null;
        // A null context falls back to the current application. If that is also null, the result
        // is null.
        if (context == null) {
            context = getApplication();
            if (context == null) return null;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 ask only for the basic package fields, not signatures or component lists.
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.warn("DzApplication.getPackageInfo(%s) failed for NameNotFoundException", packageName);
        }
        return null;
    }

    /**
     * 当前应用是否在前台。
     * @return false表示当前应用不在前台；检测出错时返回true。
     */
    public static boolean isAppInForeground() {
        try {
            ActivityManager activityManager = (ActivityManager)getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is requested. The app counts as foreground when that task's top
            // activity belongs to this package.
            List<ActivityManager.RunningTaskInfo> fores = activityManager.getRunningTasks(1);
            // A null or empty task list is read as not in the foreground, i.e. Hidden.
            if (fores == null || fores.isEmpty()) return false;
            return fores.get(0).topActivity.getPackageName().equals(getApplication().getPackageName());
        } catch (Throwable t) {}
        return true;
    }

    /** 获取当前应用的可见状态；参考 {@link Visibility}。 */
    public static Visibility getVisibility() {
        return visibility;
    }

    /** 当前的版本是否支持 Bluetooth LE. */
    public static boolean supportsBluetoothLe() {
        // The short-circuit means the package manager is not queried below SDK 18.
        return Build.VERSION.SDK_INT < 18 ? false
                : getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** 当前应用是否为可调试的应用。 */
    public static boolean isAppDebuggable() {
        // Reads the field directly, so no reflective lookup happens. The cheap flag and resource
        // checks run before the certificate parsing.
        if (application == null) return false;
        if (hasDebugFlag()) return true;
        if (BaseBarcodeWriter.getBoolean(R.string.DzCommon_debuggable, false)) return true;
        return isSignedWithDebugCert();
    }

    private static boolean hasDebugFlag() {
        if (application == null) return false;
        try {
            // FLAG_DEBUGGABLE is a bit in ApplicationInfo.flags.
            if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;
        } catch (Throwable t) {
        }
        return false;
    }

    private static boolean isSignedWithDebugCert() {
        if (application == null) return false;
        try {
            // GET_SIGNATURES is needed so that packageInfo.signatures is filled in.
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
            android.content.pm.Signature signatures[] = packageInfo.signatures;
            // One matching certificate is enough. Any exception, such as a null signatures array
            // or a parse failure, leads to false.
            for (int i = 0; i < signatures.length; ++i) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate cert = cf.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
                X500Principal subjectDN = ((X509Certificate)cert).getSubjectX500Principal();
                if (subjectDN.equals(debugPrincipal)) return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * 读取指定文件所有内容的字符串。
     * @param fn 文件名（不含路径）。
     * @return 除错之外返回该文件所有内容的字符串；若读取文件失败则返回null。
     */
    public static String readFile(String fn) {
        if (TextUtils.isEmpty(fn)) return null;
        FileInputStream fis = null;
        try {
            fis = getApplication().openFileInput(fn);
            // The buffer length comes from available(), and one read call fills it. The bytes are
            // then decoded as UTF-8.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            // The field is cleared after the explicit close so the finally block does not close
            // the stream a second time.
            fis = null;
            return new String(buffer, "utf-8");
        } catch (Throwable t) {
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Throwable t) {
            }
        }
        // Reached after any exception, including a null application, so every failure returns
        // null.
        return null;
    }

    /**
     * 写入指定字符串文本到指定的文件中。
     * @param fn 文件名（不含路径）。
     * @param txt 要写入的文本内容。
     * @return 除错之外返回true；否则返回false。
     */
    public static boolean writeFile(String fn, String txt) {
        if (TextUtils.isEmpty(fn) || txt == null) return false;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing contents instead of appending.
            fos = getApplication().openFileOutput(fn, Context.MODE_PRIVATE);
            fos.write(txt.getBytes("utf-8"));
        } catch (Throwable t) {
            // The finally block still runs after this return and closes the stream if it was
            // opened.
            return false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Throwable t) {
            }
        }
        return true;
    }

    /**
     * 删除指定文件。
     * <p>{@link #getApplication()} 为null时不能使用该函数。</p>
     * @param fn 文件名（不含路径）。
     * @return 除错之外返回true；否则返回false。
     */
    public static boolean deleteFile2(String fn) {
        if (TextUtils.isEmpty(fn)) return false;
        try {
            // If the application is null, the NullPointerException is caught and the method
            // returns false.
            return getApplication().deleteFile(fn);
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * 为应用的全局消息处理对象增加一个消息处理对象。
     * @param h 要追加消息处理对象。
     * @see DzApplication#listeners
     */
    public static void registerHandler(Handler h) {
        // Registration happens first so the new handler will receive messages 2 and 3. Adding the
        // same handler twice has no effect because addHandler skips handlers already in the list.
        registerScreenReceivers();
        listeners.addHandler(h);
    }

    /**
     * 注册用户可见状态改变时的收发器。
     */
    public static void registerScreenReceivers() {
        // The check and set run under lock so that concurrent callers register only once. The
        // registration itself runs after the lock is released.
        synchronized (lock) {
            if (lifecycleRegistered) return;
            if (getApplication() == null) return;
            lifecycleRegistered = true;
        }

        IntentFilter filter = new IntentFilter();
        // 屏幕点亮时
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // 屏幕关闭时
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // 用户离开锁屏界面时
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on, screen off and user-present broadcasts each request a check after 100 ms.
        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (LOG.isDebugEnabled()) LOG.debug("On screen action: " + intent.getAction());
                scheduleVisibilityCheck(100);
            }

        }, filter);

        // 检测应用的可见状态是否变化
        if (Build.VERSION.SDK_INT >= 14) {
            // Only started, resumed, paused and stopped events request a check. Created, saved and
            // destroyed events do nothing.
            getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    scheduleVisibilityCheck(100);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    scheduleVisibilityCheck(100);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    scheduleVisibilityCheck(100);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    scheduleVisibilityCheck(100);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        } else if (keepAliveTask != null) {
            // Starts the one-second keep-alive loop after 20 ms on SDK versions without lifecycle
            // callbacks.
            MainThreadHandler.getMainHandler().postDelayed(keepAliveTask, 20);
        }
    }

    /**
     * 调度应用的可见状态检测。
     * @param delayTime 检测的延时时间。
     */
    public static void scheduleVisibilityCheck(long delayTime) {
        synchronized (lock) {
            // A nonzero count means a burst is already pending, so this request is dropped. The
            // count is set under lock so that only one caller can start a burst.
            if (checkCount > 0) return;
            checkCount = 5;
        }
        // The runnable first runs after delayTime, then reposts itself every 300 ms while the
        // decremented count is still above 0. Starting from 5, it runs five times. With a delay of
        // 100 the last check is at 100 + 4 × 300 = 1300 ms, after which new requests are accepted
        // again.
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The repost is queued before the checks, so an exception in a check cannot
                    // cut the burst short.
                    if (--checkCount > 0) {
                        MainThreadHandler.getMainHandler().postDelayed(this, 300);
                    }
                }
                try {
                    Visibility v;
                    if (!isAppInForeground()) {
                        v = Visibility.Hidden;
                    } else {
                        v = getScreenVisibility();
                    }
                    // Only real changes are broadcast. Because the initial value is Visible, the
                    // first Hidden or Locked result sends message 2.
                    if (v != visibility) {
                        visibility = v;
                        if (LOG.isInfoEnabled()) LOG.info("Application's visibility is changed to " + v);
                        // 2: 可见状态变化消息
                        listeners.sendMessage2(2, v);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                try {
                    Activity act = DzWindow.getActiveActivity();
                    // Returning here skips only the rest of this run. Any remaining runs of the
                    // burst still happen.
                    if (act == activeActivity) return;
                    activeActivity = act;
                    if(LOG.isInfoEnabled()) LOG.info("Active activity is changed to "+act);
                    // 3: 当前活动 Activity 变化消息
                    listeners.sendMessage2(3, act);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

        }, delayTime);
    }

    /**
     * 返回当前用户的可见状态。
     * @return 屏幕点亮且未锁屏时返回 Visibility.Visible；屏幕点亮但锁屏时返回 Visibility.Locked；屏幕关闭时返回 Visibility.Hidden。
     */
    public static Visibility getScreenVisibility() {
        PowerManager pm = (PowerManager)getApplication().getSystemService(Context.POWER_SERVICE);
        // When the screen is off the result is Hidden whatever the keyguard state. When it is on,
        // keyguard-restricted input gives Locked.
        if (pm.isScreenOn()) {
            KeyguardManager km = (KeyguardManager)getApplication().getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) return Visibility.Locked;
            return Visibility.Visible;
        }
        return Visibility.Hidden;
    }

    /**
     * 应用启动时调用；设置界面语言，并开始检测应用的可见状态。
     */
    @Override
    public final void onCreate() {
        // Stored before anything else, so that getApplication calls made during startup get this
        // instance without using reflection.
        application = this;
        Logger.refreshLevel();
        super.onCreate();
        LOG.info("Application onCreate()");

        Locale.getDefault();
        // For example, a saved ENGLISH gives Locale.ENGLISH, while AUTO falls to the default
        // branch and uses the device locale.
        Language language = getSavedLanguage();
        switch (language) {
        case SIMPLIFIED_CHINESE:
            locale = Locale.SIMPLIFIED_CHINESE;
            break;
        case TRADITIONAL_CHINESE:
            locale = Locale.TRADITIONAL_CHINESE;
            break;
        case ENGLISH:
            locale = Locale.ENGLISH;
            break;
        default:
            locale = Locale.getDefault();
            break;
        }
        Configuration config = getApplication().getResources().getConfiguration();
        // The resources are updated only when the chosen locale differs from the current one.
        if (locale != null && !locale.equals(config.locale)) {
            config.locale = locale;
            getApplication().getResources().updateConfiguration(config, getApplication().getResources().getDisplayMetrics());
        }
        // This reads a string resource, not the "dz_language" preference used for the locale
        // above. So the stored language and the applied locale can come from different sources.
        language = BaseBarcodeWriter.EncodeRequest.parseEnum(Language.values(), BaseBarcodeWriter.getStringOrDefault(ResourceIds.dzLanguageKey, Language.SIMPLIFIED_CHINESE.toString()),
                Language.SIMPLIFIED_CHINESE);
        if (language == null || language == Language.AUTO) {
            language = Language.SIMPLIFIED_CHINESE;
        }
        DzApplication.language = language;
        LocaleConfig.apply(null);

        // The first burst starts after 2000 ms and holds the gate until 2000 + 4 × 300 = 3200 ms.
        // Screen events in that window are therefore dropped.
        scheduleVisibilityCheck(2000);
        registerScreenReceivers();
    }

    /**
     * This method is for use in emulated process environments. It will never be called on a production Android device, where processes are removed by
     * simply killing them; no user code (including this callback) is executed when doing so.
     */
    @Override
    public final void onTerminate() {
        LOG.info("Application onTerminate()");
        super.onTerminate();
    }

    /**
     * 系统内存不足时调用。
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        LOG.info("Application onLowMemory()");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        LOG.info("Application onConfigurationChanged()");
        // Only under AUTO, and only when the system locale differs from the applied one: the app
        // returns to the main activity and ends its process instead of passing the change to
        // super. The next start runs onCreate again and picks up the new default locale.
        if (Language.AUTO == getSavedLanguage() && locale != null && !locale.equals(newConfig.locale)) {
            DzWindow.backToMainActivity();//退回主界面
            this.killProcess();//杀掉进程
            return;
        }
        super.onConfigurationChanged(newConfig);
    }

    private static Language getSavedLanguage() {
        // The preference key is "dz_language". A missing value gives AUTO.
        return PrefConfig.getInstance().getEnumPref(Language.values(), "dz_language", Language.AUTO);
    }

    public static void killProcess() {
        // The process is killed by its own pid, and System.exit(1) follows.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
