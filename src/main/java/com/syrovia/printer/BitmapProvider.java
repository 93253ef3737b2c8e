package com.syrovia.printer;

import android.graphics.Bitmap;

import java.util.List;

/**
 * @interface BitmapProvider
 */
public interface BitmapProvider {
    /**
     * get the bitmap list need to be print.
     *
     * @return List<Bitmap> : the bitmaps to print.
     */
    public List<Bitmap> getBitmaps();
}
