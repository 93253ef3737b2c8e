/*
 * Turns a text string into a ZXing BitMatrix and then an Android Bitmap, for a range of linear
 * barcodes and for QR Code, Data Matrix and PDF417. The usual order is: set the content, then call
 * setBarcodeFormat, then call encode or encodeAsBitmap. setBarcodeFormat maps an integer type code
 * to a ZXing format and may rewrite the content, by padding it, adding check digits or adding
 * Codabar start and stop characters. Encoding builds hints from the instance settings, asks the
 * writer for a matrix, drops the empty rows above and below the symbol, may scale the result up,
 * and paints it into a bitmap. The paint and background colours are static, so every instance
 * shares them.
 */
package com.syrovia.lpapi.helper;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Locale;

public class EncodeHelper {
    
    private final static String TAG = "EncodeHelper";
    /**
     * Static, like the background colour below, so setBackgroundColor on any instance changes the
     * colours every later bitmap uses, whichever instance produced it.
     */
    private static int mPaintColor = 0xFF000000;        // 生成一维码和二维码颜色 
    private static int mBackgroundColor = 0xFFFFFFFF;   // 背景色
    /**
     * Created on the first getDataMatrix call and reused after that.
     */
    private MultiFormatWriter mWriter;
    
    /**
     * These character sets are what checkCharset tests against when setBarcodeFormat runs in
     * automatic mode (type 60).
     */
    public static final String NUM_CHARSET = "0123456789";  // 数字字符
    public static final String CODE_39_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%"; 
    // code93相对于code39，多了abcd字符
    public static final String CODE_93_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%abcd"; 
    // codeBar 字符
    public static final String CODEBAR_CHARSET = "0123456789-$:/.+ABCD";
    
    private ErrorCorrectionLevel mQRcodeErrorLevel = ErrorCorrectionLevel.M; // 默认中等纠错
    // 边距，默认为0
    private int mMargin = 0;
    /**
     * Starts at 0 and is put into the hints only when the format is PDF417.
     */
    private int mPDF417ErrorLevel;
	private Compaction mPDF471Compaction = Compaction.AUTO;
    // 默认码制
    private BarcodeFormat mBarcodeFormat = BarcodeFormat.QR_CODE;
    
    private String mEncoding = EncodeConstans.ENCODING_UTF8;
    private SymbolShapeHint mSymbolShapeHint = SymbolShapeHint.FORCE_NONE;
    /**
     * TYPE_MIN adds no minimum-size hint. TYPE_AUTO makes setEncodeParam derive a square Data
     * Matrix minimum from the requested size.
     */
    private EMinSizeType mMinSizeType = EMinSizeType.TYPE_MIN;
    // 字符源
    private String mContent;
    
    public interface EncodeConstans
    {
    	public static String ENCODING_UTF8 = "UTF-8";
    	public static String ENCODING_GBK  = "GBK";
    	public static String ENCODING_ISO8859 = "ISO-8859-1";
    	public static String ENCODING_AUTO = "AUTO";
    }
    
    // 最小码制的类型，AUTO模式按宽高中较小值设定最小尺寸，最大为144
    public enum EMinSizeType
    {
    	TYPE_MIN,
    	TYPE_AUTO,
    }

	public EncodeHelper(String content) {
		this.mContent = content;
	}

    /**
     * A null argument is ignored, so the previous content stays. Setting the content does not
     * re-run an AUTO encoding guess or setBarcodeFormat, so call them again after changing it.
     */
    public void setContent(String content) {
        if (content == null) {
            return;
        }
        if (mContent == null) {
            this.mContent = content;
        } else {
            if (!mContent.equals(content)) {
                this.mContent = content;
            }
        }
    }
    
	public String getContent() {
		return this.mContent;
	}
    
	// 设置编码类型,如果传递类型是AUTO,则自动调用文本猜测编码方法
	public void setEncoding(String encodeType) {
		// The returned value is not used here. encodeType must be non-null, because checkEncoding
		// calls equals on it.
		checkEncoding(encodeType);
		// Nothing happens when the requested name equals the current one.
		if (!mEncoding.equals(encodeType)) {

			if (encodeType.equals(EncodeConstans.ENCODING_AUTO)) {
				// Guesses from the content held now, so the content should be set before asking
				// for AUTO.
				mEncoding = guessEncodingByText(mContent);
			} else {
				mEncoding = encodeType;
			}
			Log.i(TAG, "Func : setEncoding() ------ mEncoding = " + mEncoding);
		}
	}
    
