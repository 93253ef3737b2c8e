/*
 * Reaches the platform's hidden window manager singleton by reflection, reads its list of window
 * roots for the current process, and wraps each root in a ViewInfo that resolves the root's view,
 * its activity and that activity's title. Every query calls getViewInfos afresh, so nothing is
 * cached between calls and each result reflects the windows at that moment. List order matters to
 * the callers: getActiveViewInfo scans from the end, while getMainViewInfo and backToMainActivity
 * scan from the start, and backToMainActivity finishes activities found after the chosen one.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.ReflectUtils;
import com.syrovia.common.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public abstract class DzWindow {

	public static final Logger Log = Logger.getLogger("DzWindow");

	@SuppressWarnings("unchecked")
	public static Object getWindowManager() {
		Object windowManagerGlobal = null;

		// The loop body runs once, and each break jumps straight to the null check below, so a
		// failure at any step yields null. When WindowManagerGlobal exists, every outcome of
		// getInstance breaks out. The WindowManagerImpl fallback therefore runs only when that
		// class is missing.
		do {
			// 先尝试有android.view.WindowManagerGlobal的版本
			Class<?> windowManagerGlobalClass = null;
			// noinspection TryWithIdenticalCatches
			try {
				windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
				Log.verbose("DzWindow.getWindowManager() with android.view.WindowManagerGlobal");
			} catch (ClassNotFoundException e) {
				Log.verbose("DzWindow.getWindowManager() without android.view.WindowManagerGlobal");
			}

			if (windowManagerGlobalClass != null) {
				Method getInstance = ReflectUtils.findMethod(windowManagerGlobalClass, "getInstance", (Class<?>[]) null);
				if (getInstance == null) {
					Log.error("DzWindow.getWindowManager() failed for getInstance failed.");
					break;
				}

				// noinspection TryWithIdenticalCatches
				try {
					// getInstance is static, so the receiver passed is null.
					windowManagerGlobal = getInstance.invoke(null);
					break;
				} catch (IllegalArgumentException e) {
					Log.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
					break;
				} catch (IllegalAccessException e) {
					Log.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
					break;
				} catch (InvocationTargetException e) {
					Log.error("DzWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
					break;
				}
			}

			// 采用android.view.WindowManagerImpl版本
			Class<?> windowManagerImplClass = null;
			// noinspection TryWithIdenticalCatches
			try {
				windowManagerImplClass = Class.forName("android.view.WindowManagerImpl");
			} catch (ClassNotFoundException e) {
				Log.error("DzWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
				break;
			}

			Method getDefault = ReflectUtils.findMethod(windowManagerImplClass, "getDefault", (Class<?>[]) null);
			if (getDefault == null) {
				Log.error("DzWindow.getWindowManager() failed for getDefault failed.");
				break;
			}

			// noinspection TryWithIdenticalCatches
			try {
				windowManagerGlobal = getDefault.invoke(null);
			} catch (IllegalArgumentException e) {
				Log.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
				break;
			} catch (IllegalAccessException e) {
				Log.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
				break;
			} catch (InvocationTargetException e) {
				Log.error("DzWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
				break;
			}
		} while (false);

		if (windowManagerGlobal == null) {
			Log.error("DzWindow.getWindowManager() failed for return value is null.");
		}

		return windowManagerGlobal;
	}

	/**
	 * Holds values read once in the constructor; they do not follow later changes to the window or
	 * its activity.
	 */
	public static class ViewInfo {
		public final Object mRoot;
		public final View mView;
		public final boolean mAppVisible;
		public final Activity mActivity;
		public final CharSequence mTitle;
		public final Context mContext;

		public ViewInfo(Object root) {
			mRoot = root;

			// mAppVisible and mView are hidden fields of the root object, read by name.
			mAppVisible = ReflectUtils.getBooleanField(mRoot, "mAppVisible");
			mView = (View) ReflectUtils.getField(mRoot, "mView");
			// Prefers the first child of the top view for its context. A ViewGroup with no
			// children gives null here and falls back to mView itself. A null mView makes
			// getContext throw, and getViewInfos then skips this root.
			View rootView = mView instanceof ViewGroup ? ((ViewGroup) mView).getChildAt(0) : null;
			if (rootView == null) {
				rootView = mView;
			}
			mContext = rootView.getContext();
			// Newer systems give the content views a themed wrapper of the activity.
			Context context = mContext;
			// Unwraps wrappers until an Activity or a non-wrapper is reached. For example, a theme
			// wrapper around an activity resolves to that activity, while a plain application
			// context ends with mActivity null.
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			mActivity = context instanceof Activity ? (Activity) context : null;
			mTitle = mActivity == null ? null : mActivity.getTitle();
		}

		public int getTaskId() {
			// Roots without an activity report task id 0.
			return mActivity == null ? 0 : mActivity.getTaskId();
		}

		@Override
		public String toString() {
			return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]",
					mContext == null ? null : mContext.getClass().getSimpleName(),
					getTaskId(),
					mTitle, mAppVisible);
		}
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<ViewInfo> getViewInfos() {
		Object windowManagerGlobal = getWindowManager();
		// Null means the window manager could not be found. An empty list means it was found but
		// held no root list.
		if (windowManagerGlobal == null) return null;

		ArrayList<ViewInfo> r = new ArrayList<ViewInfo>();

		try {
			// mRoots is an Iterable on some platform versions and an array on others. Any other
			// type fails the array cast below, which returns null.
			Object mViews = ReflectUtils.getField(windowManagerGlobal, "mRoots");
			if (mViews == null) return r;

			if (mViews instanceof java.lang.Iterable) {
				for (Object item : ((Iterable<Object>) mViews)) {
					// A root that cannot be wrapped is logged and skipped, so the result can be
					// shorter than mRoots.
					try {
						r.add(new ViewInfo(item));
					} catch (Throwable e) {
						Log.verbose("DzWindow.getViewInfos() new ViewInfo(%s) failed.", item);
					}
				}
			} else {
				for (Object item : (Object[]) mViews) {
					try {
						r.add(new ViewInfo(item));
					} catch (Throwable e) {
						Log.verbose("DzWindow.getViewInfos() new ViewInfo(%s) failed.", item);
					}
				}
			}
		} catch (ClassCastException e) {
			Log.debug("DzWindow.getViewInfos() failed for %s", e.toString());
			return null;
		} catch (Throwable e) {
			Log.debug("DzWindow.getViewInfos() failed for %s", e.toString());
			return null;
		}

		return r;
	}

	public static enum ViewInfoType {
		All,
		Valid,
		Visible,
	}

	public static int getViewCount() {
		return getViewCount(ViewInfoType.Visible);
	}

	/**
	 * All counts every root, Valid only roots with an activity, and Visible only those that also
	 * have mAppVisible set. Returns 0 when the list cannot be read.
	 */
	public static int getViewCount(ViewInfoType type) {
		ArrayList<ViewInfo> infos = getViewInfos();
		if (infos == null) return 0;

		int r = 0;
		for (ViewInfo info : infos) {
			// All has no case and falls through to the increment.
			switch (type) {
				case Valid:
					if (info.mActivity == null) continue;
					break;
				case Visible:
					if (info.mActivity == null || !info.mAppVisible) continue;
					break;
			}
			++r;
		}

		return r;
	}

	public static ArrayList<ViewInfo> getViewInfos(Class<?> cls) {
		if (cls == null) return null;

		ArrayList<ViewInfo> infos = getViewInfos();
		if (infos == null) return null;

		ArrayList<ViewInfo> r = new ArrayList<ViewInfo>();

		for (ViewInfo info : infos) {
			if (info.mActivity == null) continue;
			// Matches the exact runtime class only, so subclasses of cls are not included.
			if (info.mActivity.getClass() == cls) {
				r.add(info);
			}
		}

		return r;
	}

	public static ArrayList<ViewInfo> getViewInfos(String name) {
		if (TextUtils.isEmpty(name)) return null;

		// A name containing a dot is treated as fully qualified and resolved with Class.forName.
		// Otherwise it is compared with each activity's simple class name, so "MainActivity"
		// matches any package's MainActivity.
		boolean simple = name.indexOf('.') < 0;
		if (!simple) {
			try {
				return getViewInfos(Class.forName(name));
			} catch (ClassNotFoundException e) {
				Log.debug("DzWindow.getViewInfos(%s) failed for %s", name, e.toString());
				return null;
			}
		}

		ArrayList<ViewInfo> infos = getViewInfos();
		if (infos == null) return null;

		ArrayList<ViewInfo> r = new ArrayList<ViewInfo>();

		for (ViewInfo info : infos) {
			if (info.mActivity == null) continue;

			if (name.equals(info.mActivity.getClass().getSimpleName())) {
				r.add(info);
			}
		}

		return r;
	}

	public static ArrayList<ViewInfo> getViewInfosByTitle(String title) {
		// An empty title returns every root, including roots without an activity.
		if (TextUtils.isEmpty(title)) return getViewInfos();

		ArrayList<ViewInfo> infos = getViewInfos();
		if (infos == null) return null;

		ArrayList<ViewInfo> r = new ArrayList<ViewInfo>();

		for (ViewInfo info : infos) {
			if (info.mActivity == null || info.mTitle == null) continue;

			// Titles are compared case-insensitively, so "Settings" matches "SETTINGS".
			if (title.equalsIgnoreCase(info.mTitle.toString())) {
				r.add(info);
			}
		}

		return r;
	}

	public static ViewInfo getActiveViewInfo() {
		ArrayList<ViewInfo> infos = getViewInfos();
		if (infos == null || infos.size() <= 0) return null;

		ViewInfo rAnyVisibleActivity = null;

		// Scans from the end and returns the last visible root that has an activity. If none is
		// visible, it returns the highest-index root that has an activity. Example: for [A
		// visible, B hidden], B is kept as a fallback and A is returned.
		for (int i = infos.size() - 1; i >= 0; --i) {
			ViewInfo info = infos.get(i);
			if (info.mActivity == null) continue;

			if (info.mAppVisible) return info;
			if (rAnyVisibleActivity == null) rAnyVisibleActivity = info;
		}

		return rAnyVisibleActivity;
	}

	public static Activity getActiveActivity() {
		ViewInfo info = getActiveViewInfo();
		return info != null ? info.mActivity : null;
	}

	public static ViewInfo getMainViewInfo() {
		ArrayList<ViewInfo> infos = getViewInfos();
		if (infos == null || infos.size() <= 0) return null;

		ViewInfo rAnyVisibleActivity = null;

		// Mirrors getActiveViewInfo but scans from the start. It returns the first visible root
		// with an activity, else the first root with any activity.
		for (int i = 0; i < infos.size(); ++i) {
			ViewInfo info = infos.get(i);
			if (info.mActivity == null) continue;

			if (info.mAppVisible) return info;
			if (rAnyVisibleActivity == null) rAnyVisibleActivity = info;
		}

		return rAnyVisibleActivity;
	}

	public static Activity getMainActivity() {
		ViewInfo info = getMainViewInfo();
		return info != null ? info.mActivity : null;
	}

	public static int backToMainActivity() {
		ArrayList<ViewInfo> infos = getViewInfos();
		if (infos == null || infos.size() <= 0) return 0;

		int mainActivityIndex = -1;

		// Chooses the index the same way getMainViewInfo does.
		for (int i = 0; i < infos.size(); ++i) {
			ViewInfo info = infos.get(i);
			if (info.mActivity == null) continue;

			if (info.mAppVisible) {
				mainActivityIndex = i;
				break;
			}
			if (mainActivityIndex < 0) {
				mainActivityIndex = i;
			}
		}

		if (mainActivityIndex < 0) return 0;

		int r = 0;

		// Finishes, from the end backward, every activity root after the chosen index. Example:
		// for [A hidden, B visible, C, D without activity], the main index is 1; D is skipped and
		// C is finished, so the call returns 1. The count covers roots rather than distinct
		// activities, and it includes calls whose finish threw.
		for (int i = infos.size() - 1; i > mainActivityIndex; --i) {
			ViewInfo info = infos.get(i);
			if (info.mActivity == null) continue;

			try {
				info.mActivity.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			++r;
		}

		return r;
	}

	public static Activity getActivity(Class<?> cls) {
		ArrayList<ViewInfo> infos = getViewInfos(cls);
		// Of the matching roots, takes the one latest in list order.
		return infos != null && infos.size() > 0 ? infos.get(infos.size() - 1).mActivity : null;
	}

	public static Activity getActivity(String name) {
		ArrayList<ViewInfo> infos = getViewInfos(name);
		return infos != null && infos.size() > 0 ? infos.get(infos.size() - 1).mActivity : null;
	}

	public static Activity getActivityByTitle(String title) {
		ArrayList<ViewInfo> infos = getViewInfosByTitle(title);
		return infos != null && infos.size() > 0 ? infos.get(infos.size() - 1).mActivity : null;
	}
}
