/*
 * Keeps the process-wide application object and derives an app visibility state (Hidden, Visible
 * or Locked) from window and screen state. Screen broadcasts and activity lifecycle callbacks feed
 * into scheduleRefresh, and on older systems a one-second poll does instead. scheduleRefresh
 * merges these requests into one delayed check on the main thread. That check sends message 2 with
 * the new Visibility and message 3 with the new active activity through handlerList, whose monitor
 * is also the lock for the pending and registration flags. It also applies the stored language
 * preference at startup and offers helpers for the version, debug detection and private files.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.syrovia.core.util.ResourceUtils;
import com.syrovia.view.DzWindow;
import com.syrovia.view.MainHandler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * 应用程序的基本信息
 */
@SuppressLint("NewApi")
public final class DzApplication extends Application {
	public static final Logger log = Logger.getInstance("DzApplication");

	/**
	 * 语言
	 * 
	 */
	public static enum Language {
		/**
		 * 跟系统一致
		 */
		AUTO(ResourceIds.idAuto),

		/**
		 * 简体中文
		 */
		SIMPLIFIED_CHINESE(ResourceIds.idSimplifiedChinese),

		/**
		 * 繁体中文
		 */
		TRADITIONAL_CHINESE(ResourceIds.idTraditionalChinese),

		/**
		 * 英语
		 */
		ENGLISH(ResourceIds.idEnglish),;

		private Language(int resId) {
		}
	}

	/**
	 * 程序工作状态
	 * 
	 */
	public static enum Visibility {
		/**
		 * 隐藏状态，未启动或已经退出
		 */
		Hidden,
		/**
		 * 显示状态，能看到用户界面
		 */
		Visible,
		/**
		 * 锁屏状态，屏幕锁定或者系统界面
		 */
		Locked,
	};

	/**
	 * Receives visibility messages (what = 2) and active-activity messages (what = 3) from
	 * scheduleRefresh.
	 */
	public static final HandlerList handlerList = new HandlerList();
	// 与handlerList共用同一个对象作为同步锁
	public static final Object lock = handlerList;

	/**
	 * Set only by getApplication. isDebugBuild and the debug checks read it directly and return
	 * false while it is still null.
	 */
	private static Application application = null;
	private static volatile int startCount = 0;

	/**
	 * 应用程序的活动状态
	 */
	protected static Visibility visibility = Visibility.Visible;

	/**
	 * 调试签名
	 */
	private static X500Principal debugSignature = new X500Principal("CN=Android Debug,O=Android,C=US");

	// 低版本系统上定时更新应用程序状态
	private static Runnable screenRunnable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? null : new Runnable() {
		@Override
		public final void run() {
			// Posts itself again every 1000 ms, so once started it keeps polling for the life of
			// the process; each tick requests a refresh 20 ms later.
			scheduleRefresh(20);
			MainHandler.getHandler().postDelayed(this, 1000);
		}
	};

	/**
	 * 是否有一次获取应用程序状态的调用
	 */
	protected static boolean refreshPending = false;

	/**
	 * 是否已经注册收到广播
	 */
	private static boolean receiverRegistered = false;

	/**
	 * Last activity reported through message 3. It is compared by reference to detect a change.
	 */
	protected static Activity activeActivity = null;

	/**
	 * Asks ActivityThread.currentApplication by reflection and caches the result. On a failure it
	 * logs and returns null, and the next call tries the lookup again.
	 */
	public static Application getApplication() {
		if (application == null) {
			try {
				Class<?> activityThreadCls = Class.forName("android.app.ActivityThread");
				Method method = ReflectUtils.getMethod(activityThreadCls, "currentApplication", null);
				if (method == null)
					log.error("Get method android.app.ActivityThread.currentApplication failed!");
				else
					application = (Application) method.invoke(null, (Object[]) null);
			} catch (ClassNotFoundException ex) {
				log.error("ClassNotFoundException: android.app.ActivityThread");
			} catch (Throwable ex) {
				log.error("DzApplication.getApplication() failed for %s", ex.toString());
			}
		}
		return application;
	}

	/**
	 * 获取当前应用程序的Context
	 * 
	 * @return
	 */
	public static Context getContext() {
		return (Context) getApplication();
	}

