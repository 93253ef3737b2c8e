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

import com.syrovia.barcode.encoder.BaseCodeWriter;
import com.syrovia.barcode.encoder.EncodeResult;
import com.syrovia.barcode.encoder.LinearCodeWriter;
import com.syrovia.barcode.encoder.QrWriter;
import com.syrovia.common.BooleanValue;
import com.syrovia.common.FileFinder;
import com.syrovia.common.NativeLibLoader;
import com.syrovia.lpapi.helper.EncodeHelper;
import com.syrovia.printer.IDzPrinter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AtBitmapRenderer implements IAtBitmap {

	static {
		// Runs once when the class is initialised, before any instance exists, and loads the
		// native library named "LPAPI".
		NativeLibLoader.load("LPAPI");
	}

	/**
	 * When non-null, initJob reads the device DPI from this printer's info. When null, the
	 * configured DPI is read with a fallback of 203.
	 */
	private final IDzPrinter printer;
	public AtBitmapRenderer(IDzPrinter printer) {
		this.printer = printer;
	}

	/**
	 * Named drawing options. Text drawing reads FONT_WRAP and FONT_ANTI_COLOR at draw time,
	 * createPaint reads FONT_NAME, and the same map is passed to the barcode and QR writers.
	 */
	private Map<String, Object> drawParams = new HashMap<String, Object>();

	@Override
	public final void setBackground(int color) {
		// Only startPage reads this colour, filling each new page with it, so pages already
		// created keep their old background.
		this.background = color;
	}

	@Override
	public final int startJob(int pageWidth, int pageHeight, int margin, int orientation, int unitMode, String jobName) {
		// jobStarted is set only when initJob succeeds. It tells endPage that the caller will call
		// endJob itself. Jobs opened implicitly by startPage leave it false.
		int state = initJob(pageWidth, pageHeight, margin, orientation, unitMode, jobName);
		if (state == 0) {
			jobStarted = true;
		}
		return state;
	}

	@Override
	public final int startJob(int pageWidth, int pageHeight) {
		// Defaults are no margin, rotation 0, unit mode 1 (hundredths of a millimetre) and no job
		// name.
		return startJob(pageWidth, pageHeight, 0, 0, 1, null);
	}

	@Override
	public final int startJob(int pageWidth, int pageHeight, int orientation) {
		return startJob(pageWidth, pageHeight, 0, orientation, 1, null);
	}

	@Override
	public final int startJob(int pageWidth, int pageHeight, int orientation, int unitMode) {
		return startJob(pageWidth, pageHeight, 0, orientation, unitMode, null);
	}

	@Override
	public final int abortJob() {
		// Drops the canvas, the paint and the page list, recycling the pages unless getJobPages
		// already handed them out, and always reports 0.
		resetJob();
		return 0;
	}

	@Override
	public final int endJob() {
		// A job with no pages is released and reported as 5, so getJobPages has nothing to return
		// afterwards.
		if (pages == null || pages.size() <= 0) {
			resetJob();
			return 5;
		}
		if (jobActive && pages != null) {
			int angle;
			// The stored rotation is already normalised to degrees by initJob, so only 90, 180 and
			// 270 rotate the pages. A rotation of 270 is applied as -90, the same quarter turn.
			switch (rotation) {
			case 1:
			case 90:
				angle = 90;
				break;

			case 2:
			case 180:
				angle = 180;
				break;

			case 3:
			case 270:
				angle = -90;
				break;

			// Rotation 0 leaves the pages as drawn and only clears the job flags.
			default:
				pageStarted = false;
				jobActive = false;
				jobStarted = false;
				return 0;
			}

			for (int i = 0; i < pages.size(); i++) {
				if (pages.get(i) != null) {
					Matrix matrix = new Matrix();
					// Each page turns about its centre. createBitmap with a matrix sizes the
					// result to the rotated bounds, so a quarter turn swaps the sides: an 800x400
					// page becomes 400x800.
					matrix.setRotate(angle, pages.get(i).getWidth() / 2f, pages.get(i).getHeight() / 2f);

					Bitmap rotateBitmap = null;

					try {
						rotateBitmap = Bitmap.createBitmap(
								pages.get(i), 0, 0, pages.get(i).getWidth(), pages.get(i).getHeight(), matrix,
								true);
						// The rotated bitmap takes the page's slot in the list. If memory runs
						// out, that page stays unrotated and the loop goes on.
						pages.set(i, rotateBitmap);
					} catch (OutOfMemoryError e) {
					}
				}
			}
		}
		// The pages survive here so getJobPages can return them. Only releaseJob drops them.
		pageStarted = false;
		jobActive = false;
		jobStarted = false;
		return 0;
	}

	/**
	 * One bitmap per page in creation order. The last one is the canvas target while a page is
	 * open. The list is null when no job is set up.
	 */
	private LinkedList<Bitmap> pages = null;
	/**
	 * Set once the pages have been handed out. releaseJob then leaves them unrecycled, because the
	 * caller now holds them.
	 */
	private boolean pagesFetched = false;

	@Override
	public final int getJobPages(List<Bitmap> pageList) {
		// Returns 1 for a null list, 8 while the job is still active (endJob not yet called) and 5
		// when there are no pages. Otherwise the pages are appended to the caller's list in order.
		if (pageList == null) {
			return 1;
		}

		if (jobActive) {
			return 8;
		}
		if (pages == null || pages.size() <= 0) {
			return 5;
		}
		pagesFetched = true;
		for (Bitmap bitmap : pages) {
			pageList.add(bitmap);
		}
		return 0;
	}

	@Override
	public final List<Bitmap> getBitmaps() {
		// Returns null on any nonzero code from getJobPages, otherwise a new list of the pages.
		List<Bitmap> pagesCopy = new ArrayList<Bitmap>();
		int err = getJobPages(pagesCopy);
		if (err != 0) {
			return null;
		}
		return pagesCopy;
	}

	@Override
	public final int startPage() {
		// With no usable job, a new one is opened from the stored page size. That size is held in
		// dots, so toUnits turns it back into the current units first. jobStarted is cleared to
		// mark the job as implicit, so endPage will end it.
		if (canvas == null || paint == null || pages == null || !jobActive) {
			// 创建图像缓冲区
			int status = initJob(toUnits(pageWidth), toUnits(pageHeight), toUnits(margin), rotation, unitMode, jobName);
			jobStarted = false;
			if (status != 0) {
				return status;
			}
		}

		// If a page is already open, no new page is made, so repeated calls add no pages.
		if (pages.size() > 0 && pageStarted) {
			return 0;
		}
		// The float page size in dots is truncated to whole pixels. The canvas switches to the new
		// bitmap, so every later draw lands on it.
		Bitmap backBitmap = Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Bitmap.Config.ARGB_8888);
		pages.add(backBitmap);
		canvas.setBitmap(backBitmap);
		canvas.drawColor(background);

		pageStarted = true;
		return 0;
	}

	@Override
	public final int endPage() {
		// In an implicit job, ending the page also ends the whole job through endJob. After an
		// explicit startJob it only closes the page, so the next draw opens a new one.
		if (!jobStarted) {
			return endJob();
		}
		pageStarted = false;
		return 0;
	}

	@Override
	public final void setDrawParam(String name, Object val) {
		// Null or empty names are ignored. A FONT_NAME change rebuilds the job paint so the new
		// typeface applies at once, which also resets its colour and style to the createPaint
		// defaults.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		drawParams.put(name, val);

		if (paint != null && "FONT_NAME".equals(name)) // 重新加载字库
		{
			paint = createPaint();
		}
	}

	@Override
	public final int setItemOrientation(int orientation) {
		// Accepts degrees (0, 90, 180, 270) or a quarter-turn count 1 to 3, for example 2 becomes
		// 180. Any other value returns 1 and keeps the previous orientation.
		switch (orientation) {
		case 0:
		case 90:
		case 180:
		case 270:
			itemOrientation = orientation;
			break;

		case 1:
		case 2:
		case 3:
			itemOrientation = orientation * 90;
			break;

		default:
			return 1;
		}
		return 0;
	}

	@Override
	public final int getItemOrientation() {
		return itemOrientation;
	}

	@Override
	public final int setItemHorizontalAlignment(int alignment) {
		// 0, 1 and 2 mean near, centre and far, as read by horizontalOffset. 3 only sets
		// autoAlignment and leaves the current alignment as it is.
		switch (alignment) {
		case 0:
		case 1:
		case 2:
			itemHorizontalAlignment = alignment;
			break;

		case 3:
			autoAlignment = true;
			break;

		default:
			return 1;
		}
		return 0;
	}

	@Override
	public final int getItemHorizontalAlignment() {
		return itemHorizontalAlignment;
	}

	@Override
	public final int setItemVerticalAlignment(int alignment) {
		// Same codes as the horizontal setter (0 near, 1 centre, 2 far), with no automatic mode.
		switch (alignment) {
		case 0:
		case 1:
		case 2:
			itemVerticalAlignment = alignment;
			break;

		default:
			return 1;
		}
		return 0;
	}

	@Override
	public final int getItemVerticalAlignment() {
		return itemVerticalAlignment;
	}

	@Override
	public final int setItemPenAlignment(int alignment) {
		// 1 keeps the stroke of rectangles and ellipses inside the given box, and shifts lines by
		// half the pen width. 0 draws from the given coordinates without that inset.
		switch (alignment) {
		case 0:
		case 1:
			itemPenAlignment = alignment;
			break;

		default:
			return 1;
		}
		return 0;
	}

	@Override
	public final int getItemPenAlignment() {
		return itemPenAlignment;
	}

	@Override
	public final Point getStrPrintSize(String str, int height, int fontStyle) {
		// Measures on a fresh paint, so the job paint is untouched and no job is needed. The
		// measures use the current unit mode and DPI. Returns null for null text, a size of 0 or
		// less, or a style code other than 0, 1, 2, 3, 4 or 8.
		if (str == null || height <= 0) {
			return null;
		}

		float fh = toDots(height);
		if (fh <= 0) {
			return null;
		}

		Paint p = createPaint();

		p.setAntiAlias(true);
		p.setFilterBitmap(false);
		p.setSubpixelText(true);
		p.setDither(true);

		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);

		int w = 0;
		// The codes are 0 plain, 1 bold, 2 italic, 3 bold italic, 4 underline and 8
		// strike-through. Combined codes such as 5 go to the default case.
		switch (fontStyle)
		{
			case 0:
				// 设置字体大小
				p.setStyle(Paint.Style.FILL);
				p.setTextSize(fh);
				w = toUnits(measureTextWidth(str, p));
				break;

			case 1:
				// 设置粗体
				p.setFakeBoldText(true);

				// 设置字体大小
				p.setStyle(Paint.Style.FILL);
				p.setTextSize(fh);
				w = toUnits(measureTextWidth(str, p));

				p.setFakeBoldText(false);
				break;

			case 2:
				// 设置斜体
				p.setTextSkewX(-0.6f);

				// 设置字体大小
				p.setStyle(Paint.Style.FILL);
				p.setTextSize(fh);
				w = toUnits(measureTextWidth(str, p));

				p.setTextSkewX(0f);
				break;

			case 3:
				// 设置粗体 斜体
				p.setFakeBoldText(true);
				p.setTextSkewX(-0.6f);

				// 设置字体大小
				p.setStyle(Paint.Style.FILL);
				p.setTextSize(fh);
				w = toUnits(measureTextWidth(str, p));

				p.setFakeBoldText(false);
				p.setTextSkewX(0f);
				break;

			case 4:
				// 设置下划线
				p.setUnderlineText(true);

				// 设置字体大小
				p.setStyle(Paint.Style.FILL);
				p.setTextSize(fh);
				w = toUnits(measureTextWidth(str, p));

				p.setUnderlineText(false);
				break;

			case 8:
				// 设置中划线
				p.setStrikeThruText(true);

				// 设置字体大小
				p.setStyle(Paint.Style.FILL);
				p.setTextSize(fh);
				w = toUnits(measureTextWidth(str, p));

				p.setStrikeThruText(false);
				break;

			default:
				return null;
		}

		Paint.FontMetrics fm = p.getFontMetrics();
		// The height is one line from ascent to descent (ascent is negative). It depends on the
		// font size, not on the characters in the string.
		return new Point(w, toUnits(fm.descent - fm.ascent));
	}

	@Override
	public final int drawText(String str, int x, int y, int width, int height, int fontHeight, int fontStyle,
			float lineSpacingOffset) {
		// FONT_WRAP picks the flag drawTextInternal calls antialias. True wraps the text to the
		// box width. False keeps only explicit line breaks and squeezes wide rows horizontally.
		boolean antialias = true;
		BooleanValue param = BooleanValue.parse(drawParams.get("FONT_WRAP"));
		if (param != null && param.value)
		{
			antialias = true;
		}
		else
		{
			antialias = false;
		}

		return drawText(str, x, y, width, height, fontHeight, fontStyle, lineSpacingOffset, false, antialias);
	}

	@Override
	public final int drawText(String str, int x, int y, int width, int height, int fontHeight, int fontStyle,
			float lineSpacingOffset, boolean columnPrint, boolean antialias) {

		// Blank or whitespace-only text returns 1 before any page is created.
		if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim())) {
			return 1;
		}

		int err = ensurePage();
		if (err != 0) {
			return err;
		}

		// FONT_ANTI_COLOR first fills the box with the current paint colour, then draws the text
		// in white over it. The finally block restores black for every later item.
		BooleanValue param = BooleanValue.parse(drawParams.get("FONT_ANTI_COLOR"));
		if (param != null && param.value) {
			drawFillRectangle(x, y, width, height);
			paint.setColor(Color.WHITE);
		}
		else
		{
			paint.setColor(Color.BLACK);
		}

		try {
		// Style flags are set on the shared job paint around the call and cleared afterwards, so
		// they do not carry over to later items.
		switch (fontStyle) {
		case 0:
			return drawTextInternal(str, x, y, width, height, fontHeight, lineSpacingOffset, columnPrint, antialias);

		case 1:
			// 设置粗体
			paint.setFakeBoldText(true);

			err = drawTextInternal(str, x, y, width, height, fontHeight, lineSpacingOffset, columnPrint, antialias);

			paint.setFakeBoldText(false);
			return err;

		case 2:
			// 设置斜体
			paint.setTextSkewX(-0.6f);

			err = drawTextInternal(str, x, y, width, height, fontHeight, lineSpacingOffset, columnPrint, antialias);

			paint.setTextSkewX(0f);
			return err;

		case 3:
			// 设置粗体 斜体
			paint.setFakeBoldText(true);
			paint.setTextSkewX(-0.6f);

			err = drawTextInternal(str, x, y, width, height, fontHeight, lineSpacingOffset, columnPrint, antialias);

			paint.setFakeBoldText(false);
			paint.setTextSkewX(0f);
			return err;

		case 4:
			// 设置下划线
			paint.setUnderlineText(true);

			err = drawTextInternal(str, x, y, width, height, fontHeight, lineSpacingOffset, columnPrint, antialias);

			paint.setUnderlineText(false);
			return err;

		case 8:
			// 设置中划线
			paint.setStrikeThruText(true);

			err = drawTextInternal(str, x, y, width, height, fontHeight, lineSpacingOffset, columnPrint, antialias);

			paint.setStrikeThruText(false);
			return err;

		default:
			return 1;
		}
		} finally {
			paint.setColor(Color.BLACK);
		}
	}

	@Override
	public final int drawText(String str, int x, int y, int fontHeight, int fontStyle) {
		// Width and height of 0 size the text box to the text itself. Style 0 is plain.
		return drawText(str, x, y, 0, 0, fontHeight, fontStyle, 0);
	}

	@Override
	public final int drawText(String str, int x, int y, int fontHeight) {
		return drawText(str, x, y, fontHeight, 0);
	}

	@Override
	public final int drawRichText(String richText, int x, int y, int width, int height, int fontHeight, int fontStyle) {
		// Inline codes restyle the text: backslash plus b, i, s, u or r (either case) switches on
		// bold, italic, strike-through or underline, or resets all four. currPaint is a copy, so
		// none of this reaches the job paint.
		int err = ensurePage();
		if (err != 0) {
			return err;
		}

		Paint currPaint = new Paint(paint);

		// The fontStyle argument only sets the starting style. Inline codes can change it later in
		// the text.
		switch (fontStyle) {
		// 设置粗体
		case 1:
			currPaint.setTextSkewX(0f);
			currPaint.setStrikeThruText(false);
			currPaint.setUnderlineText(false);
			currPaint.setFakeBoldText(true);
			break;

		// 设置斜体
		case 2:
			currPaint.setFakeBoldText(false);
			currPaint.setStrikeThruText(false);
			currPaint.setUnderlineText(false);
			currPaint.setTextSkewX(-0.6f);
			break;

		// 设置粗体 斜体
		case 3:
			currPaint.setStrikeThruText(false);
			currPaint.setUnderlineText(false);
			currPaint.setFakeBoldText(true);
			currPaint.setTextSkewX(-0.6f);
			break;

		// 设置下划线
		case 4:
			currPaint.setFakeBoldText(false);
			currPaint.setTextSkewX(0f);
			currPaint.setStrikeThruText(false);
			currPaint.setUnderlineText(true);
			break;

		// 设置中划线
		case 8:
			currPaint.setFakeBoldText(false);
			currPaint.setTextSkewX(0f);
			currPaint.setUnderlineText(false);
			currPaint.setStrikeThruText(true);
			break;

		default:
			currPaint.setFakeBoldText(false);
			currPaint.setTextSkewX(0f);
			currPaint.setStrikeThruText(false);
			currPaint.setUnderlineText(false);
			break;
		}

		// These checks run after ensurePage, so an invalid call still opens a page. Text that is
		// only whitespace draws nothing and returns 0.
		if (richText == null || width < 0 || height < 0 || fontHeight < 0)
			return 1;
		if (richText.trim() == null || richText.trim().equalsIgnoreCase(""))
			return 0;

		// A font height of 0 takes the box height, and the same fallback repeats below after
		// conversion to dots.
		if (fontHeight <= 0) {
			if (height <= 0) {
				return 1;
			}
			fontHeight = height;
		}

		float fw = toDots(width);
		float fh = toDots(height);
		float fontWidth = toDots(fontHeight);

		if (fw < 0 || fh < 0 || fontWidth < 0) {
			return 1;
		}

		if (fontWidth <= 0) {
			if (fh <= 0) {
				return 1;
			}
			fontWidth = fh;
		}

		// For 90 and 270 the text is laid out unrotated and turned afterwards, so the box's height
		// becomes the line width.
		float areaWidth = selectByOrientation(fw, fh, itemOrientation);
		float areaHeight = selectOtherByOrientation(fw, fh, itemOrientation);

		if (areaWidth < 0 || areaHeight < 0) {
			return 1;
		}

		currPaint.setStyle(Paint.Style.FILL);
		currPaint.setTextSize(fontWidth);

		// 根据文档区域自动换行
		List<String> marks = wrapRichText(richText, (areaWidth > 0) ? areaWidth : Float.MAX_VALUE,
				new Paint(currPaint));
		if (marks == null || marks.size() <= 0) {
			return 2;
		}

		// The temporary bitmap is as wide as the widest row, capped at the area width. The same
		// paint is reused across rows, so styles carry from one row to the next, as when drawing.
		float maxWidth = 0;
		Paint tempPaint = new Paint(currPaint);
		for (String mark : marks) {
			float mWidth = measureRichTextWidth(mark, tempPaint);
			if (mWidth > maxWidth)
				maxWidth = mWidth;
		}
		if (areaWidth > 0 && maxWidth > areaWidth)
			maxWidth = areaWidth;

		Paint.FontMetrics fm = currPaint.getFontMetrics();
		float rowHeight = fm.descent - fm.ascent;
		float baseY = 0;

		// The extra 0.1 dot is slack so the rounded-up bitmap height still holds every row. The
		// height is capped at the area height.
		float roi_h = rowHeight * marks.size() + 0.1f;
		if (areaHeight > 0 && roi_h > areaHeight)
			roi_h = areaHeight;

		// 生成一副位图，分行文字打印在这幅位图中，最后将该位图打印到纸上

		// 清理缓冲
		Bitmap lineBitmap = createClearBitmap(Math.round((float) Math.ceil(maxWidth)),
				Math.round((float) Math.ceil(roi_h)), Bitmap.Config.ARGB_8888, 0);
		Canvas lineCanvas = new Canvas(lineBitmap);

		// 根据自动换行生成的字符串列表，逐行打印
		int count = (int) ((roi_h / rowHeight) + (((roi_h % rowHeight) > fontWidth) ? 1 : 0));
		if (count <= 0)
			count = 1;
		if (count > marks.size())
			count = marks.size();

		for (int i = 0; i < count; i++) {
			float offset_x = 0;
			// 计算对齐方式的坐标
			Paint log = new Paint(currPaint);
			float mink = measureRichTextWidth(marks.get(i), log);

			// Aligns each row inside maxWidth by its own measured width. 1 centres it, 2
			// right-aligns it, and anything else keeps it at the left edge.
			switch (itemHorizontalAlignment) {
			case 1: // 文字水平方向居中
				offset_x = (maxWidth - mink) / 2f;
				break;
			case 2: // 文字水平方向右对齐
				offset_x = maxWidth - mink;
				break;
			default: // 文字水平方向左对齐
				offset_x = 0;
				break;
			}
			if (offset_x < 0)
				offset_x = 0;

			// 逐字打印
			String mark = marks.get(i);
			// Per-row state for the character walk. The slant of the last drawn character and a
			// snapshot of its paint let a reset trim the italic advance.
			boolean fCode = false;
			float justify_x = 0;
			float wordWidth = 0;
			float fontOffsetForSlash = 0;
			char prevc = ' ';
			Paint mPaint = new Paint(currPaint);

			for (int j = 0; j < mark.length(); j++) {
				char c = mark.charAt(j);
				// A backslash is never drawn. If the next character is a style code it is applied.
				// Otherwise that next character is drawn as a literal, so two backslashes print
				// one.
				if (c == '\\' && !fCode) // 检查是否转意字符
				{
					fCode = true;
					continue;
				}

				// 处理具体修饰符
				if (fCode) {
					fCode = false;
					if (isStyleCode(c)) {
						// When a reset follows a slanted character, that character's advance is
						// swapped for its glyph-bounds width. The next upright character then
						// starts right after the slanted glyph. mPaint still holds the pre-reset
						// italic paint.
						if (fontOffsetForSlash < 0f && prevc != ' ' && (c == 'r' || c == 'R')) {
							Rect bounds = new Rect();
							mPaint.getTextBounds(String.valueOf(prevc), 0, 1, bounds);
							justify_x -= wordWidth;
							justify_x += bounds.width();
							prevc = ' ';
						}
						applyStyleChar(c, currPaint);
						continue;
					}
				}

				// Row i's baseline sits at i * rowHeight below the top, lowered by the font
				// ascent.
				lineCanvas.drawText(String.valueOf(c), offset_x + 0 + justify_x, baseY - fm.ascent + rowHeight * i,
						currPaint);
				float[] bounds = new float[1];
				bounds[0] = 0;

				currPaint.getTextWidths(String.valueOf(c), bounds);
				wordWidth = bounds[0];
				justify_x += wordWidth;
				prevc = c;
				// The slant and a paint snapshot are recorded after every drawn character, so a
				// following reset can measure that glyph with the style it was drawn in.
				fontOffsetForSlash = currPaint.getTextSkewX();
				mPaint = new Paint(currPaint);
			}
		}

		// The finished rows are rotated and aligned inside the original unrotated box.
		drawAlignedBitmap(lineBitmap, toDots(x), toDots(y), fw, fh, currPaint);
		return 0;
	}

	@Override
	public final Bitmap getMin1DBarcode(String barcode, int barcodeType) {
		Bitmap img = null;
		BaseCodeWriter barcodeWriter = new LinearCodeWriter(IAtBitmap.BarcodeType1D
				.getFormat(barcodeType), drawParams);
		EncodeResult bitmapWrapper = barcodeWriter.encode(barcode, 0, 0);
		if (bitmapWrapper != null && bitmapWrapper.data != null) {
			img = LinearCodeWriter.toBitmap(bitmapWrapper.data);
		}
		return img;
	}

	@Override
	public final int draw1DBarcode(String barcode, int barcodeType, int x, int y, int width, int height, int hriHeight) {
		int err = ensurePage();
		if (err != 0)
			return err;

		// Validation follows ensurePage, so a rejected call still leaves a page open.
		if (TextUtils.isEmpty(barcode) || width <= 0 || height <= 0 || hriHeight < 0)
			return 1;

		float fx = toDots(x);
		float fy = toDots(y);
		float fw = toDots(width);
		float fh = toDots(height);
		float fhri = toDots(hriHeight);

		// After rotation, the side across the bars must be taller than the human-readable text
		// strip. Otherwise the call returns 1.
		if (selectOtherByOrientation(fw, fh, itemOrientation) <= fhri)
			return 1; // 长或宽，必须满足文本的高度

		Bitmap img = getMin1DBarcode(barcode, barcodeType);
		if (img == null)
			return 2;

		// estWidth is the encoded barcode's own pixel width. The area is grown to at least that
		// along the bars, and across them to at least the text height plus 2 dots.
		float estWidth = img.getWidth();
		Bitmap bmp = img;

		// rotate
		bmp = rotateBitmap(bmp, itemOrientation);

		float offX;

		// 根据旋转角度，计算实际打印区域
		if (itemOrientation == 90 || itemOrientation == 270) {
			if (fh < estWidth)
				fh = estWidth;
			if (fw < fhri + 2)
				fw = fhri + 2; // 增加2个像素

			// 居中打印一维码
			offX = (fh - (fh < estWidth * 2 ? estWidth : fh)) / 2f;
		} else {
			if (fw < estWidth)
				fw = estWidth;
			if (fh < fhri + 2)
				fh = fhri + 2; // 增加2个像素

			// 居中打印一维码
			offX = (fw - (fw < estWidth * 2 ? estWidth : fw)) / 2f;
		}

		// 打印条码
		RectF rc1 = new RectF(fx, fy, fx + fw, fy + fh);
		RectF rc2 = new RectF(fx, fy, fx + fw, fy + fh);

		// The text strip goes at the bottom for 0, the top for 180, the left for 90 and the right
		// for 270. rc1 keeps the rest for the bars.
		switch (itemOrientation) // rc1为条码绘制区域；rc2为文字区域
		{
		case 90:
			rc1.top += offX;
			rc1.bottom -= offX;
			rc1.left += fhri;
			rc2.right = rc2.left + fhri;
			break;

		case 180:
			rc1.left += offX;
			rc1.right -= offX;
			rc1.top += fhri;
			rc2.bottom = rc2.top + fhri;
			break;

		case 270:
			rc1.top += offX;
			rc1.bottom -= offX;
			rc1.right -= fhri;
			rc2.left = rc2.right - fhri;
			break;

		default:
			rc1.left += offX;
			rc1.right -= offX;
			rc1.bottom -= fhri;
			rc2.top = rc2.bottom - fhri;
			break;
		}

		// The rotated barcode is scaled to fill rc1.
		canvas.drawBitmap(bmp, null, rc1, this.paint);

		// 打印文字
		if (hriHeight > 0) {
			// 条码文字默认居中对齐
			int hPos = itemHorizontalAlignment;
			int vPos = itemVerticalAlignment;
			boolean autoAlign = autoAlignment;

			if (!autoAlign) {
				setItemHorizontalAlignment(1);
				setItemVerticalAlignment(1);
			}

			err = (hriHeight > 0) ? drawTextInternal(barcode, toUnits(rc2.left), toUnits(rc2.top),
					toUnits(rc2.width()), toUnits(rc2.height()), hriHeight, 0, false, false) : 0;

			setItemHorizontalAlignment(hPos);
			setItemVerticalAlignment(vPos);
			return err;
		}
		return 0;
	}

	@Override
	public final int draw1DBarcode(String barcode, int x, int y, int width, int height) {
		// Uses barcode type 60 and a text height of 3 mm, converted to the current units, which is
		// about 300 in unit mode 1.
		return draw1DBarcode(barcode, 60, x, y, width, height, toUnits(dotsPerMm * 3));
	}

	@Override
	public final Bitmap getMin2DQRCode(String content) {
		Bitmap bm = null;

		// 生成二维码
		BaseCodeWriter SC = new QrWriter(drawParams);
		EncodeResult bitmapWrapper = SC.encode(content, 0, 0);
		if (bitmapWrapper != null && bitmapWrapper.data != null) {
			bm = QrWriter.toBitmap(bitmapWrapper.data);
		}
		return bm;
	}

	@Override
	public final int draw2DQRCode(String qrCode, int x, int y, int width, int height) {
		int err = ensurePage();
		if (err != 0) {
			return err;
		}
		// Sizing, alignment and rotation all happen in drawQRCodeInternal.
		return drawQRCodeInternal(qrCode, x, y, width, height);
	}

	@Override
	public final int draw2DQRCode(String qrCode, int x, int y, int R) {
		// Square variant: R is used for both sides.
		return draw2DQRCode(qrCode, x, y, R, R);
	}

	@Override
	public final int draw2DPdf417(String pdf417, int x, int y, int width, int height) {
		int err = ensurePage();
		if (err != 0)
			return err;
		// Returns 1 for empty content, a negative side, or both sides 0.
		if (TextUtils.isEmpty(pdf417) || width < 0 || height < 0 || (width == 0 && height == 0))
			return 1;
		// As in drawQRCodeInternal, one side of 0 takes the other's size.
		if (width <= 0 || height <= 0) {
			height = width = Math.max(width, height);
		}
		// drawQRCodeInternal's QrWriter makes QR codes only, so EncodeHelper makes the PDF417
		// (format 43), which then fills the whole area in the item's orientation.
		EncodeHelper helper = new EncodeHelper(pdf417);
		helper.setBarcodeFormat(43);
		float fw = toDots(width);
		float fh = toDots(height);
		boolean turned = itemOrientation == 90 || itemOrientation == 270;
		// The code is encoded straight to the target pixel size, with the sides swapped for 90 and
		// 270 so it fills the box after rotation. No alignment is applied.
		Bitmap bmp = helper.encodeAsBitmap(Math.round(turned ? fh : fw), Math.round(turned ? fw : fh));
		if (bmp == null)
			return 2;
		float fx = toDots(x);
		float fy = toDots(y);
		canvas.drawBitmap(rotateBitmap(bmp, itemOrientation), null, new RectF(fx, fy, fx + fw, fy + fh), this.paint);
		return 0;
	}

	@Override
	public final int drawRectangle(int x, int y, int width, int height, int penWidth) {
		int err = ensurePage();
		if (err != 0)
			return err;

		if (penWidth < 0 || width < 0 || height < 0)
			return 1;

		// The stroke width is converted to dots. penOffset and negativePenOffset work in caller
		// units before conversion.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(toDots(penWidth));

		int dx = penOffset(penWidth);
		int dy = negativePenOffset(penWidth);
		// With pen alignment 1, x 0, width 100 and pen 10, the path runs 5 to 95 and the ink
		// covers 0 to 100. With alignment 0, the path runs 0 to 90 and the ink covers -5 to 95.
		// Top and bottom use the same offsets as left and right.
		canvas.drawRect(toDots(x + dx), toDots(y + dx), toDots(x + width + dy), toDots(y + height + dy), this.paint);
		return 0;
	}

	@Override
	public final int drawFillRectangle(int x, int y, int width, int height) {
		int err = ensurePage();
		if (err != 0)
			return err;

		if (width < 0 || height < 0)
			return 1;

		// The style goes back to STROKE after filling, the state the shared paint holds between
		// items.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(toDots(x), toDots(y), toDots(x + width), toDots(y + height), this.paint);
		paint.setStyle(Paint.Style.STROKE);
		return 0;
	}

	@Override
	public final int drawRoundRectangle(int x, int y, int width, int height, int xRound, int yRound, int penWidth) {
		int err = ensurePage();
		if (err != 0)
			return err;

		if (penWidth < 0 || width < 0 || height < 0 || xRound < 0 || yRound < 0)
			return 1;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(toDots(penWidth));

		// Same pen inset as drawRectangle. The corner radii are converted to dots unchanged.
		int dx = penOffset(penWidth);
		int dy = negativePenOffset(penWidth);
		RectF roi = new RectF(toDots(x + dx), toDots(y + dx), toDots(x + width + dy), toDots(y + height + dy));
		canvas.drawRoundRect(roi, toDots(xRound), toDots(yRound), this.paint);
		return 0;
	}

	@Override
	public final int drawRoundRectangle(int x, int y, int width, int height, int Round, int penWidth) {
		return drawRoundRectangle(x, y, width, height, Round, Round, penWidth);
	}

	@Override
	public final int drawFillRoundRectangle(int x, int y, int width, int height, int xRound, int yRound) {
		int err = ensurePage();
		if (err != 0)
			return err;

		if (width < 0 || height < 0 || xRound < 0 || yRound < 0)
			return 1;

		// The radii are not clamped. Canvas limits them to the rectangle when drawing.
		paint.setStyle(Paint.Style.FILL);
		RectF roi = new RectF(toDots(x), toDots(y), toDots(x + width), toDots(y + height));
		canvas.drawRoundRect(roi, toDots(xRound), toDots(yRound), this.paint);
		paint.setStyle(Paint.Style.STROKE);
		return 0;
	}

	@Override
	public final int drawFillRoundRectangle(int x, int y, int width, int height, int Round) {
		return drawFillRoundRectangle(x, y, width, height, Round, Round);
	}

	@Override
	public final int drawEllipse(int x, int y, int width, int height, int penWidth) {
		int err = ensurePage();
		if (err != 0)
			return err;

		if (penWidth < 0 || width < 0 || height < 0)
			return 1;

		// The oval is inscribed in the same inset box as drawRectangle.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(toDots(penWidth));

		int dx = penOffset(penWidth);
		int dy = negativePenOffset(penWidth);
		RectF oval = new RectF(toDots(x + dx), toDots(y + dx), toDots(x + width + dy), toDots(y + height + dy));
		canvas.drawOval(oval, this.paint);
		return 0;
	}

	@Override
	public final int drawEllipse(int x, int y, int diameter, int penWidth) {
		return drawEllipse(x, y, diameter, diameter, penWidth);
	}

	@Override
	public final int drawFillEllipse(int x, int y, int width, int height) {
		int err = ensurePage();
		if (err != 0)
			return err;

		if (width < 0 || height < 0)
			return 1;

		// The style returns to STROKE after the fill.
		paint.setStyle(Paint.Style.FILL);
		RectF oval = new RectF(toDots(x), toDots(y), toDots(x + width), toDots(y + height));
		canvas.drawOval(oval, this.paint);
		paint.setStyle(Paint.Style.STROKE);
		return 0;
	}

	@Override
	public final int drawFillEllipse(int x, int y, int radius) {
		return drawFillEllipse(x, y, radius, radius);
	}

	@Override
	public final int drawLine(int startX, int startY, int endX, int endY, int penWidth) {
		int err = ensurePage();
		if (err != 0)
			return err;

		if (penWidth < 0)
			return 1;

		// drawLineInternal applies the pen alignment shift.
		return drawLineInternal(toDots(startX), toDots(startY), toDots(endX), toDots(endY), toDots(penWidth));
	}

	@Override
	public final int drawDashLine(int startX, int startY, int endX, int endY, int penWidth, int[] rhythm,
			int rhythmCount) {
		int err = ensurePage();
		if (err != 0)
			return err;

		// The pattern alternates solid and blank lengths, starting with solid. Only the first
		// rhythmCount entries (at most the array length) are cycled.
		if (rhythm == null || rhythm.length <= 0 || rhythmCount <= 0 || penWidth < 0)
			return 1;

		float fw = toDots(penWidth);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(fw);

		float x1 = 0f;
		float y1 = 0f;
		float x2 = 0f;
		float y2 = 0f;

		// When startX is greater than or equal to endX the endpoints are swapped, so the walk
		// never moves left.
		if (startX < endX) {
			// 保持从左向右画线
			x1 = toDots(startX);
			y1 = toDots(startY);
			x2 = toDots(endX);
			y2 = toDots(endY);
		} else {
			x1 = toDots(endX);
			y1 = toDots(endY);
			x2 = toDots(startX);
			y2 = toDots(startY);
		}

		// 线段的宽
		double w = x2 - x1;

		// 线段的长
		double h = y2 - y1;

		// 线段的长度
		double length = Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));

		// 计算出来的节奏列表
		List<Float> rhythms = null;

		// 计算节奏列表
		if (rhythm != null && rhythm.length > 0 && rhythmCount > 0 && length > 0) {
			boolean less = false;
			boolean invalid = false;
			for (int i = 0; i < rhythm.length; i++) {
				if (rhythm[i] < 0) {
					invalid = true;
					break;
				}

				if (rhythm[i] > 0) {
					less = true;
				}

			}
			if (!invalid && less) {
				rhythms = new ArrayList<Float>();
				double long_sum = 0;
				int idx = 0;

				int num = rhythm.length < rhythmCount ? rhythm.length : rhythmCount;
				while (long_sum < length && idx < num) {
					float len = toDots(rhythm[idx++]);
					if (len < 0) {
						rhythms = null;
						break;
					}

					long_sum += len;
					rhythms.add(len);
					if (idx >= num) {
						idx = 0;
					}
				}

				if (rhythms != null && long_sum > length) {
					if (rhythms.size() > 0) {
						int k = rhythms.size() - 1;
						float dl = (float) (rhythms.get(k) - (long_sum - length));
						if (dl < 0)
							dl = 0;
						rhythms.set(k, dl);
					}
				}
			}
		}

		if (rhythms == null || rhythms.size() <= 0) {
			return 1;
		}

		// 线段的斜率
		double k = computeSlope(x1, y1, x2, y2);

		boolean yes = true;
		float[] currsses = { x1, y1, 0f, 0f };

		// 按照节奏列表依次画线
		for (float term : rhythms) {
			double dx = 0;
			double dy = 0;
			double tempDx = term;
			double tempDy = term;

			if (k == Double.NEGATIVE_INFINITY) // k -> 负无穷
			{
				dx = currsses[0];
				dy = currsses[1] + tempDy;
			} else if (k == Double.POSITIVE_INFINITY) // k -> 正无穷
			{
				dx = currsses[0];
				dy = currsses[1] - tempDy;
			} else if (k >= 0) // 0 <= k < 正无穷
			{
				// Each step is split into term·cos and term·sin of the line angle. At slope 1, a
				// 10-dot step moves about 7.07 in x and 7.07 in y. A negative slope moves upward
				// on screen, so dy is subtracted.
				dx = currsses[0] + tempDx * Math.sqrt(1 / (1 + Math.pow(k, 2)));
				dy = currsses[1] + tempDy * Math.sqrt((Math.pow(k, 2)) / (1 + Math.pow(k, 2)));
			} else if (k < 0) // 负无穷 < k < 0
			{
				dx = currsses[0] + tempDx * (Math.sqrt(1 / (1 + Math.pow(k, 2))));
				dy = currsses[1] - (tempDy * Math.sqrt((Math.pow(k, 2)) / (1 + Math.pow(k, 2))));
			}

			currsses[2] = (float) dx;
			currsses[3] = (float) dy;

			// Even-numbered segments are drawn and odd ones skipped, so the pattern starts with
			// ink. Each drawn segment goes through drawLineInternal and gets the pen alignment
			// shift.
			if (yes) {
				err = drawLineInternal(currsses[0], currsses[1], currsses[2], currsses[3], fw);
				if (err != 0)
					return err;
			}
			yes = !yes;

			currsses[0] = currsses[2];
			currsses[1] = currsses[3];
		}
		return 0;
	}

	@Override
	public final int drawDashLine(int startX, int startY, int endX, int endY, int penWidth, int solidLength,
			int blankLength) {
		// A one-dash pattern of solid then blank, cycled along the line.
		return drawDashLine(startX, startY, endX, endY, penWidth, new int[] { solidLength, blankLength }, 2);
	}

	@Override
	public final int drawDashLine(int startX, int startY, int endX, int endY, int penWidth, int solidLength1,
			int blankLength1, int solidLength2, int blankLength2) {
		return drawDashLine(startX, startY, endX, endY, penWidth, new int[] { solidLength1, blankLength1, solidLength2,
				blankLength2 }, 4);
	}

	@Override
	public final int drawImage(String fileName, int x, int y, int width, int height, int argb8888AlphaThreshold) {
		// A name with "://" after its first character is downloaded. Any other name is opened as a
		// file. Failed downloads and missing files return 7, other errors 2.
		if (TextUtils.isEmpty(fileName)) {
			return 1;
		}
		if (fileName.indexOf("://") > 0) {
			Bitmap bitmap = downloadBitmap(fileName);
			if (bitmap != null) {
				try {
					return drawBitmap(bitmap, x, y, width, height, argb8888AlphaThreshold);
				} finally {
					if (bitmap != null) {
						// drawBitmap draws a copy made by rotateBitmap, so the downloaded bitmap
						// can be recycled once it returns.
						bitmap.recycle();
					}
				}
			}
			return 7;
		}

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
			return drawBitmap(inputStream, x, y, width, height, argb8888AlphaThreshold);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 7;
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Blocks the calling thread while a worker thread runs an HTTP GET, with connect and read
	 * timeouts of 30 seconds each. Only status 200 is decoded. A non-HTTP URL fails the cast
	 * inside the try and yields null.
	 */
	private Bitmap downloadBitmap(final String url) {
		final Bitmap[] bitmaps = new Bitmap[1];
		// 下载线程结束的标记，避免通知先于等待发生
		final boolean[] finished = new boolean[1];
		Thread thread = new Thread() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					URL url1 = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(30 * 1000);
					int responseCode = conn.getResponseCode();
					if (responseCode == 200) {
						in = conn.getInputStream();
						bitmaps[0] = BitmapFactory.decodeStream(in);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// This runs after the finally block whether or not the download worked, so the
				// waiting caller is always woken.
				synchronized (bitmaps) {
					finished[0] = true;
					bitmaps.notifyAll();
				}
			}
		};
		thread.start();
		try {
			synchronized (bitmaps) {
				while (!finished[0]) {
					bitmaps.wait();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmaps[0];
	}

	@Override
	public final int drawImage(String fileName, int x, int y, int width, int height) {
		// 192 is the default grey threshold for turning pixels black or white.
		return drawImage(fileName, x, y, width, height, 192);
	}

	@Override
	public final int drawImage(String fileName, int x, int y) {
		return drawImage(fileName, x, y, 0, 0);
	}

	@Override
	public final int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int argb8888AlphaThreshold) {
		int err = ensurePage();
		if (err != 0) {
			return err;
		}
		if (bitmap == null || width < 0 || height < 0 || argb8888AlphaThreshold > 257 || argb8888AlphaThreshold < 0)
			return 1;

		float fw = toDots(width);
		float fh = toDots(height);

		if (fw < 0 || fh < 0) {
			return 1;
		}

		// For 90 and 270 the sides are swapped, so the scaled image fills the box after rotation.
		float areaWidth = selectByOrientation(fw, fh, itemOrientation);
		float areaHeight = selectOtherByOrientation(fw, fh, itemOrientation);

		if (areaWidth < 0 || areaHeight < 0) {
			return 1;
		}
		if (areaWidth <= 0) {
			areaWidth = bitmap.getWidth();
		}
		if (areaHeight <= 0) {
			areaHeight = bitmap.getHeight();
		}

		// 调整大小
		Bitmap cropBitmap = Bitmap.createScaledBitmap(bitmap, Math.round((float) Math.ceil(areaWidth)),
				Math.round((float) Math.ceil(areaHeight)), false);
		if (cropBitmap == null || cropBitmap.getWidth() <= 0 || cropBitmap.getHeight() <= 0) {
			return 2;
		}

		if (argb8888AlphaThreshold == 257) { // 直接打印位图
			drawAlignedBitmap(cropBitmap, toDots(x), toDots(y), fw, fh, this.paint);
		} else if (argb8888AlphaThreshold == 256) { // 将位图转化为灰度图并打印
			Paint toGreyscalePaint = new Paint();

			// 灰度颜色矩阵
			ColorMatrix colorMatrix = new ColorMatrix();
			// A saturation of 0 maps each pixel to grey. The result is stored as RGB_565, with no
			// alpha channel.
			colorMatrix.setSaturation(0);

			toGreyscalePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			Bitmap greyscaleBitmap = Bitmap.createBitmap(cropBitmap.getWidth(), cropBitmap.getHeight(),
					Bitmap.Config.RGB_565);
			Canvas greyscaleBitmapCanvas = new Canvas(greyscaleBitmap);
			greyscaleBitmapCanvas.drawBitmap(cropBitmap, 0, 0, toGreyscalePaint);
			drawAlignedBitmap(greyscaleBitmap, toDots(x), toDots(y), fw, fh, this.paint);
		} else {
			// 转位黑白图打印
			Bitmap blackWhiteBitmap = toBinaryBitmap(cropBitmap, argb8888AlphaThreshold);
			if (blackWhiteBitmap == null) {
				return 2;
			}
			drawAlignedBitmap(blackWhiteBitmap, toDots(x), toDots(y), fw, fh, this.paint);
		}
		return 0;
	}

	@Override
	public final int drawBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		return drawBitmap(bitmap, x, y, width, height, 192);
	}

	@Override
	public final int drawBitmap(Bitmap bitmap, int x, int y) {
		return drawBitmap(bitmap, x, y, 0, 0);
	}

	@Override
	public final int drawBitmap(InputStream inputStream, int x, int y, int width, int height, int argb8888AlphaThreshold) {
		// Returns 7 when the stream cannot be decoded or decoding throws. The decoded bitmap is
		// recycled after drawing, because drawBitmap draws a copy.
		if (inputStream == null) {
			return 1;
		}
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(inputStream);
			if (bitmap == null) {
				return 7;
			}
			return drawBitmap(bitmap, x, y, width, height, argb8888AlphaThreshold);
		} catch (Exception e) {
			e.printStackTrace();
			return 7;
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	@Override
	public final int drawBitmap(InputStream inputStream, int x, int y, int width, int height) {
		return drawBitmap(inputStream, x, y, width, height, 192);
	}

	@Override
	public final int drawBitmap(InputStream inputStream, int x, int y) {
		return drawBitmap(inputStream, x, y, 0, 0);
	}

	/**
	 * Looks the font file up through FileFinder. Any lookup or load failure, errors included,
	 * gives null, so the caller can try the next font.
	 */
	private static Typeface loadTypeface(String fileName) {
		String path = FileFinder.find(fileName, 0x15E1);
		try {
			return path != null ? Typeface.createFromFile(path) : null; // 加载字库
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Builds the job's base paint: antialiased black STROKE. Text code switches to FILL and back.
	 * The font comes from FONT_NAME (".ttf" added when there is no dot), then three fixed fallback
	 * files, then the system default.
	 */
	private Paint createPaint() {
		Paint paint = new Paint();

		String fontName = (String) drawParams.get("FONT_NAME");
		Typeface font = null;
		if (!TextUtils.isEmpty(fontName)) {
			if (fontName.indexOf('.') < 0) {
				fontName += ".ttf";
			}
			font = loadTypeface(fontName);
		}

		if (font == null)
			font = loadTypeface("黑体.ttf");
		if (font == null)
			font = loadTypeface("SIMHEI.ttf");
		if (font == null)
			font = loadTypeface("FONT.ttf");
		if (font == null)
			font = Typeface.DEFAULT;
		paint.setTypeface(font);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(false);
		paint.setSubpixelText(true);
		paint.setDither(true);

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	@Override
	public final int measureFontHeight(String text, int rcLeft, int rcTop, int rcWidth, int
			rcHeight, int defaultFontHeight, float lineSpacingOffset)
	{
		// Returns a font height that fits the text in the box. It starts from the default and
		// shrinks by 5% until the wrapped rows fit the box height. A height of 0 means no limit.
		// Invalid input returns the default unchanged. Unit mode 1 converts the result back to
		// hundredths of a millimetre, rounded up.
		if (TextUtils.isEmpty(text) || rcWidth < 0 || rcHeight < 0 || defaultFontHeight <= 0)
			return defaultFontHeight;

		float fw = toDots(rcWidth);
		float fh = toDots(rcHeight);
		float fontHeight = toDots(defaultFontHeight);
		float mWidth = selectByOrientation(fw, fh, itemOrientation);
		float mHeight = selectOtherByOrientation(fw, fh, itemOrientation);

		Paint paint = createPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(fontHeight);

		Paint.FontMetrics fm = paint.getFontMetrics();
		// The row height is one line scaled by 1 + lineSpacingOffset. A 30-dot line with offset
		// 0.5 gives 45.
		float rowHeight = (fm.descent - fm.ascent) + (fm.descent - fm.ascent) * lineSpacingOffset;
		float maxFontSize = 0;
		List<String[]> rows = wrapText(text, mWidth, paint, false);
		while (mHeight > 0 && rows.size() * rowHeight > mHeight) {
			fontHeight *= 0.95f;  // 在指定空间装不下，则按 0.95 倍尝试缩小字体尺寸
			paint.setTextSize(fontHeight);
			fm = paint.getFontMetrics();
			rowHeight = (fm.descent - fm.ascent) + (fm.descent - fm.ascent) * lineSpacingOffset;
			rows = wrapText(text, mWidth, paint, false);
		}
		maxFontSize = fontHeight;
		return (int)(unitMode == 1 ? (float)(Math.ceil(maxFontSize / dotsPerMm * 100.0f)) : (float)
				(Math.ceil(maxFontSize)));
	}

	/**
	 * One canvas, retargeted to each new page by startPage.
	 */
	private Canvas canvas = null;
	private Paint paint = null;
	/**
	 * The job rotation in degrees (0, 90, 180 or 270), applied to every page in endJob.
	 */
	private int rotation = 0;
	private int unitMode = 1;
	private float margin = 0;
	private String jobName = null;
	/**
	 * Dots per millimetre is DPI / 25.4, so 203 DPI gives about 7.99. initJob recomputes both
	 * values for each job.
	 */
	private int deviceDpi = BaseCodeWriter.readInt(PrintConfig.DPI, 203);// 全局DPI
	private float dotsPerMm = deviceDpi / 25.4f;// 全局分辨率

	// 页面的信息
	private float pageHeight = 800;
	private float pageWidth = 800;

	// 背景
	private int background = Color.WHITE;

	// 依次画item的画布参数
	private int itemOrientation = 0; // 角度
	private int itemHorizontalAlignment = 0; // ROI区域内对齐方式
	private int itemVerticalAlignment = 0;
	private int itemPenAlignment = 1;
	private boolean autoAlignment = false;

	/**
	 * jobStarted marks a job opened by startJob. pageStarted means a page is open for drawing.
	 * jobActive means the canvas, paint and page list are ready and endJob has not run yet.
	 */
	private boolean jobStarted = false;
	private boolean pageStarted = false;
	private boolean jobActive = false;

	/**
	 * Recycles the pages only if the caller never received them, then drops the whole job state.
	 * jobStarted is left for resetJob to clear.
	 */
	private void releaseJob() {
		if (pages != null) {
			if (!pagesFetched) {
				for (Bitmap bitmap : pages) {
					bitmap.recycle();
				}
			}
			pages = null;
		}
		pagesFetched = false;
		canvas = null;
		paint = null;
		pageStarted = false;
		jobActive = false;
	}

	private void resetJob() {
		releaseJob();
		jobStarted = false;
	}

	// 创建透明位图
	private static Bitmap createClearBitmap(int width, int height, Bitmap.Config config, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		return bitmap;
	}

	// 根据个体旋转角度选择参数
	private static float selectByOrientation(float w, float h, int orientation) {
		float maxW = w;

		switch (orientation) {
		case 90:
		case 270:
			maxW = h;
			break;

		default:
			maxW = w;
			break;
		}
		return maxW;
	}

	// 根据个体旋转角度选择参数
	private static float selectOtherByOrientation(float w, float h, int orientation) {
		float maxH = h;

		switch (orientation) {
		case 90:
		case 270:
			maxH = w;
			break;

		default:
			maxH = h;
			break;
		}
		return maxH;
	}

	// 根据对齐方式绘制位图
	private void drawAlignedBitmap(Bitmap bitmap, float x, float y, float fw, float fh, Paint p) {
		if (bitmap == null)
			return;

		float ww = 0;
		float hh = 0;

		if (fw > 0)
			ww = fw;
		if (fh > 0)
			hh = fh;

		bitmap = rotateBitmap(bitmap, itemOrientation);

		float nx = 0;
		float ny = 0;

		switch (itemOrientation) {
		case 90:
			nx = x + verticalOffset(bitmap.getWidth() + 0, ww) + 0;
			ny = y + horizontalOffset(bitmap.getHeight() + 0, hh) + 0;
			break;

		case 180:
			nx = x + horizontalOffset(bitmap.getWidth() + 0, ww) + 0;
			ny = y + verticalOffset(bitmap.getHeight() + 0, hh) + 0;
			break;

		case 270:
			nx = x + verticalOffset(bitmap.getWidth() + 0, ww) + 0;
			ny = y + horizontalOffset(bitmap.getHeight() + 0, hh) + 0;
			break;

		default:
			nx = x + horizontalOffset(bitmap.getWidth() + 0, ww) + 0;
			ny = y + verticalOffset(bitmap.getHeight() + 0, hh) + 0;
			break;
		}
		canvas.drawBitmap(bitmap, nx, ny, p);
	}

	/**
	 * Rotation accepts degrees or a quarter-turn count 1 to 3. Invalid rotation, size, margin or
	 * unit mode returns 1 before anything changes. The previous job is released first.
	 */
	private int initJob(int pageWidth, int pageHeight, int margin, int rotation, int unitMode, String jobName) {

		switch (rotation) {
		case 0:
			rotation = 0;
			break;

		case 1:
		case 90:
			rotation = 90;
			break;

		case 2:
		case 180:
			rotation = 180;
			break;

		case 3:
		case 270:
			rotation = 270;
			break;

		default:
			return 1;
		}

		if (pageWidth <= 0 || pageHeight <= 0 || margin < 0) {
			return 1;
		}

		if (unitMode != 1 && unitMode != 0) {
			return 1;
		}

		releaseJob();

		if (printer != null) {
			deviceDpi = printer.getPrinterInfo().deviceDPI;
		} else {
			deviceDpi = BaseCodeWriter.readInt(PrintConfig.DPI, 203);
		}
		dotsPerMm = deviceDpi / 25.4f;// 全局分辨率
		this.unitMode = unitMode;
		this.pageHeight = toDots(pageHeight);
		this.pageWidth = toDots(pageWidth);
		this.rotation = rotation;
		this.jobName = jobName;
		canvas = new Canvas();
		paint = createPaint();
		pages = new LinkedList<Bitmap>();
		this.margin = toDots(margin);
		jobActive = true;

		return 0;
	}

	/**
	 * Lets every drawing call work without explicit startJob or startPage. An open page is reused,
	 * otherwise startPage creates one, and a job too if needed.
	 */
	private int ensurePage() {
		if (pages != null && pages.size() > 0 && pageStarted) {
			return 0;
		}
		return startPage();
	}

	private int drawTextInternal(String text, int x, int y, int width, int height, int fontHeight,
			float lineSpacingOffset, boolean columnPrint, boolean antialias) {

		int err = ensurePage();
		if (err != 0) {
			return err;
		}

		// Negative line spacing is clamped to 0, and a font height of 0 takes the box height.
		if (lineSpacingOffset < 0)
			lineSpacingOffset = 0;
		if (fontHeight <= 0)
			fontHeight = height;
		if (TextUtils.isEmpty(text) || width < 0 || height < 0 || fontHeight <= 0)
			return 1;

		float fw = toDots(width);
		float fh = toDots(height);
		float fontWidth = toDots(fontHeight);

		float orgWidth = fw;
		float orgHeight = fh;
		float roi_w = selectByOrientation(orgWidth, orgHeight, itemOrientation);
		float roi_h = selectOtherByOrientation(orgWidth, orgHeight, itemOrientation);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(fontWidth);

		// 文本换行
		Paint.FontMetrics fm = paint.getFontMetrics();
		List<String[]> rows = null;

		float rowHeight = (fm.descent - fm.ascent) + (fm.descent - fm.ascent) * lineSpacingOffset;
		// The flag named antialias chooses the layout. True wraps by character at the box width.
		// False splits only at newlines.
		if (antialias) {
			rows = wrapText(text, roi_w, paint, columnPrint);
		} else {
			rows = splitLines(text, paint, Float.MAX_VALUE, columnPrint);
		}

		// A box height of 0 means no limit. Otherwise the font shrinks by 5% at a time,
		// re-wrapping each pass, until the rows fit.
		while (roi_h > 0 && rows.size() * rowHeight > roi_h) {
			fontWidth *= 0.95f; // 在指定空间装不下，则按 0.95 倍尝试缩小字体尺寸
			paint.setTextSize(fontWidth);
			fm = paint.getFontMetrics();
			rowHeight = (fm.descent - fm.ascent) + (fm.descent - fm.ascent) * lineSpacingOffset;
			if (antialias) {
				rows = wrapText(text, roi_w, paint, columnPrint);
			} else {
				rows = splitLines(text, paint, Float.MAX_VALUE, columnPrint);
			}
		}

		// In column mode, labels (text up to the first colon) get a column as wide as the widest
		// label, and content starts after it.
		float labelWidth = columnPrint ? measureMaxLabel(text, paint, roi_w) : 0;
		float textWidth = 0.0f;
		// With no box width, the bitmap width comes from the widest label-plus-content row.
		if (roi_w <= 0) {
			for (String[] items : rows) {
				textWidth = TextUtils.isEmpty(items[1]) ? 0 : paint.measureText(items[1]);
				float mWidth = textWidth + labelWidth;
				if (mWidth > roi_w) {
					roi_w = mWidth;
				}
			}
		}

		float contentWidth = roi_w - labelWidth;
		// The bitmap height is cut down to the text when the text is shorter than the box, and set
		// to the text height when no height was given.
		if (roi_h <= 0 || rowHeight * rows.size() < roi_h) {
			roi_h = rowHeight * rows.size();
		}

		// 生成一副位图，分行文字打印在这幅位图中，最后将该位图打印到纸上

		// 清理缓冲
		Bitmap lineBitmap = createClearBitmap(Math.round((float) Math.ceil(roi_w)),
				Math.round((float) Math.ceil(roi_h)), Bitmap.Config.ARGB_8888, 0);
		Canvas lineCanvas = new Canvas(lineBitmap);

		if (!antialias) // 横向缩放字体打印
		{
			// Without wrapping, rows wider than the box are squeezed horizontally only. A widest
			// row of 400 dots in a 300-dot box scales x by 0.75.
			float allTextW = measureRows(rows, paint);
			if (allTextW > roi_w) {
				float sx = roi_w / allTextW;
				lineCanvas.scale(sx, 1.0f);
			}
		}

		for (int i = 0; i < rows.size(); i++) {
			String[] items = rows.get(i);
			String lbl = items[0];
			String str = items[1];
			// offsetX places the label and offsetY is the x of the content. With a label column,
			// alignment applies to labels inside it. Without one, it applies to the content inside
			// contentWidth.
			textWidth = TextUtils.isEmpty(lbl) ? 0 : paint.measureText(lbl);
			float offsetX = 0;
			float offsetY = labelWidth;
			float contentTextWidth = paint.measureText(str);
			switch (itemHorizontalAlignment) {
			case 1: // 文字水平方向居中
				if (labelWidth > 0)
					offsetX = (labelWidth - textWidth) / 2f;
				else
					offsetY = labelWidth + ((contentWidth - contentTextWidth) / 2f);
				break;
			case 2: // 文字水平方向右对齐
				if (labelWidth > 0)
					offsetX = labelWidth - textWidth;
				else
					offsetY = labelWidth + (contentWidth - contentTextWidth);
				break;
			default: // 文字水平方向左对齐
				break;
			}
			if (offsetX < 0)
				offsetX = 0;
			if (offsetY < 0)
				offsetY = 0;

			if (!TextUtils.isEmpty(items[0])) {
				lineCanvas.drawText(items[0], offsetX, rowHeight * i - fm.ascent, paint);
			}
			if (!TextUtils.isEmpty(items[1])) {
				lineCanvas.drawText(items[1], offsetY, rowHeight * i - fm.ascent, paint);
			}
		}

		// Placed in the original unrotated box, then the shared paint goes back to STROKE.
		drawAlignedBitmap(lineBitmap, toDots(x), toDots(y), orgWidth, orgHeight, this.paint);
		paint.setStyle(Paint.Style.STROKE);

		return 0;
	}

	/**
	 * Adds up per-character advances. An italic last character that is not a space counts its
	 * glyph bounds plus 1 instead, so the slanted overhang is included.
	 */
	private static float measureTextWidth(String text, Paint paint) {
		float textWidth = 0;
		if (text == null) {
			return textWidth;
		}

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (i >= text.length() - 1 && paint.getTextSkewX() < 0f && c != ' ') {// 斜体,
				// 修正最后一个字符
				Rect bounds = new Rect();
				paint.getTextBounds(String.valueOf(c), 0, 1, bounds);
				textWidth += bounds.width() + 1;
			} else {
				float[] tempTextWidth = new float[1];
				tempTextWidth[0] = 0;
				paint.getTextWidths(String.valueOf(c), tempTextWidth);
				textWidth += tempTextWidth[0];
			}
		}

		return textWidth;
	}

	/**
	 * Adds the widest label to the widest content, even when they come from different rows. This
	 * is the width needed for both columns.
	 */
	private static float measureRows(Iterable<String[]> rows, Paint paint) {
		if (rows == null) {
			return 0;
		}

		float maxContentWidth = 0;
		float maxContentLabelWidth = 0;

		for (String[] rowData : rows) {
			if (rowData == null) {
				continue;
			}

			String labelString = rowData.length > 0 ? rowData[0] : "";
			String contentString = rowData.length > 1 ? rowData[1] : "";

			// 实际的文本宽度
			float textWidth = TextUtils.isEmpty(labelString) ? 0 : paint.measureText(labelString);
			if (textWidth > maxContentLabelWidth)
				maxContentLabelWidth = textWidth;

			// 实际的文本宽度
			textWidth = TextUtils.isEmpty(contentString) ? 0 : paint.measureText(contentString);
			if (textWidth > maxContentWidth)
				maxContentWidth = textWidth;
		}

		return maxContentLabelWidth + maxContentWidth;
	}

	/**
	 * Walks the text the same way drawRichText draws it, so widths match. Style codes change the
	 * given paint itself, and callers pass copies. A trailing italic character is measured by its
	 * glyph bounds plus 1.
	 */
	private static float measureRichTextWidth(String text, Paint paint) {
		if (text == null)
			return 0;

		boolean fCode = false;
		char prevc = ' ';
		float justify_x = 0;
		float wordWidth = 0;
		float fontOffsetForSlash = 0;
		Paint mPaint = new Paint(paint);

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && !fCode) // 检查是否转意字符
			{
				fCode = true;
				continue;
			}

			if (fCode) {
				fCode = false;
				if (isStyleCode(c)) {
					if (fontOffsetForSlash < 0f && prevc != ' ' && (c == 'r' || c == 'R')) {
						Rect bounds = new Rect();
						mPaint.getTextBounds(String.valueOf(prevc), 0, 1, bounds);
						justify_x -= wordWidth;
						justify_x += bounds.width();
						prevc = ' ';
					}
					applyStyleChar(c, paint);
					continue;
				}
			}

			float[] bounds = new float[1];
			bounds[0] = 0;
			paint.getTextWidths(String.valueOf(c), bounds);
			justify_x += bounds[0];
			prevc = c;
			wordWidth = bounds[0];
			fontOffsetForSlash = paint.getTextSkewX();
			mPaint = new Paint(paint);
		}
		return fontOffsetForSlash < 0f && prevc != ' ' ? justify_x - wordWidth + getTextWidth(prevc, paint)
				: justify_x;
	}

	private static float getTextWidth(char c, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(String.valueOf(c), 0, 1, bounds);
		return bounds.width() + 1; // 斜体修正错误，后面补1px
	}

	/**
	 * r resets all four flags. Characters that are not style codes leave the paint unchanged.
	 */
	private static void applyStyleChar(char c, Paint paint) {
		switch (c) {
		// 粗体
		case 'b':
		case 'B':
			paint.setFakeBoldText(true);
			break;

		// 斜体
		case 'i':
		case 'I':
			paint.setTextSkewX(-0.6f);
			break;

		// 中划线
		case 's':
		case 'S':
			paint.setStrikeThruText(true);
			break;

		// 下划线
		case 'u':
		case 'U':
			paint.setUnderlineText(true);
			break;

		// 重置
		case 'r':
		case 'R':
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0f);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			break;
		}
	}

	/**
	 * Splits at newlines only. In label mode the label ends at the earlier of an ASCII colon or a
	 * fullwidth colon, and includes it: "Name: Bob" gives "Name:" and " Bob". A colon at index 0
	 * is not a label. A label at least as wide as the given width stays in the content.
	 */
	private static List<String[]> splitLines(String text, Paint paint, float width, boolean label) {
		List<String[]> rows = new ArrayList<String[]>();
		if (TextUtils.isEmpty(text)) {
			return rows;
		}

		String[] lines = text.split("\n");
		for (String line : lines) {
			if (label) {
				float lblWidth = width;
				Paint p = paint;
				String s = line;
				String[] items = new String[] { "", s };

				int j = s.indexOf(':'); // 英文冒号位置
				int k = s.indexOf('\uFF1A'); // 中文冒号位置
				k = j > 0 && k > 0 ? (j > k ? k : j) : (j > 0 ? j : k);
				if (k > 0) // 满足情况，标签和内容同行
				{
					String mark = s.substring(0, k + 1); // 获得标签
					if (lblWidth > 0 && p.measureText(mark) >= lblWidth) // 标签太长了，不适合在本行打印
					{

					} else {
						items[0] = s.substring(0, k + 1);
						items[1] = s.substring(k + 1);
					}
				}
				rows.add(items);
			} else {
				rows.add(new String[] { "", line });
			}
		}
		return rows;
	}

	/**
	 * Returns the width of the widest label column from splitLines in label mode. Lines with no
	 * label give an empty label of width 0.
	 */
	private static float measureMaxLabel(String text, Paint paint, float width) {
		if (TextUtils.isEmpty(text)) {
			return 0;
		}

		float maxTextWidth = 0;
		List<String[]> rows = splitLines(text, paint, width, true);
		for (String[] items : rows) {
			float textWidth = paint.measureText(items[0]);
			if (textWidth > maxTextWidth)
				maxTextWidth = textWidth;
		}
		return maxTextWidth;
	}

	/**
	 * Breaks by character: a row ends just before the character that would make it wider than the
	 * limit. At width 100 with 30-dot characters, "abcd" becomes "abc" and "d". The label stays
	 * only on the first piece. Empty text returns null.
	 */
	private static List<String[]> wrapText(String text, float width, Paint paint, boolean labelString) {
		if (TextUtils.isEmpty(text))
			return null;

		if (width <= 0)
			width = Float.MAX_VALUE;

		float labelWidth = measureMaxLabel(text, paint, width);
		float mMaxWidth = labelString ? width - labelWidth : width;
		List<String[]> newRows = new ArrayList<String[]>();
		List<String[]> rows = splitLines(text, paint, width, labelString);

		for (String[] items : rows) {
			String lbl = items[0];
			String str = items[1];

			int startPos = 0;
			for (int i = 0; i < str.length(); i++) {
				float textWidth = paint.measureText(str.substring(startPos, i + 1));
				if (textWidth > mMaxWidth) {
					String mString = str.substring(startPos, i);
					newRows.add(new String[] { lbl, mString });

					lbl = "";
					startPos = i;
				}
			}

			String mString = str.substring(startPos);
			newRows.add(new String[] { lbl, mString });
		}
		return newRows;
	}

	private static boolean isStyleCode(char c) {
		return (c == 'r' || c == 'R' || c == 'b' || c == 'B' || c == 'i' || c == 'I' || c == 's' || c == 'S'
				|| c == 'u' || c == 'U');
	}

	/**
	 * Rows end at newlines or at the width limit. Inline codes stay in the row strings and restyle
	 * the measuring paint, so widths follow the current style. A newline right after another
	 * newline, or at the start, keeps an empty row: "a\n\nb" gives "a", "" and "b".
	 */
	private static List<String> wrapRichText(String text, float maxWidth, Paint p) {
		if (text == null)
			return null;

		Paint mPaint = new Paint(p);

		boolean fCode = false;
		boolean fNewLine = true;
		String mMark = "";
		List<String> newMarks = new ArrayList<String>();
		float mInnerWidth = 0;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				if (mMark != null && !mMark.equalsIgnoreCase("") || fNewLine) {
					newMarks.add(mMark);
				}
				mMark = "";
				mInnerWidth = 0;
				fNewLine = true;
				continue;
			} else {
				fNewLine = false;
			}

			if (c == '\\' && !fCode) // 检查是否转意字符
			{
				mMark += c;
				fCode = true;
				continue;
			}

			if (fCode) {
				fCode = false;
				if (isStyleCode(c)) {
					mMark += c;
					if (mPaint.getTextSkewX() < 0f && (c == 'r' || c == 'R')) {
						// Resetting after italic adds the slant overhang (text size times the
						// skew) to the row width, so the next character is measured past the
						// slanted glyph.
						mInnerWidth += mPaint.getTextSize() * Math.abs(mPaint.getTextSkewX());
					}
					applyStyleChar(c, mPaint);
					continue;
				}
			}

			float[] temp = new float[1];
			temp[0] = 0;
			mPaint.getTextWidths(String.valueOf(c), temp);

			// 检查本行是否超过宽度
			if (mInnerWidth + temp[0] > maxWidth) {
				if (mMark != null && !mMark.equalsIgnoreCase("")) {
					newMarks.add(mMark);
				}
				mMark = "";
				mInnerWidth = 0;
			}

			mMark += c;
			mInnerWidth += temp[0];
		}

		// 添加最后一行
		if (mMark != null && !mMark.equalsIgnoreCase("")) {
			newMarks.add(mMark);
		}

		return newMarks;
	}

	/**
	 * One side of 0 takes the other's size. The box grows to at least the natural code size. The
	 * drawn size is the natural size below twice it, double below 2.5 times it, otherwise the box
	 * size. With natural 100 and a 230x300 box, that gives 200 and 300, and the square is 200.
	 */
	private int drawQRCodeInternal(String qrCode, int x, int y, int width, int height) {
		int err = ensurePage();
		if (err != 0)
			return err;

		if (TextUtils.isEmpty(qrCode) || width < 0 || height < 0 || (width == 0 && height == 0))
			return 1;

		if (width <= 0 || height <= 0) {
			height = width = Math.max(width, height);
		}

		float fx = toDots(x);
		float fy = toDots(y);
		float fw = toDots(width);
		float fh = toDots(height);

		Bitmap img = getMin2DQRCode(qrCode);
		if (img == null)
			return 2;

		float estWidth = img.getWidth();
		if (fw < estWidth)
			fw = estWidth;
		if (fh < estWidth)
			fh = estWidth;
		float nw = fw < estWidth * 2 ? estWidth : fw < estWidth * 2.5 ? estWidth * 2 : fw;
		float nh = fh < estWidth * 2 ? estWidth : fh < estWidth * 2.5 ? estWidth * 2 : fh;

		// 按照居中模式调整位置
		float size = nw < nh ? nw : nh;

		float top = fy;
		float left = fx;

		// The code is a square of the smaller side, aligned inside the possibly enlarged box.
		if (itemVerticalAlignment == 1) // 垂直居中
		{
			top += (fh - size) / 2f;
		} else if (itemVerticalAlignment == 2) // 底对齐
		{
			top += fh - size;
		}

		// 自动居左还是居中打印二维码
		if (itemHorizontalAlignment == 1) // 水平居中
		{
			left += (fw - size) / 2f;
		} else if (itemHorizontalAlignment == 2) // 右对齐
		{
			left += fw - size;
		}

		Bitmap bmp = img;

		// rotate
		bmp = rotateBitmap(bmp, itemOrientation);
		canvas.drawBitmap(bmp, null, new RectF(left, top, left + size, top + size), this.paint);

		return 0;
	}

	/**
	 * Centre is the same for every orientation. 2 pushes to the far end for 0 and 270, and 0
	 * pushes there for 90 and 180, so near and far stay tied to the rotated item.
	 */
	private float verticalOffset(float width, float maxWidth) {
		float offset = 0;
		switch (itemVerticalAlignment) {
		case 1: // 居中
			offset = (maxWidth - width) / 2f;
			break;

		case 2: // 远端对齐
			switch (itemOrientation) {
			case 0:
			case 270:
				offset = maxWidth - width;
				break;
			}
			break;

		default: // 近端对齐
			switch (itemOrientation) {
			case 90:
			case 180:
				offset = maxWidth - width;
				break;
			}
			break;
		}
		return offset;
	}

	/**
	 * Same scheme as verticalOffset: 2 goes far for 0 and 90, and 0 goes far for 180 and 270.
	 */
	private float horizontalOffset(float width, float maxWidth) {
		float offset = 0;
		switch (itemHorizontalAlignment) {
		case 1: // 居中
			offset = (maxWidth - width) / 2f;
			break;

		case 2: // 远端对齐
			switch (itemOrientation) {
			case 0:
			case 90:
				offset = maxWidth - width;
				break;
			}
			break;

		default: // 近端对齐
			switch (itemOrientation) {
			case 180:
			case 270:
				offset = maxWidth - width;
				break;
			}
			break;
		}
		return offset;
	}

	/**
	 * Java integer division truncates toward zero: a pen of 3 gives 1 here and -1 in
	 * negativePenOffset, so odd widths lose a unit on each side.
	 */
	private int penOffset(int penWidth) {
		int offset = 0;
		switch (itemPenAlignment) {
		case 0:
			offset = 0;
			break;

		default:
			offset = penWidth / 2;
			break;
		}
		return offset;
	}

	private int negativePenOffset(int penWidth) {
		int offset = 0;
		switch (itemPenAlignment) {
		case 0:
			offset = -penWidth;
			break;

		default:
			offset = -penWidth / 2;
			break;
		}
		return offset;
	}

	/**
	 * Pen alignment 0 draws the line centred on its points. Otherwise the line shifts by half the
	 * pen width at right angles to itself, except vertical lines, which are drawn as given. A
	 * horizontal 4-dot pen moves down 2, so the ink spans y to y + 4.
	 */
	private int drawLineInternal(float x1, float y1, float x2, float y2, float penWidth) {
		if (penWidth < 0)
			return 1;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(penWidth);

		if (itemPenAlignment == 0) {
			canvas.drawLine(x1, y1, x2, y2, this.paint);
		} else {
			if (x1 == x2) {
				canvas.drawLine(x1, y1, x2, y2, this.paint);
			} else {
				double k = computeSlope(x1, y1, x2, y2);
				float[] currsses = { x1, y1, x2, y2 };
				float offset = penWidth / 2f;
				if (k > 0)
				{
					// For slope k, dx = offset / √(1 + k²) and dy = dx·|k| form a perpendicular of
					// length offset. Both endpoints shift by it, so the line keeps its slope.
					double dx = (1 / Math.sqrt(1 + Math.pow(k, 2))) * offset;
					double dy = dx * k;
					currsses[0] -= dy; // x1
					currsses[1] += dx; // y1

					currsses[2] -= dy; // x2
					currsses[3] += dx; // y2
				} else if (k < 0)
				{
					double dx = (1 / Math.sqrt(1 + Math.pow(k, 2))) * offset;
					double dy = dx * Math.abs(k);
					currsses[0] += dy;
					currsses[1] += dx;

					currsses[2] += dy;
					currsses[3] += dx;
				} else // 水平
				{
					currsses[1] += offset;
					currsses[3] += offset;
				}
				canvas.drawLine(currsses[0], currsses[1], currsses[2], currsses[3], this.paint);
			}
		}
		return 0;
	}

	/**
	 * Equals the usual dy/dx, positive when y grows with x. Equal x values give a signed infinity
	 * in double arithmetic.
	 */
	private static double computeSlope(double x1, float y1, double x2, double y2) {
		return (y1 - y2) / (x1 - x2);
	}

	private static Bitmap toBinaryBitmap(Bitmap bitmap, int alphaThreshold) {
		if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0)
			return null;

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bitmap.getPixel(x, y);
				// Uses the 0.3/0.59/0.11 luma weights. Pixels at or above the threshold become
				// white and the rest black, and alpha is ignored. Mid-grey 128 turns black at the
				// default threshold 192, and threshold 0 turns everything white.
				double grey = Color.red(pixel) * 0.3 + Color.green(pixel) * 0.59 + Color.blue(pixel) * 0.11;
				pixels[width * y + x] = (grey >= alphaThreshold) ? 0xFFFFFFFF : 0xFF000000;
			}
		}

		Bitmap blackWhiteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		blackWhiteBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return blackWhiteBitmap;
	}

	private float toDots(int value) {
		// In unit mode 1, 1000 hundredths of a millimetre (10 mm) at 203 DPI is about 79.9 dots.
		// In mode 0 the value passes through unchanged.
		return unitMode == 1 ? value / 100.0f * dotsPerMm : (float) value;
	}

	private int toUnits(float value) {
		return unitMode == 1 ? Math.round((float) Math.ceil(value / dotsPerMm * 100.0f)) : Math
				.round((float) Math.ceil(value));
	}

	/**
	 * Always returns a new ARGB_8888 bitmap, so callers may recycle the source. Returns null if
	 * memory runs out. Rotation is about the centre, and the output grows to fit, so 90 or 270
	 * swaps width and height.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		if (bitmap == null) {
			return null;
		}

		Bitmap rotateBitmap;
		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

			try {
				rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				return null;
			}

			Bitmap finalBitmap = Bitmap.createBitmap(rotateBitmap.getWidth(), rotateBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			Canvas c = new Canvas(finalBitmap);
			c.drawBitmap(rotateBitmap, 0, 0, p);
			return finalBitmap;
		} else {
			rotateBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			Canvas c = new Canvas(rotateBitmap);
			c.drawBitmap(bitmap, 0, 0, p);
		}
		return rotateBitmap;
	}
}
