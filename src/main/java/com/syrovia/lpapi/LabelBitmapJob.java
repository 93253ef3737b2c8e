/*
 * Renders label pages into Android bitmaps. A job fixes the page size, spacing, rotation and unit.
 * Each page is an ARGB bitmap that every draw call paints into through one shared Canvas and
 * Paint. Coordinates arrive in 0.01 mm or in pixels and pass through unitsToPixels at the
 * printer's DPI, or 203 without a printer. Text, rich text, images and 1D barcodes are first laid
 * out in a scratch bitmap, then rotated by the item orientation and placed in their box. The
 * intended order is startJob, startPage, draw calls, endPage, endJob and then getJobPages, which
 * rotates nothing but hands over the pages endJob already turned; a draw call without an open page
 * opens one itself.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.syrovia.barcode.writer.BarcodeWriter;
import com.syrovia.barcode.writer.EncodeResult;
import com.syrovia.barcode.writer.OneDimWriter;
import com.syrovia.barcode.writer.QRCodeWriter;
import com.syrovia.common.FileLocator;
import com.syrovia.common.ModuleRegistry;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All public methods read and write the same canvas, paint, page list and flags without any
 * locking.
 */
public final class LabelBitmapJob implements IAtBitmap {
	/**
	 * May be null; beginJob then uses 203 DPI.
	 */
	private final IDzPrinter printer;
	/**
	 * Keyed settings such as FONT_NAME. The same map is handed to the 1D and QR barcode writers,
	 * so the keys they read can be set through setDrawParam.
	 */
	private Map<String, Object> drawParams;
	/**
	 * One bitmap per page in creation order, null between jobs; after endJob it holds the rotated
	 * pages.
	 */
	private LinkedList<Bitmap> pageBitmaps;
	/**
	 * Set once getJobPages has handed the bitmaps out; releasePages then drops the list without
	 * recycling them, since the caller now holds them.
	 */
	private boolean pagesFetched;
	/**
	 * True only when startJob opened the job; false when startPage opened one on its own, in which
	 * case endPage ends the whole job.
	 */
	private boolean jobStarted;
	/**
	 * True while a page bitmap is bound to the canvas; ensurePage opens a new page when it is
	 * false.
	 */
	private boolean pageOpen;
	/**
	 * True from beginJob until endJob or a reset; getJobPages refuses with 8 while it is set.
	 */
	private boolean jobActive;
	private Canvas canvas;
	private Paint paint;
	/**
	 * Page rotation in degrees, because beginJob turns the codes 0 to 3 into 0 to 270 before
	 * storing them.
	 */
	private int rotation;
	// 1: sizes are given in 0.01 mm, 0: sizes are given in pixels
	private int unitMode;
	/**
	 * Gap between pages in pixels; startPage converts it back to units when it rebuilds a job.
	 */
	private float pageSpacing;
	/**
	 * Kept so that startPage can rebuild a job with the same name.
	 */
	private String jobName;
	private int dpi;
	/**
	 * Equals dpi / 25.4; the default 7.992126 is the value for 203 DPI.
	 */
	private float dotsPerMm;
	/**
	 * Both sides are in pixels, 800 until a job sets them; startPage converts them back to units
	 * when it has to rebuild a job.
	 */
	private float pageHeight;
	private float pageWidth;
	/**
	 * ARGB color every new page is filled with; -1 is opaque white.
	 */
	private int backgroundColor;
	/**
	 * Item rotation in degrees (0, 90, 180 or 270) applied to text, images and barcodes.
	 */
	private int itemOrientation;
	/**
	 * 0 left, 1 center, 2 right in the item's own unrotated frame.
	 */
	private int itemHorizontalAlignment;
	/**
	 * 0 top, 1 middle, 2 bottom in the item's own frame; verticalOffset maps them onto the page
	 * for each orientation.
	 */
	private int itemVerticalAlignment;
	/**
	 * 1 keeps shape strokes inside the outline and 0 centers them on it, as penInset and
	 * drawStyledLine apply it.
	 */
	private int itemPenAlignment;
	/**
	 * Set by setItemHorizontalAlignment(3); while true, draw1DBarcode keeps the caller's alignment
	 * for the text under the bars instead of centering it.
	 */
	private boolean alignOverride;

	static {
		// Runs once when the class is loaded, before any job exists.
		ModuleRegistry.register("LPAPI");
	}

	/**
	 * The defaults describe an unrotated 800 by 800 pixel page at 203 DPI, with sizes read in 0.01
	 * mm. No canvas, paint or page exists until a job or page is started.
	 */
	public LabelBitmapJob(IDzPrinter printer) {
		this.drawParams = new HashMap();
		this.pageBitmaps = null;
		this.pagesFetched = false;
		this.jobStarted = false;
		this.pageOpen = false;
		this.jobActive = false;
		this.canvas = null;
		this.paint = null;
		this.rotation = 0;
		this.unitMode = 1;
		this.pageSpacing = 0.0F;
		this.jobName = null;
		this.dpi = 203;
		this.dotsPerMm = 7.992126F;
		this.pageHeight = 800.0F;
		this.pageWidth = 800.0F;
		this.backgroundColor = -1;
		this.itemOrientation = 0;
		this.itemHorizontalAlignment = 0;
		this.itemVerticalAlignment = 0;
		this.itemPenAlignment = 1;
		this.alignOverride = false;
		this.printer = printer;
	}

