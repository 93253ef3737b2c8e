package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.printer.BitmapProvider;
import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.util.List;

/**
 * Auto Bitmap Canvas.
 * 自动位图画布。
 */
public interface IAtBitmap extends BitmapProvider {
    /*!
	 * @ingroup IAtBitmap_BarCodeType
	 * @brief BarCode Type
	 */
    public class BarcodeType1D {
        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief Universal Product Code
         */
        public static final int UPC_A = 20;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief UPCE
         */
        public static final int UPC_E = 21;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief European Article Number 13
         */
        public static final int EAN13 = 22;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief European Article Number 8
         */
        public static final int EAN8 = 23;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief code 39 (ASCII)
         */
        public static final int CODE39 = 24;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief Interleaved 2/5
         */
        public static final int ITF25 = 25;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief CODA-BAR barcode
         */
        public static final int CODABAR = 26;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief Code 93
         */

        public static final int CODE93 = 27;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief Code 128
         */
        public static final int CODE128 = 28;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief ISBN
         */
        public static final int ISBN = 29;

        /*!
         * @see IAtBitmap_BarCodeType1D
         * @brief Code 39 Full ASCII
         */
        public static final int ECODE39 = 30;

        /* Barcode type chosen automatically. */
        public static final int AUTO = 60;

        /**
         * 条码类型对应的条码格式；AUTO 或未知的类型返回 null（由编码器选择）。
         */
        public static BarcodeFormat getFormat(int type) {
            switch (type) {
                case UPC_A: return BarcodeFormat.UPC_A;
                case UPC_E: return BarcodeFormat.UPC_E;
                case EAN13: return BarcodeFormat.EAN_13;
                case EAN8: return BarcodeFormat.EAN_8;
                case CODE39: return BarcodeFormat.CODE_39;
                case ITF25: return BarcodeFormat.ITF;
                case CODABAR: return BarcodeFormat.CODABAR;
                case CODE93: return BarcodeFormat.CODE_93;
                case CODE128: return BarcodeFormat.CODE_128;
                case ISBN: return BarcodeFormat.ISBN;
                case ECODE39: return BarcodeFormat.ECODE_39;
                default: return null;
            }
        }
    }

    /*!
     * @ingroup IAtBitmap_ResultCode
     * @brief Program Result.
     * 程序返回结果。
     */
    public interface ResultCode {
        /*!
         * @see IAtBitmap_ResultCode
         * @brief 0, no error, run success.
         */
        public static final int OK = 0; // 0, no error, run success.
        /*!
         * @see IAtBitmap_ResultCode
         * @brief pointer arg is null or some args are not ok.
         */
        public static final int PARAM_ERROR = 1; // pointer arg is null or some args are not ok.
        /*!
         * @see IAtBitmap_ResultCode
         * @brief error of system, please check the debug print.
         */
        public static final int SYSTEM_ERROR = 2; // error of system, please check the debug print.
        /*!
         * @see IAtBitmap_ResultCode
         * @brief No print data. may be you do not Begin and End, or draw nothing between Begin and End.
         */
        public static final int NOPRINTDATA = 5; // No print data. may be you do not Begin and End, or draw nothing between Begin and End.
        /*!
         * @see IAtBitmap_ResultCode
         * @brief No page width and height, print before Begin.
         */
        public static final int NOPAGEDIMENSION = 6; // No page width and height, print before Begin.
        /*!
         * @see IAtBitmap_ResultCode
         * @brief Invalid File, such as image is not exist.
         */
        public static final int INVALID_FILE = 7; // Invalid File, such as image is not exist.

        /*!
         * @see IAtBitmap_ResultCode
         * @brief Print data no ready.
         */
        public static final int PRINTDATANOTREADY = 8;
    }

    /*!
	 * @ingroup IAtBitmap_LabelScaleUnit
	 * @brief Scale Unit.
	 */
    public interface LabelScaleUnit {
        /*!
         * @see IAtBitmap_LabelScaleUnit
         * @brief pixel.
         */
        public static final int PIXEL = 0; // pixel.
        /*!
         * @see IAtBitmap_LabelScaleUnit
         * @brief 0.1 mm.
         */
        public static final int MM01 = 1; // 0.1 mm.
    }

