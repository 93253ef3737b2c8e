package com.syrovia.common;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Java反射机制类
 *
 */
public abstract class ReflectUtils {
	/**
	 * ReflectUtils logs under the tag "DzClass". getLogger treats tag case as irrelevant.
	 */
	private static Logger log = Logger.getLogger("DzClass");
	
	/**
	 * 获取一个类中的对象属性，包括父类中声明的属性。
	 * 
	 * @param clz 类
	 * @param fieldName 属性名称
	 * @return 找到的属性，找不到时返回null
	 */
	private static Field findField(Class<?> clz, String fieldName) {
		Field f;
		// Walks from the class up to Object. A field declared in a subclass hides a same-named one
		// in a superclass, because the first match wins.
		for (; clz != null; clz = clz.getSuperclass()) {
			try {
				if ((f = clz.getDeclaredField(fieldName)) != null) {
					// Makes private and protected fields readable.
					f.setAccessible(true);
					return f;
				}
			} catch (NoSuchFieldException e) {
				// ignore
			} catch (Exception e) {
				// ignore
			}
		}

		// Returned when no class in the chain declares the name, and also when clz is null.
		return null;
	}

	/**
	 * 获取一个对象的布尔属性值。
	 * 
	 * @param obj 对象
	 * @param fieldName 属性名称
	 * @return 布尔属性值
	 */
	public static boolean getBooleanField(Object obj, String fieldName) {
		return getBooleanField(null, obj, fieldName, false);
	}

	/**
	 * 获取一个类中的布尔属性，如果不存在或读取失败，则返回false。
	 * 
	 * @param clz 类，如果obj不是null，则用对象的类来替代
	 * @param obj 对象
	 * @param fieldName 属性名称
	 * @param defaultValue 默认值（未使用）
	 * 
	 * @return 布尔属性动态值或false
	 */
	private static boolean getBooleanField(Class<?> clz, Object obj, String fieldName, boolean defaultValue) {
		// The runtime class of obj takes precedence over clz. The public wrappers pass a null clz,
		// so a null obj always yields the fallback.
		if (obj != null)
			clz = obj.getClass();
		if (clz == null)
			return false;

		Field f = findField(clz, fieldName);
		if (f != null) {
			try {
				// A missing field, a non-boolean field and a read failure all give false, the same
				// as a real false.
				return f.getBoolean(obj);
			} catch (Throwable t) {
				// ignore
			}
		}
		return false;
	}

	/**
	 * 获取一个对象的属性值。
	 * 
	 * @param obj 对象
	 * @param fieldName 属性名称
	 * @return 对象属性值
	 */
	public static Object getField(Object obj, String fieldName) {
		return getField(null, obj, fieldName, null);
	}

	/**
	 * 获取一个类中的属性值，如果不存在或读取失败，则返回null。
	 * 
	 * @param clz 类，如果obj不是null，则用对象的类来替代
	 * @param obj 对象
	 * @param fieldName 属性名称
	 * @param defaultValue 默认值（未使用）
	 * 
	 * @return 属性动态值或null
	 */
	private static Object getField(Class<?> clz, Object obj, String fieldName, Object defaultValue) {
		if (obj != null)
			clz = obj.getClass();
		if (clz == null)
			return null;

		Field f = findField(clz, fieldName);
		if (f != null) {
			try {
				// Primitive values come back boxed. A null result can mean a null value or a
				// failure.
				return f.get(obj);
			} catch (Throwable t) {
				// ignore
			}
		}
		return null;
	}

	/**
	 * 获取指定名称和参数的方法，包括父类中声明的方法。
	 * 
	 * @param clz 类
	 * @param name 方法名称
	 * @param parameterTypes 参数类型
	 * 
	 * @return 方法
	 */
	public static Method findMethod(Class<?> clz, String name, Class<?>... parameterTypes) {
		Method m;
		for (; clz != null; clz = clz.getSuperclass()) {
			try {
				// parameterTypes must match the declared types exactly. No widening or subtype
				// matching is done.
				if ((m = clz.getDeclaredMethod(name, parameterTypes)) != null) {
					m.setAccessible(true);
					return m;
				}
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (Exception e) {
				// ignore
			}
		}
		return null;
	}

	/**
	 * 执行指定的方法
	 * 
	 * @param m 方法
	 * @param obj 对象
	 * @param args 参数
	 * 
	 * @return 执行结果
	 */
	public static Object invokeMethod(Method m, Object obj, Object ... args) {
		if (m == null)
			return null;
		try {
            // Only the three exceptions below are logged and turned into null. Other runtime
            // exceptions from invoke propagate. A void method also returns null.
            return m.invoke(obj, args);
        } catch (IllegalArgumentException e) {
            log.error("DzClass.invokeMethod(%s, %s, ..) failed for IllegalArgumentException %s", m.getName(), obj, e.toString());
        } catch (IllegalAccessException e) {
            log.error("DzClass.invokeMethod(%s, %s, ..) failed for IllegalAccessException %s", m.getName(), obj, e.toString());
        } catch (InvocationTargetException e) {
            log.error("DzClass.invokeMethod(%s, %s, ..) failed for InvocationTargetException %s", m.getName(), obj, e.toString());
        }
        return null;
	}
}
