/*
 * Turns an Android bitmap into the printer's command stream, collected as DataPackage objects in a
 * PackageBufferList. The public print(Bitmap, Bundle) runs three steps in order. start() resets
 * all state, reads margins and settings from the bundle, and pushes setup commands plus a
 * page-parameter placeholder. print(Bitmap) thresholds pixels into 1-bit rows, and end() flushes
 * the last row and back-fills the placeholder. Rows pass through a small state machine in
 * print(byte[]) and line() that merges runs of blank rows and of identical rows, so each run
 * becomes one feed or one row plus repeats. With the newer protocol, each row goes out as
 * whichever is estimated smallest: a 5-bit run-length code, a run-length code of its difference
 * from the previous row, or trimmed raw bytes.
 */
package com.syrovia.printer;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.common.DzArrays;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzByte;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzLog;
import com.syrovia.data.DataPackage;
import com.syrovia.data.PackageBuffer;

public class BitmapPackage
{
    public static final DzLog Log = DzLog.getLog("Bluetooth.BitmapPackage");

    /**
     * Global switch read from configuration; each instance copies it into supportSuperBitmap when
     * constructed, so later changes affect only new instances.
     */
    public static boolean SupportSuperBitmap = DzConfig.getBool(R.string.DzPrinter_support_super_bitmap, true);

    /**
     * Gray levels at or below this value become printed dots; start() falls back to it when
     * IMAGE_THRESHOLD is absent or outside 1..254.
     */
    public static final int	 DEFAULT_THRESHOLD = 192;

