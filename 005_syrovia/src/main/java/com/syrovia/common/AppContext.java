/*
 * Serves as the process-wide static hub for the app. It resolves the running Application, tracks
 * whether the app is visible, locked or hidden and which Activity is on top, and offers helpers
 * for package info, debug detection, private-file I/O and the printer charset. onCreate applies
 * the language preference to the resource configuration and picks the charset language. It then
 * starts a delayed state check and registers screen-broadcast and Activity-lifecycle hooks. Every
 * hook funnels into scheduleStateUpdate, which runs a short burst of checks on the main thread.
 * Those checks push changes through the shared dispatcher to handlers added with addListener, and
 * the dispatcher also serves as the lock.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.syrovia.printer.DzPrinterTypes;
import com.syrovia.view.MainThreadHandler;
import com.syrovia.view.WindowHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * 应用程序的上下文类。
 *
 *
 */

@SuppressLint("NewApi")
public final class AppContext extends Application {
    // 日志记录器。
    public static final Logger log = Logger.getLogger("DzApplication");

    /**
     * 应用程序的可用语言。
     *
     *
     */
    public static enum Language {
        /**
         * AUTO carries no charset, so getCharsetName substitutes GBK for it, the same charset
         * SIMPLIFIED_CHINESE carries.
         */
        AUTO(ResIds.languageAuto, null, null),
        SIMPLIFIED_CHINESE(ResIds.languageSimplifiedChinese, "zh", "GBK"),
        TRADITIONAL_CHINESE(ResIds.languageTraditionalChinese, "tc", "BIG5"),
        ENGLISH(ResIds.languageEnglish, "en", "ISO8859-1");

        // 编码类型。
        public final String charset;

        Language(int language, String lang, String cs) {
            charset = cs;
        }
    }

    /**
     * 应用程序的可见状态。
     *
     *
     */
    public static enum Visibility {
        // 不可见。
        Hidden,
        // 可见。
        Visible,
        // 可见但是被锁屏。
        Locked,
    }

    /**
     * lock below refers to this same object, so code synchronizing on lock and code synchronizing
     * on dispatcher share one monitor.
     */
    public static final MessageDispatcher dispatcher = new MessageDispatcher();

    // 应用程序事件锁。
    public static final Object lock = dispatcher;
    // 当前 application 实例对象。
    private static Application app = null;
    private static volatile int initCount = 0;

    /**
     * 获取应用程序的可见状态。
     *
     */
    public static Visibility getVisibility() {
        // Returns the cached value written by scheduleStateUpdate's checks. It starts as Visible,
        // so until the first check completes it reports Visible whatever the real state is.
        return visibility;
    }