	/**
	 * Returns null when the file cannot be found or Typeface.createFromFile throws, so that
	 * createPaint can try its next candidate.
	 */
	private static Typeface loadTypeface(String typefaceName) {
		String fontPath;
		if ((fontPath = FileLocator.locate(typefaceName, 5601)) != null) {
			try {
				return Typeface.createFromFile(fontPath);
			} catch (Throwable e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Builds a new paint for text and shapes. The font comes from FONT_NAME if it loads, otherwise
	 * from a fixed list of font files, and last from Typeface.DEFAULT. The paint starts black in
	 * STROKE style, the state the fill methods restore after drawing.
	 */
	private Paint createPaint() {
		Paint paint = new Paint();
		Typeface typeface = null;
		String typefaceName = (String) this.drawParams.get("FONT_NAME");
		if (!TextUtils.isEmpty(typefaceName)) {
			// A name without a dot gets .ttf, so Arial is looked up as Arial.ttf while a name such
			// as Arial.otf stays as given.
			if (typefaceName.indexOf(46) < 0) {
				typefaceName = typefaceName + ".ttf";
			}

			typeface = loadTypeface(typefaceName);
		}

		// The fallbacks are tried in this order and the first that loads wins.
		if (typeface == null) {
			typeface = loadTypeface("黑体.ttf");
		}

		if (typeface == null) {
			typeface = loadTypeface("SIMHEI.ttf");
		}

		if (typeface == null) {
			typeface = loadTypeface("FONT.ttf");
		}

		if (typeface == null) {
			typeface = Typeface.DEFAULT;
		}

		paint.setTypeface(typeface);
		paint.setAntiAlias(true);
		// -16777216 is 0xFF000000, opaque black.
		paint.setColor(-16777216);
		paint.setStyle(Style.STROKE);
		return paint;
	}

	/**
	 * Checks the job settings and resets all job state, returning 0 on success and 1 on any bad
	 * argument. A rejected call returns before releasePages, so the previous job stays untouched.
	 */
	private int beginJob(int width, int height, int spacing, int rotation, int unit, String name) {
		// Codes 0 to 3 are multiplied into 0, 90, 180 or 270 and fall through into the degree
		// cases, so both forms share one check; any other value returns 1.
		switch (rotation) {
			case 0:
			case 1:
			case 2:
			case 3:
				rotation *= 90;
			case 90:
			case 180:
			case 270:
				// Width and height must be positive and spacing non-negative, in the unit chosen
				// by unit.
				if (width > 0 && height > 0 && spacing >= 0) {
					if (unit != 1 && unit != 0) {
						return 1;
					} else {
						// Any previous pages are dropped first, and those not yet fetched are
						// recycled.
						this.releasePages();
						if (this.printer != null) {
							this.dpi = this.printer.getPrinterInfo().deviceDPI;
						} else {
							this.dpi = 203;
						}

						// Must be set before the sizes below are converted, since unitsToPixels
						// reads it together with unitMode.
						this.dotsPerMm = (float) this.dpi / 25.4F;
						this.unitMode = unit;
						// With unit 1 at 203 DPI, a height of 5000 (50 mm) becomes 5000 / 100 ×
						// 7.992126 ≈ 399.6 pixels.
						this.pageHeight = this.unitsToPixels(height);
						this.pageWidth = this.unitsToPixels(width);
						this.rotation = rotation;
						this.jobName = name;
						this.canvas = new Canvas();
						this.paint = this.createPaint();
						this.pageBitmaps = new LinkedList();
						this.pageSpacing = this.unitsToPixels(spacing);
						this.jobActive = true;
						return 0;
					}
				} else {
					return 1;
				}
			default:
				return 1;
		}
	}

	/**
	 * Ends the current job's drawing state. Pages still held here are recycled, while pages
	 * already handed out by getJobPages are only forgotten. jobStarted is left as it is; resetJob
	 * clears it.
	 */
	private void releasePages() {
		if (this.pageBitmaps != null) {
			if (!this.pagesFetched) {
				Iterator<Bitmap> pageIterator = this.pageBitmaps.iterator();

				while (pageIterator.hasNext()) {
					Bitmap page;
					(page = pageIterator.next()).recycle();
				}
			}

			this.pageBitmaps = null;
		}

		this.pagesFetched = false;
		this.canvas = null;
		this.paint = null;
		this.pageOpen = false;
		this.jobActive = false;
	}

	/**
	 * Full reset, used by abortJob and by endJob on failure: it also clears jobStarted.
	 */
	private void resetJob() {
		this.releasePages();
		this.jobStarted = false;
	}

	/**
	 * orientation takes 0 to 3 or 90, 180 and 270 degrees; unit is 1 for 0.01 mm or 0 for pixels.
	 * Only a successful start marks the job as explicit, which makes endPage close just the page.
	 */
	public final int startJob(int width, int height, int spacing, int orientation, int unit, String name) {
		int ret = this.beginJob(width, height, spacing, orientation, unit, name);
		if (ret == 0) {
			this.jobStarted = true;
		}

		return ret;
	}

	/**
	 * Defaults: no spacing, no rotation, 0.01 mm units and no name.
	 */
	public final int startJob(int width, int height) {
		return this.startJob(width, height, 0, 0, 1, (String) null);
	}

	public final int startJob(int width, int height, int orientation) {
		return this.startJob(width, height, 0, orientation, 1, (String) null);
	}

	public final int startJob(int width, int height, int orientation, int unit) {
		return this.startJob(width, height, 0, orientation, unit, (String) null);
	}

	/**
	 * Always returns 0; pages not yet fetched are recycled.
	 */
	public final int abortJob() {
		this.resetJob();
		return 0;
	}

	/**
	 * Closes the job. With no pages it resets and returns 5. Otherwise each page is rotated by the
	 * job rotation and replaced in the list, and the flags are cleared so that getJobPages can
	 * return the pages.
	 */
	public final int endJob() {
		if (this.pageBitmaps != null && this.pageBitmaps.size() > 0) {
			if (this.jobActive && this.pageBitmaps != null) {
				int angle;
				switch (this.rotation) {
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
						// -90 turns counterclockwise, the same result as 270.
						angle = -90;
						break;
					// Rotation 0 keeps the pages as drawn.
					default:
						this.pageOpen = false;
						this.jobActive = false;
						this.jobStarted = false;
						return 0;
				}

				for (int i = 0; i < this.pageBitmaps.size(); ++i) {
					if (this.pageBitmaps.get(i) != null) {
						Matrix matrix = new Matrix();
						// createBitmap with a rotation matrix computes new bounds, so at 90° an
						// 800x400 page becomes 400x800. If memory runs out, the job is discarded
						// and 2 is returned.
						matrix.setRotate((float) angle, (float) this.pageBitmaps.get(i).getWidth() / 2.0F, (float) this.pageBitmaps.get(i).getHeight() / 2.0F);

						try {
							Bitmap bitmap = Bitmap.createBitmap(this.pageBitmaps.get(i), 0, 0, this.pageBitmaps.get(i).getWidth(), this.pageBitmaps.get(i).getHeight(), matrix, true);
							this.pageBitmaps.set(i, bitmap);
						} catch (OutOfMemoryError e) {
							// The partly rotated list is released together with the rest of the
							// job.
							this.resetJob();
							return 2;
						}
					}
				}
			}

			this.pageOpen = false;
			this.jobActive = false;
			this.jobStarted = false;
			return 0;
		} else {
			this.resetJob();
			return 5;
		}
	}

	/**
	 * Adds the page bitmaps themselves, not copies, to list after endJob. It returns 1 for a null
	 * list, 8 while a job is still open and 5 when there are no pages. From then on the caller
	 * holds the bitmaps, and releasePages will not recycle them.
	 */
	public final int getJobPages(List<Bitmap> list) {
		if (list == null) {
			return 1;
		} else if (this.jobActive) {
			return 8;
		} else if (this.pageBitmaps != null && this.pageBitmaps.size() > 0) {
			this.pagesFetched = true;
			Iterator<Bitmap> pageIterator = this.pageBitmaps.iterator();

			while (pageIterator.hasNext()) {
				Bitmap bitmap = pageIterator.next();
				list.add(bitmap);
			}

			return 0;
		} else {
			return 5;
		}
	}

	/**
	 * Returns null instead of an error code when getJobPages fails.
	 */
	public final List<Bitmap> getBitmaps() {
		List<Bitmap> list = new ArrayList();
		return this.getJobPages(list) != 0 ? null : list;
	}

	/**
	 * Opens a page bitmap of the job size, filled with the background color. Without an active job
	 * it first rebuilds one from the last settings and clears jobStarted, so the next endPage ends
	 * that job.
	 */
	public final int startPage() {
		if (this.canvas == null || this.paint == null || this.pageBitmaps == null || !this.jobActive) {
			// Stored pixel sizes are converted back to units. For example, 800 px at 203 DPI in
			// mode 1 becomes ceil(800 / 7.992126 × 100) = 10010 units, which converts back to
			// about 800.01 px.
			int ret = this.beginJob(this.pixelsToUnits(this.pageWidth), this.pixelsToUnits(this.pageHeight), this.pixelsToUnits(this.pageSpacing), this.rotation, this.unitMode, this.jobName);
			this.jobStarted = false;
			if (ret != 0) {
				return ret;
			}
		}

		// An open page is reused, so calling startPage twice in a row does not add a blank page.
		if (this.pageBitmaps.size() > 0 && this.pageOpen) {
			return 0;
		} else {
			// The float size is truncated, so a height of 399.6 pixels gives a 399-pixel bitmap.
			Bitmap bitmap = Bitmap.createBitmap((int) this.pageWidth, (int) this.pageHeight, Config.ARGB_8888);
			this.pageBitmaps.add(bitmap);
			// All later drawing through the shared canvas lands in this bitmap until the next page
			// replaces it.
			this.canvas.setBitmap(bitmap);
			this.canvas.drawColor(this.backgroundColor);
			this.pageOpen = true;
			return 0;
		}
	}

	/**
	 * In an explicit job this only closes the page, so the next draw call or startPage opens
	 * another. For a job that startPage opened by itself, it ends the whole job and returns
	 * endJob's code.
	 */
	public final int endPage() {
		if (!this.jobStarted) {
			return this.endJob();
		} else {
			this.pageOpen = false;
			return 0;
		}
	}

	/**
	 * Empty keys are ignored. Changing FONT_NAME while a paint exists rebuilds it at once, which
	 * also drops any state set on the old paint.
	 */
	public final void setDrawParam(String key, Object value) {
		if (!TextUtils.isEmpty(key)) {
			this.drawParams.put(key, value);
			if (this.paint != null && "FONT_NAME".equals(key)) {
				this.paint = this.createPaint();
			}

		}
	}

	public final void setBackground(int color) {
		this.backgroundColor = color;
	}

	/**
	 * Accepts degrees or the codes 1 to 3 and stores degrees; any other value returns 1 and keeps
	 * the old orientation.
	 */
	public final int setItemOrientation(int orientation) {
		switch (orientation) {
			case 0:
			case 90:
			case 180:
			case 270:
				this.itemOrientation = orientation;
				return 0;
			case 1:
				this.itemOrientation = 90;
				return 0;
			case 2:
				this.itemOrientation = 180;
				return 0;
			case 3:
				this.itemOrientation = 270;
				return 0;
			default:
				return 1;
		}
	}

	public final int getItemOrientation() {
		return this.itemOrientation;
	}

	/**
	 * 3 is not an alignment: it only sets alignOverride and keeps the current value.
	 */
	public final int setItemHorizontalAlignment(int align) {
		switch (align) {
			case 0:
			case 1:
			case 2:
				this.itemHorizontalAlignment = align;
				return 0;
			case 3:
				this.alignOverride = true;
				return 0;
			default:
				return 1;
		}
	}

	public final int getItemHorizontalAlignment() {
		return this.itemHorizontalAlignment;
	}

	public final int setItemVerticalAlignment(int align) {
		switch (align) {
			case 0:
			case 1:
			case 2:
				this.itemVerticalAlignment = align;
				return 0;
			default:
				return 1;
		}
	}

	public final int getItemVerticalAlignment() {
		return this.itemVerticalAlignment;
	}

	public final int setItemPenAlignment(int align) {
		switch (align) {
			case 0:
			case 1:
				this.itemPenAlignment = align;
				return 0;
			default:
				return 1;
		}
	}

	public final int getItemPenAlignment() {
		return this.itemPenAlignment;
	}

	/**
	 * Measures str as drawText would draw it on one line and returns its width and line height in
	 * the job's units. It returns null for null text, a height of 0 or less, or an unknown style.
	 * It uses its own paint, so the job's paint is untouched, and it needs no open page.
	 */
	public final Point getStrPrintSize(String str, int fontHeight, int style) {
		if (str != null && fontHeight > 0) {
			float size;
			// fontHeight is in job units; in 0.01 mm mode at 203 DPI, 300 becomes about 23.98
			// pixels.
			if ((size = this.unitsToPixels(fontHeight)) <= 0.0F) {
				return null;
			} else {
				Paint painter;
				(painter = this.createPaint()).setAntiAlias(true);
				painter.setColor(-16777216);
				painter.setStyle(Style.STROKE);
				FontMetrics metrics;
				int textWidth;
				switch (style) {
					case 0:
						painter.setStyle(Style.FILL);
						painter.setTextSize(size);
						// Goes through measureTextWidth, so the overhang of a slanted last glyph
						// is counted.
						textWidth = this.pixelsToUnits(measureTextWidth(str, painter));
						break;
					case 1:
						painter.setFakeBoldText(true);
						painter.setStyle(Style.FILL);
						painter.setTextSize(size);
						textWidth = this.pixelsToUnits(measureTextWidth(str, painter));
						painter.setFakeBoldText(false);
						break;
					case 2:
						painter.setTextSkewX(-0.6F);
						painter.setStyle(Style.FILL);
						painter.setTextSize(size);
						textWidth = this.pixelsToUnits(measureTextWidth(str, painter));
						painter.setTextSkewX(0.0F);
						break;
					case 3:
						painter.setFakeBoldText(true);
						painter.setTextSkewX(-0.6F);
						painter.setStyle(Style.FILL);
						painter.setTextSize(size);
						textWidth = this.pixelsToUnits(measureTextWidth(str, painter));
						painter.setFakeBoldText(false);
						painter.setTextSkewX(0.0F);
						break;
					case 4:
						painter.setUnderlineText(true);
						painter.setStyle(Style.FILL);
						painter.setTextSize(size);
						textWidth = this.pixelsToUnits(measureTextWidth(str, painter));
						painter.setUnderlineText(false);
						break;
					case 8:
						painter.setStrikeThruText(true);
						painter.setStyle(Style.FILL);
						painter.setTextSize(size);
						textWidth = this.pixelsToUnits(measureTextWidth(str, painter));
						painter.setStrikeThruText(false);
						break;
					default:
						return null;
				}

				metrics = painter.getFontMetrics();
				// The height is descent minus ascent, the full line height rather than the ink of
				// these glyphs.
				return new Point(textWidth, this.pixelsToUnits(metrics.descent - metrics.ascent));
			}
		} else {
			return null;
		}
	}

	public final int drawText(String str, int x, int y, int width, int height, int size, int style) {
		return this.drawText(str, x, y, width, height, size, style, false);
	}

	/**
	 * Draws str in the box through drawTextLines, with the style set on the shared paint for this
	 * call only. Blank text returns 1. style 0 is plain, 1 bold, 2 slanted, 3 both, 4 underlined
	 * and 8 struck through; any other value draws nothing and returns 1. The boolean splits each
	 * line at its first colon into a label column.
	 */
	public final int drawText(String str, int x, int y, int width, int height, int size, int style, boolean wrap) {
		if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str.trim())) {
			int ret;
			if ((ret = this.ensurePage()) != 0) {
				return ret;
			} else {
				ret = 1;
				switch (style) {
					case 0:
						ret = this.drawTextLines(str, x, y, width, height, size, wrap);
						break;
					case 1:
						// The flag is switched off again after drawing because the same paint
						// serves all later items.
						this.paint.setFakeBoldText(true);
						ret = this.drawTextLines(str, x, y, width, height, size, wrap);
						this.paint.setFakeBoldText(false);
						break;
					case 2:
						this.paint.setTextSkewX(-0.6F);
						ret = this.drawTextLines(str, x, y, width, height, size, wrap);
						this.paint.setTextSkewX(0.0F);
						break;
					case 3:
						this.paint.setFakeBoldText(true);
						this.paint.setTextSkewX(-0.6F);
						ret = this.drawTextLines(str, x, y, width, height, size, wrap);
						this.paint.setFakeBoldText(false);
						this.paint.setTextSkewX(0.0F);
						break;
					case 4:
						this.paint.setUnderlineText(true);
						ret = this.drawTextLines(str, x, y, width, height, size, wrap);
						this.paint.setUnderlineText(false);
						break;
					case 8:
						this.paint.setStrikeThruText(true);
						ret = this.drawTextLines(str, x, y, width, height, size, wrap);
						this.paint.setStrikeThruText(false);
				}

				return ret;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Zero width and height let the text take the size of its content at (x, y).
	 */
	public final int drawText(String str, int x, int y, int size, int style) {
		return this.drawText(str, x, y, 0, 0, size, style);
	}

	public final int drawText(String str, int x, int y, int size) {
		return this.drawText(str, x, y, size, 0);
	}

	/**
	 * Draws text whose style can change inside a line through backslash codes (see
	 * applyTextStyle). wrapRichText wraps the text, each glyph is drawn into a transparent bitmap
	 * as wide as the widest line, and drawBitmapAligned places that bitmap in the box. A width of
	 * 0 disables wrapping, and a fontHeight of 0 uses the height as font size.
	 */
	public final int drawRichText(String text, int x, int y, int width, int height, int fontHeight, int style) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else {
			// A copy, so the style codes in the text never change the job's paint.
			Paint styledPaint = new Paint(this.paint);
			// The base style first clears the other flags so the copy starts from exactly that
			// style; unknown values act as 0.
			switch (style) {
				case 0:
				default:
					styledPaint.setFakeBoldText(false);
					styledPaint.setTextSkewX(0.0F);
					styledPaint.setStrikeThruText(false);
					styledPaint.setUnderlineText(false);
					break;
				case 1:
					styledPaint.setTextSkewX(0.0F);
					styledPaint.setStrikeThruText(false);
					styledPaint.setUnderlineText(false);
					styledPaint.setFakeBoldText(true);
					break;
				case 2:
					styledPaint.setFakeBoldText(false);
					styledPaint.setStrikeThruText(false);
					styledPaint.setUnderlineText(false);
					styledPaint.setTextSkewX(-0.6F);
					break;
				case 3:
					styledPaint.setStrikeThruText(false);
					styledPaint.setUnderlineText(false);
					styledPaint.setFakeBoldText(true);
					styledPaint.setTextSkewX(-0.6F);
					break;
				case 4:
					styledPaint.setFakeBoldText(false);
					styledPaint.setTextSkewX(0.0F);
					styledPaint.setStrikeThruText(false);
					styledPaint.setUnderlineText(true);
					break;
				case 8:
					styledPaint.setFakeBoldText(false);
					styledPaint.setTextSkewX(0.0F);
					styledPaint.setUnderlineText(false);
					styledPaint.setStrikeThruText(true);
			}

			if (text != null && width >= 0 && height >= 0 && fontHeight >= 0) {
				// Whitespace-only text draws nothing but still returns 0.
				if (text.trim() != null && !text.trim().equalsIgnoreCase("")) {
					if (fontHeight <= 0) {
						if (height <= 0) {
							return 1;
						}

						fontHeight = height;
					}

					float targetWidth = this.unitsToPixels(width);
					float targetHeight = this.unitsToPixels(height);
					float unpaddedSize = this.unitsToPixels(fontHeight);
					List<String> wrappedManyRichText;
					if (targetWidth >= 0.0F && targetHeight >= 0.0F && unpaddedSize >= 0.0F) {
						if (unpaddedSize <= 0.0F) {
							if (targetHeight <= 0.0F) {
								return 1;
							}

							unpaddedSize = targetHeight;
						}
						// For 90 and 270 the box's sides swap, so wrapping works against the side
						// that becomes horizontal after rotation.
						float finalWidth = orientedWidth(targetWidth, targetHeight, this.itemOrientation);
						float finalHeight = orientedHeight(targetWidth, targetHeight, this.itemOrientation);
						if (finalWidth >= 0.0F && finalHeight >= 0.0F) {
							styledPaint.setStyle(Style.FILL);
							styledPaint.setTextSize(unpaddedSize);
							// A width of 0 means no wrapping limit.
							wrappedManyRichText = wrapRichText(text, finalWidth <= 0.0F ? Float.MAX_VALUE : finalWidth, new Paint(styledPaint));
							if (wrappedManyRichText == null || wrappedManyRichText.size() <= 0) {
								return 2;
							} else {
								float maxWidth = 0.0F;
								Paint widthPaint = new Paint(styledPaint);

								for (String lineText : wrappedManyRichText) {
									float lineWidth;
									if ((lineWidth = measureRichTextWidth(lineText, widthPaint)) > maxWidth) {
										maxWidth = lineWidth;
									}
								}

								// A line wider than the box is cut off at the edge of the bitmap.
								if (finalWidth > 0.0F && maxWidth > finalWidth) {
									maxWidth = finalWidth;
								}

								FontMetrics targetMetrics = styledPaint.getFontMetrics();
								float lineHeight;
								// 0.1 pixel is added to the stacked line heights, and the block is
								// then cut to the box height.
								float blockHeight = (lineHeight = targetMetrics.descent - targetMetrics.ascent) * (float) wrappedManyRichText.size() + 0.1F;
								if (finalHeight > 0.0F && blockHeight > finalHeight) {
									blockHeight = finalHeight;
								}

								Bitmap bitmap = createBlankBitmap(Math.round((float) Math.ceil(maxWidth)), Math.round((float) Math.ceil(blockHeight)), Config.ARGB_8888, 0);
								Canvas bitmapCanvas = new Canvas(bitmap);
								int maxLines;
								// Counts the lines that fit fully, plus one more when the leftover
								// height exceeds the font size. With line height 30 and font size
								// 25, a block of 75 gives 2 lines (15 left over), while 88 gives 2
								// + 1 = 3 (28 > 25).
								if ((maxLines = (int) (blockHeight / lineHeight + (blockHeight % lineHeight > unpaddedSize ? 1 : 0))) <= 0) {
									maxLines = 1;
								}

								if (maxLines > wrappedManyRichText.size()) {
									maxLines = wrappedManyRichText.size();
								}

								float[] widths = new float[1];

								for (int lineIndex = 0; lineIndex < maxLines; ++lineIndex) {
									float startX = 0.0F;
									Paint tempPaint = new Paint(styledPaint);
									float lineWidth = measureRichTextWidth(wrappedManyRichText.get(lineIndex), tempPaint);
									// Each line is placed within maxWidth: 1 centers it, 2 aligns
									// it right, and other values leave it at the left.
									switch (this.itemHorizontalAlignment) {
										case 0:
										default:
											break;
										case 1:
											startX = (maxWidth - lineWidth) / 2.0F;
											break;
										case 2:
											startX = maxWidth - lineWidth;
									}

									if (startX < 0.0F) {
										startX = 0.0F;
									}

									String lineText = wrappedManyRichText.get(lineIndex);
									boolean styleSwitch = false;
									float offsetX = 0.0F;
									// State for the slant correction: the last drawn glyph, its
									// advance, its skew and a copy of the paint it was drawn with.
									char lastChar = 32;
									float lastCharWidth = 0.0F;
									float lastSkew = 0.0F;
									Paint lastCharPaint = new Paint(styledPaint);

									// a backslash followed by a style code switches the style of the following characters
									for (int charIndex = 0; charIndex < lineText.length(); ++charIndex) {
										char ch;
										// A backslash opens an escape. A backslash right after
										// another is drawn as a character, and a backslash before
										// a non-code character is dropped while that character is
										// drawn.
										if ((ch = lineText.charAt(charIndex)) == 92 && !styleSwitch) {
											styleSwitch = true;
										} else {
											if (styleSwitch) {
												styleSwitch = false;
												if (isStyleCode(ch)) {
													if (lastSkew < 0.0F && lastChar != 32 && (ch == 114 || ch == 82)) {
														// leaving italics: make room for the slanted last character
														Rect textBounds = new Rect();
														lastCharPaint.getTextBounds((new StringBuilder(String.valueOf(lastChar))).toString(), 0, 1, textBounds);
														// The slanted glyph's ink width replaces its
														// advance, so the next upright character does not
														// overlap its overhang.
														offsetX = offsetX - lastCharWidth + (float) textBounds.width();
														lastChar = 32;
													}

													applyTextStyle(ch, styledPaint);
													continue;
												}
											}

											bitmapCanvas.drawText((new StringBuilder(String.valueOf(ch))).toString(), startX + 0.0F + offsetX, 0.0F - targetMetrics.ascent + lineHeight * (float) lineIndex, styledPaint);
											widths[0] = 0.0F;
											styledPaint.getTextWidths((new StringBuilder(String.valueOf(ch))).toString(), widths);
											lastCharWidth = widths[0];
											offsetX += lastCharWidth;
											lastChar = ch;
											lastSkew = styledPaint.getTextSkewX();
											lastCharPaint = new Paint(styledPaint);
										}
									}
								}

								// The bitmap goes into the box targetWidth × targetHeight, which
								// drawBitmapAligned uses for alignment after rotating by the item
								// orientation.
								this.drawBitmapAligned(bitmap, this.unitsToPixels(x), this.unitsToPixels(y), targetWidth, targetHeight, styledPaint);
								return 0;
							}
						} else {
							return 1;
						}
					} else {
						return 1;
					}
				} else {
					return 0;
				}
			} else {
				return 1;
			}
		}
	}

	/**
	 * Encodes data with OneDimWriter in the given format and draws the bars in the box. When
	 * textSize is positive, data is drawn as text in a strip that size at the bars' bottom edge,
	 * relative to the item orientation. Returns 1 for bad input, for a box not taller than the
	 * strip or a failed encode, 2 when no bar bitmap is built, and otherwise the text drawing's
	 * result.
	 */
	public final int draw1DBarcode(String data, int format, int x, int y, int width, int height, int textSize) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (!TextUtils.isEmpty(data) && width > 0 && height > 0 && textSize >= 0) {
			float X = this.unitsToPixels(x);
			float Y = this.unitsToPixels(y);
			float W = this.unitsToPixels(width);
			float H = this.unitsToPixels(height);
			float STR_H = this.unitsToPixels(textSize);
			// The side the bars run along after orientation must be longer than the text strip.
			if (orientedHeight(W, H, this.itemOrientation) <= STR_H) {
				return 1;
			} else {
				BarcodeWriter barcodeWriter1d = new OneDimWriter(IAtBitmap.BarcodeType1D.getFormat(format), this.drawParams);
				// Encoded at its natural size (0, 0); the width of the resulting bitmap, binWidth,
				// is the smallest width the bars are drawn at.
				EncodeResult result = barcodeWriter1d.encode(data, 0, 0);
				Bitmap bitmap;
				if (result != null && result.matrix != null) {
					if ((bitmap = OneDimWriter.toBitmap(result.matrix)) == null) {
						return 2;
					} else {
						float binWidth = (float) bitmap.getWidth();
						Bitmap retBitmap = rotateBitmap(bitmap, this.itemOrientation);
						float areaWidth;
						float areaHeight;
						float sideInset;
						// For unturned items the box grows to at least the bar width across, and
						// to the text strip plus 2 pixels in height.
						if (this.itemOrientation != 90 && this.itemOrientation != 270) {
							areaWidth = W < binWidth ? binWidth : W;
							areaHeight = H < STR_H + 2.0F ? STR_H + 2.0F : H;
							// Below twice the natural width the bars keep that width and are
							// centered; otherwise they fill the box. With binWidth 100, a box
							// width of 150 gives an inset of 25 on each side, and a box of 250
							// gives 0.
							sideInset = (areaWidth - (areaWidth < binWidth * 2.0F ? binWidth : areaWidth)) / 2.0F;
						} else {
							areaHeight = H < binWidth ? binWidth : H;
							areaWidth = W < STR_H + 2.0F ? STR_H + 2.0F : W;
							sideInset = (areaHeight - (areaHeight < binWidth * 2.0F ? binWidth : areaHeight)) / 2.0F;
						}

						RectF barCodeRect = new RectF(X, Y, X + areaWidth, Y + areaHeight);
						RectF textRect = new RectF(X, Y, X + areaWidth, Y + areaHeight);
						// The text strip sits below the bars at 0, left of them at 90, above them
						// at 180 and right of them at 270, where the bottom edge lands after
						// rotating.
						switch (this.itemOrientation) {
							case 0:
							default:
								barCodeRect.left += sideInset;
								barCodeRect.right -= sideInset;
								barCodeRect.bottom -= STR_H;
								textRect.top = textRect.bottom - STR_H;
								break;
							case 90:
								barCodeRect.top += sideInset;
								barCodeRect.bottom -= sideInset;
								barCodeRect.left += STR_H;
								textRect.right = textRect.left + STR_H;
								break;
							case 180:
								barCodeRect.left += sideInset;
								barCodeRect.right -= sideInset;
								barCodeRect.top += STR_H;
								textRect.bottom = textRect.top + STR_H;
								break;
							case 270:
								barCodeRect.top += sideInset;
								barCodeRect.bottom -= sideInset;
								barCodeRect.right -= STR_H;
								textRect.left = textRect.right - STR_H;
						}

						this.canvas.drawBitmap(retBitmap, (Rect) null, barCodeRect, null);
						int retTextCode = 0;
						if (textSize > 0) {
							int savedHAlign = this.itemHorizontalAlignment;
							int savedVAlign = this.itemVerticalAlignment;
							// Text under the bars is centered unless alignOverride is set; the
							// saved alignment is restored afterwards in either case.
							if (!this.alignOverride) {
								this.setItemHorizontalAlignment(1);
								this.setItemVerticalAlignment(1);
							}

							if (textSize > 0) {
								// The strip is converted back to units for drawTextLines, and
								// pixelsToUnits rounds up, so each value can grow by part of a
								// unit.
								retTextCode = this.drawTextLines(data, this.pixelsToUnits(textRect.left), this.pixelsToUnits(textRect.top), this.pixelsToUnits(textRect.width()), this.pixelsToUnits(textRect.height()), textSize, false);
							}

							this.setItemHorizontalAlignment(savedHAlign);
							this.setItemVerticalAlignment(savedVAlign);
						}

						return retTextCode;
					}
				} else {
					return 1;
				}
			}
		} else {
			return 1;
		}
	}

	/**
	 * Uses format 60 and a text strip worth 3 mm of pixels: close to 300 units in 0.01 mm mode, or
	 * ceil(23.98) = 24 in pixel mode at 203 DPI.
	 */
	public final int draw1DBarcode(String data, int x, int y, int width, int height) {
		return this.draw1DBarcode(data, 60, x, y, width, height, this.pixelsToUnits(this.dotsPerMm * 3.0F));
	}

	public final int draw2DQRCode(String data, int x, int y, int width, int height) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else {
			return this.drawMatrixCode(data, x, y, width, height);
		}
	}

	/**
	 * Square box with side size.
	 */
	public final int draw2DQRCode(String data, int x, int y, int size) {
		return this.draw2DQRCode(data, x, y, size, size);
	}

	public final int draw2DPdf417(String data, int x, int y, int width, int height) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (TextUtils.isEmpty(data) || width < 0 || height < 0 || (width == 0 && height == 0)) {
			return 1;
		} else {
			// drawMatrixCode's writer makes QR codes only, so EncodeHelper makes the PDF417
			// (format 43), which then fills the whole area in the item's orientation. As there,
			// one side of 0 takes the other's size.
			if (width <= 0 || height <= 0) {
				width = height = Math.max(width, height);
			}
			EncodeHelper helper = new EncodeHelper(data);
			helper.setBarcodeFormat(43);
			float W = this.unitsToPixels(width);
			float H = this.unitsToPixels(height);
			// For 90 and 270 the code is encoded with its sides swapped, so that after rotation it
			// matches W × H.
			boolean turned = this.itemOrientation == 90 || this.itemOrientation == 270;
			Bitmap bitmap = helper.encodeAsBitmap(Math.round(turned ? H : W), Math.round(turned ? W : H));
			if (bitmap == null) {
				return 2;
			}
			float X = this.unitsToPixels(x);
			float Y = this.unitsToPixels(y);
			// The destination rectangle stretches the rotated bitmap to exactly W × H; item
			// alignment plays no part here.
			this.canvas.drawBitmap(rotateBitmap(bitmap, this.itemOrientation), null, new RectF(X, Y, X + W, Y + H), null);
			return 0;
		}
	}