    /**
     * Run lengths addressed by the 4-bit code inside each 5-bit RLE unit. appendRLEData splits a
     * run greedily from the largest entry down, and any positive run can be expressed because the
     * table contains 1. For example a run of 130 becomes 120 (code 15) plus 10 (code 9).
     */
    protected static final byte[] s_SuperBitmapRLELength = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 24, 36, 48, 120, };

    public final boolean isNewPackageStart = DataPackage.isNewPackageStart();
    /**
     * RLE, diff and repeat packages are chosen in pushPrint only when this is true, while the ESC
     * J feed in pushLine depends on isNewPackageStart alone.
     */
    public boolean supportSuperBitmap = SupportSuperBitmap && isNewPackageStart;

    protected final int mPrinterDPI;
    protected final int mPrinterWidth;
    /**
     * Output of the current job; each start() replaces it with a new list.
     */
    protected PackageBuffer.PackageBufferList mBuffer;

    /**
     * Row width in bytes. The constructors set it to ceil(printerWidth / 8), e.g. 384 dots give 48
     * and 385 give 49, and print(Bitmap) may narrow it to the image width.
     */
    protected int mByteWidth = 48;
    protected DzBitmap.Direction mDirection = DzBitmap.Direction.Normal;
    protected int mThreshold = DEFAULT_THRESHOLD;

    /**
     * States of the row merger: Line means mLineCount blank rows are pending, Print means
     * mLineData is pending to be printed mLineCount times, and None means no job is open, so row
     * calls return false.
     */
    static protected enum LineAction
    {
        /** 没有任何操作 */
        None,
        /** 走纸 */
        Line,
        /** 打印数据 */
        Print,
    }

    protected LineAction mLineAction;
    /**
     * Rows waiting to be emitted for the current state; right after start() it holds the top
     * margin as pending blank rows.
     */
    protected int mLineCount;

    /**
     * Pending row, kept by reference, and its length up to and including its last non-zero byte.
     */
    protected byte[] mLineData;
    protected int    mLineBytes;
    /**
     * Row sent before the pending one, used as the baseline for the RLE-D difference code; it is
     * null with length 0 at the start of a job.
     */
    protected byte[] mPrevData;
    protected int    mPrevBytes;

    /**
     * Byte offset of the page-parameter package inside the head buffer, so end() can overwrite it
     * in place.
     */
    protected int mPageParamOffset;

    /**
     * Ring buffer of per-row dot counts over a window of about 3 mm of rows, with its running sum
     * and next write slot; it drives mMaxLEDots.
     */
    protected int[] mLELineDots;
    protected int   mLELineDotsCount;
    protected int   mLELineDotsIndex;

    /**
     * Statistics: most dots in one row, highest window average, fewest non-zero dots in one row,
     * and total dots; end() writes the first two into the page parameters.
     */
    protected int mMaxSfDots = 0;
    protected int mMaxLEDots = 0;
    protected int mMinSfDots = 0;
    protected int mTotalDots = 0;

    /**
     * Margins in pixels; start() sets right, top and bottom from the bundle.
     */
    protected int mLeftMargin   = 0;
    protected int mRightMargin  = 0;
    protected int mTopMargin    = 0;
    protected int mBottomMargin = 0;

    /**
     * Row counters per transmission kind (blank feeds, raw bitmap, RLE-X, RLE-D, repeats), plus
     * the estimated bytes the RLE forms saved over raw bitmap; used for logging and
     * getPrintLines().
     */
    protected int mSumLines    = 0;
    protected int mSumPrints   = 0;
    protected int mSumRLE_Xs   = 0;
    protected int mSumRLE_Ds   = 0;
    protected int mSumRepeats  = 0;
    protected int mRLEXSaved   = 0;
    protected int mRLEDSaved   = 0;

    public BitmapPackage(IDzPrinter2.PrinterParam ps) {
        mPrinterDPI = ps.printerDPI;
        mPrinterWidth = ps.printerWidth;
        mByteWidth = (mPrinterWidth + 7) / 8;
        mLineAction = LineAction.None;
    }

    public BitmapPackage(int printerDPI, int printerWidth) {
        mPrinterDPI = printerDPI;
        mPrinterWidth = printerWidth;
        mByteWidth = (mPrinterWidth + 7) / 8;
        mLineAction = LineAction.None;
    }

    /**
     * 打印图片。
     *
     * @param bmp 待打印的图片
     * @param print_param 打印参数
     * @return 如果设置包正确生成，返回true，否则，返回false
     */
    public boolean print(final Bitmap bmp, final Bundle print_param)
    {
        // start() creates the buffer and opens the Line state that row handling needs, and end()
        // closes it; for a null or unconvertible image this returns false without calling end().
        start(print_param);
        if (!print(bmp)) return false;
        return end();
    }

    protected void start(final Bundle print_param)
    {
        Bundle p = print_param;
        // A null bundle is treated as empty, so every setting falls back to its default.
        if (p == null) p = new Bundle();

        Log.i("Start BitmapPackage");
        if (Log.dEnabled()) {
            Log.d(p.toString());
            Log.d("PrinterDPI   : " + mPrinterDPI);
            Log.d("PrinterWidth : " + mPrinterWidth);
        }

        mBuffer = new PackageBuffer.PackageBufferList();

        int temp;
        // Each margin prefers a value in 0.01 mm, converted as mm * DPI / 25.4 and rounded, and
        // otherwise reads the pixel key; a missing key gives 0. For example 500 (5 mm) at 203 DPI
        // gives round(5 * 7.992) = 40 pixels.
        temp = p.getInt("RIGHT_MARGIN_01MM", -1);
        if (temp < 0) {
            temp = p.getInt("RIGHT_MARGIN_PX", -1);
        }
        else {
            temp = Math.round(temp * 1.0f / 100 * (mPrinterDPI / 25.4f));
        }
        mRightMargin = Math.max(0, temp);

        temp = p.getInt("TOP_MARGIN_01MM", -1);
        if (temp < 0) {
            temp = p.getInt("TOP_MARGIN_PX", -1);
        }
        else {
            temp = Math.round(temp * 1.0f / 100 * (mPrinterDPI / 25.4f));
        }
        mTopMargin = Math.max(0, temp);

        temp = p.getInt("BOTTOM_MARGIN_01MM", -1);
        if (temp < 0) {
            temp = p.getInt("BOTTOM_MARGIN_PX", -1);
        }
        else {
            temp = Math.round(temp * 1.0f / 100 * (mPrinterDPI / 25.4f));
        }
        mBottomMargin = Math.max(0, temp);

        int nValue = 0;
        mLineAction = LineAction.Line;
        // The top margin is queued as pending blank rows, so it merges with blank rows at the top
        // of the image into one feed.
        mLineCount = 0 + mTopMargin;

        // Reset here because an earlier print(Bitmap) may have narrowed it.
        mByteWidth = (mPrinterWidth + 7) / 8;
        mPrevData = null;
        mLineData = null;
        mPrevBytes = 0;
        mLineBytes = 0;

        // Window length is round(DPI * 3 / 25.4), the row count of about 3 mm; for 203 DPI, 609 /
        // 25.4 = 23.98, plus 0.5, truncates to 24 rows.
        mLELineDots = new int[(int) (mPrinterDPI * 3 / 25.4 + 0.5)];
        mLELineDotsCount = 0;
        mLELineDotsIndex = 0;

        mMaxSfDots = 0;
        mMaxLEDots = 0;
        mMinSfDots = 0;
        mTotalDots = 0;

        mSumLines = 0;
        mSumPrints = 0;
        mSumRLE_Xs = 0;
        mSumRLE_Ds = 0;
        mSumRepeats = 0;
        mRLEXSaved = 0;
        mRLEDSaved = 0;

        pushPackage((byte)32);            // 清空命令
        // Taken after the clear command, so the offset points at the start of the page-parameter
        // package pushed next.
        mPageParamOffset = mBuffer.head().getBufLen();
        // Both fields start at the base 16384. end() writes base plus the measured dot counts at
        // the same fixed 2-byte offsets and copies the resulting package over these bytes.
        byte[] pageParam = new byte[4];
        DataPackage.pushEBV(pageParam, 0, (short)16384);
        DataPackage.pushEBV(pageParam, 2, (short)16384);
        pushPackage(new DataPackage((byte)37, pageParam));        // 纸长、纸宽初始化命令

        nValue = p.getInt("PRINT_DENSITY", -1);
        // Settings that are absent or outside 0..255 are skipped, not sent.
        if (nValue >= 0 && nValue <= 0xFF) pushPackage((byte)67, (byte)nValue);        // 打印浓度命令

        nValue = p.getInt("PRINT_SPEED", -1);
        if (nValue >= 0 && nValue <= 0xFF) pushPackage((byte)68, (byte)nValue);        // 打印速度命令

        nValue = p.getInt("GAP_TYPE", -1);
        if (nValue >= 0 && nValue <= 0xFF) pushPackage((byte)66, (byte)nValue);    // 标签类型命令

        // Gap length is sent in 0.01 mm; a pixel value is converted by * 2540 / DPI with integer
        // division, e.g. 24 px at 203 DPI gives 60960 / 203 = 300 (3 mm).
        nValue = p.getInt("GAP_LENGTH_01MM", -1);
        if (nValue < 0) {
            nValue = p.getInt("GAP_LENGTH_PX", -1);
            if (nValue >= 0) {
                nValue = nValue * 2540 / mPrinterDPI;
            }
        }
        if (nValue >= 0)
        {
            // 标签长度命令
            // 超过14位的缝隙长度使用22位编码
            if (nValue > 0x3FFF) {
                // Values above 14 bits are capped at 22 bits and sent as three bytes, high part
                // first, with the top two bits of the first byte set; e.g. 20000 (0x4E20) becomes
                // 0xC0, 0x4E, 0x20.
                nValue = Math.min(nValue, 0x3FFFFF);
                byte[] data = new byte[3];
                data[0] = (byte)((nValue >>> 16) | 0xC0);
                data[1] = (byte)((nValue >>> 8) & 0xFF);
                data[2] = (byte)(nValue & 0xFF);
                pushPackage(new DataPackage((byte)69, data));
            }
            else {
                pushPackage((byte)69, (short)nValue, true);
            }
        }

        nValue = p.getInt("MOTOR_MODE", -1);
        if (nValue >= 0 && nValue <= 0xFF) pushPackage((byte)71, (byte)nValue);    // 电机运动方式命令

        nValue = p.getInt("PRINT_DIRECTION", -1);
        // An absent value resets to Normal, so an earlier job's direction does not carry over.
        if (nValue >= 0) mDirection = DzBitmap.Direction.valueOf(nValue);
        else mDirection = DzBitmap.Direction.Normal;
        Log.d("Direction    : " + mDirection.toString());

        nValue = p.getInt("IMAGE_THRESHOLD", -1);
        // Only 1..254 are accepted; 0, 255 and anything else fall back to the default, which also
        // clears an earlier job's value.
        if (nValue > 0 && nValue < 0xFF) {
            mThreshold = nValue;
        }
        else mThreshold = DEFAULT_THRESHOLD;
        Log.d("Threshold    : " + mThreshold);
    }

    protected boolean print(final Bitmap bmp)
    {
        if (bmp == null) return false;

        // The result may be the same object as bmp, which is why the recycle below is guarded.
        Bitmap bitmap = DzBitmap.adjustBitmap(bmp, mDirection, Bitmap.Config.ARGB_8888);
        if (bitmap == null) return false;

        // 重新计算打印的字节数
        int bytesBmp = (bitmap.getWidth() + mLeftMargin + mRightMargin + 7) / 8;
        // The announced width covers the image plus left and right margins, capped at the
        // printer's byte width; e.g. a 300 px image with an 8 px right margin gives (308 + 7) / 8
        // = 39 bytes.
        if (bytesBmp > (mPrinterWidth + 7) / 8) bytesBmp = (mPrinterWidth + 7) / 8;

        int byteWidth = (bitmap.getWidth() + 7) / 8;
        int w = bitmap.getWidth();
        // Wider images are clipped to mByteWidth * 8 columns. Narrower ones shrink mByteWidth,
        // which stays shrunk until the next start().
        if (byteWidth > mByteWidth)
        {
            w = mByteWidth * 8;
        }
        else {
            mByteWidth = byteWidth;
        }

        int h = bitmap.getHeight();

        int width = bytesBmp;
        // Width (39) and total height including top and bottom margins (38) go ahead of all row
        // data.
        pushPackage((byte)39, (short)width, true);
        pushPackage((byte)38, (short)(h + mTopMargin + mBottomMargin), true);

        // Only the left w columns are read, with w as the row stride, so clipping a wide image
        // drops its right side.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Recycled only when adjustBitmap made a new bitmap; the caller's bitmap is left alone.
        if (bitmap != bmp) {
            bitmap.recycle();
            bitmap = null;
        }

        int pixelOffset = 0;
        for (int y = 0; y < h; ++y)
        {
            // A fresh array per row is needed because print(byte[]) keeps the reference as
            // mLineData and compares later rows against it.
            byte[] buf = new byte[mByteWidth];
            for (int x = 0; x < w; ++x)
            {
                int gray = DzBitmap.toGray(pixels[pixelOffset]);
                // Dark pixels become set bits, most significant bit first: pixel x = 10 sets mask
                // 0x20 in byte 1.
                if (gray <= mThreshold) buf[x / 8] |= (0x80 >>> (x % 8));
                ++pixelOffset;
            }
            print(buf);
        }

        return true;
    }

    protected boolean end()
    {
        // Trailing blank rows and the bottom margin merge into one feed, and a pending printed row
        // is flushed first. In None state (start() not called, or end() already run) it returns
        // false and pushes nothing.
        switch (mLineAction)
        {
            case Line:
                pushLine(mLineCount + mBottomMargin);
                break;
            case Print:
                pushPrint();
                pushLine(mBottomMargin);
                break;
            default:
                return false;
        }
        mLineAction = LineAction.None;

        // 回填页面参数
        byte[] temp = new byte[4];
        // Back-fill with base plus the largest single-row dot count and the largest 3 mm window
        // average, copied over the placeholder written in start().
        DataPackage.pushEBV(temp, 0, (short)(16384 + mMaxSfDots));
        DataPackage.pushEBV(temp, 2, (short)(16384 + mMaxLEDots));
        temp = new DataPackage((byte)37, temp).toBytes();
        DzArrays.copyTo(mBuffer.head().getBuffer(), mPageParamOffset, temp);

        pushPackage((byte)40);

        // Page rows including blank feeds and margins; repeated rows are already counted inside
        // the print and RLE sums.
        int nLines = mSumLines + mSumPrints + mSumRLE_Xs + mSumRLE_Ds;
        if (Log.dEnabled())
        {
            Log.d("Line  Bytes  : " + mByteWidth);
            Log.d("Image Lines  : " + nLines);
            Log.d("Buffer Count : " + mBuffer.packageCount());
            Log.d(" MaxSfDots   : " + mMaxSfDots);
            Log.d(" MaxLEDots   : " + mMaxLEDots);
            Log.d(" MinSfDots   : " + mMinSfDots);
            Log.d(" TotalDots   : " + mTotalDots);
            Log.d(" =============");
            Log.d(" SumLines    : " + mSumLines);
            Log.d(" SumPrints   : " + mSumPrints);
            if (isNewPackageStart)
            {
                Log.d(" SumRLEXs    : " + mSumRLE_Xs);
                Log.d(" SumRLEDs    : " + mSumRLE_Ds);
                Log.d(" SumRepeats  : " + mSumRepeats);
                Log.d(" =============");
                Log.d(" RLEXSaved   : " + mRLEXSaved);
                Log.d(" RLEDSaved   : " + mRLEDSaved);
            }
        }
        Log.i(" Total Bytes : " + mBuffer.totalLength());

        // Uncompressed reference size is one full row of mByteWidth bytes per page row; Percent is
        // output bytes over that.
        int nImageBytes = mByteWidth * nLines;
        Log.i(" Image Bytes : " + nImageBytes);
        Log.i(String.format("    Percent  : %.2f%%", mBuffer.totalLength() * 100.0 / nImageBytes));
        Log.i("End   BitmapPackage");
        return true;
    }

    public PackageBuffer.PackageBufferList getBufferList()
    {
        // Returns null, not an empty list, both before the first start() and when nothing was
        // pushed.
        return mBuffer == null || mBuffer.isEmpty() ? null : mBuffer;
    }

    @Override
    public String toString()
    {
        if (mBuffer == null || mBuffer.isEmpty()) return "Empty Bitmap Package";
        else return "Bitmap Buffer Count : " + mBuffer.packageCount() + ", Total Bytes : " + mBuffer.totalLength();
    }

    protected boolean line() {
        return line(1);
    }

    /**
     * In Line state it only extends the pending feed. In Print state it flushes the pending row
     * and opens a new feed of count rows. It returns false when no job is open.
     */
    protected boolean line(int count)
    {
        switch (mLineAction)
        {
            case Line:
                mLineCount += count;
                break;
            case Print:
                pushPrint();
                mPrevData = mLineData;
                mPrevBytes = mLineBytes;
                mLineData = null;
                mLineBytes = 0;
                mLineCount = count;
                mLineAction = LineAction.Line;
                break;
            default:
                return false;
        }
        return true;
    }

    protected boolean print(final byte[] data) {
        return print(data, 1);
    }

    /**
     * Adds a row printed count times, trimmed after its last non-zero byte within mByteWidth; an
     * all-zero row counts as blank. A row matching the pending one over the same trimmed length
     * only raises mLineCount, so identical runs become one row plus repeats. Otherwise the pending
     * feed or row is flushed and this row becomes pending, with the old pending row as diff
     * baseline.
     */
    protected boolean print(final byte[] data, int count)
    {
        if (mLineAction == LineAction.None) return false;

        // e.g. {0x00, 0x10, 0x00} scans back to index 1, and the increment below makes the trimmed
        // length 2.
        int nonBlank = Math.min(data.length, mByteWidth) - 1;
        while (nonBlank >= 0)
        {
            if (data[nonBlank] != 0) break;
            --nonBlank;
        }
        if (nonBlank < 0) return line(count);
        ++nonBlank;

        switch (mLineAction)
        {
            case Line:
                pushLine(mLineCount);
                break;
            case Print:
                if (mLineBytes == nonBlank && DzArrays.equals(mLineData, data, 0, nonBlank)) {
                    mLineCount += count;
                    return true;
                }
                pushPrint();
                break;
            default:
                return false;
        }

        // After a feed mLineData is null, so a row that follows blank rows gets an empty diff
        // baseline.
        mPrevData = mLineData;
        mPrevBytes = mLineBytes;
        mLineData = data;
        mLineBytes = nonBlank;
        mLineCount = count;
        mLineAction = LineAction.Print;
        return true;
    }

    /**
     * Emits a feed of lines blank rows and records zero dots for them in the window. Command 34
     * carries rows minus one, so runs above 0x3FFF are split into 16384-row packages. The rest
     * uses ESC J when the new format is on and it fits one byte. E.g. 20000 rows give one package
     * for 16384 and then command 34 with 3615.
     */
    protected void pushLine(int lines)
    {
        if (lines <= 0) return;
        pushPrintDots(0, lines);

        mSumLines += lines;
        while (lines > 0x3FFF) { // EBV支持的最大值
            pushPackage((byte)34, (short)0x3FFF, true);
            lines -= 0x4000;
        }
        if (lines > 0)
        {
            if (isNewPackageStart && lines <= 0xFF) {
                pushPackage(DataPackage.obtain(new byte[] {0x1B, 0x4A, (byte)lines}));
            }
            else {
                pushPackage((byte)34, (short)(lines - 1), true);
            }
        }
    }

    /**
     * Emits the pending row mLineCount times and records its dots. Leading zero bytes are not
     * sent, only counted; trailing ones were trimmed in print(byte[]). Without the new protocol,
     * or for a job's first printed row, it uses command 33. Otherwise it sends the smallest
     * estimated encoding once, followed by repeat packages for the remaining rows.
     */
    protected void pushPrint()
    {
        if (mLineCount <= 0) return;

        final byte[] data = mLineData;
        int lines = mLineCount;

        // 计算行首的空白字节数，空白数据不发送
        int blank = 0;
        int nonBlank = 0;
        int dots = 0;
        for (; blank < mLineBytes; ++blank) {
            if (data[blank] != 0) break;
        }
        nonBlank = mLineBytes - blank;
        for (int i = blank; i < mLineBytes; ++i) {
            dots += DzByte.bitCount(data[i]);
        }
        pushPrintDots(dots, lines);

        if (!supportSuperBitmap || mSumPrints <= 0)
        {
            //
            // 使用旧协议传输
            //
            mSumPrints += lines;
            // 仅发送非空白的数据
            byte[] temp = new byte[4];
            // Header is EBV(rows - 1) then EBV(blank); full chunks use 16383, meaning 16384 rows,
            // and every chunk carries the same data slice from blank to mLineBytes.
            int len = DataPackage.pushEBV(temp, 0, (short)(16383));
            len = DataPackage.pushEBV(temp, len, (short)blank);
            while (lines > 0x3FFF)
            { // bitmap一次传输发送的最大行数
                pushPackage(new DataPackage((byte)33, temp, 0, len, data, blank, mLineBytes));
                lines -= 0x4000;
            }

            if (lines > 0)
            {
                len = DataPackage.pushEBV(temp, 0, (short)(lines - 1));
                len = DataPackage.pushEBV(temp, len, (short)blank);
                pushPackage(new DataPackage((byte)33, temp, 0, len, data, blank, mLineBytes));
            }
            return;
        }

        //
        // 使用新协议传输
        //

        //
        // RLE 计算
        //
        byte[] rleX = new byte[mByteWidth + 4];
        byte[] rleD = new byte[mByteWidth + 4];
        int countRLEX = 0;
        int countRLED = 0;

        countRLEX = calcRLEX(data, mLineBytes, rleX);
        countRLED = calcRLED(mPrevData, mPrevBytes, data, mLineBytes, rleD);

        // Byte-cost estimates. Raw costs 3 header bytes (4 when blank is 192 or more), a length
        // byte (2 from 192), and the data. An RLE form costs ceil(5 * units / 8) plus 3 or 4. A
        // zero unit count is priced above any raw row, so it is never picked. E.g. blank 0 and
        // nonBlank 20 give 24, while 10 RLE-X units give 7 + 3 = 10.
        int valueBMP = blank >= 192 ? 4 : 3;
        valueBMP += (nonBlank >= 192 ? 2 : 1) + nonBlank;
        int valueRLEX = countRLEX <= 0 ? mByteWidth + 100 : ( (5 * countRLEX + 8 - 1) / 8 + (countRLEX >= 192 ? 4 : 3) );
        int valueRLED = countRLED <= 0 ? mByteWidth + 100 : ( (5 * countRLED + 8 - 1) / 8 + (countRLED >= 192 ? 4 : 3) );

        // Ties go to RLE-X over RLE-D, and raw wins unless an RLE form is strictly cheaper.
        if (valueRLEX < valueBMP && valueRLEX <= valueRLED)
        {
            // 使用RLE-X 传输
            mSumRLE_Xs += lines;
            mRLEXSaved += valueBMP - valueRLEX;
            pushRLE((byte)44, rleX, countRLEX);
        }
        else if (valueRLED < valueBMP)
        {
            // 使用RLE - DIFF 传输
            mSumRLE_Ds += lines;
            mRLEDSaved += valueBMP - valueRLED;
            pushRLE((byte)45, rleD, countRLED);
        }
        else
        {
            // 使用BITMAP 传输，仅发送非空白的数据
            mSumPrints += lines;
            // Frame is start byte, command 43, EBV(blank), EBV(nonBlank), then the non-blank
            // bytes; the 6 bytes of header room allow two bytes per EBV.
            byte[] temp = new byte[6 + nonBlank];
            temp[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
            temp[1] = 43;
            int nStart = DataPackage.pushEBV(temp, 2, blank);
            nStart = DataPackage.pushEBV(temp, nStart, nonBlank);
            DzArrays.copyTo(temp, nStart, data, blank, mLineBytes);
            pushPackage(DataPackage.obtain(temp, nStart + nonBlank));
        }

        // 发送重复行
        pushRepeat(lines - 1);
    }

    /**
     * Rows sent as image data, repeats included; blank feeds are not counted.
     */
    protected int getPrintLines()
    {
        return mSumPrints + mSumRLE_Xs + mSumRLE_Ds;
    }

    protected void pushPackage(byte cmd) {
        pushPackage(new DataPackage(cmd));
    }

    protected void pushPackage(byte cmd, byte value) {
        pushPackage(new DataPackage(cmd, value));
    }

    protected void pushPackage(byte cmd, short value, boolean ebv) {
        pushPackage(new DataPackage(cmd, value, ebv));
    }

    protected void pushPackage(DataPackage dp) {
        mBuffer.push(dp);
    }

    /**
     * Appends a run of n equal bits as 5-bit units, each the table index with 0x10 added for runs
     * of ones or differing bits. Units are packed most significant bit first, eight per five
     * bytes. value holds the unit count and is advanced here. Returns false once the units would
     * need more bits than a row of mByteWidth bytes. Bits are ORed in, so result must start
     * zeroed.
     */
    protected boolean appendRLEData(byte[] result, DzInteger value, boolean one, int n)
    {
        if (n <= 0) return true;

        // 每个RLE单元占5位，依次紧凑写入结果
        int tar = value.value * 5 / 8;
        // The index only goes down, so splitting is greedy largest-first, and the loop ends
        // because the table contains 1.
        int nRLE = s_SuperBitmapRLELength.length - 1;

        while (n > 0)
        {
            if (n >= s_SuperBitmapRLELength[nRLE])
            {
                n -= s_SuperBitmapRLELength[nRLE];
                int rle = nRLE | (one ? 0x10 : 0x00);
                ++value.value;
                if (value.value * 5 > mByteWidth * 8) return false;
                // The case is the unit's 1-based position mod 8, fixing its bit offset 5 *
                // (position - 1) within a 40-bit group. Case 1 fills bits 7..3 of the first byte,
                // case 2 spans two bytes (3 bits then 2), and case 0 ends exactly on a byte
                // boundary. tar advances whenever a unit crosses or reaches the end of its byte.
                switch (value.value % 8)
                {
                    case 0:
                        result[tar++] |= rle;
                        break;
                    case 1:
                        result[tar]   |= (rle << 3);
                        break;
                    case 2:
                        result[tar++] |= (rle >>> 2);
                        result[tar]   |= ((rle & 0x03) << 6);
                        break;
                    case 3:
                        result[tar]   |= (rle << 1);
                        break;
                    case 4:
                        result[tar++] |= (rle >>> 4);
                        result[tar]   |= ((rle & 0x0F) << 4);
                        break;
                    case 5:
                        result[tar++] |= (rle >>> 1);
                        result[tar]   |= ((rle & 0x01) << 7);
                        break;
                    case 6:
                        result[tar]   |= (rle << 2);
                        break;
                    case 7:
                        result[tar++] |= (rle >>> 3);
                        result[tar]   |= ((rle & 0x07) << 5);
                        break;
                    default:
                        break;
                }
            }
            else
            {
                --nRLE;
            }
        }
        return true;
    }

    /**
     * Frames a code as start byte, command (44 or 45), EBV(unit count) and ceil(5 * units / 8)
     * packed bytes; e.g. 10 units send 7 bytes. Only that prefix of data is copied.
     */
    protected void pushRLE(byte rleCmd, byte[] data, int length)
    {
        if (length <= 0) return;

        int count = (length * 5 + 8 - 1) / 8;
        byte[] temp = new byte[4 + count + 4];
        temp[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
        temp[1] = rleCmd;
        int nOffset = DataPackage.pushEBV(temp, 2, length);

        DzArrays.copyTo(temp, nOffset, data, 0, count);

        nOffset += count;
        pushPackage(DataPackage.obtain(temp, nOffset));
    }

    /**
     * Encodes the row's bits, first byte's MSB first, as alternating runs of zeros and flagged
     * ones. A leading zero run of length 0 adds nothing, and zeros after the last one are never
     * emitted. Returns the unit count, or 0 for an empty row or an over-long code. E.g. 0x0F gives
     * units 3 and 0x13, packed as 0x1C, 0xC0.
     */
    protected int calcRLEX(final byte[] line, final int length, byte[] result)
    {
        if (length <= 0) return 0;

        int mask = 0x80;
        int count = 0;
        boolean one = false;
        final DzInteger value = new DzInteger();
        for (int i = 0; i < length; )
        {
            final int p0 = line[i];
            if ((p0 & mask) != 0)
            {
                if (one) ++count;
                else
                {
                    if (!appendRLEData(result, value, false, count)) return 0;
                    one = true;
                    count = 1;
                }
            }
            else
            {
                if (one)
                {
                    if (!appendRLEData(result, value, true, count)) return 0;
                    one = false;
                    count = 1;
                }
                else ++count;
            }
            // Moves to the next byte only after its least significant bit, and stops right after
            // the last bit of the last byte.
            if (mask == 1)
            {
                ++i;
                if (i < length) mask = 0x80;
                else break;
            }
            else mask >>>= 1;
        }
    
        if (one){
            if (!appendRLEData(result, value, true, count)) return 0;
        }
    
        return value.value;
    }

    /**
     * Same run coding, but a bit counts as one where the current row differs from the previous
     * row. Past the shared length, the longer row is compared with zero, so its set bits count as
     * differences. Identical rows yield 0 units, and with an empty previous row the result equals
     * calcRLEX's.
     */
    protected int calcRLED(final byte[] prev, final int prevLength, final byte[] line, final int length, byte[] result)
    {
        int mask = 0x80;
        int count = 0;
        boolean diff = false;
        final DzInteger value = new DzInteger();
    
        final int common = Math.min(prevLength, length);
        
        if (common > 0)
        {
            for (int i = 0; ; )
            {
                final int pa = prev[i];
                final int pb = line[i];
                if ((pb & mask) != (pa & mask))
                {
                    if (diff) ++count;
                    else
                    {
                        if (!appendRLEData(result, value, false, count)) return 0;
                        diff = true;
                        count = 1;
                    }
                }
                else
                {
                    if (diff)
                    {
                        if (!appendRLEData(result, value, true, count)) return 0;
                        diff = false;
                        count = 1;
                    }
                    else ++count;
                }
                
                // 处理完一个单位
                if (mask == 1)
                {
                    ++i;
                    if (i >= common) break; // 已处理完N个单位
                    mask = 0x80;
                }
                else mask >>>= 1;
            }
        }
        // Reached only when the lengths differ, so i starts at common, below restLength, and at
        // least one byte remains.
        if (prevLength != length)
        {
            // 较长一行的剩余部分
            byte[] rest = null;
            int restLength = 0;
            int i = common;
            if (prevLength < length)
            {
                rest = line;
                restLength = length;
            }
            else 
            {
                rest = prev;
                restLength = prevLength;
            }
            
            for (mask = 0x80; ; )
            {
                final int p0 = rest[i];
                if ((p0 & mask) != 0)
                {
                    if (diff) ++count;
                    else
                    {
                        if (!appendRLEData(result, value, false, count)) return 0;
                        diff = true;
                        count = 1;
                    }
                }
                else
                {
                    if (diff)
                    {
                        if (!appendRLEData(result, value, true, count)) return 0;
                        diff = false;
                        count = 1;
                    }
                    else ++count;
                }
                
                // 处理完一个单位
                if (mask == 1)
                {
                    ++i;
                    if (i < restLength) mask = 0x80;
                    else break;
                }
                else mask >>>= 1;
            }
        }
    
        if (diff)
        {
            // 处理结尾
            if (!appendRLEData(result, value, true, count)) return 0;
        }
    
        return value.value;
    }

    /**
     * Records lines rows of dots set bits each. It keeps a running sum over the window and raises
     * mMaxLEDots to the window average, counting unfilled slots as zero. A run at least as long as
     * the window replaces it outright, so the average is then dots itself. E.g. with a window of
     * 24, 12 rows of 48 dots into an empty window average 24.
     */
    protected void pushPrintDots(int dots, int lines)
    {
        // A new maximum skips the minimum update, and zero-dot rows never set the minimum.
        if (mMaxSfDots < dots) mMaxSfDots = dots;
        else if (dots > 0) {
            if (mMinSfDots == 0 || mMinSfDots > dots) {
                mMinSfDots = dots;
            }
        }
        mTotalDots += dots * lines;

        if (lines >= mLELineDots.length) {
            for (int i = 0; i < mLELineDots.length; ++i) {
                mLELineDots[i] = dots;
            }
            mLELineDotsCount = mLELineDots.length * dots;
            if (mMaxLEDots < dots) mMaxLEDots = dots;
        }
        else {
            mLELineDotsCount += dots * lines;
            for (int i = 0; i < lines; ++i) {
                mLELineDotsCount -= mLELineDots[mLELineDotsIndex];
                mLELineDots[mLELineDotsIndex] = dots;
                ++mLELineDotsIndex;
                if (mLELineDotsIndex >= mLELineDots.length) mLELineDotsIndex = 0;
            }
            int v = mLELineDotsCount / mLELineDots.length;
            if (mMaxLEDots < v) mMaxLEDots = v;
        }
    }

    /**
     * Sends command 46 with EBV(rows - 1) for the copies that follow the row just sent, in
     * 16384-row chunks when the run is longer.
     */
    protected void pushRepeat(int lines)
    {
        if (lines <= 0) return;
        mSumRepeats += lines;
        byte[] temp = new byte[4];
        temp[0] = DataPackage.HOST_TO_DEVICE_DATA_START;
        temp[1] = 46;
        while (lines > 0x3FFF)
        { // bitmap一次传输发送的最大行数
            DataPackage.pushEBV(temp, 2, (short)(0x4000 - 1));
            pushPackage(DataPackage.obtain(temp));
            lines -= 0x4000;
        }

        if (lines > 0)
        {
            int nStart = 2;
            nStart = DataPackage.pushEBV(temp, nStart, (short)(lines - 1));
            pushPackage(DataPackage.obtain(temp, nStart));
        }
    }
}