	private String checkEncoding(String encodeType) {
		if (encodeType.equals("GBK") || encodeType.equals(EncodeConstans.ENCODING_GBK)
				|| encodeType.equals(EncodeConstans.ENCODING_ISO8859) 
				|| encodeType.equals(EncodeConstans.ENCODING_UTF8)) {
			return encodeType;
		} else {
			return EncodeConstans.ENCODING_UTF8;
		}
	}
	
	/**
	 * 设置背景透明模式，flag为TRUE 透明，否则背景为白色
	 * 
	 * @param flag
	 */
    public void setBackgroundColor(boolean flag) {

        // Writes the static background colour, so the transparent or white choice applies to all
        // instances.
        if (flag) {
            mBackgroundColor = 0x00FFFFFF;
        } else {
            mBackgroundColor = 0xFFFFFFFF;
        }
    }
    
    /**
     * 获取QRcode的错误等级，默认为ErrorCorrectionLevel.M中等纠错
     * @return
     */
    public ErrorCorrectionLevel getmQRcodeErrorLevel() {
		return mQRcodeErrorLevel;
	}
    
    public void setmQRcodeErrorLevel(ErrorCorrectionLevel mQRcodeErrorLevel) {
		this.mQRcodeErrorLevel = mQRcodeErrorLevel;
	}

    public Compaction getmPDF471Compaction() {
		return mPDF471Compaction;
	}
    
    public void setmPDF471Compaction(Compaction mPDF471Compaction) {
		this.mPDF471Compaction = mPDF471Compaction;
	}
    
    public int getmPDF417ErrorLevel() {
		return mPDF417ErrorLevel;
	}
    
    public void setmPDF417ErrorLevel(int mPDF417ErrorLevel) {
		this.mPDF417ErrorLevel = mPDF417ErrorLevel;
	}
    
    public int getMargin() {
        return mMargin;
    }

    public void setMargin(int mQRcodeMargin) {
        this.mMargin = mQRcodeMargin;
    }

    public void setSymbolShapeHint(SymbolShapeHint symbolShapeHint) {
    	this.mSymbolShapeHint = symbolShapeHint;
    }
    
    public void setMinSizeType(EMinSizeType minSizeType) {
    	this.mMinSizeType = minSizeType;
    }
    
    /**
     * 以最小尺寸生成当前码制的矩阵
     * 调用以前需要调用setBarcodeFormat函数设置码制
     */
    public BitMatrix getMinDataMatrix()
    {
		// A requested size of 0 × 0 passes the range check in getDataMatrix and leaves the writer
		// to choose the symbol's size.
		BitMatrix matrix = getDataMatrix(0, 0);
		return matrix;
    }
    