	/**
	 * Strokes a rectangle outline. With pen alignment 1 the path shrinks by half the pen on each
	 * side, so the stroke stays inside x to x + width. With x 0, width 1000 and pen 100, the path
	 * runs from 50 to 950, and its 100-wide stroke covers 0 to 1000.
	 */
	public final int drawRectangle(int x, int y, int width, int height, int penWidth) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (penWidth >= 0 && width >= 0 && height >= 0) {
			this.paint.setStyle(Style.STROKE);
			this.paint.setStrokeWidth(this.unitsToPixels(penWidth));
			int penInside = this.penInset(penWidth);
			int penOutside = this.penOutset(penWidth);
			this.canvas.drawRect(this.unitsToPixels(x + penInside), this.unitsToPixels(y + penInside), this.unitsToPixels(x + width + penOutside), this.unitsToPixels(y + height + penOutside), this.paint);
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Fills without pen handling and then returns the shared paint to STROKE, its state from
	 * createPaint.
	 */
	public final int drawFillRectangle(int x, int y, int width, int height) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (width >= 0 && height >= 0) {
			this.paint.setStyle(Style.FILL);
			this.canvas.drawRect(this.unitsToPixels(x), this.unitsToPixels(y), this.unitsToPixels(width + x), this.unitsToPixels(height + y), this.paint);
			this.paint.setStyle(Style.STROKE);
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Same pen handling as drawRectangle; rx and ry are the corner radii in job units.
	 */
	public final int drawRoundRectangle(int x, int y, int width, int height, int rx, int ry, int penWidth) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (penWidth >= 0 && width >= 0 && height >= 0 && rx >= 0 && ry >= 0) {
			this.paint.setStyle(Style.STROKE);
			this.paint.setStrokeWidth(this.unitsToPixels(penWidth));
			int penInside = this.penInset(penWidth);
			int penOutside = this.penOutset(penWidth);
			RectF rect = new RectF(this.unitsToPixels(x + penInside), this.unitsToPixels(y + penInside), this.unitsToPixels(width + x + penOutside), this.unitsToPixels(height + y + penOutside));
			this.canvas.drawRoundRect(rect, this.unitsToPixels(rx), this.unitsToPixels(ry), this.paint);
			return 0;
		} else {
			return 1;
		}
	}

	public final int drawRoundRectangle(int x, int y, int width, int height, int r, int penWidth) {
		return this.drawRoundRectangle(x, y, width, height, r, r, penWidth);
	}

	public final int drawFillRoundRectangle(int x, int y, int width, int height, int rx, int ry) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (width >= 0 && height >= 0 && rx >= 0 && ry >= 0) {
			this.paint.setStyle(Style.FILL);
			RectF rect = new RectF(this.unitsToPixels(x), this.unitsToPixels(y), this.unitsToPixels(width + x), this.unitsToPixels(height + y));
			this.canvas.drawRoundRect(rect, this.unitsToPixels(rx), this.unitsToPixels(ry), this.paint);
			this.paint.setStyle(Style.STROKE);
			return 0;
		} else {
			return 1;
		}
	}

