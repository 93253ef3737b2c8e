/*
 * Base for the barcode encoders. Subclasses supply encode and normalizeContents and share a
 * string-keyed hints map, which buildHints turns into ZXing EncodeHintType entries with a margin
 * and a character set chosen from the contents. The static helpers do not touch that state. They
 * turn a BitMatrix into a black-and-white bitmap, rotate bitmaps or change their config, compute
 * luminance, read typed DzResource values, and register receivers by reflection.
 */
package com.syrovia.barcode.writer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.syrovia.common.BooleanParser;
import com.syrovia.common.ReflectUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.RotationSpec;
import com.syrovia.view.DzResource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BarcodeWriter {

	/**
	 * Never null: a null map given to the constructor is replaced by an empty HashMap, so
	 * subclasses call get on it without checks.
	 */
	protected final Map<String, Object> hints;

	protected BarcodeWriter(Map<String, Object> hints) {
		this.hints = (hints != null ? hints : new HashMap<String, Object>());
	}

	public abstract EncodeResult encode(String contents, int width, int height);

	protected abstract String normalizeContents(String contents);

	/**
	 * MARGIN falls back to 0 so the map always carries a margin. Without a CHARACTER_SET hint the
	 * normalized contents decide: no character at U+0100 or above gives ISO-8859-1, otherwise
	 * UTF-8. So "café" (é is U+00E9) gets ISO-8859-1, while "€" (U+20AC) gets UTF-8.
	 */
	protected Map<EncodeHintType, Object> buildHints(String contents) {
		Map<EncodeHintType, Object> newHints = new HashMap<EncodeHintType, Object>();
		Object obj = this.hints.get("MARGIN");
		if (obj != null)
			newHints.put(EncodeHintType.MARGIN, obj);
		else
			newHints.put(EncodeHintType.MARGIN, 0);

		// Empty contents short-circuit to ISO-8859-1 before normalizeContents runs, and the
		// reassignment inside the test only changes this local copy.
		obj = this.hints.get("CHARACTER_SET");
		if (obj != null)
			newHints.put(EncodeHintType.CHARACTER_SET, obj);
		// Iso-8859-1 supports characters 0x20 - 0x7E and 0xA0 - 0xFF
		else if (TextUtils.isEmpty(contents) || !Pattern.compile("[\u0100-\uffff]").matcher(contents = normalizeContents(contents)).find())
			newHints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		else
			newHints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

		return newHints;
	}

	/**
	 * Row-major copy: module (x, y) goes to pixels[y * width + x], set modules become opaque black
	 * and unset ones opaque white. In a 3-wide matrix, (1, 2) lands at index 7.
	 */
	public static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Rotates about the bitmap's centre with filtering, and returns null for a null input or when
	 * createBitmap throws.
	 */
	public static Bitmap rotate(Bitmap bitmap, RotationSpec degree) {
		if (bitmap == null)
			return null;
		Matrix matrix = new Matrix();
		matrix.setRotate(degree.getDegrees(), bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
		Bitmap bitmapNew = null;
		try {
			bitmapNew = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return bitmapNew;
	}

	/**
	 * Returns the input itself when it already has the requested config. Otherwise it draws onto a
	 * new bitmap prefilled with white, so transparent areas come out white, and returns null on
	 * failure.
	 */
	public static Bitmap convertConfig(Bitmap bitmap, Bitmap.Config config) {
		if (bitmap == null)
			return null;

		// If same config
		if (bitmap.getConfig() == config)
			return bitmap;

		try {
			Bitmap bitmapNew = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(false);
			paint.setSubpixelText(true);
			paint.setDither(true);
			Canvas c = new Canvas(bitmapNew);
			c.drawColor(Color.WHITE);
			c.drawBitmap(bitmap, 0, 0, paint);
			return bitmapNew;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fully transparent pixels count as white (0xff). The three weights sum to 65536, so the shift
	 * by 16 keeps the result in 0..255: white gives 255, and pure red gives (255 * 19661) >> 16 =
	 * 76.
	 */
	public static int luminance(int pixel) {
		int alpha = Color.alpha(pixel);
		if (alpha == 0)
			return 0xff;

		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);

		// Calculate just a weighted average of the RGB levels
		int y = (r * 19661 +  // R luminance
				 g * 38666 +  // G luminance
				 b *  7209);  // B luminance
		return (y >> 16) & 0xff;
	}

	public static boolean getBooleanResource(int id, boolean defValue) {
		String value = DzResource.getString(id);
		return BooleanParser.parseBoolean(value, defValue);
	}

	public static String getStringResource(int id, String defValue) {
		String value = DzResource.getString(id);
		return value != null ? value : defValue;
	}

	/**
	 * Uses defValue when the resource string is null or empty or when IntValue.parse returns null.
	 */
	public static int getIntResource(int id, int defValue) {
		String value = DzResource.getString(id);
		IntValue intVal = TextUtils.isEmpty(value) ? null : IntValue.parse(value);
		return intVal != null ? intVal.value : defValue;
	}

	/**
	 * Calls registerReceiver(BroadcastReceiver, IntentFilter) found on the context's runtime
	 * class. It returns null for a null argument, a missing method or a non-Intent result.
	 */
	public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (context == null || receiver == null)
			return null;
		Method method = ReflectUtils.findMethod(context.getClass(), "registerReceiver", BroadcastReceiver.class, IntentFilter.class);
		if (method == null)
			return null;
		Object o = ReflectUtils.invokeMethod(method, context, receiver, filter);
		return o instanceof Intent ? (Intent) o : null;
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null || receiver == null)
			return;
		Method method = ReflectUtils.findMethod(context.getClass(), "unregisterReceiver", BroadcastReceiver.class);
		if (method == null)
			return;
		ReflectUtils.invokeMethod(method, context, receiver);
	}

}
