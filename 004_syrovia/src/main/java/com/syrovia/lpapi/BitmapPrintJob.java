package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.syrovia.barcode.encoder.Barcode1DEncoder;
import com.syrovia.barcode.encoder.Barcode2DEncoder;
import com.syrovia.barcode.encoder.BarcodeEncoder;
import com.syrovia.barcode.encoder.EncodeResult;
import com.syrovia.common.FileLocator;
import com.syrovia.common.Logger;
import com.syrovia.lpapi.helper.EncodeHelper;
import com.syrovia.printer.IDzPrinter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 提供Bitmap打印能力
 */
public final class BitmapPrintJob implements IAtBitmap {
    /**
     * Source of the device resolution: beginJob reads its printer info and falls back to 203 dpi
     * when this is null.
     */
    private final IDzPrinter printer;

    /**
     * The printer may be null. No job is opened here, so the first startJob, startPage or drawing
     * call sets up the page state.
     */
    public BitmapPrintJob(IDzPrinter printer) {
        this.printer = printer;
    }

    /**
     * startPage fills each new page with this colour, so it affects only pages started after the
     * call; the default of -1 is the ARGB int for opaque white.
     */
    @Override
    public final void setBackground(int color) {
        this.background = color;
    }

    // 启动指定大小和方向的打印任务。x_length为页面宽度，y_length为页面高度，gap为标签间距，direction为打印方向，unit为单位（1：1/100mm，0：点）
    @Override
    public final int startJob(int x_length, int y_length, int gap, int direction, int unit, String label) {
        // jobStarted marks a job the caller opened explicitly. While it is set, endPage only
        // closes the current page; a job that startPage opened on its own is ended by its endPage.
        int errcode = beginJob(x_length, y_length, gap, direction, unit, label);
        if (errcode == 0) {
            this.jobStarted = true;
        }
        return errcode;
    }

    /**
     * The short overloads pass no gap, direction 0 and unit 1, so their sizes are read as
     * hundredths of a millimetre unless a unit is given.
     */
    @Override
    public final int startJob(int x_length, int y_length) {
        return startJob(x_length, y_length, 0, 0, 1, null);
    }

    @Override
    public final int startJob(int x_length, int y_length, int direction) {
        return startJob(x_length, y_length, 0, direction, 1, null);
    }

    /**
     * With unit 0 every later coordinate, size and pen width is read as printer dots rather than
     * hundredths of a millimetre.
     */
    @Override
    public final int startJob(int x_length, int y_length, int direction, int unit) {
        return startJob(x_length, y_length, 0, direction, unit, null);
    }

    /**
     * Recycles any pages that getJobPages has not handed out and clears all job state; it reports
     * 0 even when no job was open.
     */
    @Override
    public final int abortJob() {
        discardJob();
        return 0;
    }

    /**
     * Maps a job direction, given as a quarter-turn count 1 to 3 or as degrees, to the angle that
     * endJob rotates pages by. 270 and 3 become -90, the same quarter turn, and any other value
     * means no rotation.
     */
    private static int square(int orientation) {
        switch (orientation) {
            case 1:
            case 90:
                return 90;
            case 2:
            case 180:
                return 180;
            case 3:
            case 270:
                return -90;
            default:
                return 0;
        }
    }

    // 结束打印任务，按打印方向旋转已生成的页面
    @Override
    public final int endJob() {
        // Ending a job that has no pages discards it and returns 5.
        if (pages == null || pages.size() <= 0) {
            discardJob();
            return 5;
        }
        BitmapPrintJob job = this;
        if (pages != null) {
            // Each page is rotated about its centre with filtering. For 90 or -90 degrees
            // createBitmap returns the bounding box of the turned page, so an 800 × 400 page comes
            // out 400 × 800.
            int degrees = square(job.jobOrientation);
            if (degrees != 0) {
                for (int i = 0; i < job.pages.size(); ++i) {
                    if (job.pages.get(i) == null) continue;
                    Matrix matrix = new Matrix();
                    matrix.setRotate(degrees, job.pages.get(i).getWidth() / 2.0f, job.pages.get(i).getHeight() / 2.0f);
                    try {
                        Bitmap pageflip = Bitmap.createBitmap(job.pages.get(i), 0, 0, job.pages.get(i).getWidth(), job.pages.get(i).getHeight(), matrix, true);
                        // The rotated copy replaces the page at the same index, so the list keeps
                        // the order in which pages were started.
                        job.pages.set(i, pageflip);
                    } catch (OutOfMemoryError e) {
                        // If memory runs out, the job is discarded and endJob returns 2.
                        discardJob();
                        return 2;
                    }
                }
            }
        }
        // Clearing the flags closes the job but keeps the pages list for getJobPages to read; the
        // next beginJob or discardJob recycles those pages unless they were taken.
        pageStarted = false;
        jobOpen = false;
        jobStarted = false;
        return 0;
    }

    @Override
    public final int getJobPages(List<Bitmap> pages) {
        // Codes: 1 for a null target list, 8 while the job is still open because endJob has not
        // run, and 5 when no page was drawn.
        if (pages == null) {
            return 1;
        } else if (jobOpen) {
            return 8;
        } else if (this.pages == null || this.pages.size() <= 0) {
            return 5;
        }
        // The caller's list receives the same bitmap objects, not copies, so marking them taken
        // stops resetJob from recycling bitmaps the caller now holds.
        pagesTaken = true;
        for (Bitmap page : this.pages) {
            pages.add(page);
        }
        return 0;
    }

    /**
     * Returns null on any failure code instead of a number, otherwise a new list holding the page
     * bitmaps.
     */
    @Override
    public final List<Bitmap> getJobPages() {
        ArrayList<Bitmap> result = new ArrayList<>();
        return getJobPages(result) != 0 ? null : result;
    }