	public final int drawFillRoundRectangle(int x, int y, int width, int height, int r) {
		return this.drawFillRoundRectangle(x, y, width, height, r, r);
	}

	/**
	 * Outline of the ellipse inscribed in the box, with the same pen inset as drawRectangle.
	 */
	public final int drawEllipse(int x, int y, int width, int height, int penWidth) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (penWidth >= 0 && width >= 0 && height >= 0) {
			this.paint.setStyle(Style.STROKE);
			this.paint.setStrokeWidth(this.unitsToPixels(penWidth));
			int penInside = this.penInset(penWidth);
			int penOutside = this.penOutset(penWidth);
			this.canvas.drawOval(new RectF(this.unitsToPixels(x + penInside), this.unitsToPixels(y + penInside), this.unitsToPixels(x + width + penOutside), this.unitsToPixels(y + height + penOutside)), this.paint);
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * A circle, drawn in a width × width box.
	 */
	public final int drawEllipse(int x, int y, int width, int penWidth) {
		return this.drawEllipse(x, y, width, width, penWidth);
	}

	public final int drawFillEllipse(int x, int y, int width, int height) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (width >= 0 && height >= 0) {
			this.paint.setStyle(Style.FILL);
			this.canvas.drawOval(new RectF(this.unitsToPixels(x), this.unitsToPixels(y), this.unitsToPixels(x + width), this.unitsToPixels(y + height)), this.paint);
			this.paint.setStyle(Style.STROKE);
			return 0;
		} else {
			return 1;
		}
	}