    /*!
     * @ingroup IAtBitmap_FontStyle
     * @brief Font Style
     */
    public interface FontStyle {
        /*!
		 * @see IAtBitmap_FontStyle
		 * @brief regular style.
		 */
        public static final int REGULAR = 0; // regular style.
        /*!
		 * @see IAtBitmap_FontStyle
		 * @brief bold style.
		 */
        public static final int BOLD = 1; // bold style.
        /*!
		 * @see IAtBitmap_FontStyle
		 * @brief italic style.
		 */
        public static final int ITALIC = 2; // italic style.
        /*!
		 * @see IAtBitmap_FontStyle
		 * @brief bold italic style.
		 */
        public static final int BOLDITALIC = 3; // bold italic style.
        /*!
		 * @see IAtBitmap_FontStyle
		 * @brief underline style.
		 */
        public static final int UNDERLINE = 4; // underline style.
        /*!
		 * @see IAtBitmap_FontStyle
		 * @brief strikeout style.
		 */
        public static final int STRIKEOUT = 8; // strikeout style.
    }

    /*!
	 * @ingroup IAtBitmap_ItemAlignment
	 * @brief Item Alignment
	 */
    public interface ItemAlignment {
        /*!
		 * @see IAtBitmap_ItemAlignment
		 * @brief Near Alignment, Near <==> Left Alignment.
		 */
        public static final int NEAR = 0x00;
        /**
         * LEFT is an alias of NEAR (0). Aliases share one value, so getItemHorizontalAlignment
         * cannot tell which name was passed.
         */
        public static final int LEFT = 0x00;

        /*!
		 * @see IAtBitmap_ItemAlignment
		 * @brief Center Alignment.
		 */
        public static final int CENTER = 0x01;
        /**
         * MIDDLE is an alias of CENTER (1). Note that PenAlignment.CENTER is 0, not 1, so CENTER
         * must always be qualified by its interface name.
         */
        public static final int MIDDLE = 0x01;

        /*!
		 * @see IAtBitmap_ItemAlignment
		 * @brief Far Alignment, Far <==> Right Alignment.
		 */
        public static final int FAR = 0x02;
        /**
         * RIGHT is an alias of FAR (2).
         */
        public static final int RIGHT = 0x02;
        /**
         * BOTTOM also equals FAR (2), so in vertical alignment "far" means bottom. Since it shares
         * its value with RIGHT, a switch cannot hold both as case labels: duplicate case constants
         * do not compile.
         */
        public static final int BOTTOM = 0x02;

        /*!
		 * @see IAtBitmap_ItemAlignment
		 * @brief Same as the Parent's Setting.
		 */
        public static final int SAMEASITEM = 0x03;
        /**
         * TOP equals NEAR and LEFT (0), so in vertical alignment "near" means top. It sits after
         * SAMEASITEM but belongs with the NEAR group, not with value 3.
         */
        public static final int TOP = 0x00;
    }

    /*!
	 * @ingroup IAtBitmap_ItemAlignment
	 * @brief Pen Alignment
	 */
    public interface PenAlignment {
        /**
         * Pen Alignment default value. Line segments are drawn with the point at its center.
         */
        public static final int CENTER = 0x00;

        /**
         * Pen Alignment alternative value. All line segments are drawn by a point that is within the extremities of the shape.
         */
        public static final int INSET = 0x01;
    }

    /**
     * Create a IAtBitmap handler.
     */
    public class Factory {
        /**
         * Create a IAtBitmap handler.
         */
        public static IAtBitmap createInstance() {
            // Each call builds a new canvas around the printer returned by
            // IDzPrinter.Factory.getInstance().
            return createInstance(IDzPrinter.Factory.getInstance());
        }

        public static IAtBitmap createInstance(IDzPrinter printer) {
            return new LabelBitmapJob(printer);
        }
    }

    /**
     * Set the background color of IAtPrint, ARGB format
     */
    void setBackground(int color);

    /**
     * Start a new print-job.
     */
    int startJob(int width, int height);

    /**
     * Start a new print-job.
     */
    int startJob(int width, int height, int orientation);

    /**
     * Start a new print-job.
     */
    int startJob(int width, int height, int orientation, int unit);

    /**
     * Start a new print-job.
     * @param spacing: the space between two pages.
     * @param unit:    the scale unit (refer to {@link LabelScaleUnit}).
     * @param name:    the name of the job.
     */
    int startJob(int width, int height, int spacing, int orientation, int unit, String name);

    /**
     * Cancel the job conformed from last startJob.
     */
    int abortJob();

    /**
     * End the job conformed from last startJob.
     */
    int endJob();

    /**
     * Get all pages draw by startPage() and endPage().
     */
    int getJobPages(List<Bitmap> jobPages);

    /**
     * Set a drawing parameter, such as "FONT_NAME".
     */
    void setDrawParam(String key, Object value);

    /**
     * Start a new page in the job conformed from last startJob.
     */
    int startPage();

