/*
 * Replaces the system clipboard's primary clip with the given text, using the application context
 * from DzApplication.
 */
package com.syrovia.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪贴板：把文本复制到系统剪贴板。
 */
public final class DzClipboard {
    public static void setContent(String text) {
        Context context = DzApplication.getContext();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label; only the plain text is stored.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