	/**
	 * 通过包名获取应用程序的包信息
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	private static PackageInfo getPackageInfo2(Context context, String packageName) {
		// Returns null for an empty name, when no context can be found, or when the package is not
		// installed. A null context falls back to the application context.
		if (TextUtils.isEmpty(packageName))
			return null;

		if (context == null) {
			context = getContext();
			if (context == null)
				return null;
		}

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;

		try {
			// 获取packageName的包信息
			pi = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// 没有找到对应包名的包信息
			log.error("DzApplication.getPackageInfo(%s) failed for NameNotFoundException", packageName);
		}

		return pi;
	}

	/**
	 * 获取应用程序版本
	 * 
	 * @param needVersionCode
	 *            未使用
	 * @return 应用程序版本，格式为：版本名称(版本号)
	 */
	public static String getVersionString(boolean needVersionCode) {
		Context context = getContext();
		PackageInfo pi = context == null ? null : getPackageInfo2(context, context.getPackageName());
		if (pi == null)
			return null;
		// Builds the form name(code). For example, versionName 2.1 with versionCode 21 gives
		// "2.1(21)", and a null versionName shows as "null".
		return new StringBuilder(String.valueOf(pi.versionName)).append("(").append(pi.versionCode).append(")").toString();
	}

	/**
	 * 获取当前应用程序是否为前台应用程序
	 * 
	 * @return
	 */
	public static boolean isAppVisible() {
		DzWindow.ViewInfo viewInfo = DzWindow.getActiveViewInfo();
		// The app counts as visible only when DzWindow reports an active view whose mAppVisible
		// flag is set.
		return viewInfo == null ? false : viewInfo.mAppVisible;
	}

	/**
	 * 获取产品状态
	 */
	public static Visibility getVisibility() {
		return visibility;
	}

	/**
	 * Checks three sources in order and stops at the first true one: the manifest debuggable flag,
	 * a boolean string resource read with false as the default, then the signing certificate.
	 */
	public static boolean isDebugBuild() {
		if (application == null)
			return false;

		if (isDebuggableFlagSet())
			return true;

		if (ValueParser.parseBoolean(ResourceUtils.getString(ResourceIds.idCode), false))
			return true;

		return isDebugSigned();
	}

