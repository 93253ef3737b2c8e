/*
 * Reads the framework's private window bookkeeping through reflection to list the app's Activity
 * windows in stacking order. getWindowManager returns the WindowManagerGlobal singleton, or the
 * WindowManagerImpl default instance where that class is absent. getViewInfos reads that object's
 * mRoots and wraps each root in a ViewInfo holding its Activity and its mAppVisible flag.
 * getTopActivity, getBottomActivity and finishActivitiesAbove scan that list from opposite ends.
 * They prefer a visible Activity window and fall back to the first Activity window met. Reflection
 * failures are mostly logged and turned into null or 0 results.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.Logger;
import com.syrovia.common.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 窗口管理助手。
 *
 * <p>
 * (1) 可以获取当前 Activity 堆栈。
 * <p>
 * (2) 可以结束堆栈中指定 Activity 之上的所有 Activity。
 * <p>
 * (3) 使用反射确保 WindowManagerImpl 和 WindowManagerGlobal 的兼容性。
 *
 */
@SuppressLint("DefaultLocale")
public abstract class WindowHelper {
    private static Logger log = Logger.getLogger("DzWindow");

    /**
     * 获取 WindowManagerImpl 或者 WindowManagerGlobal 的实例对象。通过使用反射保持兼容性。
     *
     */
    private static Object getWindowManager() {
        // 优先尝试 WindowManagerGlobal。
        Class<?> cls = null;
        // WindowManagerGlobal exists on newer Android releases; on older ones its absence sends
        // the lookup to WindowManagerImpl.getDefault.
        try {
            cls = Class.forName("android.view.WindowManagerGlobal");
            log.info("DzWindow.getWindowManager() with android.view.WindowManagerGlobal");
        } catch (ClassNotFoundException e) {
            log.info("DzWindow.getWindowManager() without android.view.WindowManagerGlobal");
        }

        Object temp = null;
        if (cls != null) {
            // 获取单例方法。
            Method getInstanceMethod = ReflectUtils.getMethod(cls, "getInstance", null);
            if (getInstanceMethod == null) {
                log.error("DzWindow.getWindowManager() failed for getInstance failed.");
                return null;
            }

            try {
                // 获取 WindowManagerGlobal 的实例对象。
                temp = getInstanceMethod.invoke(null);
            } catch (IllegalArgumentException e) {
                log.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException e) {
                log.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException e) {
                log.error("DzWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
                return null;
            }
        } else {
            try {
                // 没有 WindowManagerGlobal 时，调用 WindowManagerImpl 的单例方法。
                cls = Class.forName("android.view.WindowManagerImpl");
            } catch (ClassNotFoundException e) {
                log.error("DzWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
                return null;
            }

            // 获取单例方法。
            Method getDefaultMethod = ReflectUtils.getMethod(cls, "getDefault", null);
            if (getDefaultMethod == null) {
                log.error("DzWindow.getWindowManager() failed for getDefault failed.");
                return null;
            }

            try {
                // 获取 WindowManagerImpl 的实例对象。
                temp = getDefaultMethod.invoke(null);
            } catch (IllegalArgumentException e) {
                log.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException e) {
                log.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException e) {
                log.error("DzWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
                return null;
            }
        }

        // A null singleton is logged but still returned, and getViewInfos then gives up with null.
        if (temp == null) {
            log.error("DzWindow.getWindowManager() failed for return value is null.");
        }
        return temp;
    }

    /**
     * 窗口根对象的信息。
     *
     */
    public static final class ViewInfo {
        // 视图关联的根节点对象，可能为 ViewRootImpl 或者 ViewRoot 或者其他什么。
        private Object root;
        // 视图的根视图。
        private View view;
        // 视图的上下文。
        private Context context;
        // 视图关联的 Activity，不是 Activity 时为 null。
        public final Activity activity;
        // 根节点的 mAppVisible 属性，表示是否在前台显示。
        public final boolean appVisible;
        // Title
        private CharSequence title;

        /**
         * 包装 ViewRootImpl 或者 ViewRoot 或者其他什么。
         *
         */
        public ViewInfo(Object v) {
            // mAppVisible and mView are read reflectively. If the root has no usable mView,
            // getContext throws, and getViewInfos skips this root.
            root = v;

            appVisible = ReflectUtils.getBooleanField(root, "mAppVisible");
            view = (View) ReflectUtils.getField(root, "mView");

            // 根视图是 ViewGroup 时，优先使用其第一个子视图的上下文。
            View av = null;
            // The first child's context is used when the root is a ViewGroup that has one;
            // otherwise the root view's own context is used.
            if (view instanceof ViewGroup)
                av = ((ViewGroup) view).getChildAt(0);

            // 获取上下文。
            context = (av == null ? view : av).getContext();

            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                activity = null;
            }

            // The title is captured once at construction and only serves toString.
            title = (activity == null) ? null : activity.getTitle();
        }

        public final @Override String toString() {
            // Produces output such as "ViewInfo.MainActivity [TaskId=5, mTitle=Home,
            // mAppVisible=true]". TaskId is 0 for a window without an Activity.
            return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]",
                    context == null ? null : context.getClass().getSimpleName(),
                    activity == null ? 0 : activity.getTaskId(),
                    title, appVisible);
        }

    }

