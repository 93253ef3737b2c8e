/*
 * Shared base for barcode writers, plus static helpers for Android bitmaps and string resources. A
 * subclass receives a hint map in the constructor, supplies sanitizeContents and encode, and may
 * extend getEncodeHints. getEncodeHints turns the string-keyed hints into encoder hints and picks
 * a character set from the contents. EncodeRequest carries the contents and rendering flags for
 * one encode call. The static methods turn a BitMatrix into a black-and-white Bitmap, rotate or
 * re-encode bitmaps, and read resources, returning null instead of throwing.
 */
package com.syrovia.barcode.writer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.syrovia.common.BooleanParser;
import com.syrovia.common.ValueEnum;
import com.syrovia.common.DzApplication;
import com.syrovia.common.RotationSpec;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BaseBarcodeWriter
{
    /**
     * Each field is assigned only in a constructor. The copy constructors build a new request with
     * the named fields replaced and the rest taken from the given request.
     */
    public static class EncodeRequest
    {

        /**
         * Returns a second Message holding the same Bundle instance as message, or null when
         * message is null or Message.obtain returns null.
         */
        public static Message copyMessage(Message message)
        {
            if (message == null)
            {
                return null;
            }
            // Obtain the copy without the bundle, then give both messages the same data
            Bundle bundle = message.peekData();
            message.setData(null);
            Message copy = Message.obtain(message);
            // Restored before the null check, so the original keeps its bundle even when no copy
            // is returned.
            message.setData(bundle);
            if (copy == null)
            {
                return null;
            }
            copy.setData(bundle);
            return copy;
        }

        /**
         * Resolves value against values in a fixed order. An Enum instance is returned as is,
         * blank text gives defaultValue, digit-only text is matched by number, and anything else
         * is matched by case-insensitive name, so "qr_code" finds QR_CODE. A null value and null
         * or empty values also give defaultValue.
         */
        @SuppressWarnings("unchecked")
        public static <T extends Enum<T>> T parseEnum(T values[], Object value, T defaultValue)
        {
            if (value != null && values != null && values.length > 0)
            {
                if (value instanceof Enum)
                {
                    try
                    {
                        return (T) value;
                    }
                    catch (Throwable ignored) { }
                }
                String text = value.toString().trim();
                if (TextUtils.isEmpty(text))
                {
                    return defaultValue;
                }
                // A minus sign is not a digit, so "-1" skips this branch and reaches name
                // matching, where it matches no constant and yields defaultValue.
                if (TextUtils.isDigitsOnly(text))
                {
                    // Numbers match a coded value if the enum has one, else the ordinal
                    try
                    {
                        int number = Integer.parseInt(text);
                        // values[0] decides for the whole array. For a ValueEnum the ordinal is
                        // never tried, so "2" matches only the item whose value() is 2.
                        if (values[0] instanceof ValueEnum)
                        {
                            for (T item : values)
                            {
                                if (number == ((ValueEnum) item).value())
                                {
                                    return item;
                                }
                            }
                            return defaultValue;
                        }
                        if (number < 0 || number >= values.length)
                        {
                            return defaultValue;
                        }
                        return values[number];
                    }
                    catch (Exception exception)
                    {
                        // Digit strings too large for an int, such as "99999999999", make parseInt
                        // throw and end here with defaultValue.
                        return defaultValue;
                    }
                }
                for (T item : values)
                {
                    if (item.name().compareToIgnoreCase(text) == 0)
                    {
                        return item;
                    }
                }
                return defaultValue;
            }
            return defaultValue;
        }

        private BarcodeFormat format;
        public final String contents;
        private boolean mirrored;
        private boolean ratioCorrected;
        public final boolean withMargin;
        public final boolean withChecksum;

        public EncodeRequest(BarcodeFormat format, String contents)
        {
            this(format, contents, false, false, false, false);
        }

        public EncodeRequest(BarcodeFormat format, String contents, boolean mirrored, boolean withMargin, boolean withChecksum)
        {
            this(format, contents, mirrored, false, withMargin, withChecksum);
        }

        public EncodeRequest(BarcodeFormat format, String contents, boolean mirrored, boolean ratioCorrected, boolean withMargin, boolean withChecksum)
        {
            this.format = format;
            this.contents = contents;
            this.mirrored = mirrored;
            this.ratioCorrected = ratioCorrected;
            this.withMargin = withMargin;
            this.withChecksum = withChecksum;
        }

        public EncodeRequest(EncodeRequest request, BarcodeFormat format)
        {
            this(format, request.contents, request.mirrored, request.ratioCorrected, request.withMargin, request.withChecksum);
        }

        public EncodeRequest(EncodeRequest request, boolean ratioCorrected)
        {
            this(request.format, request.contents, request.mirrored, ratioCorrected, request.withMargin, request.withChecksum);
        }

        public EncodeRequest(EncodeRequest request, String contents, boolean ratioCorrected)
        {
            this(request.format, contents, request.mirrored, ratioCorrected, request.withMargin, request.withChecksum);
        }

        public EncodeRequest(EncodeRequest request, String contents, boolean mirrored, boolean ratioCorrected)
        {
            this(request.format, contents, mirrored, ratioCorrected, request.withMargin, request.withChecksum);
        }
    }


    /**
     * A null map is replaced by an empty HashMap, so hints is never null and subclasses call
     * hints.get without a check. A non-null map is kept by reference, so later changes made by the
     * caller are seen by this writer.
     */
    protected BaseBarcodeWriter(Map<String, Object> map)
    {
        if (map == null)
        {
            map = new HashMap<>();
        }
        hints = map;
    }

    public abstract EncodeResult encode(String s, int i, int j);

    /**
     * MARGIN defaults to 0 when absent. An explicit CHARACTER_SET wins and returns at once.
     * Otherwise the subclass-sanitized contents decide: any character from U+0100 upward selects
     * UTF-8. So "café" (é is U+00E9) stays ISO-8859-1 while "€" picks UTF-8, and empty contents
     * also give ISO-8859-1.
     */
    protected Map<EncodeHintType, Object> getEncodeHints(String s)
    {
        Map<EncodeHintType, Object> encodeHints = new HashMap<>();
        Object value = hints.get("MARGIN");
        if (value != null)
        {
            encodeHints.put(EncodeHintType.MARGIN, value);
        } else
        {
            encodeHints.put(EncodeHintType.MARGIN, Integer.valueOf(0));
        }
        value = hints.get("CHARACTER_SET");
        if (value != null)
        {
            encodeHints.put(EncodeHintType.CHARACTER_SET, value);
            return encodeHints;
        }
        s = sanitizeContents(s);
        if (!TextUtils.isEmpty(s))
        {
            if (Pattern.compile("[Ā-\uFFFF]").matcher(s).find())
            {
                s = "UTF-8";
            } else
            {
                s = "ISO-8859-1";
            }
        } else
        {
            s = "ISO-8859-1";
        }
        encodeHints.put(EncodeHintType.CHARACTER_SET, s);
        return encodeHints;
    }

    protected final Map<String, Object> hints;
    protected abstract String sanitizeContents(String s);

    /**
     * Fills a row-major ARGB array, index y * width + x, with opaque black for set modules and
     * opaque white for the rest. In a 3-wide matrix, module (2, 1) lands at index 5.
     */
    public static Bitmap toBitmap(BitMatrix bitmatrix)
    {
        int width = bitmatrix.getWidth();
        int height = bitmatrix.getHeight();
        int pixels[] = new int[width * height];
        int y = 0;
        do
        {
            int offset;
            if (y >= height)
            {
                break;
            }
            offset = y * width;
            for (int x = 0; x < width; x++)
            {
                int color;
                if (bitmatrix.get(x, y))
                {
                    color = 0xff000000;
                } else
                {
                    color = 0xffffffff;
                }
                pixels[offset + x] = color;
            }

            y++;
        } while (true);
        Bitmap bitmap = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Rotates about the bitmap's centre by the given degrees, with filtering. createBitmap sizes
     * the result to the rotated bounds, so a 90-degree turn swaps width and height. Null input or
     * an OutOfMemoryError gives null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, RotationSpec rotation)
    {
        if (bitmap == null)
        {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation.getDegrees(), (float)bitmap.getWidth() / 2.0F, (float)bitmap.getHeight() / 2.0F);
        try
        {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (OutOfMemoryError error)
        {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the same instance when the config already matches. Otherwise it draws the bitmap
     * into a new one of the requested config, returning null on OutOfMemoryError.
     */
    public static Bitmap convertBitmapConfig(Bitmap bitmap, android.graphics.Bitmap.Config config)
    {
        if (bitmap == null)
        {
            return null;
        }
        if (bitmap.getConfig() == config)
        {
            return bitmap;
        }
        try
        {
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
            Paint paint = new Paint();
            // -1 is opaque white; its full alpha keeps drawBitmap from fading the copied pixels.
            paint.setColor(-1);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            (new Canvas(bitmap1)).drawBitmap(bitmap, 0.0F, 0.0F, paint);
            return bitmap1;
        }
        catch (OutOfMemoryError error)
        {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the string resource and passes it, with the default, to BooleanParser; a missing
     * resource arrives there as null.
     */
    public static boolean getBoolean(int i, boolean flag)
    {
        return BooleanParser.parseBoolean(getString(i), flag);
    }

    /**
     * Only null triggers the default; an empty resource string is returned as is.
     */
    public static String getStringOrDefault(int i, String s)
    {
        String s1 = getString(i);
        if (s1 == null)
        {
            return s;
        } else
        {
            return s1;
        }
    }

    public static Resources getResources()
    {
        Context context = DzApplication.getContext();
        if (context == null)
        {
            return null;
        } else
        {
            return context.getResources();
        }
    }

    /**
     * Catching Throwable covers both a missing resource id and a null Resources when there is no
     * application context; either way the result is null.
     */
    public static String getString(int i)
    {
        try
        {
            String s = getResources().getString(i);
            return s;
        }
        catch (Throwable throwable)
        {
            return null;
        }
    }

    public static String getFormattedString(int i, Object... args)
    {
        try
        {
            String s = getResources().getString(i, args);
            return s;
        }
        catch (Throwable throwable)
        {
            return null;
        }
    }

    /**
     * Turns the two-character sequences backslash-r, backslash-n and backslash-t in the resource
     * text into a real carriage return, newline and tab. Null or empty text is returned unchanged.
     */
    public static String getFormattedText(int i, Object... args)
    {
        String text = getFormattedString(i, args);
        if (TextUtils.isEmpty(text))
        {
            return text;
        } else
        {
            return text.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
        }
    }
}