    /**
     * 判断是否支持低功耗蓝牙。
     *
     */
    public static boolean isBleSupported() {
        // The Bluetooth LE feature flag exists only from API 18, so older releases answer false
        // without asking the PackageManager.
        if (android.os.Build.VERSION.SDK_INT < 18)
            return false;

        return ((Application) getApplication()).getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 判断是否 Debug Build。
     *
     */
    public static boolean isDebugBuild() {
        // The field app is assigned only inside getApplication, so all three checks report false
        // until something has called getApplication. The checks run in order (manifest flag, app
        // setting, signing certificate), and the first one that is true wins.
        if (app == null)
            return false;

        // Android 系统检测。
        if (isDebuggable())
            return true;

        // 应用程序自己的设置检测。
        if (app == null)
            return false;
        if (BoolHelper.parse(DzPrinterTypes.PrinterHelper.getString2(ResIds.debugSetting), false))
            return true;

        // Android APK 签名检测。
        return isDebugSigned();
    }

    /**
     * 判断应用是否可调试。
     *
     */
    private static boolean isDebuggable() {
        if (app == null)
            return false;

        try {
            // FLAG_DEBUGGABLE mirrors the manifest's android:debuggable. Any exception while
            // reading it counts as not debuggable.
            return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * This is the subject distinguished name of the certificate in the standard Android debug
     * keystore. X500Principal equality compares distinguished names, not string spelling.
     */
    private static X500Principal debugSignature = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * 判断是否用 Android Debug 证书签名。
     *
     */
    private static boolean isDebugSigned() {
        if (app == null)
            return false;

        try {
            // Each signature of the own package is parsed as an X.509 certificate, and its subject
            // is compared with the debug principal. Any failure, including a null signatures
            // array, ends the scan with false.
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] ss = pi.signatures;
            for (int i = 0; i < ss.length; ++i) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(ss[i].toByteArray()));
                X500Principal p = cert.getSubjectX500Principal();

                if (p.equals(debugSignature))
                    return true;
            }
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * A polling fallback is needed only below API 14, which lacks ActivityLifecycleCallbacks. On
     * newer releases this is null and is never posted.
     */
    private static Runnable visibilityPoller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? null : new Runnable() {
        @Override
        public void run() {
            // Runs a state check 100 ms out, then reposts itself every 1000 ms on the main thread
            // with no stop condition.
            scheduleStateUpdate(100);
            MainThreadHandler.getMainHandler().postDelayed(this, 1000);
        }
    };

    // 当前的可见性。
    protected static Visibility visibility = Visibility.Visible;

    /**
     * Counts the passes left in the current check burst. Any value above zero means a burst is
     * running, so new scheduleStateUpdate calls are dropped.
     */
    protected static int pendingChecks = 0;
    private static boolean lifecycleRegistered = false;

    /**
     * 添加状态变化的处理器。
     *
     * @param listener 接收状态变化消息的处理器。
     */
    public static void addListener(Handler listener) {
        // Registration is lazy and idempotent. Calling it here gets the hooks in place even if the
        // call from onCreate returned early because getApplication was null.
        registerLifecycleListeners();
        dispatcher.addHandler(listener);
    }

    /**
     * 注册屏幕广播和 Activity 生命周期回调。
     *
     */
    public static void registerLifecycleListeners() {
        // 只注册一次
        synchronized (lock) {
            // The flag is claimed under the lock, but registration happens outside it, so only the
            // first caller registers. If no Application is available, the flag stays false and a
            // later call retries.
            if (lifecycleRegistered) return;
            if (getApplication() == null) return;

            lifecycleRegistered = true;
        }

        // Screen on, screen off and user-present (unlock) change the visibility state without any
        // Activity event, so they also trigger a check.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (log.isDebugEnabled())
                    log.debug("On screen action: " + intent.getAction());
                scheduleStateUpdate(100);
            }
        }, intentFilter);

