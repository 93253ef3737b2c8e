/*
 * Static helpers that find views in an activity's hierarchy, report where a view sits in its
 * window or on screen, search up or down the tree by class, and fill text and image views with
 * content. Most lookups return null rather than throw when given null input or when a call fails.
 * Icon arguments go through getDrawable, so setViewContent for images and setTextViewIcon accept
 * the same kinds of values: a resource id, a Drawable or a Bitmap. DzAlertDialog uses the TextView
 * setters to change or clear dialog button labels and icons.
 */
package com.syrovia.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.common.Logger;

/**
 * 提供控件获取相关,包括获取活动根视图，树内容视图，视图以及根视图在树形结构中的矩形位置
 */

public abstract class DzView {
    /**
     * Used only by getDrawable and setViewContent(TextView) to log failures they catch.
     */
    public static final Logger Log = Logger.getLogger("DzView");

    /**
     * 获取活动根视图
     */
    public static View getActRootView(Activity act) {
        if (act == null) {
            return null;
        }
        try {
            // android.R.id.content wraps the activity's layout, and its first child is the root of
            // that layout. A missing or non-ViewGroup container ends in a caught exception and
            // returns null.
            return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取活动根视图
     */
    public static View getActRootView(View view) {
        if (view == null) {
            return null;
        }
        try {
            // Searches only inside the given view's subtree, so the content container must be the
            // view or lie below it. Otherwise findViewById gives null and getChildAt throws, which
            // the catch turns into null.
            return ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取活动的树内容视图
     */
    public static View getContentView(Activity act) {
        if (act == null) {
            return null;
        }
        try {
            // Unlike getActRootView, this returns the container itself rather than its first
            // child. A non-ViewGroup under that id fails the cast and gives null.
            return (ViewGroup) act.findViewById(android.R.id.content);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取树内容视图
     */
    public static View getContentView(View view) {
        if (view == null) {
            return null;
        }
        try {
            // Same lookup as the Activity overload, but scoped to the given view's subtree.
            return (ViewGroup) view.findViewById(android.R.id.content);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取视图在窗口中的矩形位置
     */
    public static Rect getLocationInWindow(View view) {
        if (view == null) {
            return null;
        }
        int[] locations = new int[2];
        // The coordinates are relative to the window, not the screen. Before layout, width and
        // height are 0, so the result is an empty Rect at that point.
        view.getLocationInWindow(locations);
        // Example: a view at (10, 20) in the window, sized 100x50, gives Rect(10, 20, 110, 70).
        return new Rect(locations[0], locations[1],
                locations[0] + view.getWidth(),
                locations[1] + view.getHeight()
        );
    }

    /**
     * 获取视图全局可见矩形位置
     */
    public static Rect getGlobalVisibleRect(View view) {
        if (view == null) {
            return null;
        }
        Rect rc = new Rect();
        // Null when no part of the view is visible on screen.
        if (!view.getGlobalVisibleRect(rc)) {
            return null;
        }
        return rc;
    }

    /**
     * Catches Throwable, so any failure in the lookup comes back as null instead of an exception.
     */
    public static View findViewById(Activity act, int id) {
        if (act == null) {
            return null;
        }
        try {
            return act.findViewById(id);
        } catch (Throwable e) {
            return null;
        }
    }

    public static View findViewById(View view, int id) {
        if (view == null) {
            return null;
        }
        try {
            return view.findViewById(id);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Starts from the parent, never the view itself, and matches subclasses too. The walk ends
     * where getParent returns null.
     */
    public static <V extends View> V findParent(View view, Class<V> clazz) {
        if ((view == null) || (clazz == null))
            return null;
        try {
            ViewParent parent = view.getParent();
            while (parent != null) {
                // Non-View parents at the top of the hierarchy can never match, because V must be
                // a View subclass.
                if (clazz.isAssignableFrom(parent.getClass()))
                    return (V) parent;
                parent = parent.getParent();
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public static <V extends View> V findParentOrMe(View view, Class<V> clazz) {
        if ((view != null) && (clazz != null)) {
            // The view itself is tested before any of its ancestors.
            if (clazz.isAssignableFrom(view.getClass())) {
                return (V) view;
            }
            return findParent(view, clazz);
        }
        return null;
    }

    public static <V extends View> V findChild(View view, Class<V> clazz) {
        return findChild(view, clazz, true);
    }

    /**
     * Depth-first: each matching child is returned before its own subtree is searched, and an
     * earlier sibling's whole subtree is searched before later siblings.
     */
    public static <V extends View> V findChild(View view, Class<V> clazz, boolean recursive) {
        if ((view == null) || (clazz == null))
            return null;
        if (!(view instanceof ViewGroup))
            return null;
        ViewGroup parent = (ViewGroup) view;
        int n = parent.getChildCount();
        for (int i = 0; i < n; ++i) {
            View child = parent.getChildAt(i);
            if (child != null) {
                // Subclasses match: for example, findChild(layout, TextView.class) can return a
                // Button, because Button extends TextView.
                if (clazz.isAssignableFrom(child.getClass()))
                    return (V) child;
                if (recursive) {
                    // A view that is not a ViewGroup returns null straight away, so leaves end the
                    // recursion. Its depth follows the depth of the tree.
                    child = findChild(child, clazz, true);
                    if (child != null)
                        return (V) child;
                }
            }
        }
        return null;
    }

    public static <V extends View> V findChildOrMe(View view, Class<V> clazz) {
        return findChildOrMe(view, clazz, true);
    }

    public static <V extends View> V findChildOrMe(View view, Class<V> clazz, boolean recursive) {
        if ((view != null) && (clazz != null)) {
            if (clazz.isAssignableFrom(view.getClass())) {
                return (V) view;
            }
            // With recursive false, only the view itself and its direct children are examined.
            return findChild(view, clazz, recursive);
        }
        return null;
    }

    /**
     * Accepts a drawable resource id, Drawable or Bitmap. Id 0, null, other types and load
     * failures all give null.
     */
    public static Drawable getDrawable(View view, Object content) {
        if (view == null)
            return null;
        if (content == null)
            return null;
        Drawable icon = null;
        try {
            if (content instanceof Integer) {
                int resId = (Integer) content;
                if (resId == 0)
                    return null;
                // Calls the single-argument Resources.getDrawable with no theme. An unknown id
                // throws, and the catch logs it and leaves icon null.
                icon = view.getResources().getDrawable(resId);
            } else if (content instanceof Drawable) {
                icon = (Drawable) content;
            } else if (content instanceof Bitmap) {
                icon = new BitmapDrawable(view.getResources(), (Bitmap) content);
            }
        } catch (Throwable e) {
            Log.error("DzView.getViewDrawable(.., ..) failed for %s", e.toString());
        }
        // The bounds are needed because setCompoundDrawables draws with each drawable's own
        // bounds. A Drawable passed in is changed in place. Example: a 24x24 minimum size gives
        // bounds (0, 0, 24, 24).
        if (icon != null)
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        return icon;
    }

    /**
     * 判断是否设置ImageView视图控件
     */
    public static boolean setViewContent(ImageView view, Object content) {
        if (view == null)
            return false;
        Drawable icon = getDrawable(view, content);
        view.setImageDrawable(icon);
        // Null or unresolvable content clears the image, since setImageDrawable still receives
        // null.
        return ((icon == null) ? false : true);
    }

    /**
     * 判断是否设置TextView视图控件
     */
    public static boolean setViewContent(TextView view, Object content) {
        if (view == null)
            return false;
        // Null or resource id 0 clears the text. If setting fails, the old text stays, and the
        // return value reflects whatever text remains.
        if (content == null)
            view.setText("");
        else {
            try {
                if (content instanceof Integer) {
                    int resId = (Integer) content;
                    if (resId == 0) view.setText("");
                    else view.setText(resId);
                } else if (content instanceof CharSequence) {
                    view.setText((CharSequence) content);
                } else {
                    view.setText(content.toString());
                }
            } catch (Throwable e) {
                Log.error("DzView.setViewContent(TextView, ..) failed for %s", e.toString());
            }
        }
        // Example: content "" returns false, while a resource id whose string is non-empty returns
        // true.
        return !TextUtils.isEmpty(view.getText());
    }

    public static boolean setViewContent(TextView view, Object content, Object icon) {
        return setViewContent(view, content, icon, null, null, null);
    }

    public static boolean setViewContent(TextView view, Object content,
                                         Object iconStart, Object iconTop, Object iconEnd, Object iconBottom) {
        if (view == null)
            return false;
        // The text result is discarded. The return value comes from setTextViewIcon, which also
        // counts non-empty text as success.
        setViewContent(view, content);
        return setTextViewIcon(view, iconStart, iconTop, iconEnd, iconBottom);
    }

    public static boolean setTextViewIcon(TextView view, Object icon) {
        return setTextViewIcon(view, icon, null, null, null);
    }

    /**
     * Each null argument clears that side's drawable. Returns false only when no icon was set and
     * the text is empty.
     */
    public static boolean setTextViewIcon(TextView view, Object iconStart, Object iconTop, Object iconEnd, Object iconBottom) {
        if (view == null)
            return false;

        Drawable drawableStart = getDrawable(view, iconStart);
        Drawable drawableTop = getDrawable(view, iconTop);
        Drawable drawableEnd = getDrawable(view, iconEnd);
        Drawable drawableBottom = getDrawable(view, iconBottom);
        // All four sides are replaced in one call, and each drawable is drawn at the bounds
        // getDrawable gave it.
        view.setCompoundDrawables(drawableStart, drawableTop, drawableEnd, drawableBottom);
        if ((drawableStart == null) && (drawableTop == null) && (drawableEnd == null) && (drawableBottom == null)) {
            if (TextUtils.isEmpty(view.getText())) {
                return false;
            }
        }
        return true;
    }

    public static void setTextViewMarquee(TextView view, int count) {
        if (view == null)
            return;
        // A marquee only scrolls on a single-line view that is selected or focused. count -1
        // repeats it indefinitely.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Any count is passed through unchecked. The marquee also needs the text to be wider than
        // the view before it scrolls.
        view.setMarqueeRepeatLimit(count);
        view.setSelected(true);
    }

    public static void setTextViewMarquee(TextView view) {
        // Uses -1, so the marquee repeats without end.
        setTextViewMarquee(view, -1);
    }

}
