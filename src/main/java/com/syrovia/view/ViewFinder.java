/*
 * Searches a view tree depth-first for the first view whose class is the requested type or a
 * subtype of it.
 */
package com.syrovia.view;

import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.Logger;

/**
 * 通用 View 查找类。
 *
 */
public abstract class ViewFinder {
    static {
        Logger.getLogger("DzView");
        new View.OnClickListener() {
            public final void onClick(View view) {
            }
        };
        new Object();
    }

    /**
     * 在给定 view 的子视图中查找指定类型的视图。
     *
     */
    private static <V extends View> V findChildView(View root, Class<V> cls, boolean recursive) {
        if (root == null || cls == null)
            return null;
        if (!(root instanceof ViewGroup))
            return null;

        ViewGroup group = (ViewGroup) root;
        // 找到的视图
        V rt = null;
        View child = null;

        // 遍历所有子视图
        int count = group.getChildCount();
        // Each child is tested before its own subtree is searched, and children go in index order.
        // So an earlier child's whole subtree is searched before any later sibling.
        for (int i = 0; i < count; i++) {
            if ((child = group.getChildAt(i)) == null) continue;

            // 判断子视图的类型
            if (cls.isAssignableFrom(child.getClass())) {
                rt = (V) child;
                break;
            }

            // 进行递归迭代
            if (!recursive) continue;
            if ((rt = findChildView(child, cls, true)) != null) {
                break;
            }
        }

        return rt;
    }

    /**
     * 在给定 view 及其子视图中查找指定类型的视图。
     *
     */
    public static <V extends View> V findView(View root, Class<V> cls) {
        if (root == null || cls == null)
            return null;

        // The root itself is tested first, and a null root or class yields null.
        if (cls.isAssignableFrom(root.getClass())) {
            return (V) root;
        }

        return findChildView(root, cls, true);
    }

}
