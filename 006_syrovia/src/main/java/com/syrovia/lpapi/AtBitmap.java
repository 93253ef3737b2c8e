/*
 * Lays out label content (plain and marked-up text, 1D and 2D barcodes, shapes, lines and images)
 * onto in-memory ARGB bitmaps, one bitmap per page, rather than sending it to a device. A job
 * fixes the page size, resolution, unit and page orientation. Pages are appended to a list, and
 * one shared Canvas is pointed at the newest page. The drawing methods go through startPageCheck,
 * so drawing with no open job or page opens both using the last settings. Items are first rendered
 * to a temporary bitmap, then rotated by the item orientation and aligned inside their box. endJob
 * rotates whole pages, and getJobPages hands them out.
 */
package com.syrovia.lpapi;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.syrovia.common.DzAssets;
import com.syrovia.common.DzLog;
import com.syrovia.lpapi.helper.EncodeHelper;
import com.syrovia.printer.IDzPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 将内容绘制为图片的排版器
 */
public class AtBitmap implements IAtBitmap {

    public static final DzLog Log = DzLog.getLog("LPAPI");

    /**
     * 构造绘制为图片的排版器
     */
    public AtBitmap(IDzPrinter printer) {

    }

    /* inherit */
    @Override
    public void setBackground(int backgroundColor) {
        // The colour is painted only in startPage when a page bitmap is created, so a change
        // affects pages started afterwards; the default 0 is fully transparent in ARGB.
        this.backgroundColor = backgroundColor;
    }

    /* inherit */
    @Override
    public int startJob(int labelWidth, int labelHeight, int gapLen, int orientation, int scaleUnit, String jobName, int dpi) {
        // Validation and setup happen in initJob. Only a successful start sets userCallStartJob,
        // which makes endPage close just the page and keep the job open, so the caller can add
        // several pages to one job.
        int ret = initJob(labelWidth, labelHeight, gapLen, orientation, scaleUnit, jobName, dpi);
        if (ret == 0) {
            userCallStartJob = true;
        }
        return ret;
    }

    /* inherit */
    @Override
    public int startJob(int labelWidth, int labelHeight) {
        // Defaults the resolution to 203 dpi.
        return startJob(labelWidth, labelHeight, 203);
    }

    /* inherit */
    @Override
    public int startJob(int labelWidth, int labelHeight,int dpi) {
        // Defaults the page orientation to 0, meaning no rotation at endJob.
        return startJob(labelWidth, labelHeight, 0, dpi);

    }

    /* inherit */
    @Override
    public int startJob(int labelWidth, int labelHeight, int orientation, int dpi) {
        // Defaults scaleUnit to 1, so all sizes and coordinates are read as hundredths of a
        // millimetre.
        return startJob(labelWidth, labelHeight, orientation, 1, dpi);
    }

    /* inherit */
    @Override
    public int startJob(int labelWidth, int labelHeight, int orientation, int scaleUnit, int dpi) {
        // No gap and no job name; every other startJob overload ends up here.
        return startJob(labelWidth, labelHeight, 0, orientation, scaleUnit, null, dpi);
    }

    /* inherit */
    @Override
    public int abortJob() {
        // Discards all pages and recycles them unless getJobPages already handed them out, then
        // forgets the explicit start; it returns 0 even if no job was running.
        clearJob();
        return 0;
    }

    /* inherit */
    @Override
    public int endJob() {
        // A job that produced no page is torn down and reported as 5 rather than ending with an
        // empty result.
        if (bmpList == null || bmpList.size() <= 0) {
            clearJob();
            return 5;
        }
        // Whole-page rotation happens only here. Pages are drawn upright during the job and turned
        // by initOrientation once, at the end.
        rotateBmpList();
        // The flags are cleared but bmpList is kept. getJobPages needs jobHasStarted to be false
        // and the list still filled.
        pageHasStarted = false;
        jobHasStarted = false;
        userCallStartJob = false;
        return 0;
    }

    /* inherit */
    @Override
    public int getJobPages(List<Bitmap> bitmaps) {
        // Return codes: 1 for a null target list, 8 while the job is still open (endJob not yet
        // called), 5 when there are no pages, and 0 on success.
        if (bitmaps == null) {
            return 1;
        }
        if (jobHasStarted) {
            return 8;
        }
        if (bmpList == null || bmpList.size() <= 0) {
            return 5;
        }
        // Marks the pages as handed out, so a later clearJobData drops the list without recycling
        // bitmaps the caller now holds.
        bmpListGot = true;
        // The caller receives the same Bitmap objects as the internal list, in page order.
        for (Bitmap bitmap : bmpList) {
            bitmaps.add(bitmap);
        }
        return 0;
    }

    /* inherit */
    @Override
    public List<Bitmap> getJobPages() {
        // Any nonzero code from the list-filling overload turns into null here, so the reason is
        // lost.
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        if (getJobPages(bitmaps) != 0) {
            return null;
        }
        return bitmaps;
    }

    /* inherit */
    @Override
    public int startPage() {
        // Opens a job lazily when none is active, reusing the stored settings. Stored pixel sizes
        // are turned back into outer units because initJob converts them again. For example, 800
        // px at 203 dpi in 0.01 mm units becomes ceil(10009.85) = 10010, which maps back to about
        // 800.01 px.
        if (canvas == null || paint == null || bmpList == null || !jobHasStarted) {
            int ret = initJob(unitChange_IndataOut(labelWidth), unitChange_IndataOut(labelHeight), unitChange_IndataOut(gapLen), initOrientation, scaleUnit, jobName, bmpDPI);
            // A job opened implicitly here makes the next endPage end the whole job.
            userCallStartJob = false;
            if (ret != 0) {
                return ret;
            }
        }
        // While a page is open, further startPage calls return 0 without adding a bitmap, so
        // repeated calls are harmless.
        if (bmpList.size() > 0 && pageHasStarted) {
            return 0;
        }
        // The float pixel size is truncated to whole pixels, so the 800.01 px from the round trip
        // above still gives 800.
        Bitmap bmp = Bitmap.createBitmap((int)labelWidth, (int)labelHeight, Bitmap.Config.ARGB_8888);
        bmpList.add(bmp);
        // Retargets the shared canvas. All later drawing lands on this newest page until another
        // page is started.
        canvas.setBitmap(bmp);
        canvas.drawColor(backgroundColor);
        pageHasStarted = true;
        return 0;
    }

    /* inherit */
    @Override
    public int endPage() {
        // For an implicitly started job, ending the page ends the whole job, including rotation of
        // the pages.
        if (!userCallStartJob) {
            return endJob();
        }
        // Only closes the page; the next draw call or startPage creates a fresh bitmap.
        pageHasStarted = false;
        return 0;
    }

