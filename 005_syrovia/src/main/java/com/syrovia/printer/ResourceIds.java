/*
 * Holds five drawable resource ids in public static non-final fields, so other code may reassign
 * them.
 */
package com.syrovia.printer;

public final class ResourceIds {
	public static int iconIdA = R.drawable.icon_device_a;
	public static int iconIdB = R.drawable.icon_device_b;
	public static int iconIdC = R.drawable.icon_device_c;
	public static int iconIdD = R.drawable.icon_device_d;
	public static int iconIdE = R.drawable.icon_device_e;
}