	public final int drawFillEllipse(int x, int y, int width) {
		return this.drawFillEllipse(x, y, width, width);
	}

	/**
	 * Only the pen width is checked, and the endpoints may come in any order; drawStyledLine
	 * applies the pen alignment.
	 */
	public final int drawLine(int x1, int y1, int x2, int y2, int penWidth) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (penWidth < 0) {
			return 1;
		} else {
			float penWidthPx = this.unitsToPixels(penWidth);
			return this.drawStyledLine(this.unitsToPixels(x1), this.unitsToPixels(y1), this.unitsToPixels(x2), this.unitsToPixels(y2), penWidthPx);
		}
	}

	/**
	 * Slope (Y1 - Y2) / (X1 - X2). With equal X values it yields an infinity whose sign follows Y1
	 * - Y2, and NaN when both points are the same.
	 */
	private static double computeSlope(double X1, float Y1, double X2, double Y2) {
		double K = (double) (Y1 - Y2) / (X1 - X2);
		return K;
	}

	/**
	 * Draws a dashed line by cutting it into segments from dashPatern, alternating dash and gap
	 * and starting with a dash. The dashes go through drawStyledLine. Only the first count entries
	 * of the pattern are used. A negative entry, an all-zero pattern or a zero-length line returns
	 * 1.
	 */
	public final int drawDashLine(int x1, int y1, int x2, int y2, int penWidth, int[] dashPatern, int count) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (dashPatern != null && dashPatern.length > 0 && count > 0 && penWidth >= 0) {
			float penWidthPx = this.unitsToPixels(penWidth);
			this.paint.setStyle(Style.STROKE);
			this.paint.setStrokeWidth(penWidthPx);
			float X1;
			float Y1;
			float X2;
			float Y2;
			// The endpoints are ordered by x, so the walk below moves toward larger x, or along y
			// for a vertical line.
			if (x1 < x2) {
				X1 = this.unitsToPixels(x1);
				Y1 = this.unitsToPixels(y1);
				X2 = this.unitsToPixels(x2);
				Y2 = this.unitsToPixels(y2);
			} else {
				X1 = this.unitsToPixels(x2);
				Y1 = this.unitsToPixels(y2);
				X2 = this.unitsToPixels(x1);
				Y2 = this.unitsToPixels(y1);
			}

			double distance = Math.sqrt(Math.pow((double) (X1 - X2), 2.0D) + Math.pow((double) (Y1 - Y2), 2.0D));
			// segment lengths in pixels, alternating dash and gap, cut to the line length
			List<Float> dashList = null;
			if (dashPatern != null && dashPatern.length > 0 && count > 0 && distance > 0.0D) {
				boolean valid = false;
				boolean negative = false;

				for (int unitValue : dashPatern) {
					if (unitValue < 0) {
						negative = true;
						break;
					}

					if (unitValue > 0) {
						valid = true;
					}
				}

				if (!negative && valid) {
					dashList = new ArrayList();
					double currentLen = 0.0D;
					int patternIndex = 0;
					// The pattern repeats until the summed lengths reach the length of the line.
					int patternLength = dashPatern.length < count ? dashPatern.length : count;

					while (currentLen < distance && patternIndex < patternLength) {
						float curPatValuePx;
						if ((curPatValuePx = this.unitsToPixels(dashPatern[patternIndex++])) < 0.0F) {
							dashList = null;
							break;
						}

						currentLen += (double) curPatValuePx;
						dashList.add(Float.valueOf(curPatValuePx));
						if (patternIndex >= patternLength) {
							patternIndex = 0;
						}
					}

					// The last segment is shortened by the overshoot. A 90-pixel line with pattern
					// 30, 20 gives 30, 20, 30, 20 (100 in total), and the last 20 drops to 10.
					if (dashList != null && currentLen > distance && dashList.size() > 0) {
						int lastIndex = dashList.size() - 1;
						float lastValuePx = dashList.get(lastIndex).floatValue();
						lastValuePx = (float) ((double) lastValuePx - (currentLen - distance));
						if (lastValuePx < 0.0F) {
							lastValuePx = 0.0F;
						}

						dashList.set(lastIndex, Float.valueOf(lastValuePx));
					}
				}
			}

			if (dashList != null && dashList.size() > 0) {
				boolean drawSegment = true;
				// Each step moves segmentLength along the line: the direction is (1, K) / sqrt(1 +
				// K²) with x increasing. A vertical line uses the sign of its infinite slope to
				// step down or up in y.
				double K = computeSlope((double) X1, Y1, (double) X2, (double) Y2);
				float[] points = new float[]{X1, Y1, 0.0F, 0.0F};
				Iterator<Float> segmentIterator = dashList.iterator();

				while (segmentIterator.hasNext()) {
					Float segment = segmentIterator.next();
					double segmentLength = (double) segment.floatValue();
					double newX2 = 0.0D;
					double newY2 = 0.0D;
					if (K == Double.NEGATIVE_INFINITY) {
						newX2 = (double) points[0];
						newY2 = (double) points[1] + segmentLength;
					} else if (K == Double.POSITIVE_INFINITY) {
						newX2 = (double) points[0];
						newY2 = (double) points[1] - segmentLength;
					} else if (K >= 0.0D) {
						newX2 = (double) points[0] + segmentLength * Math.sqrt(1.0D / (1.0D + Math.pow(K, 2.0D)));
						newY2 = (double) points[1] + segmentLength * Math.sqrt(Math.pow(K, 2.0D) / (1.0D + Math.pow(K, 2.0D)));
					} else if (K < 0.0D) {
						newX2 = (double) points[0] + segmentLength * Math.sqrt(1.0D / (1.0D + Math.pow(K, 2.0D)));
						newY2 = (double) points[1] - segmentLength * Math.sqrt(Math.pow(K, 2.0D) / (1.0D + Math.pow(K, 2.0D)));
					}

					points[2] = (float) newX2;
					points[3] = (float) newY2;
					// Only every other segment is drawn, so the gaps stay empty; a segment that
					// fails stops the line with its code.
					if (drawSegment && (ret = this.drawStyledLine(points[0], points[1], points[2], points[3], penWidthPx)) != 0) {
						return ret;
					}

					drawSegment = !drawSegment;
					points[0] = points[2];
					points[1] = points[3];
				}

				return 0;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Two-entry pattern: dash length, then gap length, repeated along the line.
	 */
	public final int drawDashLine(int x1, int y1, int x2, int y2, int penWidth, int lineDash, int spaceDash) {
		return this.drawDashLine(x1, y1, x2, y2, penWidth, new int[]{lineDash, spaceDash}, 2);
	}

	public final int drawDashLine(int x1, int y1, int x2, int y2, int penWidth, int dash, int space, int dash2, int space2) {
		return this.drawDashLine(x1, y1, x2, y2, penWidth, new int[]{dash, space, dash2, space2}, 4);
	}

	/**
	 * Loads an image from a URL (a path with :// after its first character) or from a local file
	 * and draws it through drawBitmap. Returns 1 for an empty path, 7 when the download fails or
	 * the file is missing, and 2 for other exceptions while reading the file.
	 */
	public final int drawImage(String imageFile, int x, int y, int width, int height, int type) {
		Bitmap bitmap;
		InputStream inputStream;
		if (TextUtils.isEmpty(imageFile)) {
			return 1;
		} else if (imageFile.indexOf("://") > 0) {
			if ((bitmap = this.downloadBitmap(imageFile)) == null) {
				return 7;
			} else {
				int drawResult;
				try {
					// The downloaded bitmap belongs to this method and is recycled once drawn;
					// drawBitmap has already copied its pixels onto the page.
					drawResult = this.drawBitmap(bitmap, x, y, width, height, type);
				} finally {
					if (bitmap != null) {
						bitmap.recycle();
					}

				}

				return drawResult;
			}
		} else {
			inputStream = null;

			try {
				// The stream is opened here and closed in finally; drawBitmap(InputStream) leaves
				// it open.
				inputStream = new FileInputStream(imageFile);
				return this.drawBitmap(inputStream, x, y, width, height, type);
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
	}

	/**
	 * Network access runs on a separate thread, which Android requires on the main thread; this
	 * method still blocks until the worker finishes. Returns null on a non-200 response or any
	 * error.
	 */
	private Bitmap downloadBitmap(final String address) {
		// One-slot array through which the worker thread hands back its result; the join below
		// makes that write visible to this thread.
		final Bitmap[] bitmaps = new Bitmap[1];
		Thread thread = new Thread() {
			public final void run() {
				InputStream inputStream = null;

				try {
					URL url = new URL(address);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					// 30-second connect and read timeouts bound how long the caller waits.
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					if (connection.getResponseCode() == 200) {
						inputStream = connection.getInputStream();
						// decodeStream returns null for data it cannot decode, and the caller sees
						// that as a failed download.
						bitmaps[0] = BitmapFactory.decodeStream(inputStream);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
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
		};
		thread.start();

		try {
			thread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmaps[0];
	}

	public final int drawImage(String imageFile, int x, int y, int width, int height) {
		// Type 192 converts the image to black and white with 192 as the gray threshold.
		return this.drawImage(imageFile, x, y, width, height, 192);
	}

	public final int drawImage(String imageFile, int x, int y) {
		// Zero width and height draw the image at its own size.
		return this.drawImage(imageFile, x, y, 0, 0);
	}

	/**
	 * Scales bitmap to the box, converts it according to type and places it with the item
	 * orientation and alignment. A width or height of 0 takes the bitmap's own size for that side.
	 * type must lie between 0 and 257. Returns 2 when scaling or conversion fails.
	 */
	public final int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int type) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (bitmap != null && width >= 0 && height >= 0 && type <= 257 && type >= 0) {
			float targetWidth = this.unitsToPixels(width);
			float targetHeight = this.unitsToPixels(height);
			if (targetWidth >= 0.0F && targetHeight >= 0.0F) {
				// The sides swap for 90 and 270, so the scaled image matches the box after
				// rotation.
				float finalWidth = orientedWidth(targetWidth, targetHeight, this.itemOrientation);
				float finalHeight = orientedHeight(targetWidth, targetHeight, this.itemOrientation);
				Bitmap destBitmap;
				if (finalWidth >= 0.0F && finalHeight >= 0.0F) {
					if (finalWidth <= 0.0F) {
						finalWidth = (float) bitmap.getWidth();
					}

					if (finalHeight <= 0.0F) {
						finalHeight = (float) bitmap.getHeight();
					}

					// Sizes are rounded up, so 99.2 pixels becomes 100. Filtering is off, which
					// keeps hard pixel edges.
					if ((destBitmap = Bitmap.createScaledBitmap(bitmap, Math.round((float) Math.ceil(finalWidth)), Math.round((float) Math.ceil(finalHeight)), false)) != null && destBitmap.getWidth() > 0 && destBitmap.getHeight() > 0) {
						// 257: draw as is, 256: grayscale, otherwise: black/white with type as threshold
						if (type == 257) {
							this.drawBitmapAligned(destBitmap, this.unitsToPixels(x), this.unitsToPixels(y), targetWidth, targetHeight, this.paint);
						} else if (type == 256) {
							Paint grayPaint = new Paint();
							ColorMatrix destMatrix = new ColorMatrix();
							// Saturation 0 turns each pixel into its luminance while the bitmap is
							// copied through the color filter.
							destMatrix.setSaturation(0.0F);
							ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(destMatrix);
							grayPaint.setColorFilter(grayFilter);
							Bitmap grayBitmap = Bitmap.createBitmap(destBitmap.getWidth(), destBitmap.getHeight(), Config.RGB_565);
							new Canvas(grayBitmap).drawBitmap(destBitmap, 0.0F, 0.0F, grayPaint);
							this.drawBitmapAligned(grayBitmap, this.unitsToPixels(x), this.unitsToPixels(y), targetWidth, targetHeight, this.paint);
						} else {
							Bitmap binaryBitmap;
							// Threshold path for any type from 0 to 255, such as the default 192.
							if ((binaryBitmap = toBinary(destBitmap, type)) == null) {
								return 2;
							} else {
								this.drawBitmapAligned(binaryBitmap, this.unitsToPixels(x), this.unitsToPixels(y), targetWidth, targetHeight, this.paint);
							}
						}

						return 0;
					} else {
						return 2;
					}
				} else {
					return 1;
				}
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	public final int drawBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		return this.drawBitmap(bitmap, x, y, width, height, 192);
	}

	public final int drawBitmap(Bitmap bitmap, int x, int y) {
		return this.drawBitmap(bitmap, x, y, 0, 0);
	}

	/**
	 * Decodes the stream and draws the result; the decoded bitmap is recycled afterwards, but the
	 * stream is left open for the caller. Returns 7 when decoding yields nothing or throws.
	 */
	public final int drawBitmap(InputStream inputStream, int x, int y, int width, int height, int type) {
		if (inputStream == null) {
			return 1;
		} else {
			Bitmap bitmap = null;

			try {
				if ((bitmap = BitmapFactory.decodeStream(inputStream)) == null) {
					return 7;
				}

				return this.drawBitmap(bitmap, x, y, width, height, type);
			} catch (Exception e) {
				e.printStackTrace();
				return 7;
			} finally {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	public final int drawBitmap(InputStream inputStream, int x, int y, int width, int height) {
		return this.drawBitmap(inputStream, x, y, width, height, 192);
	}

	public final int drawBitmap(InputStream inputStream, int x, int y) {
		return this.drawBitmap(inputStream, x, y, 0, 0);
	}

	/**
	 * Starts fully transparent, so only what is drawn into it covers the page.
	 */
	private static Bitmap createBlankBitmap(int width, int height, Config config, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		new Canvas(bitmap).drawColor(0);
		return bitmap;
	}

	/**
	 * Size the content must have before rotation to fill width × height after it: 90 and 270 swap
	 * the sides, and other angles keep them.
	 */
	private static float orientedWidth(float width, float height, int orientation) {
		switch (orientation) {
			case 0:
			case 180:
			default:
				return width;
			case 90:
			case 270:
				return height;
		}
	}

	private static float orientedHeight(float width, float height, int orientation) {
		switch (orientation) {
			case 0:
			case 180:
			default:
				return height;
			case 90:
			case 270:
				return width;
		}
	}

	/**
	 * Rotates bitmap by the item orientation and places it in the pixel box at (x, y). For 90 and
	 * 270 the vertical alignment moves it along x and the horizontal alignment along y, because
	 * the item's axes are turned. A box side of 0 anchors alignment at x or y, so centering then
	 * puts the bitmap's middle on that point.
	 */
	private void drawBitmapAligned(Bitmap bitmap, float x, float y, float width, float height, Paint paint) {
		if (bitmap != null) {
			if (width <= 0.0F) {
				width = 0.0F;
			}

			if (height <= 0.0F) {
				height = 0.0F;
			}

			Bitmap destBitmap = rotateBitmap(bitmap, this.itemOrientation);
			float destX;
			float destY;
			switch (this.itemOrientation) {
				case 90:
					destX = x + this.verticalOffset((float) destBitmap.getWidth() + 0.0F, width);
					destY = y + this.horizontalOffset((float) destBitmap.getHeight() + 0.0F, height);
					break;
				case 180:
					destX = x + this.horizontalOffset((float) destBitmap.getWidth() + 0.0F, width);
					destY = y + this.verticalOffset((float) destBitmap.getHeight() + 0.0F, height);
					break;
				case 270:
					destX = x + this.verticalOffset((float) destBitmap.getWidth() + 0.0F, width);
					destY = y + this.horizontalOffset((float) destBitmap.getHeight() + 0.0F, height);
					break;
				default:
					destX = x + this.horizontalOffset((float) destBitmap.getWidth() + 0.0F, width);
					destY = y + this.verticalOffset((float) destBitmap.getHeight() + 0.0F, height);
			}

			this.canvas.drawBitmap(destBitmap, destX, destY, paint);
		}
	}

	/**
	 * Draw methods call this first, so drawing without startPage, or after endPage, opens a page;
	 * any error from startPage is passed on.
	 */
	private int ensurePage() {
		if (this.pageBitmaps != null && this.pageBitmaps.size() > 0 && this.pageOpen) {
			return 0;
		} else {
			return this.startPage();
		}
	}

	/**
	 * Lays plain text out in a transparent bitmap and places it in the box. wrapTextLines splits
	 * the lines at the oriented width, and if they do not fit the height the font shrinks until
	 * they do. With useSpaceForParts, each line's label up to its first colon gets a column as
	 * wide as the widest label. Alignment then moves the labels; without it, alignment moves the
	 * content.
	 */
	private int drawTextLines(String unpaddedStr, int x, int y, int width, int height, int size, boolean useSpaceForParts) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else {
			// A size of 0 or less takes the box height as font size.
			if (size <= 0) {
				size = height;
			}

			if (!TextUtils.isEmpty(unpaddedStr) && width >= 0 && height >= 0 && size > 0) {
				float targetWidth = this.unitsToPixels(width);
				float targetHeight = this.unitsToPixels(height);
				float unpaddedSize = this.unitsToPixels(size);
				float finalWidth = orientedWidth(targetWidth, targetHeight, this.itemOrientation);
				float finalHeight = orientedHeight(targetWidth, targetHeight, this.itemOrientation);
				this.paint.setStyle(Style.FILL);
				this.paint.setTextSize(unpaddedSize);
				FontMetrics metrics = this.paint.getFontMetrics();
				float lineHeight = metrics.descent - metrics.ascent;
				List<String[]> wrappedManyLabel = wrapTextLines(unpaddedStr, finalWidth, this.paint, useSpaceForParts);

				// shrink the font until all lines fit into the height
				for (; finalHeight > 0.0F && (float) wrappedManyLabel.size() * lineHeight > finalHeight; wrappedManyLabel = wrapTextLines(unpaddedStr, finalWidth, this.paint, useSpaceForParts)) {
					// Each round scales the font by 0.95 and wraps again. With a 100-pixel box and
					// 3 lines of 40 pixels (120), about four rounds bring the lines under 100.
					// With no height limit the loop does not run.
					unpaddedSize *= 0.95F;
					this.paint.setTextSize(unpaddedSize);
					metrics = this.paint.getFontMetrics();
					lineHeight = metrics.descent - metrics.ascent;
				}

				float labelColumnWidth = useSpaceForParts ? maxLabelWidth(unpaddedStr, this.paint, finalWidth) : 0.0F;
				// Width 0 means automatic: the bitmap takes the width of the widest line plus the
				// label column.
				if (finalWidth <= 0.0F) {
					for (String[] parts : wrappedManyLabel) {
						float contentWidth;
						if ((contentWidth = TextUtils.isEmpty(parts[1]) ? 0.0F : this.paint.measureText(parts[1])) + labelColumnWidth > finalWidth) {
							finalWidth = contentWidth + labelColumnWidth;
						}
					}
				}

				float contentAreaWidth = finalWidth - labelColumnWidth;
				// The bitmap is only as tall as the lines need, and drawBitmapAligned's alignment
				// places it in a taller box.
				if (finalHeight <= 0.0F || lineHeight * (float) wrappedManyLabel.size() < finalHeight) {
					finalHeight = lineHeight * (float) wrappedManyLabel.size();
				}

				Bitmap bitmap = createBlankBitmap(Math.round((float) Math.ceil(finalWidth)), Math.round((float) Math.ceil(finalHeight)), Config.ARGB_8888, 0);
				Canvas bitmapCanvas = new Canvas(bitmap);

				for (int lineIndex = 0; lineIndex < wrappedManyLabel.size(); ++lineIndex) {
					String[] parts = wrappedManyLabel.get(lineIndex);
					String label = parts[0];
					String content = parts[1];
					float labelWidth = TextUtils.isEmpty(label) ? 0.0F : this.paint.measureText(label);
					float contentWidth = this.paint.measureText(content);
					float labelX = 0.0F;
					float contentX = labelColumnWidth;
					switch (this.itemHorizontalAlignment) {
						case 0:
						default:
							break;
						case 1:
							if (labelColumnWidth > 0.0F) {
								labelX = (labelColumnWidth - labelWidth) / 2.0F;
							} else {
								contentX = labelColumnWidth + (contentAreaWidth - contentWidth) / 2.0F;
							}
							break;
						case 2:
							if (labelColumnWidth > 0.0F) {
								labelX = labelColumnWidth - labelWidth;
							} else {
								contentX = labelColumnWidth + contentAreaWidth - contentWidth;
							}
					}

					if (labelX < 0.0F) {
						labelX = 0.0F;
					}

					if (contentX < 0.0F) {
						contentX = 0.0F;
					}

					if (!TextUtils.isEmpty(parts[0])) {
						// Line n has its baseline at n line heights minus ascent, which is
						// negative.
						bitmapCanvas.drawText(parts[0], labelX, lineHeight * (float) lineIndex - metrics.ascent, this.paint);
					}

					if (!TextUtils.isEmpty(parts[1])) {
						bitmapCanvas.drawText(parts[1], contentX, lineHeight * (float) lineIndex - metrics.ascent, this.paint);
					}
				}

				this.drawBitmapAligned(bitmap, this.unitsToPixels(x), this.unitsToPixels(y), targetWidth, targetHeight, this.paint);
				// The shared paint returns to STROKE for the shape methods.
				this.paint.setStyle(Style.STROKE);
				return 0;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Sums the advances of the characters. When the paint is skewed and the last character is not
	 * a space, that character's ink width plus one pixel replaces its advance, so the slant
	 * overhang is counted.
	 */
	private static float measureTextWidth(String str, Paint paint) {
		float value = 0.0F;
		if (str == null) {
			return 0.0F;
		} else {
			for (int i = 0; i < str.length(); ++i) {
				char ch = str.charAt(i);
				if (i >= str.length() - 1 && paint.getTextSkewX() < 0.0F && ch != 32) {
					Rect textBounds = new Rect();
					paint.getTextBounds((new StringBuilder(String.valueOf(ch))).toString(), 0, 1, textBounds);
					value += (float) (textBounds.width() + 1);
				} else {
					float[] textWidths;
					(textWidths = new float[1])[0] = 0.0F;
					paint.getTextWidths(String.valueOf(ch), textWidths);
					value += textWidths[0];
				}
			}

			return value;
		}
	}

	/**
	 * Width of one rich-text line. Escape codes are parsed and applied to paint, which this call
	 * changes, so callers pass a copy. Ending a slant with r or R, and a slanted last character,
	 * swap that character's advance for its ink width, as drawRichText does; the last character
	 * gets one extra pixel.
	 */
	private static float measureRichTextWidth(String str, Paint paint) {
		float value = 0.0F;
		if (str == null) {
			return 0.0F;
		} else {
			char lastChar = 32;
			float lastCharWidth = 0.0F;
			float lastCharAngle = 0.0F;
			boolean isStyleSwitch = false;
			// Paint as it was when the last character was measured, used for that character's
			// bounds when a reset follows.
			Paint tempPaint = new Paint(paint);

			for (int i = 0; i < str.length(); ++i) {
				char ch;
				if ((ch = str.charAt(i)) == 92 && !isStyleSwitch) {
					isStyleSwitch = true;
				} else {
					if (isStyleSwitch) {
						isStyleSwitch = false;
						if (isStyleCode(ch)) {
							if (lastCharAngle < 0.0F && lastChar != 32 && (ch == 114 || ch == 82)) {
								Rect charBounds = new Rect();
								tempPaint.getTextBounds((new StringBuilder(String.valueOf(lastChar))).toString(), 0, 1, charBounds);
								value -= lastCharWidth;
								value += (float) charBounds.width();
								lastChar = 32;
							}

							applyTextStyle(ch, paint);
							continue;
						}
					}

					float[] charWidths;
					(charWidths = new float[1])[0] = 0.0F;
					paint.getTextWidths(String.valueOf(ch), charWidths);
					lastCharWidth = charWidths[0];
					value += lastCharWidth;
					lastChar = ch;
					lastCharAngle = paint.getTextSkewX();
					tempPaint = new Paint(paint);
				}
			}

			if (lastCharAngle < 0.0F && lastChar != 32) {
				Rect charBounds = new Rect();
				paint.getTextBounds((new StringBuilder(String.valueOf(lastChar))).toString(), 0, 1, charBounds);
				value -= lastCharWidth;
				value += (float) (charBounds.width() + 1);
			}

			return value;
		}
	}

	// b: bold, i: italic, s: strike-through, u: underline, r: reset
	private static void applyTextStyle(char styleCode, Paint paint) {
		// Upper and lower case act the same. Codes only switch flags on, r clears all four, and
		// any other character changes nothing.
		switch (styleCode) {
			case 66:
			case 98:
				paint.setFakeBoldText(true);
				break;
			case 73:
			case 105:
				paint.setTextSkewX(-0.6F);
				break;
			case 82:
			case 114:
				paint.setFakeBoldText(false);
				paint.setTextSkewX(0.0F);
				paint.setStrikeThruText(false);
				paint.setUnderlineText(false);
				break;
			case 83:
			case 115:
				paint.setStrikeThruText(true);
				break;
			case 85:
			case 117:
				paint.setUnderlineText(true);
		}

	}

	// splits each line into a label (up to the first colon) and its content
	private static List<String[]> splitLabelLines(String str, Paint p, float width, boolean isLabelType) {
		// Returns an empty list for empty input; with isLabelType false, every line gets an empty
		// label.
		List<String[]> arrayList = new ArrayList();
		if (TextUtils.isEmpty(str)) {
			return arrayList;
		} else {
			String[] strings;
			// Each \n starts a line, and trailing empty lines are dropped by String.split.
			int length = (strings = str.split("\n")).length;

			for (int i = 0; i < length; ++i) {
				String line = strings[i];
				if (isLabelType) {
					String[] parts = new String[]{"", line};
					// Both the ASCII colon and the full-width colon count and the earlier one
					// wins; a colon at position 0 does not start a label.
					int label1 = line.indexOf(58);
					int label2 = line.indexOf('：');
					int labelIndex = -1;
					if (label1 <= 0 || label2 <= 0) {
						if (label1 > 0) {
							labelIndex = label1;
						} else {
							labelIndex = label2;
						}
					} else {
						labelIndex = label1 > label2 ? label2 : label1;
					}

					if (labelIndex > 0) {
						// The label, colon included, is split off only when it is narrower than
						// width or width is 0 or less. Name: Bob gives {Name:, " Bob"}.
						if (width <= 0.0F || p.measureText(line.substring(0, labelIndex + 1)) < width) {
							parts[0] = line.substring(0, labelIndex + 1);
							parts[1] = line.substring(labelIndex + 1);
						}
					}

					arrayList.add(parts);
				} else {
					arrayList.add(new String[]{"", line});
				}
			}

			return arrayList;
		}
	}

	/**
	 * Widest label over all lines, used as the label column width; 0 when no line has a label.
	 */
	private static float maxLabelWidth(String content, Paint paint, float maxWidth) {
		if (TextUtils.isEmpty(content)) {
			return 0.0F;
		} else {
			float maxLabelWidth = 0.0F;
			Iterator<String[]> lineIterator = splitLabelLines(content, paint, maxWidth, true).iterator();

			while (lineIterator.hasNext()) {
				String[] it = lineIterator.next();
				float currentWidth;
				maxLabelWidth = (currentWidth = paint.measureText(it[0])) > maxLabelWidth ? currentWidth : maxLabelWidth;
			}

			return maxLabelWidth;
		}
	}

	/**
	 * Wraps each line greedily by characters: the content is cut just before the character that
	 * would pass the available width. Only the first piece of a line keeps its label. A width of 0
	 * or less disables wrapping, and with splitLabels the label column is subtracted from the
	 * width first.
	 */
	private static List<String[]> wrapTextLines(String str, float width, Paint p, boolean splitLabels) {
		if (TextUtils.isEmpty(str)) {
			return null;
		} else {
			if (width <= 0.0F) {
				width = Float.MAX_VALUE;
			}

			float labelColumnWidth = maxLabelWidth(str, p, width);
			float contentAvailableWidth = splitLabels ? width - labelColumnWidth : width;
			List<String[]> items = splitLabelLines(str, p, width, splitLabels);
			List<String[]> retValue = new ArrayList();
			Iterator<String[]> itemIterator = items.iterator();

			while (itemIterator.hasNext()) {
				String[] item = itemIterator.next();
				String labelStr = item[0];
				String lineStr = item[1];
				int end = 0;

				for (int i = 0; i < lineStr.length(); ++i) {
					float measureWidth;
					// Measures the whole piece so far rather than single characters. With 100 px
					// available and letters 30 px wide, ABCD measures 120, so ABC becomes a line
					// and the next one starts at D.
					if ((measureWidth = p.measureText(lineStr.substring(end, i + 1))) > contentAvailableWidth) {
						String contentStr = lineStr.substring(end, i);
						retValue.add(new String[]{labelStr, contentStr});
						end = i;
						labelStr = "";
					}
				}

				retValue.add(new String[]{labelStr, lineStr.substring(end)});
			}

			return retValue;
		}
	}

	/**
	 * The letters r, b, i, s and u in either case, the same set applyTextStyle handles.
	 */
	private static boolean isStyleCode(char ch) {
		return ch == 114 || ch == 82 || ch == 98 || ch == 66 || ch == 105 || ch == 73 || ch == 115 || ch == 83 || ch == 117 || ch == 85;
	}

	/**
	 * Splits rich text into lines at \n and wherever the next character would pass width. Escape
	 * sequences stay in the line strings, for drawRichText to parse again, but add no width. An
	 * empty line is kept only for a leading \n or one that directly follows another.
	 */
	private static List<String> wrapRichText(String str, float width, Paint p) {
		if (str == null) {
			return null;
		} else {
			Paint tempPaint = new Paint(p);
			List arrayList = new ArrayList();
			String curString = "";
			boolean hasLineReturn = true;
			float curWidth = 0.0F;
			boolean isStyleSwitch = false;

			for (int i = 0; i < str.length(); ++i) {
				char ch;
				if ((ch = str.charAt(i)) == 10) {
					if (curString != null && !curString.equalsIgnoreCase("") || hasLineReturn) {
						arrayList.add(curString);
					}

					hasLineReturn = true;
					curString = "";
					curWidth = 0.0F;
				} else {
					hasLineReturn = false;
					if (ch == 92 && !isStyleSwitch) {
						isStyleSwitch = true;
						curString = (new StringBuilder(String.valueOf(curString))).append(ch).toString();
					} else {
						if (isStyleSwitch) {
							isStyleSwitch = false;
							if (isStyleCode(ch)) {
								curString = (new StringBuilder(String.valueOf(curString))).append(ch).toString();
								// Ending a slant reserves its overhang, text size × |skew|, so at
								// size 20 a reset adds 12 pixels.
								if (tempPaint.getTextSkewX() < 0.0F && (ch == 114 || ch == 82)) {
									curWidth += tempPaint.getTextSize() * Math.abs(tempPaint.getTextSkewX());
								}

								applyTextStyle(ch, tempPaint);
								continue;
							}
						}

						float[] item;
						(item = new float[1])[0] = 0.0F;
						tempPaint.getTextWidths(String.valueOf(ch), item);
						// A character that would overflow starts a new line. An empty current line
						// is not emitted, so a single over-wide character still gets a line of its
						// own.
						if (curWidth + item[0] > width) {
							if (curString != null && !curString.equalsIgnoreCase("")) {
								arrayList.add(curString);
							}

							curString = "";
							curWidth = 0.0F;
						}

						curString = (new StringBuilder(String.valueOf(curString))).append(ch).toString();
						curWidth += item[0];
					}
				}
			}

			if (curString != null && !curString.equalsIgnoreCase("")) {
				arrayList.add(curString);
			}

			return arrayList;
		}
	}

	/**
	 * Encodes data as a QR code at its natural size and draws it as a square in the box, rotated
	 * by the item orientation. If one side is 0, it takes the size of the other. Returns 1 for bad
	 * input or a failed encode and 2 when no bitmap is built.
	 */
	private int drawMatrixCode(String data, int x, int y, int width, int height) {
		int ret;
		if ((ret = this.ensurePage()) != 0) {
			return ret;
		} else if (!TextUtils.isEmpty(data) && width >= 0 && height >= 0 && (width != 0 || height != 0)) {
			if (width <= 0 || height <= 0) {
				width = height = Math.max(width, height);
			}

			float X = this.unitsToPixels(x);
			float Y = this.unitsToPixels(y);
			float W = this.unitsToPixels(width);
			float H = this.unitsToPixels(height);
			BarcodeWriter writer = new QRCodeWriter(this.drawParams);
			EncodeResult result = writer.encode(data, 0, 0);
			Bitmap bitmap;
			if (result != null && result.matrix != null) {
				if ((bitmap = QRCodeWriter.toBitmap(result.matrix)) == null) {
					return 2;
				} else {
					float binWidth = (float) bitmap.getWidth();
					// The box is never smaller than the code's natural size.
					float dstWidth = W < binWidth ? binWidth : W;
					float dstHeight = H < binWidth ? binWidth : H;
					// code size snaps to one or two times the module bitmap size
					float codeWidth = dstWidth < binWidth * 2.0F ? binWidth : (dstWidth < binWidth * 2.5D ? binWidth * 2.0F : dstWidth);
					float codeHeight = dstHeight < binWidth * 2.0F ? binWidth : (dstHeight < binWidth * 2.5D ? binWidth * 2.0F : dstHeight);
					// The square takes the smaller snapped side. For a 100-pixel code, a 180 × 300
					// box snaps to 100 and 300, giving a 100-pixel square. A 220 × 220 box gives
					// 200, and from 2.5 times on, such as 300, the box size itself is used.
					float dd = codeWidth < codeHeight ? codeWidth : codeHeight;
					// Vertical 0 keeps the top, 2 moves to the bottom and any other value centers;
					// the horizontal switch below works the same way.
					switch (this.itemVerticalAlignment) {
						case 0:
							break;
						case 2:
							Y += dstHeight - dd;
							break;
						default:
							Y += (dstHeight - dd) / 2.0F;
					}

					switch (this.itemHorizontalAlignment) {
						case 0:
							break;
						case 2:
							X += dstWidth - dd;
							break;
						default:
							X += (dstWidth - dd) / 2.0F;
					}

					Bitmap retBitmap = rotateBitmap(bitmap, this.itemOrientation);
					this.canvas.drawBitmap(retBitmap, null, new RectF(X, Y, X + dd, Y + dd), null);
					return 0;
				}
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Offset that places a bitmap of size original within target along the axis the vertical
	 * alignment controls. Middle centers it. For top and bottom, the page side depends on the
	 * orientation, because turning the item moves its top edge. Orientation 180 with top
	 * alignment, 40 in 100, gives 60, the far side.
	 */
	private float verticalOffset(float original, float target) {
		float verticalOffset = 0.0F;
		switch (this.itemVerticalAlignment) {
			case 1:
				verticalOffset = (target - original) / 2.0F;
				return verticalOffset;
			case 2:
				switch (this.itemOrientation) {
					case 0:
					case 270:
						verticalOffset = target - original;
						return verticalOffset;
					default:
						return verticalOffset;
				}
			default:
				switch (this.itemOrientation) {
					case 90:
					case 180:
						verticalOffset = target - original;
						return verticalOffset;
					default:
						return verticalOffset;
				}
		}
	}

	/**
	 * Same for horizontal alignment. Left keeps offset 0 except at 180 and 270, where the item's
	 * left edge lands on the page's right or bottom; right alignment mirrors this.
	 */
	private float horizontalOffset(float original, float target) {
		float horizontalOffset = 0.0F;
		switch (this.itemHorizontalAlignment) {
			case 1:
				horizontalOffset = (target - original) / 2.0F;
				return horizontalOffset;
			case 2:
				switch (this.itemOrientation) {
					case 0:
					case 90:
						horizontalOffset = target - original;
						return horizontalOffset;
					default:
						return horizontalOffset;
				}
			default:
				switch (this.itemOrientation) {
					case 180:
					case 270:
						horizontalOffset = target - original;
						return horizontalOffset;
					default:
						return horizontalOffset;
				}
		}
	}

	// pen alignment 0 centers the stroke on the outline, 1 draws it inside the shape
	private int penInset(int penWidth) {
		// Integer division, so a pen of 7 gives an inset of 3 units.
		switch (this.itemPenAlignment) {
			case 0:
				return 0;
			default:
				return penWidth / 2;
		}
	}

	/**
	 * Negative of penInset, added to the far edge; 0 when the stroke is centered.
	 */
	private int penOutset(int penWidth) {
		switch (this.itemPenAlignment) {
			case 0:
				return 0;
			default:
				return -(penWidth / 2);
		}
	}

	/**
	 * Draws one line with the pen alignment. 0 strokes along the given line. Otherwise the line
	 * moves half the pen width along the perpendicular (-K, 1) / sqrt(1 + K²), which points toward
	 * larger y, so the stroke lies on one side of the given line. A vertical line is not moved.
	 */
	private int drawStyledLine(float startX, float startY, float endX, float endY, float penWidth) {
		if (penWidth < 0.0F) {
			return 1;
		} else {
			this.paint.setStyle(Style.STROKE);
			this.paint.setStrokeWidth(penWidth);
			if (this.itemPenAlignment == 0) {
				this.canvas.drawLine(startX, startY, endX, endY, this.paint);
			} else if (startX == endX) {
				this.canvas.drawLine(startX, startY, endX, endY, this.paint);
			} else {
				// shift the line by half the pen width perpendicular to its direction
				double K = computeSlope((double) startX, startY, (double) endX, (double) endY);
				float[] MoveXY = new float[]{startX, startY, endX, endY};
				float halfOfPenWidth = penWidth / 2.0F;
				double V1;
				double V2;
				double V3;
				// Both slope signs give the same perpendicular scaled to half the pen; the
				// branches only differ in writing -K as |K|.
				if (K > 0.0D) {
					V1 = (double) halfOfPenWidth;
					V2 = 1.0D / Math.sqrt(1.0D + Math.pow(K, 2.0D));
					V3 = V1 * V2;
					MoveXY[0] = (float) ((double) MoveXY[0] - V3 * K);
					MoveXY[1] = (float) ((double) MoveXY[1] + V3);
					MoveXY[2] = (float) ((double) MoveXY[2] - V3 * K);
					MoveXY[3] = (float) ((double) MoveXY[3] + V3);
				} else if (K < 0.0D) {
					V1 = (double) halfOfPenWidth;
					V2 = 1.0D / Math.sqrt(1.0D + Math.pow(K, 2.0D));
					V3 = V1 * V2;
					MoveXY[0] = (float) ((double) MoveXY[0] + V3 * Math.abs(K));
					MoveXY[1] = (float) ((double) MoveXY[1] + V3);
					MoveXY[2] = (float) ((double) MoveXY[2] + V3 * Math.abs(K));
					MoveXY[3] = (float) ((double) MoveXY[3] + V3);
				} else {
					// A horizontal line at y = 100 with a pen of 10 is drawn at 105, so its stroke
					// covers 100 to 110.
					MoveXY[1] += halfOfPenWidth;
					MoveXY[3] += halfOfPenWidth;
				}

				this.canvas.drawLine(MoveXY[0], MoveXY[1], MoveXY[2], MoveXY[3], this.paint);
			}

			return 0;
		}
	}

	/**
	 * Mode 1 reads units as 0.01 mm, so at 203 DPI, 1000 units (10 mm) is 10 × 7.992126 ≈ 79.92
	 * pixels; mode 0 passes the value through unchanged.
	 */
	private float unitsToPixels(int units) {
		return this.unitMode == 1 ? (float) units / 100.0F * this.dotsPerMm : (float) units;
	}

	/**
	 * Inverse of unitsToPixels, rounded up, so the result is never below the exact value; 79.92
	 * pixels gives back about 1000 units.
	 */
	private int pixelsToUnits(float pixels) {
		return this.unitMode == 1 ? Math.round((float) Math.ceil(pixels / this.dotsPerMm * 100.0F)) : Math.round((float) Math.ceil(pixels));
	}

	/**
	 * Thresholds bmp to pure black and white: gray = 0.3 R + 0.59 G + 0.11 B, and a pixel becomes
	 * white when gray is at least scale. With scale 192, (200, 200, 200) gives 200 and stays
	 * white, while (150, 150, 150) turns black. Returns null for a null or empty bitmap.
	 */
	private static Bitmap toBinary(Bitmap bmp, int scale) {
		if (bmp != null && bmp.getHeight() > 0 && bmp.getWidth() > 0) {
			int h = bmp.getHeight();
			int w = bmp.getWidth();
			int[] pixels = new int[w * h];

			for (int j = 0; j < h; ++j) {
				for (int i = 0; i < w; ++i) {
					int pixelColor = bmp.getPixel(i, j);
					int r = Color.red(pixelColor);
					int g = Color.green(pixelColor);
					int b = Color.blue(pixelColor);
					int gray = (int) ((double) r * 0.3D + (double) g * 0.59D + (double) b * 0.11D);
					pixels[j * w + i] = gray >= scale ? -1 : -16777216;
				}
			}

			Bitmap newMap = Bitmap.createBitmap(w, h, Config.RGB_565);
			newMap.setPixels(pixels, 0, w, 0, 0, w, h);
			return newMap;
		} else {
			return null;
		}
	}

	/**
	 * Returns a new ARGB_8888 copy of bitmap turned clockwise by angle around its center. Its
	 * bounds grow to fit, so a 90° turn of 300 × 100 gives 100 × 300, and angle 0 still returns a
	 * copy. Returns null for null input or when memory runs out during rotation.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		if (bitmap == null) {
			return null;
		} else {
			if (angle != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate((float) angle, (float) bitmap.getWidth() / 2.0F, (float) bitmap.getHeight() / 2.0F);

				Bitmap rotateBitmap;
				try {
					rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
					return null;
				}

				Bitmap newBitmap = Bitmap.createBitmap(rotateBitmap.getWidth(), rotateBitmap.getHeight(), Config.ARGB_8888);
				Paint copyPaint;
				(copyPaint = new Paint()).setColor(-16777216);
				Canvas copyCanvas;
				(copyCanvas = new Canvas(newBitmap)).drawBitmap(rotateBitmap, 0.0F, 0.0F, copyPaint);
				return newBitmap;
			} else {
				Bitmap retBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
				Paint mPaint;
				(mPaint = new Paint()).setColor(-16777216);
				Canvas canvas;
				(canvas = new Canvas(retBitmap)).drawBitmap(bitmap, 0.0F, 0.0F, mPaint);
				return retBitmap;
			}
		}
	}
}