	/**
	 * @return 如果工程的AndroidManifest.xml文件里的application节点里面存在
	 *         "android:debuggable=true"属性， 返回TRUE；否则，返回FALSE。
	 */
	private static boolean isDebuggableFlagSet() {
		if (application == null)
			return false;

		try {
			// 获取本地信息
			ApplicationInfo applicationInfo = application.getApplicationInfo();
			// 获取是否存在调试标志
			boolean isDebuggable = 0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);

			return isDebuggable ? true : false;
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * @return 检查工程是否使用调试签名，如果工程使用调试签名，返回TRUE；否则，返回FALSE。
	 */
	private static boolean isDebugSigned() {
		if (application == null)
			return false;

		try {
			// 获取本地信息
			PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
			// 获取签名数组
			Signature[] signatures = packageInfo.signatures;

			// 循环判断签名是否是Debug签名
			for (int i = 0; i < signatures.length; i++) {
				// Each signing certificate's subject is compared with the standard debug subject.
				// Any match counts as debug-signed, and any error counts as not debug-signed.
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
				X500Principal signature = cert.getSubjectX500Principal();

				if (signature.equals(debugSignature)) {
					// 确认是调试签名
					return true;
				}
			}
		} catch (Throwable e) {
			// 出现异常，无法获取签名信息
		}
		return false;
	}

	/**
	 * 从应用程序目录读取文件内容
	 * 
	 * @param fileName
	 *            文件名
	 * @return 读取成功时，返回文件内容，否则返回null
	 */
	public static String readFile(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return null;

		FileInputStream fis = null;
		try {
			fis = getContext().openFileInput(fileName);
			// The buffer size comes from available(), and a single read call fills it. Any
			// exception, including a missing file, yields null.
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			return new String(buffer, "utf-8");
		} catch (Throwable ex) {
			return null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * 将字符串写入到应用程序目录的文件中
	 * 
	 * @param fileName
	 *            文件名
	 * @return TRUE：写入成功；FALSE：写入失败
	 */
	public static boolean writeFile(String fileName, String content) {
		if (TextUtils.isEmpty(fileName) || content == null)
			return false;

		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing content rather than appending to it.
			fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(content.getBytes("utf-8"));
			return true;
		} catch (Throwable ex) {
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * 删除在应用程序目录存储的文件
	 * 
	 * @param fileName
	 * @return TRUE：删除成功；FALSE：删除失败
	 */
	public static boolean deleteAppFile(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return false;

		try {
			return getContext().deleteFile(fileName);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * 注册通知接收器
	 * 
	 * @param handler
	 *            通知处理器
	 */
	public static void registerHandler(Handler handler) {
		// Registers the screen receivers first, which does nothing after the first success, then
		// adds the handler unless it is already listed.
		registerScreenReceivers();
		handlerList.addHandler(handler);
	}

	/**
	 * 注册屏幕状态事件接收器
	 */
	public static void registerScreenReceivers() {
		// The flag is set under the shared lock before registering, so concurrent callers register
		// only once. If the application is not yet available the flag stays false, and a later
		// call tries again.
		synchronized (lock) {
			if (receiverRegistered)
				return;

			if (getApplication() == null)
				return;

			receiverRegistered = true;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (log.isVerbose())
					log.verbose("On screen action: " + intent.getAction());

				// Screen on, screen off and user-present events all just request a refresh 20 ms
				// later.
				scheduleRefresh(20);
			}
		}, filter);

		// From Ice Cream Sandwich on, activity lifecycle callbacks replace the polling runnable,
		// which is null on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActivityCallbacks callbacks = new ActivityCallbacks();
			getApplication().registerActivityLifecycleCallbacks(callbacks);
			return;
		}

		if (screenRunnable != null)
			MainHandler.getHandler().postDelayed(screenRunnable, 20);
	}

	/**
	 * 安排一个任务，更新应用程序的状态
	 * 
	 * @param dally
	 *            推迟执行的时间，单位毫秒
	 */
	public static void scheduleRefresh(long dally) {
		// Merges requests: while one refresh is queued, further calls return at once. A burst of
		// events therefore leads to a single check, run after the first caller's delay.
		synchronized (lock) {
			// 已经有一个更新状态的调用
			if (refreshPending)
				return;

			refreshPending = true;
		}

		MainHandler.getHandler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				synchronized (lock) {
					// Cleared before the work starts, so events that arrive during the check
					// schedule a fresh one.
					refreshPending = false;
				}

				try {
					Visibility newVisibility;
					// The result is Hidden when the app is not in front. Otherwise it is Visible
					// only if the screen is on and unlocked, and Locked for both a locked and a
					// switched-off screen. Example: app in front with the screen off gives Locked.
					if (!isAppVisible())
						newVisibility = Visibility.Hidden;
					else {
						Visibility screenState = getScreenState();
						if (screenState == Visibility.Visible)
							newVisibility = Visibility.Visible;
						else
							newVisibility = Visibility.Locked;
					}

					// Handlers are notified only when the value changes, with what = 2 and the
					// Visibility as obj.
					if (newVisibility != visibility) {
						visibility = newVisibility;

						if (log.isDebug())
							log.debug("Application's visibility is changed to " + newVisibility);

						handlerList.sendToHandlers(2, newVisibility);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					Activity activity = DzWindow.getActiveActivity();
					// The same reference means no change. A different activity, or null, is sent
					// with what = 3.
					if (activity == activeActivity)
						return;

					activeActivity = activity;

					if (log.isDebug())
						log.debug("Active activity is changed to " + activity);

					handlerList.sendToHandlers(3, activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, dally);
	}

	/**
	 * 获取屏幕状态
	 */
	public static Visibility getScreenState() {
		// Screen off gives Hidden. Screen on with keyguard input restriction gives Locked;
		// otherwise the result is Visible.
		PowerManager pm = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
		if (pm.isScreenOn()) {
			KeyguardManager km = (KeyguardManager) getApplication().getSystemService(Context.KEYGUARD_SERVICE);
			if (km.inKeyguardRestrictedInputMode())
				return Visibility.Locked;

			return Visibility.Visible;
		} else
			return Visibility.Hidden;
	}

	@Override
	public final void onCreate() {
		Logger.updateLevels(); // 更新全局的日志信息

		super.onCreate();
		log.debug("Application onCreate()");

		/*
		 * 如果该语言被选中，强制转成相应的语言
		 */
		Locale systemLocale = Locale.getDefault();
		// 获取选中的语言
		Language language = getLanguageSetting();
		// SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE and ENGLISH force their locale, while AUTO keeps
		// the system default. The chosen locale is kept in the static field so
		// onConfigurationChanged can compare against it.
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
			locale = systemLocale;
			break;
		}
		Resources resources = DzApplication.getApplication().getResources();
		// 获取应用的语言配置信息
		Configuration conf = resources.getConfiguration();
		// Resources are updated only when the chosen locale differs from the current
		// configuration.
		if (locale != null && !locale.equals(conf.locale)) {
			conf.locale = locale;
			resources.updateConfiguration(conf, resources.getDisplayMetrics());
		}

		// The language field comes from a fallback string resource, not from the preference, with
		// SIMPLIFIED_CHINESE as the default. A missing resource, null or AUTO all end up as
		// SIMPLIFIED_CHINESE.
		String fallback = ResourceUtils.getString(ResourceIds.idFallback);
		DzApplication.language = ResourceUtils.Common.parseEnum(Language.values(),
				fallback == null ? Language.SIMPLIFIED_CHINESE.toString() : fallback, Language.SIMPLIFIED_CHINESE);
		if (DzApplication.language == null || DzApplication.language == Language.AUTO)
			DzApplication.language = Language.SIMPLIFIED_CHINESE;// 透传的是自动，则返回简体中文

		AppStartup.init(null);

		// The first refresh waits 2000 ms, and registerScreenReceivers then sets up the ongoing
		// triggers.
		scheduleRefresh(2000);// 2s后更新程序状态
		registerScreenReceivers();// 注册屏幕状态
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		log.debug("Application onLowMemory()");
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		log.debug("Application onConfigurationChanged()");

		// 语言设置为自动，并且当前系统语言和启动时的语言不一样时重启应用
		if (getLanguageSetting() == Language.AUTO && locale != null && !locale.equals(newConfig.locale)) {
			// Reached only with the AUTO preference and a system locale different from the one
			// recorded in onCreate. It returns to the main activity first, then the process is
			// killed.
			DzWindow.backToMainActivity();// 退到主界面
			restartApp();
		} else
			super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onTerminate() {
		log.debug("Application onTerminate()");
		super.onTerminate();
	}

	/**
	 * 获取用户语言设置
	 * 
	 * @return
	 */
	private static Language getLanguageSetting() {
		// Reads the dz_language preference, defaulting to AUTO.
		PrefConfig prefConfig = PrefConfig.getInstance();
		return prefConfig.getEnumPref(Language.values(), "dz_language", Language.AUTO);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private static Language language = Language.SIMPLIFIED_CHINESE;
	/**
	 * Set in onCreate and null until then, which keeps onConfigurationChanged from restarting.
	 */
	private static Locale locale = null;

	/**
	 * 结束当前应用进程
	 */
	public static void restartApp() {
		// Kills the current process and exits with status 1; nothing in this method launches it
		// again.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	/**
	 * Activity生命周期变化时更新应用程序状态
	 * 
	 */
	@SuppressLint("NewApi")
	private final static class ActivityCallbacks implements ActivityLifecycleCallbacks {
		/**
		 * Started, resumed, paused and stopped each request a refresh 20 ms later. Created,
		 * save-state and destroyed do nothing.
		 */
		@Override
		public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public final void onActivityStarted(Activity activity) {
			DzApplication.scheduleRefresh(20);
		}

		@Override
		public final void onActivityResumed(Activity activity) {
			DzApplication.scheduleRefresh(20);
		}

		@Override
		public final void onActivityPaused(Activity activity) {
			DzApplication.scheduleRefresh(20);
		}

		@Override
		public final void onActivityStopped(Activity activity) {
			DzApplication.scheduleRefresh(20);
		}

		@Override
		public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public final void onActivityDestroyed(Activity activity) {
		}
	}
}