        // Start, resume, pause and stop each schedule a check, because each can change the top
        // Activity or whether the app is in the foreground. Create, destroy and state-saving are
        // ignored.
        if (Build.VERSION.SDK_INT >= 14) {
            getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    scheduleStateUpdate(100);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    scheduleStateUpdate(100);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    scheduleStateUpdate(100);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    scheduleStateUpdate(100);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        } else if (visibilityPoller != null) {
            MainThreadHandler.getMainHandler().postDelayed(visibilityPoller, 20);
        }
    }

    /**
     * 延时检测应用程序的可见性和当前活动的 Activity，变化时通知处理器。
     *
     * @param delay 设置的延时执行时间。
     */
    public static void scheduleStateUpdate(long delay) {
        // Starts a burst of five passes. The first runs after delay and each later one 300 ms
        // after the previous. For delay 100 the passes run at about 100, 400, 700, 1000 and 1300
        // ms. The fifth decrements pendingChecks to 0 and does not repost, and only then can a new
        // call start another burst. Calls during a burst are dropped because the remaining passes
        // will observe the change anyway.
        synchronized (lock) {
            if (pendingChecks > 0)
                return;
            pendingChecks = 5;
        }

        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The next pass is posted before this pass's checks run, so neither an early
                    // return nor a caught exception below cuts the burst short.
                    pendingChecks--;

                    if (pendingChecks > 0) {
                        MainThreadHandler.getMainHandler().postDelayed(this, 300);
                    }
                }

                // A foreign task on top yields Hidden. Otherwise the app is Visible only if the
                // screen is on and not keyguarded, and anything else becomes Locked. So a screen
                // that is off while the app is on top also yields Locked.
                try {
                    // 设置当前的应用程序状态。
                    Visibility vb = !isAppOnTop() ? Visibility.Hidden : getCurrentVisibility() == Visibility.Visible ?
                            Visibility.Visible
                            : Visibility.Locked;
                    // Handlers are notified with message code 2 and the new Visibility only when
                    // the value actually changes.
                    if (vb != visibility) {
                        visibility = vb;
                        if (log.isInfoEnabled())
                            log.info("Application's visibility is changed to " + vb);
                        dispatcher.dispatch(2, vb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // 更新当前活动的 Activity
                    Activity top = WindowHelper.getTopActivity();
                    // The comparison is by reference. Returning here ends only this pass; the next
                    // pass is already posted. A change is sent with message code 3, and the
                    // Activity may be null when no Activity window exists.
                    if (top == activeActivity)
                        return;

                    activeActivity = top;
                    if (log.isInfoEnabled())
                        log.info("Active activity is changed to " + top);
                    dispatcher.dispatch(3, top);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    // 当前最新的顶级 Activity。
    protected static Activity activeActivity = null;

    /**
     * Checks the screen state first and the keyguard second. A screen that is off means Hidden,
     * and keyguard input restriction means Locked.
     */
    public static Visibility getCurrentVisibility() {
        if (!((PowerManager) getApplication().getSystemService(POWER_SERVICE)).isScreenOn())
            return Visibility.Hidden;
        else {
            if (!((KeyguardManager) getApplication().getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode())
                return Visibility.Visible;
            else
                return Visibility.Locked;
        }
    }

    // 应用程序的语言。
    private static Language language = Language.SIMPLIFIED_CHINESE;

    // 应用程序的运行时语言。
    private static java.util.Locale locale = null;

    /**
     * 获取当前 application 的单例对象。
     *
     */
    public static Application getApplication() {
        // Lazily resolves the Application through the hidden static
        // ActivityThread.currentApplication() and caches it. If reflection fails or returns null,
        // app stays null, the failure is logged, and the next call tries again.
        if (app == null) {
            try {
                // 通过 ActivityThread.currentApplication() 获取 application
                Method method = null;
                Class<?> cls = Class.forName("android.app.ActivityThread");
                if ((method = ReflectUtils.getMethod(cls, "currentApplication", null)) == null) {
                    log.error("Get method android.app.ActivityThread.currentApplication failed!");
                } else {
                    app = (Application) method.invoke(null, (Object[]) null);
                }
            } catch (ClassNotFoundException e) {
                log.error("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable e) {
                log.warn("DzApplication.getApplication() failed for %s", e.toString());
            }
        }
        return app;
    }

    /**
     * 获取当前 application 的 Context 对象。
     *
     */
    public static Context getContext() {
        return getApplication();
    }

    /**
     * 获取本程序包的PackageInfo
     *
     */
    private static PackageInfo getOwnPackageInfo() {
        Application app = getApplication();
        if (app == null)
            return null;
        // Returns null when the Application is unavailable or the package lookup fails.
        return getPackageInfo2(app, app.getPackageName());
    }

    /**
     * 获得本程序的 targetSdkVersion。
     *
     * @return 应用程序的 targetSdkVersion，获取失败时为 0。
     */
    public static int getTargetSdkVersion() {
        PackageInfo pi = getOwnPackageInfo();
        if (pi == null)
            return 0;
        // Returns 0 whenever the own PackageInfo cannot be obtained.
        return pi.applicationInfo.targetSdkVersion;
    }

    /**
     * 获取给定的package version信息
     *
     */
    private static PackageInfo getPackageInfo2(Context context, String packageName) {
        // A null context falls back to the Application. Flags 0 request only basic package data. A
        // missing package is logged and yields null, as an empty name does.
        if (TextUtils.isEmpty(packageName))
            return null;

        if (context == null && (context = getApplication()) == null)
            return null;

        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo rt = manager.getPackageInfo(packageName, 0);
            return rt;
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("DzApplication.getPackageInfo(%s) failed for NameNotFoundException", packageName);
        }
        return null;
    }

    /**
     * 获取当前的version信息
     *
     * @param fullInfo 不使用
     */
    public static String getVersionString(boolean fullInfo) {
        PackageInfo pi = getOwnPackageInfo();
        if (pi == null)
            return null;

        // For example, versionName "1.2.0" with versionCode 12 gives "1.2.0(12)". A null
        // versionName is rendered as "null" by String.valueOf.
        return new StringBuilder(String.valueOf(pi.versionName)).append("(").append(pi.versionCode).append(")").toString();
    }

    /**
     * Lazily built cache that maps each Language ordinal to the case number used by the switch in
     * onCreate.
     */
    private static int[] ordinalMap;

    /**
     * 判断当前应用是否处于任务栈顶部
     *
     * @return 是否显示在顶部
     */
    public static boolean isAppOnTop() {
        // Compares the package of the top Activity in the first running task with this app's
        // package. An empty or null task list means not on top. Any exception, such as a missing
        // permission, makes the method report true.
        try {
            ActivityManager am = (ActivityManager) getApplication().getSystemService(ACTIVITY_SERVICE);
            // get the info from the currently running task
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

            if (taskInfo == null || taskInfo.isEmpty())
                return false;

            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(getApplication().getPackageName()))
                return true;

            return false;
        } catch (Throwable e) {
        }
        // 无法获取时视为处于顶部
        return true;
    }

    /**
     * 读取指定文件内容。
     *
     * @param fileName 文件名。
     */
    public static String readFile(String fileName) {
        // Reads the whole app-private file, sized by available(), and decodes it as UTF-8. It
        // returns null for an empty name or any failure.
        if (TextUtils.isEmpty(fileName))
            return null;
        FileInputStream inStream = null;
        try {
            Context context = getApplication();
            inStream = context.openFileInput(fileName);
            byte[] bs = new byte[inStream.available()];
            inStream.read(bs);
            inStream.close();
            // Clearing the reference after the explicit close keeps the finally block from closing
            // the stream a second time.
            inStream = null;
            return new String(bs, "UTF-8");
        } catch (Throwable e) {
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Throwable e) {
                }
            }
        }
        return null;
    }

    /**
     * 写文件。
     *
     * @param fileName 文件名。
     * @param content  要写入的内容。
     * @return 成功为 true，否则为 false。
     */
    public static boolean writeFile(String fileName, String content) {
        // MODE_PRIVATE replaces any existing content. An exception while opening or writing
        // returns false, but a failure while closing is ignored and the method still reports true.
        if (TextUtils.isEmpty(fileName) || content == null)
            return false;
        FileOutputStream outStream = null;
        try {
            Context context = getApplication();
            outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outStream.write(content.getBytes("UTF-8"));
        } catch (Throwable e) {
            return false;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Throwable e) {
                }
            }
        }
        return true;
    }

    /**
     * 删除文件。
     *
     * @param fileName 文件名。
     * @return 成功为 true，否则为 false。
     */
    public static boolean deleteFile2(String fileName) {
        // Reports false for an empty name, a file that does not exist, or any exception.
        if (TextUtils.isEmpty(fileName))
            return false;
        try {
            Context context = getApplication();
            return context.deleteFile(fileName);
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 应用程序创建时初始化语言设置并开启可见性检测。
     *
     */
    @Override
    public void onCreate() {
        // Logger is initialised before anything else, so the logging later in onCreate is ready.
        Logger.init();
        super.onCreate();
        log.info("Application onCreate()");

        //初始化反射工具类
        Reflection.init(this);

        //根据偏好设置的语言确定运行时语言
        java.util.Locale systemLocale = java.util.Locale.getDefault();
        // The dz_language preference defaults to AUTO. Through ordinalMap, ENGLISH has ordinal 3,
        // which maps to 4 and so to Locale.ENGLISH. AUTO maps to 1, which falls to the default
        // case and keeps the system locale.
        Language lang = readLanguagePref();
        switch (buildOrdinalMap()[lang.ordinal()]) {// Auto、SC、TC、Eng对应的序号为1、2、3、4
            case 2:
                locale = java.util.Locale.SIMPLIFIED_CHINESE;
                break;
            case 3:
                locale = java.util.Locale.TRADITIONAL_CHINESE;
                break;
            case 4:
                locale = java.util.Locale.ENGLISH;
                break;
            default:
                locale = systemLocale;
                break;
        }
        Context applicationContext = getApplication();
        Resources resources = applicationContext.getResources();
        Configuration configuration = resources.getConfiguration();
        // The resource configuration is rewritten only when the chosen locale differs from the
        // current one, so later resource lookups resolve against the chosen language.
        if (locale != null && !locale.equals(configuration.locale)) {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        //读取应用程序的语言设置，决定编码类型
        Language[] languages = Language.values();
        Enum<Language> defaultLanguage = Language.SIMPLIFIED_CHINESE;
        // The charset language comes from a separate setting read through PrinterHelper, with the
        // SIMPLIFIED_CHINESE name as its default. AUTO or an unparsed null is then forced to
        // SIMPLIFIED_CHINESE.
        language = (Language) EnumHelper.parse(languages, DzPrinterTypes.PrinterHelper.getStringOrDefault(ResIds.languageSetting,
                defaultLanguage == null ? null : defaultLanguage.toString()),
                defaultLanguage);
        if (language == null || language == Language.AUTO)
            language = Language.SIMPLIFIED_CHINESE;

        CrashHandler.setHandler(null);

        // 开启应用程序可见性检测
        AppContext.scheduleStateUpdate(2000);

        // 注册应用程序状态变化的指定处理器
        AppContext.registerLifecycleListeners();
    }


    /**
     * 当前运行机器内存过低时会提示此方法。
     *
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log.info("Application onLowMemory()");
    }

    /**
     * 应用程序设置发生变化时会执行此方法。
     *
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.info("Application onConfigurationChanged()");

        // Only in AUTO mode does the locale follow the system. If the system locale then differs,
        // Activities above the bottom one are finished and the process is killed without calling
        // super. A later start's onCreate then reads the new system default. With a fixed language
        // the change passes through normally.
        if (readLanguagePref() == Language.AUTO && locale != null) {
            if (!locale.equals(newConfig.locale)) {
                // 结束 Activity。
                WindowHelper.finishActivitiesAbove();
                // 结束当前应用。
                killProcess();
                return;
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * 软件终止时会执行此方法。
     *
     */
    @Override
    public void onTerminate() {
        log.info("Application onTerminate()");
        super.onTerminate();
    }

    /**
     * 读取偏好设置中的语言，默认为 Auto
     *
     */
    private static Language readLanguagePref() {
        // AUTO is passed to PrefConfig as the default value.
        return PrefConfig.getInstance().getEnum(Language.values(), "dz_language", Language.AUTO);
    }

    /**
     * 获取应用程序语言对应的编码类型
     *
     * @return 编码名称，未设置语言时为 GBK
     */
    public static String getCharsetName() {
        // GBK is returned when no language is set or the language is AUTO; otherwise the enum's
        // own charset is returned.
        if (language == null || language == Language.AUTO)
            return "GBK";
        return language.charset;
    }

    /**
     * 结束当前应用。
     *
     */
    public static void killProcess() {
        // Killing the own pid normally does not return, and System.exit(1) follows as a second way
        // to end the process.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * 获取语言的索引值。
     *
     * @return 返回语言的索引值
     */
    private static int[] buildOrdinalMap() {
        // This lazy cache is not synchronized. Concurrent first calls may each build an identical
        // array, and the last write wins.
        int[] value = ordinalMap;
        if (value != null) {
            return value;
        }

        // Slots start at 0. A constant whose slot is not filled keeps 0, and onCreate's switch
        // routes 0 to the default case.
        value = new int[Language.values().length];

        try {
            value[Language.AUTO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            value[Language.ENGLISH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            value[Language.SIMPLIFIED_CHINESE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            value[Language.TRADITIONAL_CHINESE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        ordinalMap = value;

        return value;
    }

}