    /**
     * End the page conformed from last startPage.
     */
    int endPage();

    /**
     * Set a new item orientation.
     * @param newOrientation: ItemOrientation
     */
    int setItemOrientation(int newOrientation);

    /**
     * Get current item orientation.
     */
    int getItemOrientation();

    /**
     * Set a new H alignment.
     * @param newHAlignment: refer to {@link ItemAlignment}
     */
    int setItemHorizontalAlignment(int newHAlignment);

    /**
     * Get current H alignment.
     */
    int getItemHorizontalAlignment();

    /**
     * Set a new V alignment.
     * @param newVAlignment: refer to {@link ItemAlignment}
     */
    int setItemVerticalAlignment(int newVAlignment);

    /**
     * Get current V alignment.
     */
    int getItemVerticalAlignment();

    /**
     * Set a new Pen alignment.
     * @param newPenAlignment: 0--Center, 1--Inset
     */
    int setItemPenAlignment(int newPenAlignment);

    /**
     * Get current Pen alignment.
     */
    int getItemPenAlignment();

    /**
     * Get the printed size of the string.
     * @param fontHeight: the font height
     * @param fontStyle:  the font style
     */
    Point getStrPrintSize(String text, int fontHeight, int fontStyle);

    /**
     * Draw text on the current layer.
     * @param x:          the left of the Text
     * @param y:          the top of the Text
     * @param width:      the width.
     * @param height:     the height.
     * @param fontHeight: the font height.
     * @param fontStyle:  the font style.
     */
    int drawText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle);

    /**
     * Draw text on the current layer; with wrap set, a line too long for the width is wrapped.
     */
    int drawText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle, boolean wrap);

    /**
     * Draw text on the current layer.
     * @param x:          the left of the Text
     * @param y:          the top of the Text
     * @param fontHeight: the font height.
     */
    int drawText(String text, int x, int y, int fontHeight);

    /**
     * Draw text on the current layer.
     * @param x:          the left of the Text
     * @param y:          the top of the Text
     * @param fontHeight: the font height.
     * @param fontStyle:  the font style.
     */
    int drawText(String text, int x, int y, int fontHeight, int fontStyle);

    /**
     * Draw rich text on the current layer.
     * @param x:          the left of the Text
     * @param y:          the top of the Text
     * @param width:      the width.
     * @param height:     the height.
     * @param fontHeight: the font height.
     * @param fontStyle:  the font style.
     */
    int drawRichText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle);

    /**
     * Draw bar-code on the current layer.
     * @param type:       the type(refer to {@link BarcodeType1D}).
     * @param x:          the left of the bar-code
     * @param y:          the top of the bar-code
     * @param width:      the width.
     * @param height:     the height.
     * @param textHeight: the height of the text under the bar-code.
     */
    int draw1DBarcode(String text, int type, int x, int y, int width, int height, int textHeight);

    /**
     * Draw bar-code on the current layer.
     * @param x:      the left of the bar-code
     * @param y:      the top of the bar-code
     * @param width:  the width.
     * @param height: the height.
     */
    int draw1DBarcode(String text, int x, int y, int width, int height);

    /**
     * Draw qr-code on the current layer.
     * @param x:      the left of the qr-code
     * @param y:      the top of the qr-code
     * @param width:  the width.
     * @param height: the height.
     */
    int draw2DQRCode(String text, int x, int y, int width, int height);

    /**
     * Draw qr-code on the current layer.
     * @param x:     the left of the qr-code
     * @param y:     the top of the qr-code
     * @param width: the qrcode square length.
     */
    int draw2DQRCode(String text, int x, int y, int width);

    /**
     * Draw pdf417 on the current layer.
     * @param x:      the left of the pdf417
     * @param y:      the top of the pdf417
     * @param width:  the width.
     * @param height: the height.
     */
    int draw2DPdf417(String text, int x, int y, int width, int height);

    /** Draw rectangle on the current layer body.
     * @param lineWidth: the LineWidth
     */
    int drawRectangle(int x, int y, int width, int height, int lineWidth);

    /**
     * Fill rectangle on the current layer body.
     */
    int drawFillRectangle(int x, int y, int width, int height);

    /**
     * Draw round rectangle on the current layer body.
     * @param cornerWidth:  the Round Arc width
     * @param cornerHeight: the Round Arc height
     * @param lineWidth:    the LineWidth
     */
    int drawRoundRectangle(int x, int y, int width, int height, int cornerWidth, int cornerHeight, int lineWidth);

    /**
     * Draw round rectangle on the current layer body.
     * @param radius:    the Round Arc
     * @param lineWidth: the LineWidth
     */
    int drawRoundRectangle(int x, int y, int width, int height, int radius, int lineWidth);

    /**
     * Fill round rectangle on the current layer body.
     * @param cornerWidth:  the Round Arc width
     * @param cornerHeight: the Round Arc height
     */
    int drawFillRoundRectangle(int x, int y, int width, int height, int cornerWidth, int cornerHeight);

    /**
     * Fill round rectangle on the current layer body.
     * @param radius: the Round Arc
     */
    int drawFillRoundRectangle(int x, int y, int width, int height, int radius);

    /**
     * 在当前图层绘制椭圆边框
     * @param lineWidth: 边框宽度
     */
    int drawEllipse(int x, int y, int width, int height, int lineWidth);

    /**
     * 在当前图层绘制圆边框
     * @param radius: 半径
     * @param lineWidth: 边框宽度
     */
    int drawEllipse(int x, int y, int radius, int lineWidth);

    /**
     * 在当前图层填充椭圆
     */
    int drawFillEllipse(int x, int y, int width, int height);

    /**
     * 在当前图层填充圆
     * @param radius: 半径
     */
    int drawFillEllipse(int x, int y, int radius);

    /**
     * 在当前图层绘制直线
     * @param x1: 起点
     * @param y1: 起点
     * @param x2: 终点
     * @param y2: 终点
     * @param lineWidth: 线宽
     */
    int drawLine(int x1, int y1, int x2, int y2, int lineWidth);

    /**
     * Draw dash line on the current layer.
     * @param lineWidth: the LineWidth.
     * @param dashLens:  the each dash length.
     * @param dashCount: the count of dash lengths.
     */
    int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int[] dashLens, int dashCount);

    /**
     * Draw dash line on the current layer.
     * @param lineWidth: the LineWidth.
     * @param dashLen1:  the dash on length.
     * @param dashLen2:  the dash off length.
     */
    int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dashLen1, int dashLen2);

    /**
     * Draw dash line on the current layer.
     * @param lineWidth: the LineWidth.
     * @param dashLen1:  the first dash on length.
     * @param dashLen2:  the first dash off length.
     * @param dashLen3:  the second dash on length.
     * @param dashLen4:  the second dash off length.
     */
    int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dashLen1, int dashLen2, int dashLen3, int dashLen4);

    /**
     * Draw image file on the current layer.
     * @param x:         the left of the image
     * @param y:         the top of the image
     * @param width:     the width.
     * @param height:    the height.
     * @param threshold: the black/white threshold.
     */
    int drawImage(String filePath, int x, int y, int width, int height, int threshold);

    /**
     * Draw image file on the current layer.
     * @param x: the left of the image
     * @param y: the top of the image
     */
    int drawImage(String filePath, int x, int y);

    /**
     * Draw image file on the current layer.
     * @param x:      the left of the image
     * @param y:      the top of the image
     * @param width:  the width.
     * @param height: the height.
     */
    int drawImage(String filePath, int x, int y, int width, int height);

    /**
     * Draw Bitmap on the current layer.
     * @param x:         the left of the Bitmap
     * @param y:         the top of the Bitmap
     * @param width:     the width.
     * @param height:    the height.
     * @param threshold: the black/white threshold.
     */
    int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int threshold);

    /**
     * Draw Bitmap on the current layer.
     * @param x: the left of the Bitmap
     * @param y: the top of the Bitmap
     */
    int drawBitmap(Bitmap bitmap, int x, int y);

    /**
     * Draw Bitmap on the current layer.
     * @param x:      the left of the Bitmap
     * @param y:      the top of the Bitmap
     * @param width:  the width.
     * @param height: the height.
     */
    int drawBitmap(Bitmap bitmap, int x, int y, int width, int height);

    /**
     * Draw Bitmap on the current layer.
     * @param x:         the left of the Bitmap
     * @param y:         the top of the Bitmap
     * @param width:     the width.
     * @param height:    the height.
     * @param threshold: the black/white threshold.
     */
    int drawBitmap(InputStream input, int x, int y, int width, int height, int threshold);

    /**
     * Draw Bitmap on the current layer.
     * @param x: the left of the Bitmap
     * @param y: the top of the Bitmap
     */
    int drawBitmap(InputStream input, int x, int y);

    /**
     * Draw Bitmap on the current layer.
     * @param x:      the left of the Bitmap
     * @param y:      the top of the Bitmap
     * @param width:  the width.
     * @param height: the height.
     */
    int drawBitmap(InputStream input, int x, int y, int width, int height);
}
