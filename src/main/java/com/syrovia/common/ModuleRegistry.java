/*
 * Records module names in a process-wide set; the LinkedHashSet keeps first-registration order and
 * ignores a name registered again.
 */
package com.syrovia.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 已加载模块的登记表。
 */
public final class ModuleRegistry {
    private static final Set<String> modules = new LinkedHashSet<String>();

    public static synchronized void register(String name) {
        modules.add(name);
    }
}
