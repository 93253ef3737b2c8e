/*
 * Holds the resource ids that DzApplication reads for the fallback language string, the debug flag
 * string and the Language constants. The fields are public static and not final, so code can
 * reassign them.
 */
package com.syrovia.common;

/**
 * 资源ID
 * 
 */
public final class ResourceIds {
	/**
	 * 备选语言资源
	 */
	public static int idFallback = 2130903042;

	/**
	 * 是否为调试版本
	 */
	public static int idCode = 2130903040;

	/**
	 * 自动
	 */
	public static int idAuto = 2130903043;
	/**
	 * 简体中文
	 */
	public static int idSimplifiedChinese = 2130903044;
	/**
	 * 中文繁体
	 */
	public static int idTraditionalChinese = 2130903045;
	/**
	 * 英文
	 */
	public static int idEnglish = 2130903046;

	public static int idGroupOne = 2130903082;
	public static int idGroupTwo = 2130903081;
	public static int idGroupThree = 2130903087;
	
}