    /**
     * 生成矩阵，并去掉上下没有黑点的行
     */
    public BitMatrix getDataMatrix(int width, int height) {
		// Returns null for negative sizes or when no format has been chosen. The content must be
		// set, since it goes straight to the writer.
		if (width < 0 || height < 0 ) {
			return null;
		}
		if (mBarcodeFormat == null) {
			return null;
		}
		
		HashMap<EncodeHintType, Object> hints = null;
		hints = setEncodeParam(width, height);

		if (mWriter == null) {
			mWriter = new MultiFormatWriter();
		}
		// 生成矩阵
		BitMatrix result = null;
		try {
			Log.i("123", "mContent:"+mContent);
			result = mWriter.encode(mContent, mBarcodeFormat, width,
					height, hints);
			// Corners of the dark area. Only their y values are used below, to crop rows. The full
			// width is kept.
			int[] br= result.getBottomRightOnBit();
			int[]tl= result.getTopLeftOnBit();
			Log.i(TAG, String.format("result br[0]: %s ,br[1]: %s,tl[0]: %s,tl[1]: %s", br[0],br[1],tl[0],tl[1]));
			// 只保留第一个黑点所在行到最后一个黑点所在行
			BitMatrix newResult= new BitMatrix(result.getWidth(), br[1]-tl[1]+1);
			newResult.clear();
            for (int y = 0; y < newResult.getHeight(); y++) {
                for (int x = 0; x < newResult.getWidth(); x++) {
                    if (result.get(x, y+tl[1])) {
                    	newResult.set(x, y);
                    }
                }
            }
            result = newResult;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
    
	private HashMap<EncodeHintType, Object> setEncodeParam(int width, int height)
	{
		HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// 字符集
		hints.put(EncodeHintType.CHARACTER_SET, mEncoding);
		// The margin hint is sent for every format. Error correction and shape hints are added
		// only for the format they belong to.
		hints.put(EncodeHintType.MARGIN, mMargin);
		// 纠错等级
		if (mBarcodeFormat == BarcodeFormat.QR_CODE) {
			hints.put(EncodeHintType.ERROR_CORRECTION, mQRcodeErrorLevel);
		}else if (mBarcodeFormat == BarcodeFormat.PDF_417) {
			// PDF417 takes an integer level, while QR Code takes an ErrorCorrectionLevel enum
			// value.
			hints.put(EncodeHintType.ERROR_CORRECTION, mPDF417ErrorLevel);
			hints.put(EncodeHintType.PDF417_COMPACTION, mPDF471Compaction);
		}else if (mBarcodeFormat == BarcodeFormat.DATA_MATRIX) {
			hints.put(EncodeHintType.DATA_MATRIX_SHAPE, mSymbolShapeHint);
			if (mMinSizeType == EMinSizeType.TYPE_AUTO)
			{
				// Uses the smaller requested side, capped at 144. For example, 200 × 120 gives a
				// 120 × 120 minimum, and 300 × 400 gives 144 × 144.
				int minWidth = (width < height) ? width : height;
				minWidth = (minWidth > 144) ? 144:minWidth;
				hints.put(EncodeHintType.MIN_SIZE, new Dimension(minWidth, minWidth));
			}
		}
		return hints;
	}
    
    /**
     * Unlike encodeAsBitmap, this never scales the matrix, so the bitmap keeps the size of the
     * cropped matrix.
     */
    public Bitmap encode(int width, int height)
    {
    	Bitmap result = null;
    	BitMatrix bitmatrix = getDataMatrix(width, height);
    	if (bitmatrix != null )
    	{
			result = getBitmapByBitMatrix(bitmatrix);
		}
		return result;
    }
    
    /**
     * 返回Bitmap对象
     * 先生成 BitMatrix，DataMatrix 码在宽高能容纳多倍时按整数倍放大，然后转成Bitmap
     * 
     * @return Bitmap 图片资源
     */
    public Bitmap encodeAsBitmap(int width, int height) {	
		BitMatrix result = getDataMatrix(width, height);
		if (result == null)
		{
			return null;
		}
		if (mBarcodeFormat == BarcodeFormat.DATA_MATRIX) {
			// Integer division gives the whole-number scale factor that still fits. Example: a 24
			// × 24 matrix in a 200 × 200 request gives 8 and 8, so it is scaled to 192 × 192. If
			// either ratio is 1 or less, the matrix is left unscaled.
			int fitWidth = width / result.getWidth();
			int fitHeight = height / result.getHeight();
			if (fitWidth > 1 && fitHeight > 1) {
				// Both axes use the smaller ratio so the modules stay square.
				fitWidth = fitWidth > fitHeight ? fitHeight : fitWidth;
				result = enLargeBitmatrix(result, fitWidth, fitWidth, mBarcodeFormat);
			}
		}
        return getBitmapByBitMatrix(result);
    }
    
    /**    
     * 把矩阵转成位图，并裁剪到黑点所在区域
     * @param bitMatrix 
     *            矩阵 
     * @return 位图，没有黑点或生成失败时为 null 
     */  
    public static Bitmap getBitmapByBitMatrix(BitMatrix bitMatrix)
    {
        // Fills one ARGB value per module, row by row, while tracking the dark area used for the
        // final crop.
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];
        boolean getBlack = false;
        int firstBlackPointIndex_X = 0;
        int firstBlackPointIndex_Y = 0;
        int lastBlackPointIndex_X = 0;
        int lastBlackPointIndex_Y = 0;  
        int pos;
        for (int y = 0; y < h; y++) 
        {
            pos = y * w;
            for (int x = 0; x < w; x++) 
            {
                pixels[pos + x] = bitMatrix.get(x, y) ? mPaintColor : mBackgroundColor;    
                // The crop starts at the column and row of the first dark pixel met in this
                // row-major scan. The last column and row are the largest x and y of any dark
                // pixel.
                if (pixels[pos + x] == mPaintColor) {
                	if (getBlack == false)
                	{
                		getBlack = true;
                		firstBlackPointIndex_X = x;
                		firstBlackPointIndex_Y = y;
                	}
					if (x > lastBlackPointIndex_X) {
						lastBlackPointIndex_X = x;
					}
					if (y > lastBlackPointIndex_Y) {
						lastBlackPointIndex_Y = y;
					}
				}
            }
        }
        // Returns null when the matrix has no dark pixel at all.
        if (getBlack == false)
        {
			return null;
		}
        
        try {  
            // 生成位图  
            Bitmap bitmap = null;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                // The width and height are inclusive spans, so a single dark pixel gives a 1 × 1
                // bitmap.
                return Bitmap.createBitmap(bitmap, firstBlackPointIndex_X, firstBlackPointIndex_Y, 
                							lastBlackPointIndex_X - firstBlackPointIndex_X + 1, lastBlackPointIndex_Y - firstBlackPointIndex_Y + 1);
        } catch (Exception e) {  
            return null;  
        }  
    }
    
    
    /**
     * 放大 BitMatrix
     * 
     * @return BitMatrix 放大后的矩阵
     */
    public static BitMatrix enLargeBitmatrix(BitMatrix resultBitMatrix, int widthRatio, int heightRatio,
			BarcodeFormat barcodeFormat) {
		// Negative ratios become 1. When both ratios are 1, the same matrix object is returned.
		if (widthRatio < 0) {
			widthRatio = 1;
		}
		if (heightRatio < 0) {
			heightRatio = 1;
		}
		if (widthRatio == 1 && heightRatio == 1) {
			return resultBitMatrix;
		}
		if (barcodeFormat == BarcodeFormat.QR_CODE) {
			// QR Code is always scaled evenly by the smaller ratio. Example: a 21 × 21 matrix with
			// ratios 3 and 5 becomes 63 × 63.
			heightRatio = widthRatio = Math.min(widthRatio, heightRatio);
		}
		BitMatrix newResult = new BitMatrix(resultBitMatrix.getWidth() * widthRatio, resultBitMatrix.getHeight()
				* heightRatio);
		newResult.clear();
		for (int y = 0; y < resultBitMatrix.getHeight(); y++) {
			for (int x = 0; x < resultBitMatrix.getWidth(); x++) {
				if (resultBitMatrix.get(x, y)) {
					// Each dark module becomes a solid block of widthRatio × heightRatio.
					newResult.setRegion(x * widthRatio, y * heightRatio, widthRatio, heightRatio);
				}
			}
		}
		return newResult;
	}
    
    
    /**
     * 缩小 BitMatrix
     * 
     * @return BitMatrix
     */
    public static BitMatrix shrinkBitMatrix(BitMatrix resultBitMatrix, int shrinkXRatio, int shrinkYRatio) {
		if (shrinkXRatio < 0) {
			shrinkXRatio = 1;
		}
		if (shrinkYRatio < 0) {
			shrinkYRatio = 1;
		}
		if (shrinkXRatio == 1 && shrinkYRatio == 1) {
			return resultBitMatrix;
		}
		// Integer division drops leftover columns and rows. Each output bit copies the top-left
		// source bit of its block. Example: width 100 with ratio 3 gives 33 columns, sampled at x
		// = 0, 3, …, 96.
		BitMatrix newBitMatrix = new BitMatrix(resultBitMatrix.getWidth() / shrinkXRatio, resultBitMatrix.getHeight()
				/ shrinkYRatio);
		newBitMatrix.clear();
		for (int y = 0; y < newBitMatrix.getHeight(); y++) {
			for (int x = 0; x < newBitMatrix.getWidth(); x++) {
				if (resultBitMatrix.get(x * shrinkXRatio, y * shrinkYRatio)) {
					newBitMatrix.set(x, y);
				}
			}
		}
		return newBitMatrix;
	}
    
    /**
     * 根据需要，如果不是字符数字类的矩阵码，进行条码设置，并修正内容
     * @param barcodeType
     */
    public String setBarcodeFormat(int barcodeType)
	{
    	// The content must be non-null here. cLength keeps the length from before any rewrite, and
    	// the EAN, ITF and ISBN cases use it.
    	int cLength = mContent.length();
		switch (barcodeType) {
		case 20: // UPC-A
			mBarcodeFormat = BarcodeFormat.UPC_A;
			if (mContent.length() >= 12)
			{
				mContent = mContent.substring(0, 12);
			}
			else if (mContent.length() < 12)
			{
				// Pads to 11 digits. Example: "12345" gets six zeros in front, giving
				// "00000012345".
				mContent="000000000000".substring(0, 11 - mContent.length()) + mContent;
			} 	
			break;
		case 21: // UPC-E
            mBarcodeFormat = BarcodeFormat.UPC_E;
			if (mContent.length() >= 8)
			{
				mContent = mContent.substring(0, 8);
			}
			else if (mContent.length() == 7) {
				char flagBit = mContent.charAt(0);
				if (!(flagBit == '0' || flagBit == '1')) {
					mContent = "0" + mContent.substring(1);
				}
			} else if (mContent.length() == 6) {
				mContent = "0" + mContent;
			} else if (mContent.length() < 6) {
				mContent = "000000".substring(0, 7 - mContent.length()) + mContent;
			}
			break;
		case 22: // EAN-13
		case 23: // EAN-8
			// Content that is not all digits leaves mBarcodeFormat and the content as they were.
			if (isPureDigit(mContent)) {
				if (cLength >= 13) {
					mBarcodeFormat = BarcodeFormat.EAN_13;
				} else {
					if (cLength <= 12 && cLength > 8) {
						mBarcodeFormat = BarcodeFormat.EAN_13;
						// Pads to 12 digits and then appends a computed check digit, so the result
						// has 13 digits. Content of 13 or more digits is used as given.
						mContent = "000000000000".substring(0, 12 - cLength) + mContent;
						mContent = modifyEAN_13CheckCode(mContent);
					} else if (cLength <= 5) {
						mBarcodeFormat = BarcodeFormat.EAN_13;
						mContent = "000000000000".substring(0, 12 - cLength) + mContent;
						mContent = modifyEAN_13CheckCode(mContent);
					} else if (cLength > 5) {
						// For 6 to 8 digits the choice depends on the requested type: 22 gives
						// EAN-13, and 23 gives EAN-8 with the content brought to 8 digits.
						if (barcodeType == 22) {
							mBarcodeFormat = BarcodeFormat.EAN_13;
							mContent = "000000000000".substring(0, 12 - cLength) + mContent;
							mContent = modifyEAN_13CheckCode(mContent);
						} else if (barcodeType == 23) {
							mBarcodeFormat = BarcodeFormat.EAN_8;
							if (cLength == 8) {
								/*
								 * 不做处理
								 */
							} else if (cLength == 7) {
								mContent = modifyEAN_8CheckCode(mContent);
							} else if (cLength == 6) {
								mContent = "0" + mContent;
								mContent = modifyEAN_8CheckCode(mContent);
							}
						}
					}
				}
			}
			break;
		case 28: // Code 128
			mBarcodeFormat = BarcodeFormat.CODE_128;
			break;
		case 24: // Code 39
		case 30:
			// Upper-cases the content using the default locale before testing it. Content that
			// does not match the pattern is encoded as Code 128, though it stays upper-cased.
			mContent = mContent.toUpperCase(Locale.getDefault());
			if (mContent.matches("[0-9A-Z-.$/+%]+")) {
				mBarcodeFormat = BarcodeFormat.CODE_39;
			} else {
				mBarcodeFormat = BarcodeFormat.CODE_128;
			}
			break;
		case 25: // ITF
			if (mContent.matches("[0-9]+")) {
				mBarcodeFormat = BarcodeFormat.ITF;
				// ITF encodes digits in pairs, so odd-length input gets a leading zero. Example:
				// "12345" becomes "012345".
				if ((cLength & 1) == 1) {
					mContent = "0" + mContent;
				}
			} else {
				mBarcodeFormat = BarcodeFormat.CODE_128;
			}
			break;	
		case 26: // Codabar
			if (mContent.matches("[0-9-$:/.+ABCD]+")) {
				mBarcodeFormat = BarcodeFormat.CODABAR;
				char firstContentChar = mContent.charAt(0);
				char lastContentChar = mContent.charAt(mContent.length() - 1);
				// A start character A and a stop character A are added only when missing. Both
				// ends are checked against the same set.
				if (!(firstContentChar == 'A' || firstContentChar == 'B' || firstContentChar == 'C' || firstContentChar == 'D')) {
					mContent = "A" + mContent;
				}
				if (!(lastContentChar == 'A' || lastContentChar == 'B' || lastContentChar == 'C' || lastContentChar == 'D')) {
					mContent = mContent + "A";
				}
			} else {
				mBarcodeFormat = BarcodeFormat.CODE_128;
			}
			break;
		case 27:
			mBarcodeFormat = BarcodeFormat.CODE_39;  // 以 code39 生成
			break;
		case 29: // ISBN，以 EAN-13 生成
			if (mContent.matches("[0-9]+")) {
				// Thirteen digits starting with 978 or 979 are used as they are. Other 13-digit
				// values, and lengths 11 or 12, leave the format unchanged.
				if (cLength == 13) {
					String contentStart = mContent.substring(0, 3);
					if (contentStart.equals("978") || contentStart.equals("979")) {
						mBarcodeFormat = BarcodeFormat.EAN_13;
					}
				} else if (cLength <= 10) {
					// Pads to 10 digits and then adds the 978 prefix. Example: "123456789" becomes
					// "9780123456789". The last digit is not recomputed.
					mContent = "0000000000".substring(0, 10 - cLength) + mContent;
					mContent = "978" + mContent;
					mBarcodeFormat = BarcodeFormat.EAN_13;
				}
			} else {
				mBarcodeFormat = BarcodeFormat.CODE_128;
			}
			break;
		case 41: // QR Code
			mBarcodeFormat = BarcodeFormat.QR_CODE;
			break;
		case 42: // Data Matrix
			mBarcodeFormat = BarcodeFormat.DATA_MATRIX;
			break;
		case 43: // PDF417
			mBarcodeFormat = BarcodeFormat.PDF_417;
			break;	
		case 60: // 自动识别条码类型
			// All digits: length 8 gives EAN-8 and length 13 gives EAN-13. Other lengths up to 80
			// give ITF when even and Code 39 when odd, and anything longer gives Code 128. Empty
			// content passes checkCharset and has even length, so it is encoded as ITF.
			if (checkCharset(mContent, NUM_CHARSET)) {
				if (mContent.length() == 8) {
					mBarcodeFormat = BarcodeFormat.EAN_8;
				} else if (mContent.length() == 13) {
					mBarcodeFormat = BarcodeFormat.EAN_13;
				} else if (mContent.length() <= 80) {
					if (mContent.length() % 2 == 0) {
						mBarcodeFormat = BarcodeFormat.ITF;
					} else {
						mBarcodeFormat = BarcodeFormat.CODE_39;
					}
				} else {
					mBarcodeFormat = BarcodeFormat.CODE_128;
				}
			} else if (checkCharset(mContent, CODEBAR_CHARSET)) {

				// Codabar is chosen only if the content starts and ends with A to D and holds
				// digits in between. Otherwise the Code 39 and Code 128 fallbacks
				// apply.
				if (mContent.length() >= 2 && checkCharset(mContent.substring(1, mContent.length() - 1), NUM_CHARSET)
						&& (mContent.startsWith("A") || mContent.startsWith("B") || mContent.startsWith("C") || mContent
								.startsWith("D"))
						&& (mContent.endsWith("A") || mContent.endsWith("B") || mContent.endsWith("C") || mContent
								.endsWith("D"))) {
					mBarcodeFormat = BarcodeFormat.CODABAR;
				} else if (checkCharset(mContent, CODE_39_CHARSET)) {
					mBarcodeFormat = BarcodeFormat.CODE_39;
				} else {
					mBarcodeFormat = BarcodeFormat.CODE_128;
				}
			} else {
				if (checkCharset(mContent, CODE_39_CHARSET)) {
					mBarcodeFormat = BarcodeFormat.CODE_39;
				} else {
					mBarcodeFormat = BarcodeFormat.CODE_128;
				}
			}
			break;
		// Unknown type codes keep the current format and content.
		default:
			break;
		}
		// Returns the content after any rewrite. This is the value that encoding will use.
		return mContent;
	}
    
    public BarcodeFormat getmBarcodeFormat() {
		return mBarcodeFormat;
	}

	/**
	 * Any character above 0xFF gives UTF-8. Otherwise the text fits in single bytes and ISO-8859-1
	 * is returned.
	 */
	public static String guessEncodingByText(CharSequence contents) {
		for (int ii = 0; ii < contents.length(); ii++) {
			if (contents.charAt(ii) > 0xFF) {
			    return "UTF-8";
			}
		}
		return "ISO-8859-1";
    }
   
    /**
     * 判断是否纯数字
     * 返回值: true:纯数字 false：非纯数字或为空
     **/
    private static boolean isPureDigit(String targetString) {
		if (targetString != null && !targetString.equals("")) {
			int intLength = 0;
			for (int i = 0; i < targetString.length(); i++) {
				char ss = targetString.charAt(i);
				// 48 to 57 are the character codes of '0' to '9'. Null or empty input returns
				// false.
				if (ss >= 48 && ss <= 57) {
					intLength++;
				} else {
					break;
				}
			}
			if (intLength == targetString.length()) {
				return true;
			}
		}
		return false;
	}
    
    /**
	 * EAN13 算法修改 校验码
	 * 
	 * @param code
	 * @return eanCode
	 */
	private static String modifyEAN_13CheckCode(String code){
		String eanCode = null;
        // Expects at least 12 digits. Digits at even positions count once and those at odd
        // positions count three times, and the check digit brings the sum to a multiple of 10.
        // Example: for "400638133393", 20 + 3 × 23 = 89, so the check digit is 1, giving
        // "4006381333931".
        if (code.length() < 13) {
            int a1 = 0;
            int a2 = 0;
            for (int i = 0; i < 12; i += 2) {
                a1 += code.charAt(i) - '0';
            }
            for (int i = 1; i < 12; i += 2) {
                a2 += code.charAt(i) - '0';
            }
            a2 = a2 * 3;
            int a = 10 - ((a1 + a2) % 10);
            if (a == 10) {
                a = 0;
                eanCode = code.substring(0, 12) + String.valueOf(a);
            } else {
                eanCode = code.substring(0, 12) + String.valueOf(a);
            }
			return eanCode;
		}
		return code;
	}
	
	/**
	 * 
	 * EAN8 算法修改 校验码
	 * 
	 * @param code
	 * @return eanCode
	 */
	private static String modifyEAN_8CheckCode(String code){
		String eanCode = null;
		// 校验位
		if (code.length() == 7) {
            int oddCount = 0;
            int evenCount = 0;
            // Positions 0, 2, 4 and 6 are weighted by three. Example: "1234567" gives 3 × 16 + 12
            // = 60, so the check digit is 0, giving "12345670". Any length other than 7 is
            // returned unchanged.
            for (int i = 0; i < 7; i += 2) {
            	oddCount += code.charAt(i) - '0';
            }
            for (int i = 1; i < 7; i += 2) {
            	evenCount += code.charAt(i) - '0';
            }
            oddCount = oddCount * 3;
            int a = 10 - ((oddCount + evenCount) % 10);
            if (a == 10) {
                a = 0;
                eanCode = code + String.valueOf(a);
            } else {
                eanCode = code + String.valueOf(a);
            }
			return eanCode;
		}
		return code;
	}
	
	/**
	 * String 是否只包含某种字符集合中的字符
	 * 
	 * @param dest
	 *            字符源
	 * @param ref
	 *            字符集
	 * @return boolean
	 */
	public static boolean checkCharset(String dest, String ref) {
		// A null source returns false. An empty source returns true, since it contains no
		// character outside ref.
		if (dest != null) {
			for (int i = 0; i < dest.length(); i++) {
				if (ref.indexOf(dest.charAt(i)) == -1) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
}