    /**
     * 获取 ViewRootImpl 或者 ViewRoot 对象的列表。
     *
     */
    private static ArrayList<ViewInfo> getViewInfos() {
        // WindowManagerImpl 或者 WindowManagerGlobal 的实例对象。
        Object m = getWindowManager();
        // Returns null when the window manager cannot be obtained, and an empty list when mRoots
        // itself is null.
        if (m == null)
            return null;

        ArrayList<ViewInfo> rt = new ArrayList<ViewInfo>();

        try {
            // 获取视图对应的根对象的列表。
            Object o = ReflectUtils.getField(m, "mRoots");
            if (o == null)
                return rt;

            // mRoots may be an Iterable or an array depending on the release. Anything else fails
            // the cast, and the method returns null. A root that cannot be wrapped is logged and
            // left out, so the list can be shorter than mRoots.
            if (o instanceof Iterable<?>) {
                Iterable<?> l = (Iterable<?>) o;
                for (Object v : l) {
                    try {
                        rt.add(new ViewInfo(v));
                    } catch (Throwable e) {
                        log.info("DzWindow.getViewInfos() new ViewInfo(%s) failed.", v);
                    }
                }
            } else {
                Object[] l = (Object[]) o;
                for (Object v : l) {
                    try {
                        rt.add(new ViewInfo(v));
                    } catch (Throwable e) {
                        log.info("DzWindow.getViewInfos() new ViewInfo(%s) failed.", v);
                    }
                }
            }
        } catch (ClassCastException e) {
            log.warn("DzWindow.getViewInfos() failed for %s", e.toString());
            return null;
        } catch (Throwable e) {
            log.warn("DzWindow.getViewInfos() failed for %s", e.toString());
            return null;
        }
        return rt;
    }

    /**
     * 获取顶级 Activity：最上层可见的 Activity，没有时为最上层的 Activity。
     *
     */
    public static Activity getTopActivity() {
        // 获取 ViewRootImpl 或者 ViewRoot 对象的列表。
        ArrayList<ViewInfo> ai = getViewInfos();
        ViewInfo vi = null;
        if (ai != null && ai.size() > 0) {
            // 找到最上层可见的 Activity。如果没有那就找最上层的不可见的 Activity。
            ViewInfo v = null;

            // Later entries are treated as higher windows. For example, with [A hidden, dialog, B
            // hidden, C visible] this returns C. If C were hidden too, it would return B, the
            // highest Activity window. Non-Activity windows are skipped.
            for (int i = ai.size() - 1; i >= 0; --i) {
                ViewInfo t = ai.get(i);
                if (t.activity == null)
                    continue;

                if (t.appVisible) {
                    vi = t;
                    break;
                }
                if (v == null) {
                    v = t;
                }
            }

            if (vi == null) {
                vi = v;
            }
        }

        return vi == null ? null : vi.activity;
    }

    /**
     * 获取底层 Activity：最底层可见的 Activity，没有时为最底层的 Activity。
     *
     */
    public static Activity getBottomActivity() {
        // 获取 ViewRootImpl 或者 ViewRoot 对象的列表。
        ArrayList<ViewInfo> ai = getViewInfos();
        ViewInfo vi = null;
        if (ai != null && ai.size() > 0) {
            // 找到最底层可见的 Activity。如果没有那就找最底层的不可见的 Activity。
            ViewInfo v = null;

            // Mirrors getTopActivity from the low end. For [A hidden, B visible] it returns B; if
            // both were hidden it would return A.
            for (int i = 0; i < ai.size(); ++i) {
                ViewInfo t = ai.get(i);
                if (t.activity == null)
                    continue;

                if (t.appVisible) {
                    vi = t;
                    break;
                }
                if (v == null) {
                    v = t;
                }
            }

            if (vi == null) {
                vi = v;
            }
        }

        return vi == null ? null : vi.activity;
    }

    /**
     * 逐个销毁堆栈里面，比最底层可见 Activity 更上层的 Activity。
     *
     * @return 销毁的 Activity 个数。
     */
    public static int finishActivitiesAbove() {
        // 获取 ViewRootImpl 或者 ViewRoot 对象的列表。
        ArrayList<ViewInfo> ai = getViewInfos();
        // The anchor index is chosen as in getBottomActivity. Every Activity window above it is
        // finished from the top down.
        if (ai == null || ai.size() <= 0)
            return 0;

        // 找到最底层可见的 Activity。如果没有那就用最底层的不可见的 Activity。
        int c0 = -1;

        for (int i = 0; i < ai.size(); ++i) {
            ViewInfo t = ai.get(i);
            if (t.activity == null)
                continue;

            if (t.appVisible) {
                c0 = i;
                break;
            }
            if (c0 < 0) {
                c0 = i;
            }
        }

        if (c0 < 0)
            return 0;

        // 从后向前逐个销毁。
        int c = 0;
        // For example, with [A visible, B, dialog, C], C then B are finished and 2 is returned.
        // The dialog is neither finished nor counted. A finish that throws is still counted.
        for (int i = ai.size() - 1; i > c0; --i) {
            ViewInfo t = ai.get(i);
            if (t.activity == null)
                continue;

            try {
                t.activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ++c;
        }

        return c;
    }
}
