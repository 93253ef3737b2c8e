/*
 * Finds a readable regular file by name, trying the name as given, then the app's files directory,
 * then the system font directory.
 */
package com.syrovia.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * 按名称查找可读的文件（如字体文件）。
 */
public final class FileLocator {
    /**
     * 依次查找：name 本身、应用的 files 目录、系统字体目录；不带扩展名时也试 ".ttf"。
     *
     * @param flags 未使用
     * @return 找到的可读文件的路径；找不到时返回 null
     */
    public static String locate(String name, int flags) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Context context = DzApplication.getContext();
        // A null entry means the name is used as a path by itself; the files directory becomes
        // null, and so adds nothing, when there is no context.
        String[] dirs = {null, context == null ? null : context.getFilesDir().getAbsolutePath(), "/system/fonts"};
        for (String dir : dirs) {
            // Within each place the bare name is tried before name + ".ttf", so "Foo" checks Foo,
            // then Foo.ttf, and only then moves to the next directory.
            for (String fileName : new String[] {name, name + ".ttf"}) {
                File file = dir == null ? new File(fileName) : new File(dir, fileName);
                // Directories and unreadable files are skipped.
                if (file.isFile() && file.canRead()) {
                    return file.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
