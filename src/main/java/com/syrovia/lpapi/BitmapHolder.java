/*
 * Implements the printer's bitmap provider, but offers nothing to print. The constructor ignores
 * the printer it receives, so callers of getBitmaps must cope with a null list.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;

import com.syrovia.common.Logger;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.BitmapProvider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 打印机的位图提供者。
 */
public final class BitmapHolder implements BitmapProvider {
	static {
		Logger.getLogger("LPAPI");
	}

	private LinkedList<Bitmap> bitmaps = null;

	private boolean busy = false;

	public BitmapHolder(IDzPrinter printer) {
		new HashMap<Integer, Bitmap>();
	}

	// 不提供任何位图，总是返回 null
	@Override
	public final List<Bitmap> getBitmaps() {
		return null;
	}
}