    /* inherit */
    @Override
    public int setItemOrientation(int orientation) {
        // Accepts either a quarter-turn index 0 to 3 or the degrees 90, 180 and 270, and always
        // stores degrees; for example, 1 is stored as 90. It applies to items drawn afterwards.
        switch (orientation) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.orientation = orientation * 90;
                break;
            case 90:
            case 180:
            case 270:
                this.orientation = orientation;
                break;
            default:
                return 1;
        }
        return 0;
    }

    /* inherit */
    @Override
    public int getItemOrientation() {
        return orientation;
    }

    /* inherit */
    @Override
    public int setItemHorizontalAlignment(int alignment) {
        // Value 3 leaves horizontalAlignment unchanged and sets sameAs1DBarcode instead. Nothing
        // shown here sets that flag back to false, so from then on barcode captions keep the
        // caller's alignment instead of being centred.
        switch (alignment) {
            case 0:
            case 1:
            case 2:
                horizontalAlignment = alignment;
                break;
            case 3:
                sameAs1DBarcode = true;
                break;
            default:
                return 1;
        }
        return 0;
    }

    /* inherit */
    @Override
    public int getItemHorizontalAlignment() {
        return horizontalAlignment;
    }

    /* inherit */
    @Override
    public int setItemVerticalAlignment(int alignment) {
        // 0, 1 and 2 select the top, middle and bottom of the item box, as interpreted by
        // getVerticalAlignmentYaxis.
        switch (alignment) {
            case 0:
            case 1:
            case 2:
                verticalAlignment = alignment;
                break;
            default:
                return 1;
        }
        return 0;
    }

    /* inherit */
    @Override
    public int getItemVerticalAlignment() {
        return verticalAlignment;
    }

    /* inherit */
    @Override
    public int setItemPenAlignment(int penAlignment) {
        // Only 0 and 1 are accepted. The value shifts outlines in the rectangle offset helpers and
        // in drawLineToCanvas.
        switch (penAlignment) {
            case 0:
            case 1:
                this.penAlignment = penAlignment;
                break;
            default:
                return 1;
        }
        return 0;
    }

    /* inherit */
    @Override
    public int getItemPenAlignment() {
        return penAlignment;
    }

    /* inherit */
    @Override
    public int getStrPrintLength(String str, int fontHeight, int fontStyle) {
        // Measures in the caller's units without drawing. It returns -1 for null text, a height
        // that is not positive, or a style other than 0, 1, 2, 3, 4 or 8.
        if (str == null || fontHeight <= 0) {
            return -1;
        }
        int printLength = -1;
        // Converts the height into a pixel text size. Under scaleUnit 1 a tiny value still gives a
        // positive float, so the check below mostly catches the pixel unit.
        float f_fontHeight = unitChange_OutDataIn(fontHeight);
        if (f_fontHeight <= 0) {
            return -1;
        }
        // Works on a freshly built Paint, so measuring never changes the shared paint that the
        // drawing methods use.
        Paint tempPaint = getPaint();
        tempPaint.setAntiAlias(true);
        tempPaint.setColor(Color.BLACK);
        tempPaint.setStyle(Paint.Style.STROKE);
        switch (fontStyle) {
            case 0:
                tempPaint.setStyle(Paint.Style.FILL);
                tempPaint.setTextSize(f_fontHeight);
                // The pixel width is rounded up on the way back, so the reported length never
                // falls short of the drawn width.
                printLength = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
                break;
            case 1:
                tempPaint.setFakeBoldText(true);
                tempPaint.setStyle(Paint.Style.FILL);
                tempPaint.setTextSize(f_fontHeight);
                printLength = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
                tempPaint.setFakeBoldText(false);
                break;
            case 2:
                tempPaint.setTextSkewX(-0.6f);
                tempPaint.setStyle(Paint.Style.FILL);
                tempPaint.setTextSize(f_fontHeight);
                printLength = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
                tempPaint.setTextSkewX(0);
                break;
            case 3:
                tempPaint.setFakeBoldText(true);
                tempPaint.setTextSkewX(-0.6f);
                tempPaint.setStyle(Paint.Style.FILL);
                tempPaint.setTextSize(f_fontHeight);
                printLength = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
                tempPaint.setFakeBoldText(false);
                tempPaint.setTextSkewX(0);
                break;
            case 4:
                tempPaint.setUnderlineText(true);
                tempPaint.setStyle(Paint.Style.FILL);
                tempPaint.setTextSize(f_fontHeight);
                printLength = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
                tempPaint.setUnderlineText(false);
                break;
            case 8:
                tempPaint.setStrikeThruText(true);
                tempPaint.setStyle(Paint.Style.FILL);
                tempPaint.setTextSize(f_fontHeight);
                printLength = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
                tempPaint.setStrikeThruText(false);
                break;
            default:
                return -1;
        }
        return printLength;
    }

    /* inherit */
    @Override
    public int drawText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle) {
        // Opens a page first if needed. Each style flag is switched on for one drawTextToCanvas
        // call and switched off again, so it does not leak into later items.
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        // A style value outside the listed cases skips drawing and returns 1.
        int result = 1;
        switch (fontStyle) {
            case 0:
                result = drawTextToCanvas(text, x, y, width, height, fontHeight);
                break;
            case 1:
                paint.setFakeBoldText(true);
                result = drawTextToCanvas(text, x, y, width, height, fontHeight);
                paint.setFakeBoldText(false);
                break;
            case 2:
                paint.setTextSkewX(-0.6f);
                result = drawTextToCanvas(text, x, y, width, height, fontHeight);
                paint.setTextSkewX(0);
                break;
            case 3:
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.6f);
                result = drawTextToCanvas(text, x, y, width, height, fontHeight);
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                break;
            case 4:
                paint.setUnderlineText(true);
                result = drawTextToCanvas(text, x, y, width, height, fontHeight);
                paint.setUnderlineText(false);
                break;
            case 8:
                paint.setStrikeThruText(true);
                result = drawTextToCanvas(text, x, y, width, height, fontHeight);
                paint.setStrikeThruText(false);
                break;
        }
        return result;
    }

    /* inherit */
    @Override
    public int drawText(String text, int x, int y, int fontHeight, int fontStyle) {
        // Zero width and height mean no box: the line width becomes Float.MAX_VALUE, so text wraps
        // only at newlines, and the bitmap is sized to the text.
        return drawText(text, x, y, 0, 0, fontHeight, fontStyle);
    }

    /* inherit */
    @Override
    public int drawText(String text, int x, int y, int fontHeight) {
        return drawText(text, x, y, fontHeight, 0);
    }

    /* inherit */
    @Override
    public int drawRichText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle) {
        // Rich text lets backslash plus r, b, i, s or u change the style in the middle of the
        // string. The fontStyle argument sets only the starting style, on a copy of the shared
        // paint.
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        Paint tempPaint = new Paint(paint);
        setPaintFontStyle(fontStyle, tempPaint);
        //参数合理性检测
        if (text == null || width < 0 || height < 0 || fontHeight < 0) {
            return 1;
        }
        // Blank or whitespace-only text is a successful no-op.
        if (text.trim() == null || text.trim().equalsIgnoreCase("")) {
            return 0;
        }
        // A zero font height falls back to the box height, and both being zero is an error.
        if (fontHeight <= 0) {
            if (height <= 0) {
                return 1;
            }
            fontHeight = height;
        }
        //单位转换
        float f_width = unitChange_OutDataIn(width);
        float f_height = unitChange_OutDataIn(height);
        float f_fontHeight = unitChange_OutDataIn(fontHeight);
        if (f_width < 0 || f_height < 0 || f_fontHeight < 0) {
            return 1;
        }
        if (f_fontHeight <= 0) {
            if (f_height <= 0) {
                return 1;
            }
            f_fontHeight = f_height;
        }
        //获取使内容以当前文本框的宽高合理显示时的宽和高
        float itemWidth = getItemWidth(f_width, f_height, orientation);
        float itemHeight = getItemHeight(f_width, f_height, orientation);
        if (itemWidth < 0 || itemHeight < 0) {
            return 1;
        }
        tempPaint.setStyle(Paint.Style.FILL);
        tempPaint.setTextSize(f_fontHeight);
        Paint stringListPaint = new Paint(tempPaint);
        // Wrapping keeps the markup pairs inside the line strings, so measuring and drawing can
        // reapply the style changes. A zero item width disables wrapping.
        List<String> list = getStringListWithChangeFontStyle(text, f_fontHeight, itemWidth > 0 ? itemWidth : Float.MAX_VALUE, stringListPaint);
        if (list == null || list.size() <= 0) {
            return 2;
        }
        //测量内容实际宽高
        float boxWidth = 0;
        float boxHeight = 0;
        Paint lineWidthPaint = new Paint(tempPaint);
        for (String string : list) {
            float curWidth = getLineTextWidthWithChangeFontStyle(string, lineWidthPaint);
            if (curWidth > boxWidth) {
                boxWidth = curWidth;
            }
        }
        // The widest line sets the bitmap width, clamped to the box, so lines that are too long
        // are clipped on the right.
        if (itemWidth > 0 && boxWidth > itemWidth) {
            boxWidth = itemWidth;
        }
        // With TEXTLINEDISTANCE at 0 this is lines times font height plus 0.1. For example, 3
        // lines at 24 px give 72.1, which is rounded up to a 73 px bitmap.
        boxHeight = (f_fontHeight + TEXTLINEDISTANCE) * list.size() - TEXTLINEDISTANCE + 0.1f;
        if (itemHeight > 0 && boxHeight > itemHeight) {
            boxHeight = itemHeight;
        }
        Bitmap textBitmap = getNewBitmap(Math.round((float) Math.ceil(boxWidth)), Math.round((float) Math.ceil(boxHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
        Canvas tempCanvas = new Canvas(textBitmap);
        float x_textBitmap = 0;
        float y_textBitamp = 0;
        // Because the remainder of a division by the line pitch is always smaller than the font
        // height while the spacing is 0, this adjustment is currently always 0. For example, a 50
        // px box at 24 px holds 2 lines and drops the third.
        int linesAdjust = boxHeight % (f_fontHeight + TEXTLINEDISTANCE) > f_fontHeight ? 1 : 0;
        int maxLines = (int) (boxHeight / (f_fontHeight + TEXTLINEDISTANCE) + linesAdjust);
        if (maxLines < 1) {
            maxLines = 1;
        }
        if (maxLines > list.size()) {
            maxLines = list.size();
        }
        float[] widths = new float[1];
        for (int i = 0; i < maxLines; ++i) {
            float x_adjust = 0;
            // Measuring applies style codes to the paint it is given, so every line is measured on
            // a throwaway copy.
            Paint lastLinePaint = new Paint(tempPaint);
            float lastTextWidth = getLineTextWidthWithChangeFontStyle(list.get(i), lastLinePaint);
            // Alignment 1 centres each line and 2 right-aligns it within the widest line; 0 and
            // any other value keep it flush left.
            switch (horizontalAlignment) {
                case 1:
                    x_adjust = (boxWidth - lastTextWidth) / 2;
                    break;
                case 2:
                    x_adjust = boxWidth - lastTextWidth;
                    break;
                default:
                    break;
            }
            if (x_adjust < 0) {
                x_adjust = 0;
            }
            String curLineStr = list.get(i);
            boolean lastIsFirstBackslash = false;
            float printOffset = 0;
            char lastChar = ' ';
            float lastWidth = 0;
            float lastTextSkewX = 0;
            Paint lastPaint = new Paint(tempPaint);
            // A lone backslash is swallowed. If a style letter follows, the style changes; any
            // other character after it is drawn normally, so a doubled backslash prints one
            // backslash.
            for (int t = 0; t < curLineStr.length(); ++t) {
                char buffer = curLineStr.charAt(t);
                if (buffer == '\\' && !lastIsFirstBackslash) {
                    lastIsFirstBackslash = true;
                    continue;
                }
                if (lastIsFirstBackslash) {
                    lastIsFirstBackslash = false;
                    if (isFontStyleChar(buffer)) {
                        // When regular style follows italic text, the last glyph's advance is
                        // replaced by its full ink width. This lets the upright text start after
                        // the slanted overhang instead of overlapping it.
                        if (lastTextSkewX < 0 && lastChar != ' ' && (buffer == 'r' || buffer == 'R')) {
                            Rect bounds = new Rect();
                            lastPaint.getTextBounds(lastChar + "", 0, 1, bounds);
                            printOffset -= lastWidth;
                            printOffset += bounds.width();
                            lastChar = ' ';
                        }
                        // tempPaint is shared across the line loop, so a style code carries over
                        // to the following lines until another code changes it.
                        changePaintFontStyle(buffer, tempPaint);
                        continue;
                    }
                }
                // Glyphs are drawn one at a time, placed by accumulated advances. The baseline is
                // the ascent below the line top plus one pitch per earlier line.
                tempCanvas.drawText(buffer + "", x_textBitmap + x_adjust + printOffset, y_textBitamp - tempPaint.getFontMetrics().ascent +
                        (f_fontHeight + TEXTLINEDISTANCE) * i, tempPaint);
                widths[0] = 0f;
                String charStr = String.valueOf(buffer);
                tempPaint.getTextWidths(charStr, widths);
                lastWidth = widths[0];
                printOffset += lastWidth;
                lastChar = buffer;
                lastTextSkewX = tempPaint.getTextSkewX();
                // Keeps a snapshot of the paint used for this glyph, so a later 'r' can measure
                // the glyph's ink bounds in its own style.
                lastPaint = new Paint(tempPaint);
            }
        }
        // Rotation and alignment inside the caller's box are applied when the finished text bitmap
        // is placed on the page.
        drawToCanvas(textBitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, tempPaint);
        return 0;
    }

    /* inherit */
    @Override
    public int draw1DBarcode(String content, int type, int x, int y, int width, int height, int textHeight) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        //参数合理性检测
        if (content == null || width <= 0 || height <= 0 || textHeight < 0) {
            return 1;
        }
        content = content.trim();
        if (content == null) {
            return 1;
        }
        // Empty content becomes a single space so the encoder still gets input.
        if (content.length() <= 0 || content.equalsIgnoreCase("")) {
            content = " ";
        }
        //单位转换
        float f_width = unitChange_OutDataIn(width);
        float f_height = unitChange_OutDataIn(height);
        float f_textHeight = unitChange_OutDataIn(textHeight);
        //获取使内容以当前文本框的宽高合理显示时的宽和高
        float itemWidth = getItemWidth(f_width, f_height, orientation);
        float itemHeight = getItemHeight(f_width, f_height, orientation);
        // The caption must leave some height for the bars; otherwise the call fails with 1.
        if (itemHeight <= f_textHeight) {
            return 1;
        }
        EncodeHelper helper = new EncodeHelper(content);
        helper.setBarcodeFormat(type);
        helper.setBackgroundColor(true);
        // The bars get the item height minus the caption. For example, at 203 dpi in 0.01 mm, a
        // height of 1000 (79.92 px) with a 300 caption (23.98 px) leaves bars 56 px tall.
        Bitmap bitmap1DBarcode = helper.encodeAsBitmap(Math.round((float)Math.ceil(itemWidth)), Math.round((float)Math.ceil(itemHeight - f_textHeight)));
        if (bitmap1DBarcode == null) {
            return 2;
        }
        // Passing the caption height makes drawToCanvas reserve that strip beside the bars and
        // return its pixel rectangle as x, y, width and height.
        float[] textDrawPoint = drawToCanvas(bitmap1DBarcode, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_textHeight, f_width, f_height, paint);
        if (textDrawPoint == null || textDrawPoint.length < 4) {
            return 2;
        }
        ret = 0;
        if (textHeight > 0) {
            // Unless alignment value 3 was set earlier, the caption is centred both ways inside
            // its strip, and the caller's alignment is restored afterwards.
            int preHorizontalAlignment = horizontalAlignment;
            int preVerticalAlignment = verticalAlignment;
            if (sameAs1DBarcode == false) {
                setItemHorizontalAlignment(1);
                setItemVerticalAlignment(1);
            }
            // The pixel rectangle goes back to outer units because drawTextToCanvas converts
            // again. The caption uses the same item orientation, so it turns with the bars.
            ret = drawTextToCanvas(content, unitChange_IndataOut(textDrawPoint[0]), unitChange_IndataOut(textDrawPoint[1]), unitChange_IndataOut(textDrawPoint[2]),
                    unitChange_IndataOut(textDrawPoint[3]), textHeight);
            setItemHorizontalAlignment(preHorizontalAlignment);
            setItemVerticalAlignment(preVerticalAlignment);
        }
        return ret;
    }

    /* inherit */
    @Override
    public int draw1DBarcode(String content, int x, int y, int width, int height) {
        // Uses barcode type 60 and a caption 3 mm tall, taken from the current
        // pixels-per-millimetre and converted to the caller's unit.
        return draw1DBarcode(content, 60,
                x, y, width, height, unitChange_IndataOut(3.0f * pixelsPerMM));
    }

    /* inherit */
    @Override
    public int draw2DQRCode(String content, int x, int y, int width, int height) {
        // Both 2D entry points open the page here, and draw2DCode repeats the check as a no-op.
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        return draw2DCode(content, x, y, width, height, BarcodeType2D.QR_CODE);
    }

    /* inherit */
    @Override
    public int draw2DQRCode(String content, int x, int y, int width) {
        // A single size gives a square symbol.
        return draw2DQRCode(content, x, y, width, width);
    }

    /* inherit */
    @Override
    public int draw2DPdf417(String content, int x, int y, int width, int height) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        return draw2DCode(content, x, y, width, height, BarcodeType2D.PDF_417);
    }

    /* inherit */
    @Override
    public int drawRectangle(int x, int y, int width, int height, int lineWidth) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        // Shapes reject negative sizes and line widths with 1 before touching the canvas.
        if (lineWidth < 0 || width < 0 || height < 0) {
            return 1;
        }
        // The stroke style and width stay on the shared paint after the call; STROKE is also the
        // state the fill methods restore.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));
        // The offsets are computed in outer units before conversion. With pen alignment 1 and a
        // line width of 20, the path runs from x+10 to x+width-10, so the centred stroke fills
        // exactly x to x+width. With alignment 0 the path runs from x to x+width-20, so the stroke
        // reaches from x-10 to x+width-10.
        int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
        int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);
        canvas.drawRect(unitChange_OutDataIn(x + offsetLT), unitChange_OutDataIn(y + offsetLT), unitChange_OutDataIn(x + width + offsetRB),
                unitChange_OutDataIn(y + height + offsetRB), paint);
        return 0;
    }

    /* inherit */
    @Override
    public int drawFillRectangle(int x, int y, int width, int height) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        if (width < 0 || height < 0) {
            return 1;
        }
        // Filling switches the shared paint to FILL only for this rectangle and puts STROKE back
        // afterwards.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(unitChange_OutDataIn(x), unitChange_OutDataIn(y), unitChange_OutDataIn(width + x),
                unitChange_OutDataIn(height + y), paint);
        paint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    /* inherit */
    @Override
    public int drawRoundRectangle(int x, int y, int width, int height, int cornerWidth, int cornerHeight, int lineWidth) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        if (lineWidth < 0 || width < 0 || height < 0 || cornerWidth < 0 || cornerHeight < 0) {
            return 1;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));
        int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
        int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);
        RectF rect = new RectF(unitChange_OutDataIn(x + offsetLT), unitChange_OutDataIn(y + offsetLT), unitChange_OutDataIn(width + x + offsetRB),
                unitChange_OutDataIn(height + y + offsetRB));
        // Corner radii are converted like any other length, so under scaleUnit 1 they are in
        // hundredths of a millimetre.
        canvas.drawRoundRect(rect, unitChange_OutDataIn(cornerWidth), unitChange_OutDataIn(cornerHeight), paint);
        return 0;
    }

    /* inherit */
    @Override
    public int drawRoundRectangle(int x, int y, int width, int height, int cornerWidth, int lineWidth) {
        // Uses the same radius for both axes, giving circular corners.
        return drawRoundRectangle(x, y, width, height, cornerWidth, cornerWidth, lineWidth);
    }

    /* inherit */
    @Override
    public int drawFillRoundRectangle(int x, int y, int width, int height, int cornerWidth, int cornerHeight) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        if (width < 0 || height < 0 || cornerWidth < 0 || cornerHeight < 0) {
            return 1;
        }
        // Filled shapes take no pen offset; the edges sit exactly on the given box.
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(unitChange_OutDataIn(x), unitChange_OutDataIn(y), unitChange_OutDataIn(width + x), unitChange_OutDataIn(height + y));
        canvas.drawRoundRect(rect, unitChange_OutDataIn(cornerWidth), unitChange_OutDataIn(cornerHeight), paint);
        paint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    /* inherit */
    @Override
    public int drawFillRoundRectangle(int x, int y, int width, int height, int cornerWidth) {
        return drawFillRoundRectangle(x, y, width, height, cornerWidth, cornerWidth);
    }

    /* inherit */
    @Override
    public int drawEllipse(int x, int y, int width, int height, int lineWidth) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        if (lineWidth < 0 || width < 0 || height < 0) {
            return 1;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));
        int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
        int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);
        // The oval is inscribed in the same pen-adjusted box as drawRectangle.
        canvas.drawOval(new RectF(unitChange_OutDataIn(x + offsetLT), unitChange_OutDataIn(y + offsetLT), unitChange_OutDataIn(x + width + offsetRB),
                unitChange_OutDataIn(y + height + offsetRB)), paint);
        return 0;
    }

    /* inherit */
    @Override
    public int drawEllipse(int x, int y, int width, int lineWidth) {
        // Equal width and height draw a circle.
        return drawEllipse(x, y, width, width, lineWidth);
    }

    /* inherit */
    @Override
    public int drawFillEllipse(int x, int y, int width, int height) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        if (width < 0 || height < 0) {
            return 1;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(new RectF(unitChange_OutDataIn(x), unitChange_OutDataIn(y), unitChange_OutDataIn(x + width), unitChange_OutDataIn(y + height)),
                paint);
        paint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    /* inherit */
    @Override
    public int drawFillEllipse(int x, int y, int width) {
        return drawFillEllipse(x, y, width, width);
    }

    /* inherit */
    @Override
    public int drawLine(int x1, int y1, int x2, int y2, int lineWidth) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        if (lineWidth < 0) {
            return 1;
        }
        // All values are converted to pixels here, and drawLineToCanvas then applies the pen
        // alignment.
        return drawLineToCanvas(unitChange_OutDataIn(x1), unitChange_OutDataIn(y1), unitChange_OutDataIn(x2), unitChange_OutDataIn(y2), unitChange_OutDataIn(lineWidth));
    }

    /* inherit */
    @Override
    public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int[] dashLen, int dashCount) {
        float xStart = 0;
        float yStart = 0;
        float xEnd = 0;
        float yEnd = 0;
        boolean isPrint = true;
        int drawLineRet = 2;

        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        // The pattern needs at least one entry, a positive count and a line width that is not
        // negative.
        if (dashLen == null || dashLen.length <= 0 || dashCount <= 0 || lineWidth < 0) {
            return 1;
        }
        float f_lineWidth = unitChange_OutDataIn(lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(f_lineWidth);
        //改为由左起始点开始连线
        if (x1 < x2) {
            xStart = unitChange_OutDataIn(x1);
            yStart = unitChange_OutDataIn(y1);
            xEnd = unitChange_OutDataIn(x2);
            yEnd = unitChange_OutDataIn(y2);
        } else {
            xStart = unitChange_OutDataIn(x2);
            yStart = unitChange_OutDataIn(y2);
            xEnd = unitChange_OutDataIn(x1);
            yEnd = unitChange_OutDataIn(y1);
        }
        // The total pixel length bounds how far the repeated pattern is laid out.
        double lineLen = Math.sqrt(Math.pow(xStart - xEnd, 2) + Math.pow(yStart - yEnd, 2));
        List<Float> list = getDashLineList(dashLen, dashCount, lineLen);
        //画线
        if (list == null || list.size() <= 0) {
            return 1;
        }
        // The slope uses canvas y, which points down. A vertical line gives positive or negative
        // infinity, depending on which endpoint is lower.
        double k = getSlope(xStart, yStart, xEnd, yEnd);
        float[] linePoint = {xStart, yStart, 0, 0};
        // Segments alternate between dash and gap, starting with a dash. Each dash goes through
        // drawLineToCanvas, so pen alignment shifts every dash.
        for (Float line : list) {
            getDashLineNextPoint(linePoint, line, k, f_lineWidth);
            if (isPrint) {
                drawLineRet = drawLineToCanvas(linePoint[0], linePoint[1], linePoint[2], linePoint[3], f_lineWidth);
                if (drawLineRet != 0) {
                    return drawLineRet;
                }
            }
            isPrint = !isPrint;
            // Each segment starts where the previous one ended, so gaps advance the position
            // without drawing.
            linePoint[0] = linePoint[2];
            linePoint[1] = linePoint[3];
        }
        return 0;
    }

    /* inherit */
    @Override
    public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dashLen1, int dashLen2) {
        // A two-entry pattern: dash length, then gap length.
        return drawDashLine(x1, y1, x2, y2, lineWidth, new int[] {dashLen1, dashLen2}, 2);
    }

    /* inherit */
    @Override
    public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dashLen1, int dashLen2
            , int dashLen3, int dashLen4) {
        // Four entries: dash, gap, dash, gap.
        return drawDashLine(x1, y1, x2, y2, lineWidth, new int[] {dashLen1, dashLen2, dashLen3, dashLen4}, 4);
    }

    @Override
    public int drawImage(String bmpFilePath, int x, int y, int width, int height, int threshold) {
        // Codes here: 1 for a null path, 7 when the file is missing or not a regular file, 2 for
        // any other exception; otherwise the result of drawBitmap.
        if(bmpFilePath ==null)
            return 1;

        FileInputStream fis = null;
        try{
            File f = new File(bmpFilePath);
            if(!f.exists() || !f.isFile()) {
                return 7;
            }
            fis = new FileInputStream(f);
            int res = drawBitmap(fis,x,y,width,height,threshold);
            return res;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
            return 7;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            // The stream is closed only after drawBitmap has fully decoded it.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fis = null;
            }
        }

    }

    @Override
    public int drawImage(String bmpFilePath, int x, int y, int width, int height) {
        // The default threshold of 192 turns the image into pure black and white.
        return drawImage(bmpFilePath, x,  y,  width,  height,
                192);
    }

    @Override
    public int drawImage(String bmpFilePath, int x, int y) {
        // A zero size means the image keeps its own pixel size.
        return drawImage(bmpFilePath, x,  y, 0, 0);
    }

    /* inherit */
    @Override
    public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int threshold) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        // Threshold ranges from 0 to 257. 257 draws the colours unchanged, 256 draws grey shades,
        // and lower values turn the image into black and white.
        if (bitmap == null || width < 0 || height < 0 || threshold > 257 || threshold < 0) {
            return 1;
        }
        //单位转换
        float f_width = unitChange_OutDataIn(width);
        float f_height = unitChange_OutDataIn(height);
        if (f_width < 0 || f_height < 0) {
            return 1;
        }
        //获取使内容以当前文本框的宽高合理显示时的宽和高
        float itemWidth = getItemWidth(f_width, f_height, orientation);
        float itemHeight = getItemHeight(f_width, f_height, orientation);
        if (itemWidth < 0 || itemHeight < 0) {
            return 1;
        }
        // A zero size on either axis falls back to the bitmap's own pixel size on that axis.
        if (itemWidth <= 0) {
            itemWidth = bitmap.getWidth();
        }
        if (itemHeight <= 0) {
            itemHeight = bitmap.getHeight();
        }
        // Scaling uses the item size, already swapped for 90 and 270 degrees, and no filtering, so
        // pixel edges stay hard.
        Bitmap resBmp = Bitmap.createScaledBitmap(bitmap, Math.round((float)Math.ceil(itemWidth)), Math.round((float)Math.ceil(itemHeight)), false);
        if (null == resBmp || resBmp.getWidth() <= 0 || resBmp.getHeight() <= 0) {
            return 2;
        }
        if (threshold == 257) {
            drawToCanvas(resBmp, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);
        } else if (threshold == 256) {
            // Saturation 0 removes colour. The grey result goes into an RGB_565 bitmap, which has
            // no alpha channel.
            Paint paint_gray = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
            paint_gray.setColorFilter(colorMatrixFilter);
            Bitmap tempBmp = Bitmap.createBitmap(resBmp.getWidth(), resBmp.getHeight(), Bitmap.Config.RGB_565);
            Canvas tempCanvas = new Canvas(tempBmp);
            tempCanvas.drawBitmap(resBmp, 0, 0, paint_gray);
            drawToCanvas(tempBmp, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);
        } else {
            // For example, with threshold 192 a grey pixel of 200 turns white and one of 180 turns
            // black.
            Bitmap grayBmp = toBlackWhiteBmp(resBmp, threshold);
            if (grayBmp == null) {
                return 2;
            }
            drawToCanvas(grayBmp, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);
        }
        return 0;
    }

    /* inherit */
    @Override
    public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        return drawBitmap(bitmap, x, y, width, height, 192);
    }

    /* inherit */
    @Override
    public int drawBitmap(Bitmap bitmap, int x, int y) {
        return drawBitmap(bitmap, x, y, 0, 0);
    }

    /* inherit */
    @Override
    public int drawBitmap(InputStream is, int x, int y, int width, int height, int threshold) {
        if (is == null) {
            return 1;
        }
        // A stream that cannot be decoded yields a null bitmap, which drawBitmap reports as 1.
        return drawBitmap(BitmapFactory.decodeStream(is), x, y, width, height, threshold);
    }

    /* inherit */
    @Override
    public int drawBitmap(InputStream is, int x, int y, int width, int height) {
        return drawBitmap(is, x, y, width, height, 192);
    }

    /* inherit */
    @Override
    public int drawBitmap(InputStream is, int x, int y) {
        return drawBitmap(is, x, y, 0, 0);
    }

    /**
     * Returns null on any failure, including a missing file or a font that fails to load, so
     * getPaint can try the next candidate.
     */
    private static Typeface getTypeface(String fontFile) {
        fontFile = DzAssets.getClonedFile(fontFile, 5601);
        if (fontFile != null) {
            try {
                return Typeface.createFromFile(fontFile);
            } catch (Throwable e) {
                // ignored
            }
        }
        return null;
    }

    /**
     * Tries two font files and falls back to the system default typeface. The returned paint is
     * anti-aliased, black and in STROKE style, the baseline that the fill paths restore.
     */
    private Paint getPaint() {
        Paint paint = new Paint();
        Typeface font = getTypeface("黑体.ttf");

        if (font == null)font = getTypeface("SIMHEI.ttf");
            if (font == null) {
                font = Typeface.DEFAULT;
            }
            paint.setTypeface(font);

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    /**
     * Extra spacing between text lines in pixels. The line-count and box-height formulas include
     * it.
     */
    private static final float TEXTLINEDISTANCE = 0;
    /**
     * Page bitmaps in creation order; null whenever no job is active.
     */
    private LinkedList<Bitmap> bmpList = null;
    /**
     * True once getJobPages has given the bitmaps away. From then on they belong to the caller and
     * are not recycled.
     */
    private boolean bmpListGot = false;
    /**
     * Tells endPage whether to keep the job open (explicit startJob) or to end it (implicit
     * start).
     */
    private boolean userCallStartJob = false;
    private boolean pageHasStarted = false;
    private boolean jobHasStarted = false;
    private Canvas canvas = null;
    private Paint paint = null;
    /**
     * Page orientation as given to initJob, either a quarter-turn index or degrees; rotateBmpList
     * accepts both forms.
     */
    private int initOrientation = 0;
    /**
     * 1 means hundredths of a millimetre, 0 means pixels; it decides both unit conversions.
     */
    private int scaleUnit = 1;
    private float gapLen = 0.0f;
    private String jobName = null;
    private int bmpDPI = 203;
    /**
     * 203 dpi divided by 25.4; recomputed from the dpi in initJob.
     */
    private float pixelsPerMM = 7.992126f;
    /**
     * Page size in pixels after conversion. The defaults apply only to an implicit job started
     * before any startJob.
     */
    private float labelHeight = 800.0f;
    private float labelWidth = 800.0f;
    private int backgroundColor = 0;
    /**
     * Item rotation in degrees (0, 90, 180 or 270) used by drawToCanvas and the alignment helpers;
     * separate from the page rotation.
     */
    private int orientation = 0;
    private int horizontalAlignment = 0;
    private int verticalAlignment = 0;
    /**
     * 1 keeps outlines inside the given box; 0 draws them on the given coordinates.
     */
    private int penAlignment = 1;
    private boolean sameAs1DBarcode = false;

    /**
     * 初始化排版器
     * @param labelWidth 标签纸宽
     * @param labelHeight 标签纸高
     * @param gapHeight 标签纸间隙
     * @param orientation 排版器旋转方向
     * @param scaleUnit 标签单位 1为0.01mm,0为像素
     * @param jobName 任务名称
     * @param bmpDPI 图片分辨率
     */
    private int initJob(int labelWidth, int labelHeight, int gapHeight, int orientation, int scaleUnit, String jobName, int bmpDPI) {
        // Both orientation forms are accepted. An invalid orientation, size, dpi or unit returns 1
        // and leaves the previous job untouched.
        switch (orientation) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 90:
            case 180:
            case 270:
                if (labelWidth <= 0 || labelHeight <= 0 || gapHeight < 0 || bmpDPI <= 0) {
                    return 1;
                }
                if (scaleUnit != 1 && scaleUnit != 0) {
                    return 1;
                }
                // Starting a job discards the previous one; its pages are recycled unless they
                // were handed out.
                clearJobData();
                // scaleUnit and pixelsPerMM have to be stored before the conversions below,
                // because unitChange_OutDataIn reads them.
                this.scaleUnit = scaleUnit;
                this.bmpDPI = bmpDPI;
                // For example, 203 dpi gives 7.992126 px per mm, so a width of 5000 (50 mm)
                // becomes about 399.6 px.
                this.pixelsPerMM = this.bmpDPI / 25.4f;
                this.labelHeight = unitChange_OutDataIn(labelHeight);
                this.labelWidth = unitChange_OutDataIn(labelWidth);
                this.initOrientation = orientation;
                this.jobName = jobName;
                // The canvas has no bitmap yet; startPage attaches one per page.
                canvas = new Canvas();
                paint = getPaint();
                bmpList = new LinkedList<Bitmap>();
                this.gapLen = unitChange_OutDataIn(gapHeight);
                jobHasStarted = true;
                return 0;
            default:
                break;
        }
        return 1;
    }

    /**
     * Frees the previous job's pages only if the caller never took them. Recycling shared bitmaps
     * would break the caller's copies.
     */
    private void clearJobData() {
        if (bmpList != null) {
            if (!bmpListGot) {
                for (Bitmap bmp : bmpList) {
                    bmp.recycle();
                }
            }
            bmpList = null;
        }
        // Does not touch userCallStartJob; startJob sets it after initJob, and clearJob clears it.
        bmpListGot = false;
        canvas = null;
        paint = null;
        pageHasStarted = false;
        jobHasStarted = false;
    }

    /**
     * 清除任务
     */
    private void clearJob() {
        clearJobData();
        // Also forgets the explicit start, so endPage goes back to ending the whole job.
        userCallStartJob = false;
    }

    /**
     * 创建Bitmap，并用指定的颜色初始化
     *
     * @param width        欲生成的Bitmap的宽
     * @param height       欲生成的Bitmap的高
     * @param configs      Bitmap格式
     * @param initalColor  指定的Bitmap初始化颜色
     */
    private static Bitmap getNewBitmap(int width, int height, Bitmap.Config configs, int initalColor) {
        Bitmap bmp = null;
        int bmpWidth = width;
        int bmpHeight = height;
        // createBitmap rejects a width or height below 1. The text paths round sizes up and add
        // 0.1 to the height, so the height is at least 1.
        bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, configs);
        Canvas tempCanvas = new Canvas(bmp);
        tempCanvas.drawColor(initalColor);
        return bmp;
    }

    /**
     * For 90 and 270 degrees the content is drawn on its own axes and rotated later, so the box's
     * height becomes the content's width. Any other value keeps the box as given.
     */
    private static float getItemWidth(float width, float height, int orientation) {
        switch (orientation) {
            case 90:
            case 270:
                return height;
            case 0:
            case 180:
            default:
                return width;
        }
    }

    private static float getItemHeight(float width, float height, int orientation) {
        switch (orientation) {
            case 90:
            case 270:
                return width;
            case 0:
            case 180:
            default:
                return height;
        }
    }

    /**
     * The same placement with no caption strip reserved.
     */
    private void drawToCanvas(Bitmap bitmap, float left, float top, float areaWidth, float areaHeight, Paint paint) {
        drawToCanvas(bitmap, left, top, 0, areaWidth, areaHeight, paint);
    }

    /**
     * Rotates the bitmap by the item orientation, aligns it inside the area and draws it on the
     * page. The returned rectangle is where a caption fits: x, y, width and height in pixels. A
     * null bitmap just echoes the input area.
     */
    private float[] drawToCanvas(Bitmap bitmap, float left, float top, float textHeight, float areaWidth, float areaHeight, Paint paint) {
        float[] textDrawPoint = new float[4];
        if (bitmap == null) {
            textDrawPoint[0] = left;
            textDrawPoint[1] = top;
            textDrawPoint[2] = areaWidth;
            textDrawPoint[3] = areaHeight;
            return textDrawPoint;
        }
        float leftPosition = left;
        float topPosition = top;
        // A zero area makes alignment act around the given point. For example, centring a 100 px
        // bitmap in a 0 px area gives an offset of -50, centring it on x.
        float drawWidth = areaWidth > 0 ? areaWidth : 0;
        float drawHeight = areaHeight > 0 ? areaHeight : 0;
        float widthAdjust = 0;
        float heightAdjust = textHeight > 0 ? textHeight : 0;
        Bitmap drawBmp = null;
        float tempAdjust = 0;
        switch (orientation) {
            case 0:
            default:
                // Upright case: the caption strip sits below the bitmap, and the bitmap plus strip
                // are aligned as one block.
                drawBmp = adjustBitmapRotation(bitmap, 0);
                leftPosition += getHorizontalAlignmentXaxis(drawBmp.getWidth() + widthAdjust, drawWidth);
                topPosition += getVerticalAlignmentYaxis(drawBmp.getHeight() + heightAdjust, drawHeight);
                canvas.drawBitmap(drawBmp, leftPosition, topPosition, paint);
                textDrawPoint[0] = Math.min(leftPosition, left);
                textDrawPoint[1] = topPosition + drawBmp.getHeight();
                textDrawPoint[2] = Math.max(drawBmp.getWidth(), drawWidth);
                textDrawPoint[3] = heightAdjust;
                break;
            // At 90 degrees the caption strip moves to the horizontal axis. The vertical alignment
            // helper works on x and the horizontal one on y, because the item's axes turned with
            // it. The bitmap is shifted right by the strip, which stays on its left.
            case 90:
                tempAdjust = widthAdjust;
                widthAdjust = heightAdjust;
                heightAdjust = tempAdjust;
                drawBmp = adjustBitmapRotation(bitmap, 90);
                leftPosition += getVerticalAlignmentYaxis(drawBmp.getWidth() + widthAdjust, drawWidth);
                topPosition += getHorizontalAlignmentXaxis(drawBmp.getHeight() + heightAdjust, drawHeight);
                canvas.drawBitmap(drawBmp, leftPosition + widthAdjust, topPosition, paint);
                textDrawPoint[0] = leftPosition;
                textDrawPoint[1] = Math.min(topPosition, top);
                textDrawPoint[2] = widthAdjust;
                textDrawPoint[3] = Math.max(drawBmp.getHeight(), drawHeight);
                break;
            // At 180 degrees the strip is reserved above the bitmap, which reads as below once the
            // item is upside down.
            case 180:
                drawBmp = adjustBitmapRotation(bitmap, 180);
                leftPosition += getHorizontalAlignmentXaxis(drawBmp.getWidth() + widthAdjust, drawWidth);
                topPosition += getVerticalAlignmentYaxis(drawBmp.getHeight() + heightAdjust, drawHeight);
                canvas.drawBitmap(drawBmp, leftPosition, topPosition + heightAdjust, paint);
                textDrawPoint[0] = Math.min(leftPosition, left);
                textDrawPoint[1] = topPosition;
                textDrawPoint[2] = Math.max(drawBmp.getWidth(), drawWidth);
                textDrawPoint[3] = heightAdjust;
                break;
            // At 270 degrees the strip lies to the right of the rotated bitmap.
            case 270:
                tempAdjust = widthAdjust;
                widthAdjust = heightAdjust;
                heightAdjust = tempAdjust;
                drawBmp = adjustBitmapRotation(bitmap, -90);
                leftPosition += getVerticalAlignmentYaxis(drawBmp.getWidth() + widthAdjust, drawWidth);
                topPosition += getHorizontalAlignmentXaxis(drawBmp.getHeight() + heightAdjust, drawHeight);
                canvas.drawBitmap(drawBmp, leftPosition, topPosition, paint);
                textDrawPoint[0] = leftPosition + drawBmp.getWidth();
                textDrawPoint[1] = Math.min(topPosition, top);
                textDrawPoint[2] = widthAdjust;
                textDrawPoint[3] = Math.max(drawBmp.getHeight(), drawHeight);
                break;
        }
        return textDrawPoint;
    }

    /**
     * Turns every page by the job orientation. Orientation 0, and any value not listed, leaves the
     * pages as drawn.
     */
    private void rotateBmpList() {
        if (bmpList == null) {
            return;
        }
        int degree = 0;
        switch (initOrientation) {
            case 1:
            case 90:
                degree = 90;
                break;
            case 2:
            case 180:
                degree = 180;
                break;
            case 3:
            case 270:
                degree = -90;
                break;
            default:
                return;
        }
        for (int i = 0; i < bmpList.size(); i++) {
            if (bmpList.get(i) != null) {
                Matrix matrix = new Matrix();
                // Rotating about the centre; the createBitmap call below also swaps width and
                // height for quarter turns.
                matrix.setRotate(degree, bmpList.get(i).getWidth() / 2.0f, bmpList.get(i).getHeight() / 2.0f);
                try {
                    // If memory runs out, that page stays unrotated and no error is reported.
                    Bitmap temp = Bitmap.createBitmap(bmpList.get(i), 0, 0, bmpList.get(i).getWidth(), bmpList.get(i).getHeight(), matrix, true);
                    bmpList.set(i, temp);
                } catch (OutOfMemoryError e) {
                }
            }
        }
    }

    /**
     * Returns 0 when a page is open; otherwise startPage opens a page, and a job if needed, or
     * returns its error.
     */
    private int startPageCheck() {
        if (bmpList != null && bmpList.size() > 0 && pageHasStarted) {
            return 0;
        } else {
            return startPage();
        }
    }

    /**
     * 绘制文本
     * @param text 文本
     * @param x x坐标
     * @param y y坐标
     * @param width 宽度
     * @param height 高度
     * @param fontHeight 字体高度
     * @return 返回错误码
     */
    private int drawTextToCanvas(String text, int x, int y, int width, int height, int fontHeight) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        //参数合理性检测
        if (text == null || width < 0 || height < 0 || fontHeight < 0) {
            return 1;
        }
        if (text.trim() == null || text.trim().equalsIgnoreCase("")) {
            return 0;
        }
        if (fontHeight <= 0) {
            if (height <= 0) {
                return 1;
            }
            fontHeight = height;
        }
        //单位转换
        float f_width = unitChange_OutDataIn(width);
        float f_height = unitChange_OutDataIn(height);
        float f_fontHeight = unitChange_OutDataIn(fontHeight);
        if (f_width < 0 || f_height < 0 || f_fontHeight < 0) {
            return 1;
        }
        if (f_fontHeight <= 0) {
            if (f_height <= 0) {
                return 1;
            }
            f_fontHeight = f_height;
        }
        //获取使内容以当前文本框的宽高合理显示时的宽和高
        float itemWidth = getItemWidth(f_width, f_height, orientation);
        float itemHeight = getItemHeight(f_width, f_height, orientation);
        if (itemWidth < 0 || itemHeight < 0) {
            return 1;
        }
        // The shared paint is switched to FILL for the glyphs and set back to STROKE once the
        // bitmap is placed.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(f_fontHeight);
        // Plain text is wrapped without interpreting backslashes, unlike the rich-text path.
        List<String> list = getStringList(text, f_fontHeight, itemWidth > 0 ? itemWidth : Float.MAX_VALUE, paint);
        if (list == null || list.size() <= 0) {
            return 2;
        }
        //测量内容实际宽高
        float boxWidth = 0;
        float boxHeight = 0;
        for (String string : list) {
            float curWidth = getLineTextWidth(string, paint);
            if (curWidth > boxWidth) {
                boxWidth = curWidth;
            }
        }
        // The box is sized the same way as in drawRichText: widest line clamped to the box width,
        // and lines times font height plus 0.1.
        if (itemWidth > 0 && boxWidth > itemWidth) {
            boxWidth = itemWidth;
        }
        boxHeight = (f_fontHeight + TEXTLINEDISTANCE) * list.size() - TEXTLINEDISTANCE + 0.1f;
        if (itemHeight > 0 && boxHeight > itemHeight) {
            boxHeight = itemHeight;
        }
        Bitmap textBitmap = getNewBitmap(Math.round((float)Math.ceil(boxWidth)), Math.round((float)Math.ceil(boxHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
        Canvas tempCanvas = new Canvas(textBitmap);
        float x_textBitmap = 0;
        float y_textBitamp = 0;
        // Same line-fit rule as drawRichText: only whole lines that fit the box height are drawn.
        int linesAdjust = boxHeight % (f_fontHeight + TEXTLINEDISTANCE) > f_fontHeight ? 1 : 0;
        int maxLines = (int) (boxHeight / (f_fontHeight + TEXTLINEDISTANCE) + linesAdjust);
        if (maxLines < 1) {
            maxLines = 1;
        }
        if (maxLines > list.size()) {
            maxLines = list.size();
        }
        for (int i = 0; i < maxLines; ++i) {
            float x_adjust = 0;
            float lastTextWidth = getLineTextWidth(list.get(i), paint);
            switch (horizontalAlignment) {
                case 1:
                    x_adjust = (boxWidth - lastTextWidth) / 2;
                    break;
                case 2:
                    x_adjust = boxWidth - lastTextWidth;
                    break;
                default:
                    break;
            }
            if (x_adjust < 0) {
                x_adjust = 0;
            }
            // Each line is drawn in one call, shifted by its alignment offset inside the widest
            // line.
            tempCanvas.drawText(list.get(i), x_textBitmap + x_adjust, y_textBitamp - paint.getFontMetrics().ascent +
                    (f_fontHeight + TEXTLINEDISTANCE) * i, paint);
        }
        drawToCanvas(textBitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);
        paint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    /**
     * 获取一行字的宽度
     * @param text 文本内容
     * @param paint 画笔
     * @return 返回文本内容的总宽度
     */
    private static float getLineTextWidth(String text, Paint paint) {
        // Sums per-character advances. A last character that is not a space, drawn in italic,
        // counts its ink width plus 1 instead. For example, a slanted final glyph with a 10 px
        // advance but 14 px of ink counts as 15, so its overhang is not clipped.
        float len = 0.0f;
        if (text == null) {
            return len;
        }
        for (int i = 0; i < text.length(); i++) {
            char buffer = text.charAt(i);
            if (i >= text.length() - 1 && paint.getTextSkewX() < 0 && buffer != ' ')
            {
                Rect bounds = new Rect();
                paint.getTextBounds(buffer + "", 0, 1, bounds);
                len += bounds.width() + 1;
            } else {
                float[] widths = new float[1];
                widths[0] = 0f;
                String charStr = String.valueOf(buffer);
                paint.getTextWidths(charStr, widths);
                len += widths[0];
            }
        }
        return len;
    }

    /**
     * 获取一行字的宽度(有富文本)
     * @param text 文本内容
     * @param paint 画笔
     * @return 返回文本内容的总宽度
     */
    private static float getLineTextWidthWithChangeFontStyle(String text, Paint paint) {
        // Follows the same markup rules as the drawing loop: skips a backslash, applies a style
        // letter that follows it, and counts the other characters. The paint passed in is modified
        // by style codes, so callers pass copies.
        float len = 0.0f;
        if (text == null) {
            return len;
        }
        boolean lastIsFirstBackslash = false;
        char lastChar = ' ';
        float lastWidth = 0;
        float lastTextSkewX = 0;
        Paint lastPaint = new Paint(paint);
        for (int i = 0; i < text.length(); i++) {
            char buffer = text.charAt(i);
            if (buffer == '\\' && !lastIsFirstBackslash) {
                lastIsFirstBackslash = true;
                continue;
            }
            if (lastIsFirstBackslash) {
                lastIsFirstBackslash = false;
                if (isFontStyleChar(buffer)) {
                    // Switching to regular after italic replaces the last advance with the glyph's
                    // ink width, matching the drawing loop's offset fix.
                    if (lastTextSkewX < 0 && lastChar != ' ' && (buffer == 'r' || buffer == 'R')) {
                        Rect bounds = new Rect();
                        lastPaint.getTextBounds(lastChar + "", 0, 1, bounds);
                        len -= lastWidth;
                        len += bounds.width();
                        lastChar = ' ';
                    }
                    changePaintFontStyle(buffer, paint);
                    continue;
                }
            }
            float[] widths = new float[1];
            widths[0] = 0f;
            String charStr = String.valueOf(buffer);
            paint.getTextWidths(charStr, widths);
            lastWidth = widths[0];
            len += lastWidth;
            lastChar = buffer;
            lastTextSkewX = paint.getTextSkewX();
            lastPaint = new Paint(paint);
        }
        // An italic glyph that ends the line adds its overhang plus 1 pixel, matching
        // getLineTextWidth.
        if (lastTextSkewX < 0 && lastChar != ' ') {
            Rect bounds = new Rect();
            paint.getTextBounds(lastChar + "", 0, 1, bounds);
            len -= lastWidth;
            len += bounds.width() + 1;
        }
        return len;
    }

    /**
     * Resets all four flags and then sets the ones the code selects, so the result does not depend
     * on the paint's earlier state. Unknown codes give regular text, whereas drawText rejects
     * them.
     */
    private static void setPaintFontStyle(int fontStyle, Paint paint) {
        switch (fontStyle) {
            case 0:
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                break;
            case 1:
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                paint.setFakeBoldText(true);
                break;
            case 2:
                paint.setFakeBoldText(false);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                paint.setTextSkewX(-0.6f);
                break;
            case 3:
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.6f);
                break;
            case 4:
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(true);
                break;
            case 8:
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setUnderlineText(false);
                paint.setStrikeThruText(true);
                break;
            default:
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                break;
        }
    }

    /**
     * b, i, s and u add one effect each and can combine; r clears all of them. Letters are
     * case-insensitive, and other characters leave the paint unchanged.
     */
    private static void changePaintFontStyle(char style, Paint paint) {
        switch (style) {
            case 'r':
            case 'R':
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                break;
            case 'b':
            case 'B':
                paint.setFakeBoldText(true);
                break;
            case 'i':
            case 'I':
                paint.setTextSkewX(-0.6f);
                break;
            case 's':
            case 'S':
                paint.setStrikeThruText(true);
                break;
            case 'u':
            case 'U':
                paint.setUnderlineText(true);
                break;
        }
    }
    /**
     * 按行解析文本内容，分割文本内容存重新分配入列表，相当于为原始文本填充回车
     * @param text 文本内容
     * @param fontHeight 字体高度
     * @param lineWidth 一行的宽度
     * @param paint 画笔
     * @return 返回文本字符串分割成的集合
     */
    private static List<String> getStringList(String text, float fontHeight, float lineWidth, Paint paint) {
        // Breaks at each newline and wherever the next character would overflow the line width.
        // Blank lines survive only after a newline: "A\n\nB" gives "A", "", "B"; a leading newline
        // gives a first empty line; a trailing newline adds nothing.
        if (text == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        String line = "";
        float len = 0.0f;
        boolean lastIsEnter = true;
        for (int i = 0; i < text.length(); i++) {
            char buffer = text.charAt(i);
            if (buffer == '\n') {
                if ((line != null && !line.equalsIgnoreCase("")) || lastIsEnter) {
                    list.add(line);
                }
                lastIsEnter = true;
                line = "";
                len = 0.0f;
                continue;
            }
            lastIsEnter = false;
            float[] widths = new float[1];
            widths[0] = 0f;
            String charStr = String.valueOf(buffer);
            paint.getTextWidths(charStr, widths);
            // The overflowing character starts the next line. A character wider than the line
            // width still gets a line of its own, because the emptied line is never added.
            if (len + widths[0] > lineWidth) {
                if (line != null && !line.equalsIgnoreCase("")) {
                    list.add(line);
                }
                line = "";
                len = 0.0f;
            }
            line += buffer;
            len += widths[0];
        }
        if (line != null && !line.equalsIgnoreCase("")) {
            list.add(line);
        }
        return list;
    }

    /**
     * The five style letters in either case; anything else after a backslash is drawn as text.
     */
    private static boolean isFontStyleChar(char c) {
        if (c == 'r' || c == 'R' || c == 'b' || c == 'B' || c == 'i' || c == 'I' || c == 's' || c == 'S' || c == 'u' || c == 'U') {
            return true;
        }
        return false;
    }

    /**
     * Wraps like getStringList, but backslash pairs stay in the line and take no width. Style
     * changes are tracked on a copy of the paint, so later characters are measured in the style
     * they will be drawn in.
     */
    private static List<String> getStringListWithChangeFontStyle(String text, float fontHeight, float lineWidth, Paint paint) {
        if (text == null) {
            return null;
        }
        Paint tempPaint = new Paint(paint);
        List<String> list = new ArrayList<String>();
        String line = "";
        float len = 0.0f;
        boolean lastIsEnter = true;
        boolean lastIsFirstBackslash = false;
        for (int i = 0; i < text.length(); i++) {
            char buffer = text.charAt(i);
            if (buffer == '\n') {
                if ((line != null && !line.equalsIgnoreCase("")) || lastIsEnter) {
                    list.add(line);
                }
                lastIsEnter = true;
                line = "";
                len = 0.0f;
                continue;
            }
            lastIsEnter = false;
            // The backslash is kept in the line text so the drawing and measuring loops can see
            // the markup again.
            if (buffer == '\\' && !lastIsFirstBackslash) {
                line += buffer;
                lastIsFirstBackslash = true;
                continue;
            }
            if (lastIsFirstBackslash) {
                lastIsFirstBackslash = false;
                if (isFontStyleChar(buffer)) {
                    line += buffer;
                    // Leaving italic reserves room for the slant as text size times the skew. At
                    // 24 px with a skew of -0.6 that is 14.4 px.
                    if (tempPaint.getTextSkewX() < 0 && (buffer == 'r' || buffer == 'R')) {
                        len += tempPaint.getTextSize() * Math.abs(tempPaint.getTextSkewX());
                    }
                    changePaintFontStyle(buffer, tempPaint);
                    continue;
                }
            }
            float[] widths = new float[1];
            widths[0] = 0f;
            String charStr = String.valueOf(buffer);
            tempPaint.getTextWidths(charStr, widths);
            // A style pair appended just before a wrap stays at the end of the earlier line. The
            // style still applies on the next line because drawRichText's paint carries over
            // between lines.
            if (len + widths[0] > lineWidth) {
                if (line != null && !line.equalsIgnoreCase("")) {
                    list.add(line);
                }
                line = "";
                len = 0.0f;
            }
            line += buffer;
            len += widths[0];
        }
        if (line != null && !line.equalsIgnoreCase("")) {
            list.add(line);
        }
        return list;
    }

    /**
     * 绘制二维码
     * @param content 二维码码对应的字符串
     * @param x x坐标
     * @param y y坐标
     * @param width 二维码宽度
     * @param height 二维码高度
     * @param type 二维码的码制
     * @return 返回错误码
     */
    private int draw2DCode(String content, int x, int y, int width, int height, int type) {
        int ret = startPageCheck();
        if (ret != 0) {
            return ret;
        }
        //参数合理性检测
        if (content == null || width < 0 || height < 0 || (width == 0 && height == 0)) {
            return 1;
        }
        if (width <= 0 || height <= 0) {
            width = Math.max(width, height);
            height = width;
        }
        if (content.length() <= 0 || content.equalsIgnoreCase("")) {
            content = " ";
        }
        //单位转换
        float f_width = unitChange_OutDataIn(width);
        float f_height = unitChange_OutDataIn(height);
        if (f_width < 0 || f_height < 0 || (f_width == 0 && f_height == 0)) {
            return 1;
        }
        //获取使内容以当前文本框的宽高合理显示时的宽和高
        float itemWidth = getItemWidth(f_width, f_height, orientation);
        float itemHeight = getItemHeight(f_width, f_height, orientation);
        if (itemWidth <= 0 && itemHeight <= 0) {
            return 1;
        }
        // The same squaring rule is applied again to the rotated item size.
        if (itemWidth <= 0 || itemHeight <= 0) {
            itemWidth = Math.max(itemWidth, itemHeight);
            itemHeight = itemWidth;
        }
        EncodeHelper helper = new EncodeHelper(content);
        helper.setBarcodeFormat(type);
        helper.setBackgroundColor(true);
        // The encoder is asked for the rounded-up pixel size; a null result is reported as 2.
        Bitmap bitmap2DBarcode = helper.encodeAsBitmap(Math.round((float)Math.ceil(itemWidth)), Math.round((float)Math.ceil(itemHeight)));
        if (bitmap2DBarcode != null) {
            drawToCanvas(bitmap2DBarcode, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);
        } else {
            return 2;
        }
        return 0;
    }

    /**
     * Returns the offset of an item of extent codeWidth inside parentHeight. Alignment 1 centres
     * it, so 40 in 100 gives 30. For 90 and 180 degrees the item's top faces the far edge, so top
     * alignment maps to parentHeight - codeWidth and bottom to 0; value 3 behaves like 0.
     */
    private float getVerticalAlignmentYaxis(float codeWidth, float parentHeight) {
        float y = 0;
        switch (verticalAlignment) {
            case 0:
            case 3:
            default:
                switch (orientation) {
                    case 180:
                    case 90:
                        y = parentHeight - codeWidth;
                        break;
                    case 0:
                    case 270:
                    default:
                        break;
                }
                break;
            case 1:
                y = (parentHeight - codeWidth) / 2;
                break;
            case 2:
                switch (orientation) {
                    case 270:
                    case 0:
                        y = parentHeight - codeWidth;
                        break;
                    case 180:
                    case 90:
                    default:
                        break;
                }
                break;
        }
        return y;
    }

    /**
     * Mirrors the vertical helper on the other axis. At 180 and 270 degrees the item's left side
     * faces the far edge, so left alignment maps to parentWidth - codeWidth; 1 centres and 3
     * behaves like 0.
     */
    private float getHorizontalAlignmentXaxis(float codeWidth, float parentWidth) {
        float x = 0;
        switch (horizontalAlignment) {
            case 0:
            case 3:
            default:
                switch (orientation) {
                    case 270:
                    case 180:
                        x = parentWidth - codeWidth;
                        break;
                    case 0:
                    case 90:
                    default:
                        break;
                }
                break;
            case 1:
                x = (parentWidth - codeWidth) / 2;
                break;
            case 2:
                switch (orientation) {
                    case 90:
                    case 0:
                        x = parentWidth - codeWidth;
                        break;
                    case 270:
                    case 180:
                    default:
                        break;

                }
                break;
        }
        return x;
    }

    /**
     * Offset added to the left and top edges in outer units. Integer division drops half a unit
     * for odd widths, so a width of 5 gives 2.
     */
    private int getOffsetForRectLeftTopByPenAlignment(int lineWidth) {
        switch (penAlignment) {
            case 0:
                return 0;
            case 1:
            default:
                return lineWidth / 2;
        }
    }

    /**
     * Offset added to the right and bottom edges; with alignment 0 it pulls them in by the full
     * line width.
     */
    private int getOffsetForRectRightBottomByPenAlignment(int lineWidth) {
        switch (penAlignment) {
            case 0:
                return -lineWidth;
            case 1:
            default:
                return -(lineWidth / 2);
        }
    }

    /**
     * Pen alignment 0 draws on the given points. Otherwise a non-vertical line is shifted half its
     * width toward larger y, and a vertical line is drawn unshifted.
     */
    private int drawLineToCanvas(float x1, float y1, float x2, float y2, float lineWidth) {
        if (lineWidth < 0) {
            return 1;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        float[] newPoint = null;
        if (penAlignment == 0) {
            canvas.drawLine(x1, y1, x2, y2, paint);
        } else {
            if (x1 == x2) {
                canvas.drawLine(x1, y1, x2, y2, paint);
            } else {
                double k = getSlope(x1, y1, x2, y2);
                newPoint = new float[] {x1, y1, x2, y2};
                getLineNewPoint(k, newPoint, lineWidth);
                canvas.drawLine(newPoint[0], newPoint[1], newPoint[2], newPoint[3], paint);
            }
        }
        return 0;
    }

    /**
     * The shift direction (-k, 1) divided by sqrt(1 + k²) is perpendicular to the line and points
     * toward larger y. For example, a horizontal 4 px line moves down 2 px, so the stroke covers y
     * to y+4 instead of y-2 to y+2.
     */
    private void getLineNewPoint(double k, float[] newPoint, float lineWidth) {
        float moveDistance = lineWidth / 2.0f;
        double xMoveTo = 0;
        double yMoveTo = 0;
        if (k > 0) {
            yMoveTo = 1 / Math.sqrt(1 + Math.pow(k, 2)) * moveDistance;
            xMoveTo = yMoveTo * k;
            newPoint[0] -= xMoveTo;
            newPoint[1] += yMoveTo;
            newPoint[2] -= xMoveTo;
            newPoint[3] += yMoveTo;
        } else if (k < 0) {
            yMoveTo = 1 / Math.sqrt(1 + Math.pow(k, 2)) * moveDistance;
            xMoveTo = yMoveTo * Math.abs(k);
            newPoint[0] += xMoveTo;
            newPoint[1] += yMoveTo;
            newPoint[2] += xMoveTo;
            newPoint[3] += yMoveTo;
        } else {
            newPoint[1] += moveDistance;
            newPoint[3] += moveDistance;
        }
    }

    /**
     * Builds the alternating dash and gap lengths in pixels, repeating the pattern until the line
     * length is reached. The last entry is trimmed to fit.
     */
    private List<Float> getDashLineList(int[] dashLen, int dashCount, double lineLen) {
        //参数合理性检测
        if (dashLen == null || dashLen.length <= 0 || dashCount <= 0 || lineLen <= 0) {
            return null;
        }
        // Without a positive entry the loop below could never make progress, so an all-zero
        // pattern returns null.
        boolean notZero = false;
        for (int temp : dashLen) {
            if (temp < 0) {
                return null;
            } else if (temp > 0) {
                notZero = true;
            }
        }
        if (!notZero) {
            return null;
        }
        List<Float> list = new ArrayList<Float>(); //格式为：实线,空格,实线……
        int index = 0;
        double curLineLen = 0;
        // Only the first dashCount entries of the array are used, capped at its length.
        dashCount = dashLen.length < dashCount ? dashLen.length : dashCount;
        while (curLineLen < lineLen && index < dashCount) {
            float len = unitChange_OutDataIn(dashLen[index++]);
            if (len < 0) {
                return null;
            }
            curLineLen += len;
            list.add(len);
            if (index >= dashCount) {
                index = 0;
            }
        }
        // Example in pixels: pattern {4, 2} on a 15 px line gives 4, 2, 4, 2, 4 (16 px), and the
        // last entry is cut to 3.
        if (curLineLen > lineLen && list.size() > 0) {
            int last = list.size() - 1;
            float lastLen = list.get(last);
            lastLen -= (curLineLen - lineLen);
            if (lastLen < 0) {
                lastLen = 0;
            }
            list.set(last, lastLen);
        }
        return list;
    }

    /**
     * Moves dashLen along the line from the stored start and writes the end into entries 2 and 3.
     * The unit direction is 1 / sqrt(1 + k²) in x and |k| / sqrt(1 + k²) in y. For example, k =
     * 0.75 and a 5 px dash step 4 px in x and 3 px in y.
     */
    private void getDashLineNextPoint(float[] lineEnd, double dashLen, double k, float f_lineWidth) {
        double xStart = lineEnd[0];
        double yStart = lineEnd[1];
        double xEnd = 0;
        double yEnd = 0;
        if (k == Double.NEGATIVE_INFINITY) {
            xEnd = xStart;
            yEnd = yStart + dashLen;
        } else if (k == Double.POSITIVE_INFINITY) {
            xEnd = xStart;
            yEnd = yStart - dashLen;
        } else if (k >= 0) {
            xEnd = xStart + dashLen * Math.sqrt(1.0 / (1 + Math.pow(k, 2)));
            yEnd = yStart + dashLen * Math.sqrt(Math.pow(k, 2) / (1 + Math.pow(k, 2)));
        } else if (k < 0) {
            xEnd = xStart + dashLen * Math.sqrt(1.0 / (1 + Math.pow(k, 2)));
            yEnd = yStart - dashLen * Math.sqrt(Math.pow(k, 2) / (1 + Math.pow(k, 2)));
        }
        lineEnd[2] = (float)xEnd;
        lineEnd[3] = (float)yEnd;
    }

    /**
     * The slope is rise over run in canvas coordinates. Equal x values give positive or negative
     * infinity instead of throwing, which the dash stepping uses for vertical lines.
     */
    private double getSlope(double x1, float y1, double x2, double y2) {
        return ((double)y1 - (double)y2) / (x1 - x2);
    }

    @SuppressLint("SdCardPath")
    private void saveBitmap() {
        File file = new File("/sdcard/alipay/", "label.png");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bmpList.getFirst().compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将图片处理成黑白图片，根据阀值
     * @param bmpOriginal 传入的图片
     * @param thresHold 阀值
     * @return 返回修改之后的bitmap对象
     */
    private static Bitmap toBlackWhiteBmp(Bitmap bmpOriginal, int thresHold) {
        // Uses the weighted brightness 0.3 R + 0.59 G + 0.11 B. A pixel at or above the threshold
        // becomes opaque white; below it becomes opaque black. Alpha is ignored, so a transparent
        // pixel with zero colour turns black for any threshold above 0. A mutable input is
        // overwritten in place.
        if (bmpOriginal == null || bmpOriginal.getHeight() <= 0 || bmpOriginal.getWidth() <= 0) {
            return null;
        }
        // 不可修改的图片需先复制，否则无法逐点写入
        if (!bmpOriginal.isMutable()) {
            bmpOriginal = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
            if (bmpOriginal == null) {
                return null;
            }
        }
        int height = bmpOriginal.getHeight();
        int width = bmpOriginal.getWidth();
        int curColor, curColorR, curColorG, curColorB;
        double colorLima;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                curColor = bmpOriginal.getPixel(j, i);

                curColorR = Color.red(curColor);
                curColorG = Color.green(curColor);
                curColorB = Color.blue(curColor);
                colorLima = curColorR * 0.3 + curColorG * 0.59 + curColorB * 0.11;

                if (colorLima >= thresHold) {
                    bmpOriginal.setPixel(j, i, 0xffffffff);
                } else {
                    bmpOriginal.setPixel(j, i, 0xff000000);
                }
            }
        }
        return bmpOriginal;
    }

    /**
     * Outer units to pixels. With scaleUnit 1 the value is in hundredths of a millimetre, so 1000
     * (10 mm) at 203 dpi becomes 79.92 px; in pixel mode the value passes through unchanged.
     */
    private float unitChange_OutDataIn(int data) {
        float out = 0;
        if (scaleUnit == 1) {
            out = data / 100.0f * pixelsPerMM;
        } else {
            out = data;
        }
        return out;
    }

    /**
     * Pixels back to outer units, rounded up. For example, 800 px at 203 dpi becomes
     * ceil(10009.85) = 10010 hundredths of a millimetre.
     */
    private int unitChange_IndataOut(float data) {
        int out = 0;
        if (scaleUnit == 1) {
            out = Math.round((float)Math.ceil(data / pixelsPerMM * 100.0f));
        } else {
            out = Math.round((float)Math.ceil(data));
        }
        return out;
    }

    /**
     * Always returns a new ARGB_8888 bitmap, rotated about its centre with filtering when the
     * angle is not zero, or null if rotation runs out of memory. Quarter turns swap width and
     * height.
     */
    private static Bitmap adjustBitmapRotation(Bitmap bm, final int orientationDegree)
    {
        if(bm == null)
            return null;
        Bitmap bmAdjusted = null;
        if (orientationDegree != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
            Bitmap bm1 = null;
            try {
                bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            } catch (OutOfMemoryError ex) {
                return null;
            }
            //处理透明部分
            bmAdjusted = Bitmap.createBitmap(bm1.getWidth() , bm1.getHeight() , Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Canvas tempCanvas = new Canvas(bmAdjusted);
            tempCanvas.drawBitmap(bm1, 0, 0, paint);
        } else {
            //不旋转时处理透明部分
            bmAdjusted = Bitmap.createBitmap(bm.getWidth() , bm.getHeight() , Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Canvas tempCanvas = new Canvas(bmAdjusted);
            tempCanvas.drawBitmap(bm, 0, 0, paint);
        }
        return bmAdjusted;
    }

    /**
     * Symbology codes handed to EncodeHelper.setBarcodeFormat by draw2DCode.
     */
    public interface BarcodeType2D {
        /**QR_CODE码*/
        public static final int QR_CODE = 41;
        /**Data Matrix码*/
        public static final int DATA_MATRIX = 42;
        /**PDF_417码*/
        public static final int PDF_417 = 43;
    }

}
