/*
 * Holds integer resource identifiers as mutable static fields. Language constants pass the lang
 * ids, and DzApplication.onCreate reads dzLanguageKey.
 */
package com.syrovia.common;

public final class ResourceIds {
	public static int resId41 = 2130903081;
	public static int resId42 = 2130903082;
	public static int resId47 = 2130903087;
	public static int langUnknown = 2130903040;
	public static int dzLanguageKey = 2130903042;
	public static int langAuto = 2130903043;
	public static int langSimplifiedChinese = 2130903044;
	public static int langTraditionalChinese = 2130903045;
	public static int langEnglish = 2130903046;
}