    @Override
    public final int startPage() {
        // Without an open job, a new one is begun from the stored settings, each converted back to
        // the caller's unit with toUnits. Before any job these are the 800 × 800-dot defaults,
        // e.g. 800 dots at 203 dpi become 10010 hundredths of a millimetre and then about 800.01
        // dots again.
        if (pageCanvas == null || textPaint == null || pages == null || !jobOpen) {
            int errcode = beginJob(toUnits(pageWidth), toUnits(pageHeight), toUnits(gap), jobOrientation, unitMode, label);
            // A job begun here counts as implicit, so endPage will end the whole job rather than
            // just the page.
            jobStarted = false;

            if (errcode != 0) {
                return errcode;
            }
        }

        // A page already in progress is reused, so repeated startPage or ensurePage calls add no
        // pages.
        if (pages.size() > 0 && pageStarted) {
            return 0;
        }

        // The page size is truncated to whole dots, e.g. 800.01 becomes 800. The shared canvas is
        // retargeted to the new bitmap, so later drawing lands on this page.
        Bitmap page = Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Bitmap.Config.ARGB_8888);
        pages.add(page);
        pageCanvas.setBitmap(page);
        pageCanvas.drawColor(background);
        pageStarted = true;
        return 0;
    }

    @Override
    public final int endPage() {
        // Only pageStarted changes on the explicit path, so the next drawing call or startPage
        // appends a fresh page to the same job.
        if (jobStarted) {
            pageStarted = false;
            return 0;
        } else {
            return endJob();
        }
    }

    @Override
    public final int setItemOrientation(int orientation) {
        // Quarter-turn counts 1 to 3 are multiplied and fall through to the degree cases, so 2 is
        // stored as 180. 0, 90, 180 and 270 are stored as given; any other value returns 1 and
        // leaves the setting unchanged.
        switch (orientation) {
            case 1:
            case 2:
            case 3:
                orientation *= 90;
            case 0:
            case 90:
            case 180:
            case 270:
                itemOrientation = orientation;
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final int getItemOrientation() {
        return itemOrientation;
    }

    //设置对象内水平方向对齐方式（0、1、2；3 表示条码文字保持当前对齐方式）
    @Override
    public final int setItemHorizontalAlignment(int alignment) {
        // 0, 1 and 2 set the alignment; in the layouts below 1 centres and 2 aligns to the far
        // edge. 3 keeps the current value and sets alignmentLocked, which stops draw1DBarcode from
        // centring its caption; no code here clears that lock again.
        switch (alignment) {
            case 0:
            case 1:
            case 2:
                itemHorizontalAlignment = alignment;
                return 0;
            case 3:
                alignmentLocked = true;
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final int getItemHorizontalAlignment() {
        return itemHorizontalAlignment;
    }

    //设置对象内垂直方向对齐方式（0、1、2）
    @Override
    public final int setItemVerticalAlignment(int alignment) {
        // 0, 1 and 2 are stored, with 1 centring; any other value returns 1 and leaves the setting
        // unchanged.
        switch (alignment) {
            case 0:
            case 1:
            case 2:
                itemVerticalAlignment = alignment;
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final int getItemVerticalAlignment() {
        return itemVerticalAlignment;
    }

    //设置对象画线对齐方式（0 或 1）
    @Override
    public final int setItemPenAlignment(int alignment) {
        // With pen alignment 1 the shape edges are inset by half the pen width, so a stroke
        // centred on them stays inside the given box. With 0 the near edges stay put and the far
        // edges move in by the whole width; see penOffset and negPenOffset.
        switch (alignment) {
            case 0:
            case 1:
                itemPenAlignment = alignment;
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final int getItemPenAlignment() {
        return itemPenAlignment;
    }

    @Override
    public final Point getStrPrintSize(String text, int font_height, int font_style) {
        // Null text or a non-positive height yields null rather than an error code.
        if (text == null || font_height <= 0) {
            return null;
        }
        // font_height is in the job unit: with unit 1 a height of 300 is 3 mm, about 24 dots at
        // 7.99 dots per millimetre.
        float fontSize = toDots(font_height);
        if (fontSize <= 0) {
            return null;
        }
        // A fresh paint is built on each call, so measuring never disturbs the shared textPaint,
        // but each call also repeats the font file lookup in createDefaultPaint.
        Paint paint = createDefaultPaint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        int w = 0;
        // Only the six single style codes are measured; any other value, including a sum such as
        // 5, returns null.
        switch (font_style) {
            case 0:
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(fontSize);
                w = toUnits(measureText(text, paint));
                break;
            case 1:
                paint.setFakeBoldText(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(fontSize);
                w = toUnits(measureText(text, paint));
                paint.setFakeBoldText(false);
                break;
            case 2:
                paint.setTextSkewX(-0.6f);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(fontSize);
                w = toUnits(measureText(text, paint));
                paint.setTextSkewX(0);
                break;
            case 3:
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.6f);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(fontSize);
                w = toUnits(measureText(text, paint));
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                break;
            case 4:
                paint.setUnderlineText(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(fontSize);
                w = toUnits(measureText(text, paint));
                paint.setUnderlineText(false);
                break;
            case 8:
                paint.setStrikeThruText(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(fontSize);
                w = toUnits(measureText(text, paint));
                paint.setStrikeThruText(false);
                break;
            default:
                return null;
        }

        // The height is the font's ascent-to-descent span at this size and does not depend on the
        // text. Both sides go through toUnits and are rounded up to whole units.
        Paint.FontMetrics fm = paint.getFontMetrics();
        int h = toUnits(fm.descent - fm.ascent);

        return new Point(w, h);
    }

    // 在打印页面上画一个文本（font_style可以是 0 正常 1 加粗 2 斜体 3 粗斜体 4 下划线 8 删除线）
    @Override
    public final int drawText(String text, int nLeft, int nTop, int nWidth, int nHeight, int font_height, int font_style) {
        //最小字号 1.76mm
        float interval = 1.76F;

        // fitFontSize shrinks font_height until the text fits the box. Its floor is 1.76 mm in the
        // job unit, about 176 with unit 1 or 15 dots at 203 dpi with unit 0. With a width or
        // height of 0 the size is left as given.
        int newFontSize = (int) fitFontSize(text, nWidth, nHeight, font_height, toUnits(interval * dotsPerMm), font_style);
        // Fitting only measures; ensurePage comes next, so a call made without an open job starts
        // the job and page here.
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }

        // errcode starts at 1, so an unknown font_style draws nothing and reports bad arguments.
        errcode = 1;
        switch (font_style) {
            case 0:
                errcode = drawWrappedText(text, nLeft, nTop, nWidth, nHeight, newFontSize);
                break;
            case 1:
                // The style flags sit on the shared textPaint only while drawWrappedText runs and
                // are cleared afterwards, so they do not carry over into later items.
                textPaint.setFakeBoldText(true);
                errcode = drawWrappedText(text, nLeft, nTop, nWidth, nHeight, newFontSize);
                textPaint.setFakeBoldText(false);
                break;
            case 2:
                textPaint.setTextSkewX(-0.6f);
                errcode = drawWrappedText(text, nLeft, nTop, nWidth, nHeight, newFontSize);
                textPaint.setTextSkewX(0);
                break;
            case 3:
                textPaint.setFakeBoldText(true);
                textPaint.setTextSkewX(-0.6f);
                errcode = drawWrappedText(text, nLeft, nTop, nWidth, nHeight, newFontSize);
                textPaint.setFakeBoldText(false);
                textPaint.setTextSkewX(0);
                break;
            case 4:
                textPaint.setUnderlineText(true);
                errcode = drawWrappedText(text, nLeft, nTop, nWidth, nHeight, newFontSize);
                textPaint.setUnderlineText(false);
                break;
            case 8:
                textPaint.setStrikeThruText(true);
                errcode = drawWrappedText(text, nLeft, nTop, nWidth, nHeight, newFontSize);
                textPaint.setStrikeThruText(false);
                break;
            default:
        }

        return errcode;
    }

    /**
     * Width and height 0 mean no wrap limit and no font fitting: the text is drawn at font_height
     * on as many lines as its newlines make.
     */
    @Override
    public final int drawText(String text, int nLeft, int nTop, int font_height, int font_style) {
        return drawText(text, nLeft, nTop, 0, 0, font_height, font_style);
    }

    @Override
    public final int drawText(String text, int nLeft, int nTop, int font_height) {
        return drawText(text, nLeft, nTop, font_height, 0);
    }

    // 在打印页面上画一个富文本（font_style可以是 0 正常 1 加粗 2 斜体 3 粗斜体 4 下划线 8 删除线）
    @Override
    public final int drawRichText(String text, int nLeft, int nTop, int nWidth, int nHeight, int font_height, int font_style) {
        // ensurePage runs before the arguments are checked, so even a rejected call leaves a page
        // started.
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        // A copy of textPaint is styled, leaving the shared paint alone. font_style only sets the
        // starting style; escape codes inside the text change it as drawing goes on.
        Paint paint = new Paint(textPaint);
        switch (font_style) {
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
            case 0:
            default:
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
        }

        if (text == null || nWidth < 0 || nHeight < 0 || font_height < 0) {
            return 1;
        } else if (text.trim() == null || text.trim().equalsIgnoreCase("")) {
            return 0;
        } else if (font_height <= 0 && nHeight <= 0) {
            return 1;
        } else {
            //用户输入Item位置尺寸 单位点
            float fltItemWidth = toDots(nWidth);
            float fltItemHeight = toDots(nHeight);
            float fltItemFontSize = toDots(font_height);

            if (fltItemWidth < 0 || fltItemHeight < 0 || fltItemFontSize < 0) {
                return 1;
            } else if (font_height <= 0) {
                // With font_height 0 the item height becomes the font size, so one line fills the
                // box.
                fltItemFontSize = fltItemHeight;
                if (fltItemFontSize <= 0) {
                    return 1;
                }
            }

            //根据旋转角度获得旋转后尺寸 单位点
            float fltWidth = layoutWidth(fltItemWidth, fltItemHeight, itemOrientation);
            float fltHeight = layoutHeight(fltItemWidth, fltItemHeight, itemOrientation);

            if (fltWidth < 0 || fltHeight < 0) {
                return 1;
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(fltItemFontSize);
            // A width of 0 means no wrap limit. wrapRichText tracks style changes on its own paint
            // copy, so the starting style on paint is kept for measuring and drawing.
            List<String> lines = wrapRichText(text, fltWidth > 0 ? fltWidth : Float.MAX_VALUE, new Paint(paint));
            if (lines == null || lines.size() <= 0) {
                return 2;
            }

            // The content width is the widest measured line, escape codes excluded, capped at the
            // box width. All lines share one paint copy p, so a style code in one line still
            // applies when the next line is measured.
            float fltContentWidth = 0;
            Paint p = new Paint(paint);
            for (String line : lines) {
                float value = measureRichText(line, p);
                if (value > fltContentWidth) fltContentWidth = value;
            }
            if (fltWidth > 0 && fltContentWidth > fltWidth) {
                fltContentWidth = fltWidth;
            }

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float lineHeight = fontMetrics.descent - fontMetrics.ascent;
            // The height is the line count times the ascent-to-descent span plus 0.1 dot, capped
            // at the box height, so text taller than the box is cut at the bottom of the scratch
            // bitmap.
            float fltContentHeight = lineHeight * lines.size() + 0.1f;
            if (fltHeight > 0 && fltContentHeight > fltHeight) {
                fltContentHeight = fltHeight;
            }

            // Text is drawn into a transparent scratch bitmap of the rounded-up content size and
            // placed on the page as one block afterwards.
            Bitmap tmp_bitmap = createBlankBitmap(Math.round((float) Math.ceil(fltContentWidth)), Math
                    .round((float) Math.ceil(fltContentHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
            Canvas tmp_canvas = new Canvas(tmp_bitmap);

            // Lines drawn are the whole lines that fit, plus one when the leftover height exceeds
            // the font size, clamped to 1..line count. E.g. content height 70, line height 28 and
            // font 24 give 2.5, a leftover of 14, and so 2 lines.
            int drawLines = (int) (fltContentHeight / lineHeight + ((fltContentHeight % lineHeight) > fltItemFontSize ? 1
                    : 0));
            drawLines = drawLines <= 0 ? 1 : drawLines;
            drawLines = drawLines > lines.size() ? lines.size() : drawLines;

            float penX;
            boolean handlingStyleCode = false;
            float lastTextSkewX = 0;
            char lastChar = (char) 0;
            float lastCharWidth = 0;

            for (int i = 0; i < drawLines; i++) {
                Paint pPaint = new Paint(paint);
                float penOffset0 = 0;
                float lineWidth = measureRichText(lines.get(i), pPaint);
                // Each line is offset inside the content width by the horizontal alignment: 1
                // centres it, 2 moves it to the right, and others leave it at the left. A negative
                // offset from an over-wide line is clamped to 0.
                switch (itemHorizontalAlignment) {
                    case 1:
                        penOffset0 = (fltContentWidth - lineWidth) / 2;
                        break;
                    case 2:
                        penOffset0 = fltContentWidth - lineWidth;
                        break;
                    default:
                }
                if (penOffset0 < 0) {
                    penOffset0 = 0;
                }

                // The pen position and the italic-correction memory restart on every line, while
                // style changes that escape codes made on paint carry over into the following
                // lines.
                penX = 0;
                handlingStyleCode = false;
                lastTextSkewX = 0;
                lastChar = ' ';
                lastCharWidth = 0;
                pPaint = new Paint(paint);

                String line = lines.get(i);
                for (int j = 0; j < line.length(); j++) {
                    char c = line.charAt(j);
                    // A backslash starts an escape. If isStyleCode accepts the next character it
                    // changes the style; otherwise that character is drawn as an ordinary one and
                    // the backslash is dropped, so two backslashes draw one.
                    if (c == '\\' && !handlingStyleCode) {
                        handlingStyleCode = true;
                        continue;
                    }

                    if (handlingStyleCode) {
                        handlingStyleCode = false;
                        if (isStyleCode(c)) {
                            // On a reset after slanted text the pen steps back from the last
                            // character's advance to its glyph-bounds width, measured with that
                            // character's style, so the upright text follows the slanted glyph.
                            if (lastTextSkewX < 0 && lastChar != ' ' && (c == 'r' || c == 'R')) {
                                Rect rect = new Rect();
                                pPaint.getTextBounds(lastChar + "", 0, 1, rect);
                                penX = penX - lastCharWidth + rect.width();
                                lastChar = ' ';
                            }
                            // The code is applied to paint itself, the paint used for drawing, so
                            // the style lasts until another code or the end of the item.
                            applyStyleCode(c, paint);
                            continue;
                        }
                    }

                    // Characters are drawn one at a time so that each uses the current style; the
                    // baseline of line i lies at minus the ascent plus i line heights.
                    tmp_canvas.drawText(c + "", penOffset0 + 0 + penX, 0 - fontMetrics.ascent + lineHeight * i, paint);
                    float[] cw = new float[1];
                    cw[0] = 0;
                    paint.getTextWidths(c + "", cw);
                    penX += cw[0];

                    lastChar = c;
                    lastTextSkewX = paint.getTextSkewX();
                    lastCharWidth = cw[0];

                    // pPaint snapshots the style of the last drawn character, which the
                    // glyph-bounds check on a later reset code needs.
                    pPaint = new Paint(paint);

                }
            }

            // The block is turned and placed by the current orientation and alignments within the
            // box converted to dots.
            drawRotatedBitmap(tmp_bitmap, toDots(nLeft), toDots(nTop), fltItemWidth, fltItemHeight, paint);
            return 0;
        }
    }

    // 逐步缩小字号，直到文本能放进指定区域或字号不大于最小字号
    private double fitFontSize(String text, double nWidth, double nHeight, double iniFontSize, double iniMinSize,
                               int font_style) {
        // Only a box with both sides set is fitted; for any other box, or for empty text, the
        // starting size comes back unchanged. All sizes are in the job unit.
        if (nWidth <= 0 || nHeight <= 0) {
            return iniFontSize;
        }

        if (TextUtils.isEmpty(text)) {
            return iniFontSize;
        }

        double FontSize = iniFontSize;
        double MinSize = iniMinSize;
        double scale = 0.95;

        // The trimmed text is split at newlines. Each non-empty line counts as ceil(width / box
        // width / 0.95) wrapped lines, so a line is treated as about 5% wider than measured, e.g.
        // a 900-unit line in a 500-unit box counts as 2.
        String[] textArr = text.trim().split("\n");
        Point textSize = null;
        while (true) {
            int lines = 0;

            for (String str : textArr) {
                if (TextUtils.isEmpty(str)) {
                    lines += 1;
                } else {
                    // getStrPrintSize gets the current size truncated to an int; a null result, as
                    // for an unsupported style, stops fitting at the current size.
                    textSize = getStrPrintSize(str, (int) FontSize, font_style);
                    if (textSize == null) {
                        return FontSize;
                    }
                    lines += (int) Math.ceil(textSize.x / nWidth / scale);
                }
            }

            // The fit test multiplies the line count by the height of the last measured line. If
            // that does not fit, the size drops by 5% and the loop repeats, e.g. 400, 380, 361,
            // until it fits or reaches the minimum; the size returned can end just below the
            // minimum.
            if (textSize == null || lines * textSize.y <= nHeight) {
                break;
            } else if ((FontSize *= scale) <= MinSize) {
                break;
            }
        }

        return FontSize;
    }

    // 在打印页面上画一个一维条形码
    @Override
    public final int draw1DBarcode(String text, int type, int nLeft, int nTop, int nWidth, int nHeight,
                                   int nTextHeight) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        // Empty text or a non-positive box fails with 1. A caption height of 0 is allowed and
        // draws only the bars.
        if (TextUtils.isEmpty(text) || nWidth <= 0 || nHeight <= 0 || nTextHeight < 0) {
            return 1;
        }

        //用户输入Item位置尺寸
        float fltLeft = toDots(nLeft);
        float fltTop = toDots(nTop);
        float fltWidth = toDots(nWidth);
        float fltHeight = toDots(nHeight);
        float fltTextHeight = toDots(nTextHeight);

        //根据旋转角度获得旋转后尺寸
        float fltLayoutHeight = layoutHeight(fltWidth, fltHeight, itemOrientation);

        // The caption must leave room for bars across the item's rotated height; for a 90 or 270
        // turn that is the box width.
        if (fltLayoutHeight <= fltTextHeight) {
            return 1;
        }

        // type selects the symbology through IAtBitmap.BarcodeType1D.getFormat, and encode gets 0
        // for both size arguments.
        BarcodeEncoder encoder = new Barcode1DEncoder(IAtBitmap.BarcodeType1D.getFormat(type));

        EncodeResult result = encoder.encode(text, 0, 0);
        if (result == null || result.matrix == null) {
            return 1;
        }

        Bitmap bitmap = Barcode1DEncoder.toBitmap(result.matrix);
        if (bitmap == null) {
            return 2;
        }

        // The width of the encoded bitmap in pixels is taken as the smallest length of the bars in
        // dots.
        float fltBarcodePixels = bitmap.getWidth();

        //条码对象外框
        Bitmap rotated = rotateBitmap(bitmap, itemOrientation);
        float fltBoxWidth;
        float fltBoxHeight;
        float fltBarMargin;
        // The box grows to at least the barcode's pixel width along the bars and to the caption
        // height plus 2 across them. Under twice the barcode width the margin centres the bars; at
        // twice or more it is 0 and the bars stretch across, e.g. box 300 and barcode 200 give
        // margin 50, box 500 gives 0.
        if (itemOrientation != 90 && itemOrientation != 270) {
            fltBoxWidth = fltWidth < fltBarcodePixels ? fltBarcodePixels : fltWidth;
            fltBoxHeight = fltHeight < fltTextHeight + 2 ? fltTextHeight + 2 : fltHeight;
            fltBarMargin = (fltBoxWidth - (fltBoxWidth < fltBarcodePixels * 2 ? fltBarcodePixels : fltBoxWidth)) / 2;
        } else {
            fltBoxHeight = fltHeight < fltBarcodePixels ? fltBarcodePixels : fltHeight;
            fltBoxWidth = fltWidth < fltTextHeight + 2 ? fltTextHeight + 2 : fltWidth;
            fltBarMargin = (fltBoxHeight - (fltBoxHeight < fltBarcodePixels * 2 ? fltBarcodePixels : fltBoxHeight)) / 2;
        }

        // Both rects start as the whole box and are then split: the caption gets a strip
        // fltTextHeight deep on one side and the bars get the rest, less the margins along their
        // length.
        RectF fltBarcodeArea = new RectF(fltLeft, fltTop, fltLeft + fltBoxWidth, fltTop + fltBoxHeight);
        RectF fltTextArea = new RectF(fltLeft, fltTop, fltLeft + fltBoxWidth, fltTop + fltBoxHeight);

        //获取条码对象文字位置
        switch (itemOrientation) {
            // The caption side follows the turn: bottom at 0, top at 180, left at 90 and right at
            // 270.
            case 90:
                fltBarcodeArea.top += fltBarMargin;
                fltBarcodeArea.bottom -= fltBarMargin;
                fltBarcodeArea.left += fltTextHeight;
                fltTextArea.right = fltTextArea.left + fltTextHeight;
                break;
            case 180:
                fltBarcodeArea.left += fltBarMargin;
                fltBarcodeArea.right -= fltBarMargin;
                fltBarcodeArea.top += fltTextHeight;
                fltTextArea.bottom = fltTextArea.top + fltTextHeight;
                break;
            case 270:
                fltBarcodeArea.top += fltBarMargin;
                fltBarcodeArea.bottom -= fltBarMargin;
                fltBarcodeArea.right -= fltTextHeight;
                fltTextArea.left = fltTextArea.right - fltTextHeight;
                break;
            default:
                fltBarcodeArea.left += fltBarMargin;
                fltBarcodeArea.right -= fltBarMargin;
                fltBarcodeArea.bottom -= fltTextHeight;
                fltTextArea.top = fltTextArea.bottom - fltTextHeight;
                break;
        }

        //繪製條碼
        pageCanvas.drawBitmap(rotated, null, fltBarcodeArea, textPaint);

        //繪製文字
        if (nTextHeight > 0) {
            //獲得適合的字體大小
            //最小字号 1.76mm
            float interval = 1.76F;
            // The caption font is fitted along the strip's long side, which is the strip height
            // for turned barcodes, and to nTextHeight across it. It starts from nTextHeight and
            // uses the same 1.76 mm floor as drawText, in plain style.
            int newFontSize = (int) fitFontSize(text, toUnits((itemOrientation == 90 || itemOrientation == 270) ? fltTextArea
                    .height() : fltTextArea.width()), nTextHeight, nTextHeight,
                    toUnits(interval * dotsPerMm), 0);
            // The current alignments are saved and, unless setItemHorizontalAlignment(3) locked
            // them, forced to centre for the caption, then restored whatever code the caption
            // returns.
            int nItemHorizontalAlignment = itemHorizontalAlignment;
            int nItemVerticalAlignment = itemVerticalAlignment;
            if (!alignmentLocked) {
                setItemHorizontalAlignment(1);
                setItemVerticalAlignment(1);
            }
            // The caption rect goes back through toUnits because drawWrappedText takes job units,
            // and the rounding up can move each edge by up to one unit.
            int errcode1 = drawWrappedText(text, toUnits(fltTextArea.left), toUnits(fltTextArea.top), toUnits(fltTextArea
                    .width()), toUnits(fltTextArea.height()), newFontSize);
            setItemHorizontalAlignment(nItemHorizontalAlignment);
            setItemVerticalAlignment(nItemVerticalAlignment);

            // The caption's code becomes the result, although the bars are already on the page
            // when it fails.
            return errcode1;
        }
        return 0;
    }

    @Override
    public final int draw1DBarcode(String text, int nLeft, int nTop, int nWidth, int nHeight) {
        //条码文字默认高度 3mm
        float interval = 3.0F;

        // Type 60 is passed as the default symbology code, and the caption height is 3 mm in the
        // job unit, about 300 with unit 1.
        return draw1DBarcode(text, 60, nLeft, nTop, nWidth, nHeight, toUnits(interval * dotsPerMm));
    }

    // 在打印页面上画一个二维条形码 (QR二维码)
    @Override
    public final int draw2DQRCode(String text, int nLeft, int nTop, int nWidth, int nHeight) {
        // draw2DCode runs ensurePage again, and that second call finds the page already started.
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }

        return draw2DCode(text, nLeft, nTop, nWidth, nHeight);
    }

    @Override
    public final int draw2DQRCode(String text, int nLeft, int nTop, int iSquareWidth) {
        return draw2DQRCode(text, nLeft, nTop, iSquareWidth, iSquareWidth);
    }

    // 在打印页面上画一个PDF417二维码
    @Override
    public final int draw2DPdf417(String text, int nLeft, int nTop, int nWidth, int nHeight) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        // When only one side is 0, it takes the other's value so the code fills a square, e.g.
        // width 0 and height 1500 become 1500 × 1500; both 0 or either negative is rejected.
        if (TextUtils.isEmpty(text) || nWidth < 0 || nHeight < 0 || (nWidth == 0 && nHeight == 0)) {
            return 1;
        } else if (nWidth <= 0 || nHeight <= 0) {
            nWidth = nHeight = Math.max(nWidth, nHeight);
        }

        // draw2DCode's encoder makes QR codes only, so EncodeHelper makes the PDF417 (format 43),
        // which then fills the whole area in the item's orientation.
        EncodeHelper helper = new EncodeHelper(text);
        helper.setBarcodeFormat(43);
        float fltWidth = toDots(nWidth);
        float fltHeight = toDots(nHeight);
        // For a 90 or 270 turn the code is encoded with the box sides swapped, so after rotation
        // it matches the box's width and height.
        boolean turned = itemOrientation == 90 || itemOrientation == 270;
        Bitmap bitmap = helper.encodeAsBitmap(Math.round(turned ? fltHeight : fltWidth), Math.round(turned ? fltWidth : fltHeight));
        if (bitmap == null) {
            return 2;
        }
        float fltLeft = toDots(nLeft);
        float fltTop = toDots(nTop);
        // The rotated bitmap is stretched into the whole box with no alignment offset.
        pageCanvas.drawBitmap(rotateBitmap(bitmap, itemOrientation), null,
                new RectF(fltLeft, fltTop, fltLeft + fltWidth, fltTop + fltHeight), textPaint);
        return 0;
    }

    // 在打印页面上画一个空心矩形框pen_width为画笔粗细
    @Override
    public final int drawRectangle(int nLeft, int nTop, int nWidth, int nHeight, int pen_width) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        // Checks run after ensurePage; a negative pen or size fails with 1.
        if (pen_width < 0 || nWidth < 0 || nHeight < 0) {
            return 1;
        }
        // The shared textPaint is set to STROKE with the pen width in dots, and both settings stay
        // on it after the call.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(toDots(pen_width));
        // The pen offsets are applied in job units before conversion: with pen alignment 1 and pen
        // 20, the box (0, 0, 1000, 500) is stroked along 10..990 × 10..490, so the outer edge of
        // the 20-wide stroke meets the box.
        int pw1 = penOffset(pen_width);
        int pw2 = negPenOffset(pen_width);
        pageCanvas.drawRect(toDots(nLeft + pw1), toDots(nTop + pw1), toDots(nLeft + nWidth + pw2), toDots(nTop + nHeight + pw2), textPaint);

        return 0;
    }

    // 在打印页面上画一个实心矩形框
    @Override
    public final int drawFillRectangle(int nLeft, int nTop, int nWidth, int nHeight) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        if (nWidth < 0 || nHeight < 0) {
            return 1;
        }
        // Fills ignore pen alignment, and textPaint goes back to STROKE afterwards, the style
        // beginJob gives it.
        textPaint.setStyle(Paint.Style.FILL);
        pageCanvas.drawRect(toDots(nLeft), toDots(nTop), toDots(nWidth + nLeft), toDots(nHeight + nTop), textPaint);
        textPaint.setStyle(Paint.Style.STROKE);

        return 0;
    }

    // 在打印页面上画一个 圆角空心矩形框
    @Override
    public final int drawRoundRectangle(int nLeft, int nTop, int nWidth, int nHeight, int round_x, int round_y, int
            pen_width) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        if (pen_width < 0 || nWidth < 0 || nHeight < 0 || round_x < 0 || round_y < 0) {
            return 1;
        }
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(toDots(pen_width));
        // Same pen offsets as drawRectangle; the corner radii are converted to dots as given.
        int pw1 = penOffset(pen_width);
        int pw2 = negPenOffset(pen_width);
        RectF r = new RectF(toDots(nLeft + pw1), toDots(nTop + pw1), toDots(nWidth + nLeft + pw2), toDots(nHeight + nTop + pw2));
        pageCanvas.drawRoundRect(r, toDots(round_x), toDots(round_y), textPaint);

        return 0;
    }

    @Override
    public final int drawRoundRectangle(int nLeft, int nTop, int nWidth, int nHeight, int round, int pen_width) {
        // One radius serves for both axes, giving circular corners.
        return drawRoundRectangle(nLeft, nTop, nWidth, nHeight, round, round, pen_width);
    }

    // 在打印页面上画一个 圆角实心矩形框
    @Override
    public final int drawFillRoundRectangle(int nLeft, int nTop, int nWidth, int nHeight, int round_x, int round_y) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        if (nWidth < 0 || nHeight < 0 || round_x < 0 || round_y < 0) {
            return 1;
        }
        textPaint.setStyle(Paint.Style.FILL);
        RectF r = new RectF(toDots(nLeft), toDots(nTop), toDots(nWidth + nLeft), toDots(nHeight + nTop));
        pageCanvas.drawRoundRect(r, toDots(round_x), toDots(round_y), textPaint);
        textPaint.setStyle(Paint.Style.STROKE);

        return 0;
    }

    @Override
    public final int drawFillRoundRectangle(int nLeft, int nTop, int nWidth, int nHeight, int round) {
        return drawFillRoundRectangle(nLeft, nTop, nWidth, nHeight, round, round);
    }

    // 在打印页面画一个空心椭圆(圆形) 参数为矩形(那么椭圆刚好填充满这个矩形)
    @Override
    public final int drawEllipse(int nLeft, int nTop, int nWidth, int nHeight, int pen_width) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        if (pen_width < 0 || nWidth < 0 || nHeight < 0) {
            return 1;
        }
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(toDots(pen_width));
        // The ellipse is inscribed in the pen-adjusted rect, so with pen alignment 1 the stroke
        // stays within the given box.
        int pw1 = penOffset(pen_width);
        int pw2 = negPenOffset(pen_width);
        RectF r = new RectF(toDots(nLeft + pw1), toDots(nTop + pw1), toDots(nLeft + nWidth + pw2), toDots(nTop + nHeight +
                pw2));
        pageCanvas.drawOval(r, textPaint);

        return 0;
    }

    @Override
    public final int drawEllipse(int nLeft, int nTop, int iEllipseSquareWidth, int pen_width) {
        // Equal width and height draw a circle.
        return drawEllipse(nLeft, nTop, iEllipseSquareWidth, iEllipseSquareWidth, pen_width);
    }

    // 在打印页面画一个实心椭圆
    @Override
    public final int drawFillEllipse(int nLeft, int nTop, int nWidth, int nHeight) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        if (nWidth < 0 || nHeight < 0) {
            return 1;
        }
        textPaint.setStyle(Paint.Style.FILL);
        RectF r = new RectF(toDots(nLeft), toDots(nTop), toDots(nLeft + nWidth), toDots(nTop + nHeight));
        pageCanvas.drawOval(r, textPaint);
        textPaint.setStyle(Paint.Style.STROKE);

        return 0;
    }

    @Override
    public final int drawFillEllipse(int nLeft, int nTop, int iEllipseSquareWidth) {
        return drawFillEllipse(nLeft, nTop, iEllipseSquareWidth, iEllipseSquareWidth);
    }

    // 在打印页面上画一个线
    @Override
    public final int drawLine(int nStartX, int nStartY, int nEndX, int nEndY, int pen_width) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }
        if (pen_width < 0) {
            return 1;
        }

        // Endpoints and pen are converted to dots, and drawStrokeLine then applies the pen
        // alignment.
        return drawStrokeLine(toDots(nStartX), toDots(nStartY), toDots(nEndX), toDots(nEndY), toDots(pen_width));
    }

    /**
     * Rise over run between two points. Equal x gives an infinity whose sign follows y1 - y2, e.g.
     * (5, 0) to (5, 10) gives negative infinity; identical points give NaN.
     */
    private static double slope(final double x1, final float y1, final double x2, final double y2) {
        return (y1 - y2) / (x1 - x2);
    }

    // 在打印页面上画一个虚线线
    @Override
    public final int drawDashLine(int nStartX, int nStartY, int nEndX, int nEndY, int pen_width, int[] array_dash,
                            int array_count) {

        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }

        // Checks run after ensurePage: a missing pattern, a non-positive count or a negative pen
        // fails with 1.
        if (array_dash == null || array_dash.length <= 0 || array_count <= 0 || pen_width < 0) {
            return 1;
        }

        float unit_pen_width = toDots(pen_width);

        //繪製虛線
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(unit_pen_width);

        float unit_start_x = 0;
        float unit_start_y = 0;
        float unit_end_x = 0;
        float unit_end_y = 0;
        // The endpoints are ordered so the walk runs from the smaller x to the larger; when both x
        // values are equal the two ends are swapped.
        if (nStartX < nEndX) {
            unit_start_x = toDots(nStartX);
            unit_start_y = toDots(nStartY);
            unit_end_x = toDots(nEndX);
            unit_end_y = toDots(nEndY);
        } else {
            unit_start_x = toDots(nEndX);
            unit_start_y = toDots(nEndY);
            unit_end_x = toDots(nStartX);
            unit_end_y = toDots(nStartY);
        }

        double line_length = Math.sqrt(Math.pow(unit_start_x - unit_end_x, 2) + Math.pow(unit_start_y - unit_end_y, 2));
        //用戶輸入參數轉換成單位是點的參數
        List<Float> pen_dash_array = null;

        // The pattern needs no negative entry and at least one positive one; otherwise
        // pen_dash_array stays null and 1 is returned.
        if (array_dash != null && array_dash.length > 0 && array_count > 0 && line_length > 0) {
            boolean hasDash = false;
            boolean validDash = true;
            for (int aconv : array_dash) {
                if (aconv < 0) {
                    validDash = false;
                    break;
                }
                if (aconv > 0) {
                    hasDash = true;
                }
            }

            if (validDash && hasDash) {
                double dash_length = 0;
                pen_dash_array = new ArrayList<Float>();
                int iDashStyleIndex = 0;
                // Only the first min(length, array_count) entries are used, repeated in turn until
                // their sum reaches the line length, e.g. a 100-dot line with pattern {30, 20}
                // gives 30, 20, 30, 20.
                int array_number = array_dash.length < array_count ? array_dash.length : array_count;
                while (dash_length < line_length && iDashStyleIndex < array_number) {
                    float value_float = toDots(array_dash[iDashStyleIndex++]);
                    if (value_float < 0) {
                        pen_dash_array = null;
                        break;
                    }
                    dash_length += value_float;
                    pen_dash_array.add(value_float);
                    if (iDashStyleIndex >= array_number) {
                        iDashStyleIndex = 0;
                    }
                }
                //如果dash数组之和比线长，末尾最后一个去掉多出来的
                if (pen_dash_array != null && dash_length > line_length && pen_dash_array.size() > 0) {
                    int lastIndex = pen_dash_array.size() - 1;
                    float value_float = (float) (pen_dash_array.get(lastIndex) - (dash_length - line_length));
                    value_float = value_float < 0 ? 0 : value_float;
                    pen_dash_array.set(lastIndex, value_float);
                }
            }
        }

        if (pen_dash_array == null || pen_dash_array.size() <= 0) {
            return 1;
        }

        double lineSlope = slope(unit_start_x, unit_start_y, unit_end_x, unit_end_y);

        // s_e_point holds the current segment's start in [0] and [1] and its end in [2] and [3];
        // each end becomes the next start.
        float[] s_e_point = new float[]{
                unit_start_x, unit_start_y, 0, 0};
        boolean draw = true;

        for (double apd : pen_dash_array) {
            double xe = s_e_point[0];
            double ye = s_e_point[1];
            // Each segment advances its length along the line. Vertical lines move straight down
            // or up by the sign of the infinite slope; others move by the unit direction (1, ±|m|)
            // / sqrt(1 + m²), e.g. slope 0.75 moves a 10-dot segment 8 in x and 6 in y.
            if (lineSlope == Double.NEGATIVE_INFINITY) {
                xe += 0;
                ye += apd;
            } else if (lineSlope == Double.POSITIVE_INFINITY) {
                xe += 0;
                ye -= apd;
            } else if (lineSlope >= 0) {
                xe += apd * Math.sqrt(1 / (1 + Math.pow(lineSlope, 2)));
                ye += apd * Math.sqrt(Math.pow(lineSlope, 2) / (1 + Math.pow(lineSlope, 2)));
            } else if (lineSlope < 0) {
                xe += apd * Math.sqrt(1 / (1 + Math.pow(lineSlope, 2)));
                ye -= apd * Math.sqrt(Math.pow(lineSlope, 2) / (1 + Math.pow(lineSlope, 2)));
            }
            s_e_point[2] = (float) xe;
            s_e_point[3] = (float) ye;
            // Segments alternate between drawn and skipped, starting with a drawn one, and each
            // goes through drawStrokeLine, so pen alignment shifts the dashes as well.
            if (draw) {
                if ((errcode = drawStrokeLine(s_e_point[0], s_e_point[1], s_e_point[2], s_e_point[3], unit_pen_width)) != 0) {
                    return errcode;
                }
            }
            draw = !draw;
            s_e_point[0] = s_e_point[2];
            s_e_point[1] = s_e_point[3];
        }

        return 0;
    }

    @Override
    public final int drawDashLine(int nStartX, int nStartY, int nEndX, int nEndY, int pen_width, int nDash, int nSpace) {
        // A two-entry pattern: dash length, then gap length.
        return drawDashLine(nStartX, nStartY, nEndX, nEndY, pen_width, new int[]{nDash, nSpace}, 2);
    }

    @Override
    public final int drawDashLine(int nStartX, int nStartY, int nEndX, int nEndY, int pen_width, int nDash, int nSpace, int
            nDash1,
                            int nSpace1) {
        // A four-entry pattern: dash, gap, second dash, second gap, repeated in that order.
        return drawDashLine(nStartX, nStartY, nEndX, nEndY, pen_width, new int[]{nDash, nSpace, nDash1, nSpace1}, 4);
    }

    // 在打印页面上画一个图片
    @Override
    public final int drawImage(String file_name, int nLeft, int nTop, int nWidth, int nHeight, int threshold) {
        if (TextUtils.isEmpty(file_name)) {
            return 1;
        }

        // A "://" after the first character sends the name to a download; anything else is opened
        // as a file path.
        if (file_name.indexOf("://") > 0) { //Image is URI
            Bitmap bitmap = null;
            try {
                // The download blocks the calling thread; a null bitmap gives 7, the same code as
                // a missing file.
                bitmap = downloadBitmap(file_name);

                return bitmap == null ? 7 : drawBitmap(bitmap, nLeft, nTop, nWidth, nHeight, threshold);
            } finally {
                // Drawing copies pixels into the page bitmap, so recycling the source afterwards
                // leaves the page intact.
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        } else { //Image is file
            InputStream fis = null;

            try {
                // FileNotFoundException maps to 7 and other exceptions to 2, and the stream is
                // closed on every path.
                fis = new FileInputStream(file_name);
                int result = drawBitmap(fis, nLeft, nTop, nWidth, nHeight, threshold);

                return result;

            } catch (FileNotFoundException e) {
                e.printStackTrace();

                return 7;
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private Bitmap downloadBitmap(final String url) {

        // One-element arrays let the anonymous thread hand back its result; finished is set and
        // read under the result lock, so the waiting loop sees the change.
        final Bitmap[] result = new Bitmap[1];
        final boolean[] finished = new boolean[1];

        // The request runs on its own thread while the caller waits, so a call from the main
        // thread does not hit Android's NetworkOnMainThreadException, although the caller still
        // blocks until the fetch ends.
        new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    URL murl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) murl.openConnection();
                    //使用GET方法从服务器获取图片
                    conn.setRequestMethod("GET");
                    // Connect and read timeouts of 30 seconds each bound how long an unresponsive
                    // server can keep the caller waiting.
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    int code = conn.getResponseCode();

                    // Only status 200 is decoded; any other status, any exception or an
                    // undecodable body leaves the result null.
                    if (code == 200) {
                        is = conn.getInputStream();

                        result[0] = BitmapFactory.decodeStream(is);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // finished is set in finally, so the waiter is released even after an
                    // exception.
                    synchronized (result) {
                        finished[0] = true;
                        result.notifyAll();
                    }
                }
            }
        }.start();

        try {
            synchronized (result) {
                // Checking finished under the same lock covers a thread that finishes before wait
                // is reached, as well as spurious wakeups.
                while (!finished[0]) {
                    result.wait();
                }
            }
        } catch (Exception e) {
            // If the wait is interrupted it stops, and whatever result holds at that moment,
            // possibly null, is returned.
            e.printStackTrace();
        }
        return result[0];
    }

    @Override
    public final int drawImage(String file_name, int nLeft, int nTop, int nWidth, int nHeight) {
        // 192 is the default threshold: pixels with a gray value of 192 or more become white,
        // darker ones black.
        return drawImage(file_name, nLeft, nTop, nWidth, nHeight, 192);
    }

    @Override
    public final int drawImage(String file_name, int nLeft, int nTop) {
        // Width and height 0 draw the image at its own pixel size.
        return drawImage(file_name, nLeft, nTop, 0, 0);
    }

    // 把image的位图绘制到打印页面的某位置（threshold 257 原图绘制，256 灰度绘制，其它值为二值化阈值）
    @Override
    public final int drawBitmap(Bitmap image, int nLeft, int nTop, int nWidth, int nHeight, int threshold) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }

        // Checks run after ensurePage; threshold values outside 0..257 fail with 1.
        if (image == null || nWidth < 0 || nHeight < 0 || threshold > 257 || threshold < 0) {
            return 1;
        }

        float fltWidth = toDots(nWidth);
        float fltHeight = toDots(nHeight);

        if (fltWidth < 0 || fltHeight < 0) {
            return 1;
        }

        //根据旋转角度获得旋转后尺寸 单位点
        float fltIntegralWidth = layoutWidth(fltWidth, fltHeight, itemOrientation);
        float fltIntegralHeight = layoutHeight(fltWidth, fltHeight, itemOrientation);

        if (fltIntegralWidth < 0 || fltIntegralHeight < 0) {
            return 1;
        }

        // A side of 0 keeps the image's own pixel size on that side, and the other side is scaled
        // without keeping the aspect ratio.
        float bitmapWidth = fltIntegralWidth > 0 ? fltIntegralWidth : image.getWidth();
        float bitmapHeight = fltIntegralHeight > 0 ? fltIntegralHeight : image.getHeight();

        // Scaling without filtering keeps hard pixel edges, which suits the later threshold step.
        Bitmap tmp_bitmap_s = Bitmap.createScaledBitmap(image, Math.round((float) Math.ceil(bitmapWidth)), Math
                .round((float) Math.ceil(bitmapHeight)), false);
        if (tmp_bitmap_s == null || tmp_bitmap_s.getWidth() <= 0 || tmp_bitmap_s.getHeight() <= 0) {
            return 2;
        }

        if (threshold == 257) {
            drawRotatedBitmap(tmp_bitmap_s, toDots(nLeft), toDots(nTop), fltWidth, fltHeight, textPaint);
        } else if (threshold == 256) {

            // Saturation 0 removes colour while the scaled image is drawn into a new RGB_565
            // bitmap.
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            Bitmap mBitmap = Bitmap.createBitmap(tmp_bitmap_s.getWidth(), tmp_bitmap_s.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mBitmap);
            canvas.drawBitmap(tmp_bitmap_s, 0, 0, paint);

            drawRotatedBitmap(mBitmap, toDots(nLeft), toDots(nTop), fltWidth, fltHeight, textPaint);
        } else {
            // binarize writes into its argument, so when scaling returned the caller's own bitmap
            // a mutable copy is made first; otherwise the scaled copy is reused.
            image = binarize(tmp_bitmap_s == image ? image.copy(Bitmap.Config.ARGB_8888, true) : tmp_bitmap_s, threshold);
            if (image == null) {
                return 2;
            }
            drawRotatedBitmap(image, toDots(nLeft), toDots(nTop), fltWidth, fltHeight, textPaint);
        }

        return 0;
    }

    @Override
    public final int drawBitmap(Bitmap image, int nLeft, int nTop, int nWidth, int nHeight) {
        return drawBitmap(image, nLeft, nTop, nWidth, nHeight, 192);
    }

    @Override
    public final int drawBitmap(Bitmap image, int nLeft, int nTop) {
        return drawBitmap(image, nLeft, nTop, 0, 0);
    }

    // 解码输入流中的图片，然后绘制到打印页面的某位置
    @Override
    public final int drawBitmap(InputStream image_stream, int nLeft, int nTop, int nWidth, int nHeight, int threshold) {
        if (image_stream == null) {
            return 1;
        }
        Bitmap tmp_bitmap = null;
        int errcode = 0;
        try {
            // A decode failure or any exception gives 7. The decoded bitmap is recycled once
            // drawn, because drawing copied its pixels into the page.
            tmp_bitmap = BitmapFactory.decodeStream(image_stream);
            if (tmp_bitmap == null) {
                return 7;
            }
            errcode = drawBitmap(tmp_bitmap, nLeft, nTop, nWidth, nHeight, threshold);
            return errcode;
        } catch (Exception e) {
            e.printStackTrace();
            return 7;
        } finally {
            if (tmp_bitmap != null) {
                tmp_bitmap.recycle();
                tmp_bitmap = null;
            }
        }
    }

    @Override
    public final int drawBitmap(InputStream image_stream, int nLeft, int nTop, int nWidth, int nHeight) {
        return drawBitmap(image_stream, nLeft, nTop, nWidth, nHeight, 192);
    }

    @Override
    public final int drawBitmap(InputStream image_stream, int nLeft, int nTop) {
        return drawBitmap(image_stream, nLeft, nTop, 0, 0);
    }

    /**
     * One ARGB bitmap per started page, in order. It is null before the first job and after any
     * reset, and endJob leaves it in place for getJobPages.
     */
    private LinkedList<Bitmap> pages = null;
    /**
     * Set once getJobPages has handed out the bitmaps, so that resetJob leaves them alone instead
     * of recycling them.
     */
    private boolean pagesTaken = false;
    /**
     * True only for jobs opened through startJob; it decides whether endPage also ends the job.
     */
    private boolean jobStarted = false;
    /**
     * True between startPage and endPage; ensurePage starts a page whenever it is false.
     */
    private boolean pageStarted = false;
    /**
     * True from beginJob until endJob or a reset; getJobPages refuses to run while it is set.
     */
    private boolean jobOpen = false;

    /**
     * One canvas is reused for every page and retargeted by startPage; textPaint is shared by all
     * drawing methods, so style, stroke width and text flags set by one call remain for the next
     * unless that call resets them.
     */
    private Canvas pageCanvas = null;
    private Paint textPaint = null;

    /**
     * Builds the scratch bitmap that text items are drawn into before placement; a new ARGB bitmap
     * starts fully transparent, so only the glyphs later cover the page.
     */
    private static Bitmap createBlankBitmap(int width, int height, Bitmap.Config config, int backgroundcolor) {
        Bitmap result = Bitmap.createBitmap(width, height, config);
        Canvas cvs = new Canvas(result);
        cvs.drawColor(Color.TRANSPARENT);
        return result;
    }

    /**
     * jobOrientation is held in degrees, 0, 90, 180 or 270; unitMode 1 reads arguments as
     * hundredths of a millimetre and 0 as dots.
     */
    private int jobOrientation = 0;
    private int unitMode = 1;
    private float gap = 0;
    private String label = null;
    /**
     * The defaults assume 203 dpi, and 203 / 25.4 is about 7.992 dots per millimetre; beginJob
     * recomputes both.
     */
    private int deviceDpi = 203;
    private float dotsPerMm = 7.992126F;
    /**
     * Page size and gap are held in dots; these 800-dot defaults matter only when startPage begins
     * a job before any startJob.
     */
    private float pageHeight = 800;
    private float pageWidth = 800;
    private int background = -1;

    static {
        // Runs once, when the class is first loaded.
        Logger.init("LPAPI");
    }

    private static Typeface loadTypeface(String fileName) {
        // A missing file or any error while loading gives null, so the caller can try the next
        // name.
        String filePath = FileLocator.find(fileName, 0x15E1);
        if (filePath != null) {
            try {
                return Typeface.createFromFile(filePath);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    private static Paint createDefaultPaint() {
        Paint paint = new Paint();
        // Three font file names are tried in turn before the system default typeface is used.
        Typeface typeface = loadTypeface("黑体.ttf");
        if (typeface == null) {
            typeface = loadTypeface("SIMHEI.ttf");
        }
        if (typeface == null) {
            typeface = loadTypeface("FONT.ttf");
        }
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        // Every paint starts anti-aliased, black and in STROKE style, the style the fill methods
        // restore.
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    private int beginJob(int x_length, int y_length, int gap, int direction, int unit, String label) {
        // Quarter-turn counts become degrees through the fall-through, so 3 becomes 270; any other
        // value fails with 1 before state changes.
        switch (direction) {
            case 1:
            case 2:
            case 3:
                direction *= 90;
            case 0:
            case 90:
            case 180:
            case 270:
                break;
            default:
                return 1;
        }

        // Both page sides must be positive and the gap non-negative, and the unit must be 0 or 1.
        if (x_length > 0 && y_length > 0 && gap >= 0) {

        } else {
            return 1;
        }

        if (unit == 1 || unit == 0) {

        } else {
            return 1;
        }

        // The reset comes only after every check passes, so a rejected call leaves the previous
        // job intact.
        resetJob();

        this.unitMode = unit;

        // Without a printer the job assumes 203 dpi. dotsPerMm is set before the sizes below,
        // because toDots reads it.
        deviceDpi = printer != null ? printer.getPrinterInfo().deviceDPI : 203;
        dotsPerMm = deviceDpi / 25.4f;

        // E.g. with unit 1 at 203 dpi, a 5000 × 3000 label (50 × 30 mm) becomes about 399.6 ×
        // 239.8 dots.
        pageHeight = toDots(y_length);
        pageWidth = toDots(x_length);

        this.jobOrientation = direction;
        this.label = label;

        // A fresh canvas, paint and empty page list make up the open job; no page bitmap exists
        // until startPage.
        pageCanvas = new Canvas();
        textPaint = createDefaultPaint();
        pages = new LinkedList<>();
        this.gap = toDots(gap);

        this.jobOpen = true;

        return 0;
    }

    private void resetJob() {
        // Pages are recycled only if the caller never took them, since after getJobPages the
        // caller holds those same bitmaps.
        if (pages != null) {
            if (!pagesTaken) {
                for (Bitmap page : pages) {
                    page.recycle();
                }
            }
            pages = null;
        }
        // jobStarted is left as it is here; discardJob clears it too.
        pagesTaken = false;
        pageCanvas = null;
        textPaint = null;
        pageStarted = false;
        jobOpen = false;
    }

    private void discardJob() {
        resetJob();
        jobStarted = false;
    }

    //交换宽度和高度，根据orientation旋转时会用到
    private static float layoutWidth(float width, float height, int orientation) {
        // E.g. a 100 × 40 box at 90 degrees lays out content 40 wide and 100 tall, which after
        // turning fills the box.
        switch (orientation) {
            case 90:
            case 270:
                return height;
            default:
                return width;
        }
    }

    private static float layoutHeight(float width, float height, int orientation) {
        switch (orientation) {
            case 90:
            case 270:
                return width;
            default:
                return height;
        }
    }

    /**
     * Turns the content bitmap by itemOrientation and draws it at left, top plus alignment
     * offsets; a box side of 0 is treated as an area of 0 for the offset maths.
     */
    private void drawRotatedBitmap(Bitmap bitmap, float left, float top, float width, float height, Paint blockPaint) {
        if (bitmap != null) {
            float boxWidth = width > 0 ? width : 0;
            float boxHeight = height > 0 ? height : 0;
            bitmap = rotateBitmap(bitmap, itemOrientation);
            float itemWidth = bitmap.getWidth() + 0;
            float itemHeight = bitmap.getHeight() + 0;
            // For 90 and 270 the vertical alignment gives the x offset and the horizontal
            // alignment the y offset, because the content's own axes are turned a quarter. The
            // offset helpers also pick edges by the turn, so at 180 alignment 0 lands on the far
            // edges.
            switch (itemOrientation) {
                case 90:
                    left = left + verticalOffset(itemWidth, boxWidth);
                    top = top + horizontalOffset(itemHeight, boxHeight);
                    break;
                case 180:
                    left = left + horizontalOffset(itemWidth, boxWidth);
                    top = top + verticalOffset(itemHeight, boxHeight);
                    break;
                case 270:
                    left = left + verticalOffset(itemWidth, boxWidth);
                    top = top + horizontalOffset(itemHeight, boxHeight);
                    break;
                default:
                    left = left + horizontalOffset(itemWidth, boxWidth);
                    top = top + verticalOffset(itemHeight, boxHeight);
                    break;
            }
            pageCanvas.drawBitmap(bitmap, left + 0, top + 0, blockPaint);
        }
    }

    private int ensurePage() {
        // Drawing methods call this first, so they get a job and page on demand; a page already
        // started is reused.
        if (pages != null && pages.size() > 0 && pageStarted) {
            return 0;
        }
        return startPage();
    }

    // 在打印页面的指定区域绘制自动换行的文本
    private int drawWrappedText(String text, int nLeft, int nTop, int nWidth, int nHeight, int font_height) {
        // The font height here is already fitted by the caller. drawText and the barcode caption
        // both lay out plain text through this method.
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }

        if (text == null || nWidth < 0 || nHeight < 0 || font_height < 0) {
            return 1;
        } else if (text.trim() == null || text.trim().equalsIgnoreCase("")) {
            return 0;
        } else if (font_height <= 0 && nHeight <= 0) {
            return 1;
        }

        //用户输入Item位置尺寸 单位点
        float fltItemWidth = toDots(nWidth);
        float fltItemHeight = toDots(nHeight);
        float fltItemFontSize = toDots(font_height);

        if (fltItemWidth < 0 || fltItemHeight < 0 || fltItemFontSize < 0) {
            return 1;
        } else if (font_height <= 0) {
            fltItemFontSize = fltItemHeight;
            if (fltItemFontSize <= 0) {
                return 1;
            }
        }

        //根据旋转角度获得旋转后尺寸 单位点
        float fltWidth = layoutWidth(fltItemWidth, fltItemHeight, itemOrientation);
        float fltHeight = layoutHeight(fltItemWidth, fltItemHeight, itemOrientation);

        if (fltWidth < 0 || fltHeight < 0) {
            return 1;
        }

        // Style and size go on the shared textPaint because wrap and measureText read it; the
        // style returns to STROKE after drawing.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(fltItemFontSize);
        // A width of 0 means no wrap limit, so lines break only at newlines.
        List<String> lines = wrap(text, fltWidth > 0 ? fltWidth : Float.MAX_VALUE);
        if (lines == null || lines.size() <= 0) {
            return 2;
        }

        float fltContentWidth = 0;
        for (String line : lines) {
            float value = measureText(line, textPaint);
            if (value > fltContentWidth) fltContentWidth = value;
        }
        if (fltWidth > 0 && fltContentWidth > fltWidth) {
            fltContentWidth = fltWidth;
        }

        float lineHeight = (float) 0;
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        lineHeight = fontMetrics.descent - fontMetrics.ascent;
        float fltContentHeight = lineHeight * lines.size() + 0.1f;
        if (fltHeight > 0 && fltContentHeight > fltHeight) {
            fltContentHeight = fltHeight;
        }

        Bitmap tmp_bitmap = createBlankBitmap(Math.round((float) Math.ceil(fltContentWidth)), Math.round((float) Math
                .ceil(fltContentHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
        Canvas tmp_canvas = new Canvas(tmp_bitmap);

        // Same rule as drawRichText: whole lines that fit, plus one when the leftover height
        // exceeds the font size.
        int drawLines = (int) (fltContentHeight / lineHeight + ((fltContentHeight % lineHeight) > fltItemFontSize ? 1 : 0));
        drawLines = drawLines <= 0 ? 1 : drawLines;
        drawLines = drawLines > lines.size() ? lines.size() : drawLines;

        for (int i = 0; i < drawLines; i++) {
            float penOffset0 = 0;
            float lineWidth = measureText(lines.get(i), textPaint);
            switch (itemHorizontalAlignment) {
                case 1:
                    penOffset0 = (fltContentWidth - lineWidth) / 2;
                    break;
                case 2:
                    penOffset0 = fltContentWidth - lineWidth;
                    break;
                default:
            }
            if (penOffset0 < 0) {
                penOffset0 = 0;
            }
            // Each line is drawn in one call with textPaint, so the bold, skew, underline or
            // strike flags set by drawText apply to every line.
            tmp_canvas.drawText(lines.get(i), penOffset0 + 0, 0 - fontMetrics.ascent + lineHeight * i, textPaint);
        }

        drawRotatedBitmap(tmp_bitmap, toDots(nLeft), toDots(nTop), fltItemWidth, fltItemHeight, textPaint);
        textPaint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    /**
     * Sums per-character advances, the same measure wrap uses for its breaks; null text measures
     * 0.
     */
    private static float measureText(String text, Paint paint) {
        if (text == null) return 0;
        float textWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            //单行倾斜文本，最后一个字符是左倾体精确计算宽度
            if (i >= text.length() - 1 && paint.getTextSkewX() < 0 && c != ' ') {
                Rect rect = new Rect();
                paint.getTextBounds(c + "", 0, 1, rect);
                textWidth += rect.width() + 1;
            } else {
                float[] isc = new float[1];
                isc[0] = 0;
                paint.getTextWidths(c + "", isc);
                textWidth += isc[0];
            }
        }
        return textWidth;
    }

    /**
     * Walks the text as drawRichText draws it, skipping escape pairs and adding no width for them.
     * Style codes are applied to the paint passed in, so the caller's paint ends up in the line's
     * final style.
     */
    private static float measureRichText(String text, Paint paint) {
        if (text == null) return 0;
        float textWidth = 0;
        boolean handlingStyleCode = false;
        float lastTextSkewX = 0;
        char lastChar = ' ';
        float lastCharWidth = 0;
        Paint p = new Paint(paint);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            //处理转义符
            if (c == '\\' && !handlingStyleCode) {
                handlingStyleCode = true;
                continue;
            }

            if (handlingStyleCode) {
                handlingStyleCode = false;
                if (isStyleCode(c)) {

                    // On a reset after slanted text the width swaps the last character's advance
                    // for its glyph-bounds width, measured with that character's style in p.
                    if (lastTextSkewX < 0 && lastChar != ' ' && (c == 'r' || c == 'R')) {
                        Rect rect = new Rect();
                        p.getTextBounds(lastChar + "", 0, 1, rect);
                        textWidth = textWidth - lastCharWidth + rect.width();
                        lastChar = ' ';
                    }

                    applyStyleCode(c, paint);
                    continue;
                }
            }

            float[] isc = new float[1];
            isc[0] = 0;
            paint.getTextWidths(c + "", isc);
            lastCharWidth = isc[0];
            textWidth += isc[0];

            //获取上一个字符用于处理斜体在右边界时被切的bug
            lastChar = c;
            lastTextSkewX = paint.getTextSkewX();

            //保存当前样式，用于计算上一个字符的边界
            p = new Paint(paint);

        }

        //单行倾斜文本，最后一个字符是左倾体精确计算宽度
        if (lastTextSkewX < 0 && lastChar != ' ') {
            Rect rect = new Rect();
            paint.getTextBounds(lastChar + "", 0, 1, rect);
            textWidth = textWidth - lastCharWidth + (rect.width() + 1);
        }
        return textWidth;
    }

    /**
     * r or R clears every style; b, u, i and s each switch one style on and never off, so a bold
     * code followed by an italic code gives bold italic until the next reset.
     */
    private static void applyStyleCode(char c, Paint paint) {
        switch (c) {
            case 'r':
            case 'R':
                paint.setTextSkewX(0);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                paint.setFakeBoldText(false);
                break;
            case 'b':
            case 'B':
                paint.setFakeBoldText(true);
                break;
            case 'u':
            case 'U':
                paint.setUnderlineText(true);
                break;
            case 'i':
            case 'I':
                paint.setTextSkewX(-0.6f);
                break;
            case 's':
            case 'S':
                paint.setStrikeThruText(true);
                break;
        }
    }

    /**
     * Breaks text into lines no wider than width using textPaint's per-character advances; a break
     * can fall at any character, not only between words.
     */
    private List<String> wrap(String text, float width) {
        if (text == null) return null;
        List<String> lines = new ArrayList<String>();
        String line = "";
        float lineWidth = 0;
        float[] cw = null;
        boolean lineStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            //处理回车，空行也保留
            if (c == '\n') {
                // A newline ends the current line, and an empty line is kept only when the newline
                // starts a line, so "a\n\nb" gives "a", "", "b".
                if (line != null && !line.equalsIgnoreCase("") || lineStart) {
                    lines.add(line);
                }
                lineStart = true;
                line = "";
                lineWidth = 0;
                continue;
            }
            lineStart = false;

            cw = new float[1];
            cw[0] = 0;
            textPaint.getTextWidths(c + "", cw);
            // A character that would overflow starts a new line, so every line holds at least one
            // character, even one that is wider than width on its own.
            if (lineWidth + cw[0] > width) {
                if (line != null && !line.equalsIgnoreCase("")) {
                    lines.add(line);
                }
                line = "";
                lineWidth = 0;
            }
            line += c;
            lineWidth += cw[0];

        }
        if (line != null && !line.equalsIgnoreCase("")) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Exactly the five letters that applyStyleCode handles, in either case.
     */
    private static boolean isStyleCode(char c) {
        switch (c) {
            case 'r':
            case 'R':
            case 'b':
            case 'B':
            case 'i':
            case 'I':
            case 's':
            case 'S':
            case 'u':
            case 'U':
                return true;
            default:
                return false;
        }
    }

    /**
     * Like wrap, but escape pairs stay in the line text for drawRichText to act on and add no
     * width. The exception is a reset after slanted text, which adds the font size times the skew,
     * e.g. 24 × 0.6 = 14.4 dots.
     */
    private static List<String> wrapRichText(String text, float width, Paint paint) {
        if (text == null) return null;

        // p tracks the style as codes appear, so each character is measured in the style it will
        // be drawn with, while the paint passed in stays as it is.
        Paint p = new Paint(paint);

        List<String> lines = new ArrayList<String>();
        String line = "";
        float lineWidth = 0;
        float[] cw = null;
        boolean lineStart = true;
        boolean handlingStyleCode = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            //处理回车，空行也保留
            if (c == '\n') {
                if (line != null && !line.equalsIgnoreCase("") || lineStart) {
                    lines.add(line);
                }
                lineStart = true;
                line = "";
                lineWidth = 0;
                continue;
            }
            lineStart = false;

            //处理转义符
            if (c == '\\' && !handlingStyleCode) {
                handlingStyleCode = true;
                line += c;
                continue;
            }

            if (handlingStyleCode) {
                handlingStyleCode = false;
                if (isStyleCode(c)) {
                    line += c;

                    // The widening allows for the slant of the last slanted glyph before the style
                    // goes upright.
                    if (p.getTextSkewX() < 0 && (c == 'r' || c == 'R')) {
                        lineWidth += p.getTextSize() * Math.abs(p.getTextSkewX());
                    }

                    applyStyleCode(c, p);
                    continue;
                }
            }

            cw = new float[1];
            cw[0] = 0;
            p.getTextWidths(c + "", cw);
            if (lineWidth + cw[0] > width) {
                if (line != null && !line.equalsIgnoreCase("")) {
                    lines.add(line);
                }
                line = "";
                lineWidth = 0;
            }
            line += c;
            lineWidth += cw[0];

        }

        if (line != null && !line.equalsIgnoreCase("")) {
            lines.add(line);
        }

        return lines;
    }

    private int draw2DCode(String content, int nLeft, int nTop, int nWidth, int nHeight) {
        int errcode = ensurePage();
        if (errcode != 0) {
            return errcode;
        }

        // A single side of 0 takes the other side's value; both 0 or either negative fails with 1.
        if (TextUtils.isEmpty(content) || nWidth < 0 || nHeight < 0 || (nWidth == 0 && nHeight == 0)) {
            return 1;
        } else if (nWidth <= 0 || nHeight <= 0) {
            nWidth = nHeight = Math.max(nWidth, nHeight);
        }

        float fltLeft = toDots(nLeft);
        float fltTop = toDots(nTop);
        float fltWidth = toDots(nWidth);
        float fltHeight = toDots(nHeight);

        BarcodeEncoder encoder = new Barcode2DEncoder();

        EncodeResult result = encoder.encode(content, 0, 0);
        if (result == null || result.matrix == null) {
            return 1;
        }

        Bitmap bitmap = Barcode2DEncoder.toBitmap(result.matrix);
        if (bitmap == null) {
            return 2;
        }
        float fltBarcodePixels = bitmap.getWidth();

        //固定最低和最高的边长，不能够像1D条码可以随意分成几份
        float fltBoxWidth = fltWidth < fltBarcodePixels ? fltBarcodePixels : fltWidth;
        // A box smaller than the encoded bitmap is enlarged to it, so the code is never drawn
        // smaller than its bitmap.
        float fltBoxHeight = fltHeight < fltBarcodePixels ? fltBarcodePixels : fltHeight;
        // The side snaps to size steps: below twice the bitmap size the code keeps its pixel size,
        // below 2.5 times it doubles, otherwise it fills the box. E.g. bitmap 100 in a 230 × 300
        // box gives 200 and 300, and the smaller makes a 200 square.
        float fltBarWidth = fltBoxWidth < fltBarcodePixels * 2 ? fltBarcodePixels :
                (fltBoxWidth < fltBarcodePixels * 2.5 ? fltBarcodePixels * 2 : fltBoxWidth);
        float fltBarHeight = fltBoxHeight < fltBarcodePixels * 2 ? fltBarcodePixels :
                (fltBoxHeight < fltBarcodePixels * 2.5 ? fltBarcodePixels * 2 : fltBoxHeight);

        fltBarHeight = fltBarWidth < fltBarHeight ? fltBarWidth : fltBarHeight;
        fltBarWidth = fltBarHeight;

        // Vertical alignment 0 keeps the top, 2 puts the square at the bottom of the box, and any
        // other value, including 1, centres it; horizontal alignment works the same way. Here the
        // alignments are read directly, without the axis swap that drawRotatedBitmap makes for
        // turned items.
        switch (itemVerticalAlignment) {
            case 0:
                break;
            case 2:
                fltTop += (fltBoxHeight - fltBarHeight);
                break;
            default:
                fltTop += (fltBoxHeight - fltBarHeight) / 2;
                break;
        }

        switch (itemHorizontalAlignment) {
            case 0:
                break;
            case 2:
                fltLeft += (fltBoxWidth - fltBarWidth);
                break;
            default:
                fltLeft += (fltBoxWidth - fltBarWidth) / 2;
                break;
        }

        bitmap = rotateBitmap(bitmap, itemOrientation);
        pageCanvas.drawBitmap(bitmap, null, new RectF(fltLeft, fltTop, fltLeft + fltBarWidth, fltTop + fltBarHeight),
                textPaint);
        return 0;
    }

    /**
     * Overwrites src in place with opaque white or black, comparing the luminance 0.3 R + 0.59 G +
     * 0.11 B against threshold.
     */
    private static Bitmap binarize(Bitmap src, int threshold) {
        if (src == null) {
            return null;
        }
        int biHeight = src.getHeight();
        int biWidth = src.getWidth();
        if (biHeight <= 0 || biWidth <= 0) {
            return null;
        }
        for (int i = 0; i < biHeight; i++) {
            for (int j = 0; j < biWidth; j++) {
                //按灰度阈值二值化像素点
                int value0;
                int rgb = src.getPixel(j, i);
                // E.g. pure red has gray 76.5, so at the default 192 it turns black, while light
                // grey 200, 200, 200 has gray 200 and turns white.
                double gray = Color.red(rgb) * 0.3 + Color.green(rgb) * 0.59 + Color.blue(rgb) * 0.11;
                value0 = gray >= threshold ? 0xFF << 24 | 0xFF << 16 | 0xFF << 8 | 0xFF : 0xFF << 24 | 0x00 << 16 |
                        0x00 << 8 |
                        0x00;
                src.setPixel(j, i, value0);
            }
        }
        return src;
    }

    /**
     * With unit 1, 1000 (10 mm) at 203 dpi is about 79.9 dots; with unit 0 the value passes
     * through unchanged.
     */
    private float toDots(int value) {
        return unitMode == 1 ? value / 100f * dotsPerMm : value;
    }

    private int toUnits(float dots) {
        return unitMode == 1 ? Math.round((float) Math.ceil(dots / dotsPerMm * 100f)) : Math.round((float) Math.ceil(dots));
    }

    /**
     * Returns a new ARGB_8888 bitmap: rotated about the centre by orientation degrees, with bounds
     * swapped for quarter turns, or a plain copy at 0. The input is left untouched, and null comes
     * back if the rotation runs out of memory.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        if (null == bitmap) return null;

        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            Bitmap nbmp2;
            try {
                nbmp2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                return null;
            }
            Bitmap result = Bitmap.createBitmap(nbmp2.getWidth(), nbmp2.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(nbmp2, 0, 0, paint);
            return result;
        } else {
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return result;
        }
    }

    /**
     * Item settings outlive jobs, because resetJob does not touch them; the orientation is held in
     * degrees.
     */
    private int itemOrientation = 0;
    private int itemHorizontalAlignment = 0;
    private int itemVerticalAlignment = 0;
    private int itemPenAlignment = 1;
    private boolean alignmentLocked = false;

    //根据垂直对齐方式和旋转角度计算偏移
    private float verticalOffset(float itemHeight, float areaHeight) {
        // Centre alignment, 1, is always half the spare space. For 0 and 2 the turn decides which
        // end counts as the content's top, e.g. alignment 0 at 180 degrees gives area minus item,
        // the far edge of the box.
        float result = 0.0f;
        switch (itemVerticalAlignment) {
            case 1:
                result = (areaHeight - itemHeight) / 2.0f;
                break;
            case 2:
                switch (itemOrientation) {
                    case 0:
                    case 270:
                        result = areaHeight - itemHeight;
                    default:
                        break;
                }
                break;
            default:
                switch (itemOrientation) {
                    case 90:
                    case 180:
                        result = areaHeight - itemHeight;
                    default:
                        break;
                }
        }
        return result;
    }

    //根据水平对齐方式和旋转角度计算偏移
    private float horizontalOffset(float itemWidth, float areaWidth) {
        // Works like verticalOffset along the other axis: alignment 0 at 180 or 270 and alignment
        // 2 at 0 or 90 give area minus item, the far edge.
        float result = 0.0f;
        switch (itemHorizontalAlignment) {
            case 1:
                result = (areaWidth - itemWidth) / 2.0f;
                break;
            case 2:
                switch (itemOrientation) {
                    case 0:
                    case 90:
                        result = areaWidth - itemWidth;
                    default:
                        break;
                }
                break;
            default:
                switch (itemOrientation) {
                    case 180:
                    case 270:
                        result = areaWidth - itemWidth;
                    default:
                        break;
                }
        }
        return result;
    }

    /**
     * Near-edge shift in job units: half the pen width, rounded down, for alignment 1, and none
     * for alignment 0.
     */
    private int penOffset(int penWidth) {
        switch (itemPenAlignment) {
            case 0:
                return 0;
            default:
                return penWidth / 2;
        }
    }

    /**
     * Far-edge shift: minus half the pen for alignment 1, minus the whole pen for 0, e.g. pen 15
     * gives 7 and -7, or 0 and -15.
     */
    private int negPenOffset(int penWidth) {
        switch (itemPenAlignment) {
            case 0:
                return -penWidth;
            default:
                return -(penWidth / 2);
        }
    }

    /**
     * Draws in dots with the shared textPaint, leaving it in STROKE style with this pen width.
     */
    private int drawStrokeLine(float x1, float y1, float x2, float y2, float pen_width) {
        if (pen_width < 0) {
            return 1;
        }
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(pen_width);

        // With pen alignment 1, non-vertical lines move sideways by half the pen width,
        // perpendicular to the line and towards larger y. E.g. a horizontal line at y 100 with a
        // 4-dot pen is drawn at y 102 and covers 100 to 104; vertical lines and alignment 0 are
        // drawn as given.
        if (itemPenAlignment != 0) {
            if (x1 == x2) {
                pageCanvas.drawLine(x1, y1, x2, y2, textPaint);
            } else {
                double lineSlope = slope(x1, y1, x2, y2);
                float[] f = new float[]{x1, y1, x2, y2};
                float w2 = pen_width / 2f;
                if (lineSlope > 0) {
                    double yd = 1 / Math.sqrt(1 + Math.pow(lineSlope, 2)) * w2;
                    double xd = yd * lineSlope;
                    f[0] -= xd;
                    f[1] += yd;
                    f[2] -= xd;
                    f[3] += yd;
                } else if (lineSlope < 0) {
                    double yd = 1 / Math.sqrt(1 + Math.pow(lineSlope, 2)) * w2;
                    double xd = yd * Math.abs(lineSlope);
                    f[0] += xd;
                    f[1] += yd;
                    f[2] += xd;
                    f[3] += yd;
                } else {
                    f[1] += w2;
                    f[3] += w2;
                }
                pageCanvas.drawLine(f[0], f[1], f[2], f[3], textPaint);
            }
        } else {
            pageCanvas.drawLine(x1, y1, x2, y2, textPaint);
        }
        return 0;
    }

}
