/*
 * Turns an Android bitmap into a chain of printer command packets, which getBuffer hands out
 * afterwards. print sends the setup commands, then convertBitmap thresholds each row to one bit
 * per dot and steps through Stage: blank rows are merged into paper-feed commands by feedLines,
 * and identical inked rows are held in pendingLines until flushPending emits them once with a
 * repeat count. When the printer allows it, flushPending sends each row in whichever is smallest:
 * raw, run-length coded, or coded as its difference from the previous row. trackStats gathers dot
 * counts so that print can backfill peak values into a placeholder packet at the end. Printer mode
 * 16 uses its own packet forms throughout, and the prev*, history and counter fields are scratch
 * state that each print call resets.
 */
package com.syrovia.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.ArrayUtils;
import com.syrovia.common.BitCounts;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.PrintDirection;
import com.syrovia.packet.Packet;
import com.syrovia.packet.PacketBuffer;

public final class BitmapPackage {
    private static Logger LOG = Logger.getLogger("Bluetooth.BitmapPackage");

    /**
     * Read once when the class loads, from a resource flag that defaults to true; the constructor
     * combines it with the packet header and hardware flag 0x10 to decide rleEnabled.
     */
    private static boolean bitmapSupported = DzPrinterTypes.PrinterHelper.getResourceBoolean(ResourceIds.bitmapSupported, true);

    /**
     * Run lengths that one 4-bit index in an RLE code can name; encodeRun splits any longer run
     * greedily into these, largest first, so 50 becomes 48 + 2.
     */
    private static byte[] RUN_LENGTHS = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 24, 36, 48, 120};

    private boolean compressed;    // 是否启用了打印数据压缩
    private boolean rleEnabled;    // 是否启用了RLE压缩

    /**
     * Created fresh by each print call and null before the first one, which getBuffer and toString
     * both report as empty.
     */
    private PacketBuffer.BufferChain buffer;
    private byte printerMode; // 打印机模式
    private int options;    // 打印机软件设置选项
    private int dpi; // 打印机的分辨率  打印机的每英寸像素点数
    private int widthDots; // 打印机的宽度 打印机的打印宽度
    private int lineBytes; // 打印数据每行的字节数
    private PrintDirection direction; // 图像的打印方向
    private int threshold; // 图像的二值化阈值
    private Stage stage;  // 记录顶边距和行复用等的处理状态， 枚举值， 其值为 none, line, print

    /**
     * RLE stays off unless bitmaps are supported, the default packet header is in use and the
     * printer's hardware flags have bit 0x10 set.
     */
    public BitmapPackage(BluetoothUtils.PrinterOptions options, DzPrinterTypes.PrinterParam param) {
        compressed = Packet.isDefaultHeader();
        rleEnabled = bitmapSupported && compressed;
        lineBytes = 48;
        direction = PrintDirection.Normal;
        threshold = 128;

        printerMode = options.mode;
        this.options = param.softwareFlags;
        dpi = param.printerDPI;
        widthDots = param.printerWidth;
        // Bytes per dot row, rounded up: a 384-dot head gives (384 + 7) / 8 = 48 bytes.
        // convertBitmap may shrink this later for a narrower image.
        lineBytes = (widthDots + 7) / 8;
        if ((param.hardwareFlags & 0x10) == 0) {
            rleEnabled = false;
        }

        stage = Stage.None;
    }

    // 用于进行行复用和rle压缩时候的缓冲和处理
    private int pendingLines; // 累积的未发送到打印机的当前行的点阵行数
    private int prevLength;    // 当前行有效数据的字节数
    private byte[] prevLine;    // 当前行的点阵数据
    private int prevBytesLength;    // 前一行的有效数据的字节数
    private byte[] prevBytes;    // 前一行的有效数据的字节数字缓冲

    /**
     * Offset in the head chunk where the placeholder packet 37 was written, so print can overwrite
     * it in place once the peak dot counts are known.
     */
    private int bufferIndex;

    /**
     * Ring buffer sized to about 3 mm of rows, (dpi * 3 / 25.4 + 0.5) truncated, which gives 24
     * entries at 203 dpi.
     */
    private int[] history; // 最近若干行的打印点数，用于计算移动平均
    private int historySum; // history 中点数的累加和
    private int historyPos; // history 中下一个写入位置的索引

    private int maxSfDots = 0; // 需要传输的报文数据中的最大的有效数据打印点数
    private int maxLeDots = 0; // 移动平均需要传输的报文数据中的最大的有效数据打印点数
    private int minSfDots = 0; // 需要传输的报文数据中的最小的非零的有效数据打印点数
    private int totalDots = 0; // 需要传输的报文数据的总的有效数据打印点数

    private int spareCounter = 0;
    private int rightMarginDots = 0; // 右边距像素数
    private int topMarginDots = 0; // 上边距像素数
    private int bottomMarginDots = 0; // 下边距像素数
    private int sumLines = 0; // 走纸的空白行数
    private int sumPrints = 0; // 直接发送点阵数据的图像行数
    private int sumRleXs = 0; // 以RLE-X方式发送的图像行数
    private int sumRleDs = 0; // 以RLE-D方式发送的图像行数
    private int sumRepeats = 0; // 位图打印模式下传输的重复行数
    private int rleXSaved = 0; // RLE-X方式节约的字节数
    private int rleDSaved = 0; // RLE-D方式节约的字节数

    /**
     * Builds the print packets for the image.
     *
     * @param bitmap the image to print.
     * @param extra  the options for image.
     * @return True if the packets were built, or return false.
     */
    public final boolean print(Bitmap bitmap, Bundle extra) {
        // A null Bundle is replaced by an empty one, so every option below falls back to its
        // default.
        if (extra == null) {
            extra = new Bundle();
        }

        LOG.debug("Start BitmapPackage");
        if (LOG.isEnabled()) {
            LOG.info(extra.toString());
            LOG.info("PrinterDPI   : " + dpi);
            LOG.info("PrinterWidth : " + widthDots);
        }

        buffer = new PacketBuffer.BufferChain();

        // Configure margins.
        {
            // Each margin may be given in 0.01 mm or in pixels. The 0.01 mm key wins, and if
            // neither key is present the -1 default is clamped to 0 below.
            int margin = extra.getInt("RIGHT_MARGIN_01MM", -1);
            if (margin < 0) {
                margin = extra.getInt("RIGHT_MARGIN_PX", -1);
            } else {
                // Converts 0.01 mm to dots: 200 (2 mm) at 203 dpi is 2 * 7.99 = 15.98, which
                // rounds to 16 dots.
                margin = Math.round(margin / 100.0f * (dpi / 25.4f));
            }

            rightMarginDots = Math.max(0, margin);

            margin = extra.getInt("TOP_MARGIN_01MM", -1);
            if (margin < 0) {
                margin = extra.getInt("TOP_MARGIN_PX", -1);
            } else {
                margin = Math.round(margin / 100.0f * (dpi / 25.4f));
            }

            topMarginDots = Math.max(0, margin);

            margin = extra.getInt("BOTTOM_MARGIN_01MM", -1);
            if (margin < 0) {
                margin = extra.getInt("BOTTOM_MARGIN_PX", -1);
            } else {
                margin = Math.round(margin / 100.0f * (dpi / 25.4f));
            }

            bottomMarginDots = Math.max(0, margin);
        }

        stage = Stage.Line;
        // The top margin is counted as pending blank rows, so it merges with any blank rows at the
        // top of the image into a single feed.
        pendingLines = topMarginDots;

        // 行复用压缩变量初始化
        prevBytes = null;
        prevLine = null;
        prevBytesLength = 0;
        prevLength = 0;

        // 打印点数统计初始化
        history = new int[(int) (dpi * 3 / 25.4 + 0.5)];    // 3毫米对应的行数
        historySum = 0;
        historyPos = 0;

        maxSfDots = 0;
        maxLeDots = 0;
        minSfDots = 0;
        totalDots = 0;

        sumLines = 0;
        sumPrints = 0;
        sumRleXs = 0;
        sumRleDs = 0;
        sumRepeats = 0;
        rleXSaved = 0;
        rleDSaved = 0;

        switch (printerMode) {
            case 16: {
                break;
            }

            default: {
                // Outside mode 16 a packet 37 is reserved here. Its two 16384 values are
                // placeholders that print later replaces with 16384 plus maxSfDots and maxLeDots.
                sendOpWithShort((byte) 32, (short) 0, false);

                // 记录该报文的位置，以便打印结束后回填最大打印点数
                bufferIndex = buffer.getHead().getSize();
                byte[] parameters = new byte[4];

                Packet.writeLengthField(parameters, 0, (short) 16384);
                Packet.writeLengthField(parameters, 2, (short) 16384);

                sendCommand(new Packet((byte) 37, parameters));
                break;
            }
        }

        int n = extra.getInt("PRINT_DENSITY", -1);
        // Only 0 to 254 are sent, as a single byte; the -1 default means the option is absent and
        // no packet is written.
        if (n >= 0 && n < 255) {
            sendOpWithArg((byte) 67, (byte) n);
        }

        n = extra.getInt("PRINT_SPEED", -1);
        if (n >= 0 && n < 255) {
            sendOpWithArg((byte) 68, (byte) n);
        }

        // 配置间隙参数。
        {
            n = extra.getInt("GAP_TYPE", -1);
            if (n >= 0 && n < 255) {
                sendOpWithArg((byte) 66, (byte) n);
            }

            n = extra.getInt("GAP_LENGTH_01MM", -1);
            // A pixel gap is converted to 0.01 mm: 24 px at 203 dpi gives 24 * 2540 / 203 = 300,
            // which is 3 mm. The 0.01 mm key takes precedence.
            if (n < 0 && (n = extra.getInt("GAP_LENGTH_PX", -1)) >= 0) {
                n = n * 2540 / dpi;
            }

            if (n >= 0) {
                // Lengths above 0x3FFF use a three-byte form. The value is capped at 0x3FFFFF, its
                // bits 16 to 21 are ORed into 0xC0, and then come the middle and low bytes, so
                // 20000 (0x4E20) goes out as C0 4E 20.
                if (n > 0x3FFF) {
                    n = Math.min(n, 0x3FFFFF);
                    byte[] parameters = new byte[3];
                    parameters[0] = (byte) 0xC0;
                    parameters[0] |= (n >>> 16);
                    parameters[1] = (byte) (n >>> 8);
                    parameters[2] = (byte) n;
                    sendCommand(new Packet((byte) 69, parameters));
                } else {
                    sendOpWithShort((byte) 69, (short) n, true);
                }
            }
        }

        n = extra.getInt("MOTOR_MODE", -1);
        if (n >= 0 && n < 255) {
            sendOpWithArg((byte) 71, (byte) n);
        }

        n = extra.getInt("PRINT_DIRECTION", -1);
        // convertBitmap rotates the image by this direction; an absent or negative value means
        // Normal.
        if (n >= 0) {
            direction = PrintDirection.fromInt(n);
        } else {
            direction = PrintDirection.Normal;
        }

        LOG.info("Direction    : " + direction.toString());

        n = extra.getInt("IMAGE_THRESHOLD", -1);
        // Only 1 to 254 are accepted, otherwise 128. A pixel whose gray value is at or below this
        // becomes a printed dot.
        if (n > 0 && n < 255) {
            threshold = n;
        } else {
            threshold = 128;
        }

        LOG.info("Threshold    : " + threshold);

        if (!convertBitmap(bitmap)) {
            return false;
        }

        // After conversion the stage is Line or Print. In Line, the trailing blank rows and the
        // bottom margin go out as one feed. In Print, the held inked row must be flushed first or
        // it would never be sent.
        switch (stage) {
            case Line: {
                feedLines(pendingLines + bottomMarginDots);
                break;
            }

            case Print: {
                // 把最后一行点阵数据刷给打印机
                flushPending();

                // 添加下边距
                feedLines(bottomMarginDots);
                break;
            }

            default:
                return false;
        }

        stage = Stage.None;

        switch (printerMode) {
            case 16: {
                sendOp((byte) 12);
                break;
            }

            default: {
                byte[] parameters = new byte[4];
                // Final values for the placeholder: the peak dots on any one row and the peak 3 mm
                // moving average, each offset by 16384 as in the reserved packet.
                Packet.writeLengthField(parameters, 0, (short) (16384 + maxSfDots));
                Packet.writeLengthField(parameters, 2, (short) (16384 + maxLeDots));
                byte[] bytes = new Packet((byte) 37, parameters).encode();

                // 回填之前预留的报文中的最大打印点数
                PacketBuffer.Chunk buf = buffer.getHead();
                // Overwrites the placeholder at bufferIndex in the head chunk. This relies on the
                // re-encoded packet having the same length as the placeholder and still lying in
                // that chunk.
                ArrayUtils.copy(buf.buffer, bufferIndex, bytes);

                sendOp((byte) 40);
            }
        }

        // 统计已打印的总行数。
        int nImgLines = sumLines + sumPrints + sumRleXs + sumRleDs;

        // nImgLines already counts each repeated row through the nLines added in flushPending, so
        // sumRepeats is not added again.
        if (LOG.isEnabled()) {
            LOG.info("Line  Bytes  : " + lineBytes);
            LOG.info("Image Lines  : " + nImgLines);
            LOG.info("Buffer Count : " + buffer.count());
            LOG.info(" MaxSfDots   : " + maxSfDots);
            LOG.info(" MaxLEDots   : " + maxLeDots);
            LOG.info(" MinSfDots   : " + minSfDots);
            LOG.info(" TotalDots   : " + totalDots);
            LOG.info(" =============");
            LOG.info(" SumLines    : " + sumLines);
            LOG.info(" SumPrints   : " + sumPrints);
            if (compressed) {
                LOG.info(" SumRLEXs    : " + sumRleXs);
                LOG.info(" SumRLEDs    : " + sumRleDs);
                LOG.info(" SumRepeats  : " + sumRepeats);
                LOG.info(" =============");
                LOG.info(" RLEXSaved   : " + rleXSaved);
                LOG.info(" RLEDSaved   : " + rleDSaved);
            }
        }

        LOG.debug(" Total Bytes : " + buffer.totalSize());
        LOG.debug(" Image Bytes : " + (lineBytes * nImgLines));
        LOG.debug(String.format("    Percent  : %.2f%%", buffer.totalSize() * 100.0 / (lineBytes * nImgLines)));

        LOG.debug("End   BitmapPackage");

        return true;
    }

    /**
     * Returns false only when there is no bitmap or no rotated ARGB_8888 copy could be made.
     * Otherwise it consumes every row and leaves the last run in pendingLines for print to finish.
     */
    private boolean convertBitmap(Bitmap bitmap) {
        if (bitmap == null) return false;

        Bitmap src = bitmap;
        Bitmap temp = DzPrinterTypes.PrinterHelper.rotateBitmap(src, direction);
        src = DzPrinterTypes.PrinterHelper.convertBitmapConfig(temp, Bitmap.Config.ARGB_8888);
        // The rotated intermediate is recycled only when it differs from both the caller's bitmap
        // and the converted result.
        if (temp != null && temp != bitmap && temp != src) temp.recycle();
        if (src == null) return false;

        // X offset in bytes is the image width plus the right margin, rounded up and capped at the
        // printer width: 300 px + 16 dots = 316, and (316 + 7) / 8 = 40 bytes.
        int left = (src.getWidth() + rightMarginDots + 7) / 8;
        if (left > (widthDots + 7) / 8) {
            left = (widthDots + 7) / 8;
        }

        int bmpLineBytes = (src.getWidth() + 7) / 8;
        int height = src.getHeight();
        int width;
        lineBytes = (widthDots + 7) / 8;
        // A wider image is clipped: lineBytes stays at the printer width and only the leftmost
        // lineBytes * 8 columns are read. A narrower image shrinks lineBytes instead, so 300 px
        // gives 38 bytes.
        if (bmpLineBytes > lineBytes) {
            width = (lineBytes << 3);
        } else {
            width = src.getWidth();
            lineBytes = bmpLineBytes;
        }

        // 设置x偏移
        sendOpWithShort((byte) 39, (short) left, true);

        // 设置图像尺寸
        int h = height + topMarginDots + bottomMarginDots;
        // The declared height includes both margins, because feedLines emits them as blank rows.
        switch (printerMode) {
            case 16: {
                // Mode 16 sends the height as three bytes: 0xC0, then the high and low bytes of h.
                sendCommand(new Packet((byte) 38, (byte) 0xC0, (byte) (h >>> 8), (byte) h));
                break;
            }

            default: {
                sendOpWithShort((byte) 38, (short) h, true);
                break;
            }
        }

        int[] pixels = new int[width * height];

        // The stride equals width, so the pixel rows sit back to back and pos walks them in order.
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only a converted copy is recycled; the caller's bitmap is left alone.
        if (src != bitmap) src.recycle();

        int pos = 0;

        for (int lineIndex = 0; lineIndex < height; lineIndex++) {
            byte[] line = new byte[lineBytes];
            for (int column = 0; column < width; column++) {
                int c = pixels[pos++];
                int a = Color.alpha(c);

                int gray;
                // A fully transparent pixel counts as white. Any other alpha is ignored and the
                // RGB value is used as if opaque.
                if (a == 0) {
                    gray = 255;
                } else {
                    int r = Color.red(c);
                    int g = Color.green(c);
                    int b = Color.blue(c);

                    // The weights sum to 65536, so pure white maps to 255 and pure red gives 19661
                    // * 255 >> 16 = 76.
                    gray = (19661 * r + 38666 * g + 7209 * b) >> 16 & 255;
                }

                if (gray <= threshold) {
                    // Bits are packed MSB first: column 10 sets mask 0x20 in byte 1.
                    line[column / 8] |= (0x80 >>> (column % 8));
                }
            }

            byte[] nEntry = line;
            // Rows are only kept while print has set the stage to Line or Print.
            if (stage == Stage.None) continue;

            // 判断该行是否有黑色像素点
            int last = Math.min(nEntry.length, lineBytes) - 1;
            // Finds the last non-zero byte; trailing zero bytes are never part of a row's length,
            // and -1 means the row is blank.
            while (last >= 0 && nEntry[last] == 0) {
                --last;
            }

            if (last < 0) {

                switch (stage) {
                    case Line: {
                        // 该行全是空白，换纸行数直接加一。
                        ++pendingLines;
                        break;
                    }

                    // A blank row ends a run of identical inked rows: the held run is flushed, and
                    // a new blank run starts at 1.
                    case Print: {
                        // 该点阵行上之前有打印的内容，先把之前的数据传给打印机，并把stage状态置为line。
                        flushPending();

                        // 该行全是空白，换纸行数直接加一。
                        prevLine = null;
                        prevLength = 0;
                        pendingLines = 1;
                        stage = Stage.Line;
                        break;
                    }
                }

            } else {

                // Turns the index of the last inked byte into a byte count.
                ++last;

                switch (stage) {
                    // Pending blank rows are fed before the first inked row after them; feedLines
                    // ignores a count of zero.
                    case Line: {
                        // 把前面统计的空白行数传给打印机。
                        feedLines(pendingLines);
                        break;
                    }

                    case Print: {
                        // 本行与上一行内容相同；放到pendingLines里等到下一行不一样在打印。
                        if (prevLength == last) {
                            // A row matches only when it has the same trimmed length and the same
                            // bytes. A match just grows pendingLines, so the held row is later
                            // sent once with a repeat count.
                            byte[] s1 = prevLine;
                            byte[] s2 = nEntry;
                            if (last > 0 && last <= s1.length && last <= s2.length) {
                                boolean equal = true;
                                for (int i = 0; i < last; i++) {
                                    if (s1[i] != s2[i]) {
                                        equal = false;
                                        break;
                                    }
                                }

                                if (equal) {
                                    ++pendingLines;
                                    continue;
                                }
                            }
                        }

                        // 本行内容与上一行内容不同。将pendingLines行的prevLine内容发送给打印机。
                        flushPending();
                        // A differing row flushes the held run before it becomes the new held row
                        // below.
                        break;
                    }

                    default:
                        continue;
                }

                // The current row is kept by reference as the held row with a count of 1; a fresh
                // line array is made for each row, so later rows never overwrite it.
                prevLine = nEntry;
                prevLength = last;
                pendingLines = 1;
                stage = Stage.Print;
            }
        }

        return true;
    }

    /**
     * Get the buffer chain of the print.
     *
     * @return buffer chain, or null if it is empty.
     */
    public final PacketBuffer.BufferChain getBuffer() {
        if (buffer == null || buffer.isEmpty()) {
            return null;
        }

        return buffer;
    }

    @Override
    public final String toString() {
        if (buffer == null || buffer.isEmpty()) {
            return "Empty Bitmap Package";
        }

        return new StringBuilder().append("Bitmap Buffer Count : ")
                .append(buffer.count()).append(", Total Bytes : ")
                .append(buffer.totalSize()).toString();
    }

    /**
     * Blank rows are entered into the statistics as zero dots, which pulls the moving average
     * down, and sumLines counts them as image rows.
     */
    private void feedLines(int lines) {
        if (lines <= 0) return;

        trackStats(0, lines);
        sumLines += lines;

        switch (printerMode) {
            case 16: {
                // Mode 16 feeds with a three-byte command whose last byte is the count, sent in
                // chunks of 255 (the byte -1) followed by the remainder.
                while (lines >= 255) {
                    sendCommand(Packet.of(new byte[]{27, 74, -1}));
                    lines -= 255;
                }
                if (lines > 0) {
                    sendCommand(Packet.of(new byte[]{27, 74, (byte) lines}));
                }
                break;
            }

            default: {
                // Each op 34 stores its count minus one, so 0x3FFF covers 16384 rows: 20000 rows
                // become one 0x3FFF packet plus op 34 with 3615.
                while (lines > 0x3FFF) {
                    sendOpWithShort((byte) 34, (short) 0x3FFF, true);
                    lines -= 0x4000;
                }
                if (lines > 0) {
                    // With the default header, 255 rows or fewer use the shorter three-byte feed
                    // instead of op 34.
                    if (compressed && lines <= 255) {
                        sendCommand(Packet.of(new byte[]{27, 74, (byte) lines}));
                    } else {
                        sendOpWithShort((byte) 34, (short) (lines - 1), true);
                    }
                }
                break;
            }
        }

        // Clears the reference row so that the first row after a gap is not difference-coded
        // against a row from before it.
        prevBytes = null;
        prevBytesLength = 0;
    }

    /**
     * Emits the held row for pendingLines copies. The held row then becomes prevBytes, the
     * reference for the next difference encoding.
     */
    private void flushPending() {
        final int nLines = pendingLines;
        if (nLines <= 0) return;

        byte[] s = prevLine;

        int start = 0;
        // Leading zero bytes are skipped; their count goes out as the start offset instead of as
        // data.
        while (start < prevLength && s[start] == 0) {
            ++start;
        }

        int length = prevLength - start;

        int nDots = 0;
        for (int i = start; i < prevLength; i++) {
            nDots += BitCounts.countBits(s[i]);
        }
        trackStats(nDots, nLines);

        // 如果打印机支持行复用报文，则统计计算RLE压缩的数据并发送
        if (rleEnabled && sumPrints > 0) {
            // 先统计RLE编码后的数据量，只有小于直接发送原数据时才采用RLE编码发送
            byte[] encodeda = new byte[lineBytes + 4];
            // RLE is tried only once at least one row has gone out raw (sumPrints > 0). Each
            // buffer has 4 bytes of slack past lineBytes because encodeRun may write to pos + 1.
            byte[] encoded = new byte[lineBytes + 4];
            int rln = 0;
            int dln = 0;

            // A: 直接对本行点阵进行RLE编码
            if ((options & 0x10) != 0)
                rln = countRLE(encodeda, s, prevLength);

            // B: 对本行与前一行点阵的差异进行RLE编码
            if ((options & 0x40) != 0)
                dln = countRLEDiff(encoded, s, prevLength, prevBytes, prevBytesLength);

            // Raw cost in bytes: 3 or 4 for the header and start depending on start < 0xC0, 1 or 2
            // for the length, plus the data. A 48-byte row at start 0 costs 3 + 1 + 48 = 52.
            int rla = (start < 0xC0 ? 3 : 4) + (length < 0xC0 ? 1 : 2) + length;
            int rlb = rln <= 0 ? (lineBytes + 100) : (((rln * 5) + 8 - 1) / 8 + ((rln < 0xC0) ? 3 : 4));
            // RLE cost is ceil(codes * 5 / 8) plus 3 or 4, so 20 codes cost 13 + 3 = 16. A failed
            // or disabled encoding costs lineBytes + 100 and is never picked. On ties RLE-X beats
            // RLE-D, and raw beats both.
            int rlc = dln <= 0 ? (lineBytes + 100) : (((dln * 5) + 8 - 1) / 8 + ((dln < 0xC0) ? 3 : 4));

            // 选择数据量最小的发送方式
            if (rlb < rla && rlb <= rlc) {
                sumRleXs += nLines;
                rleXSaved += (rla - rlb);

                sendRaster((byte) 44, encodeda, rln);
            } else if (rlc < rla) {
                sumRleDs += nLines;
                rleDSaved += (rla - rlc);

                sendRaster((byte) 45, encoded, dln);
            } else {
                sumPrints += nLines;
                // Raw op 43 packet: header byte, op, start, length and the bytes from start. Any
                // extra copies follow as a separate repeat packet.
                byte[] buf = new byte[length + 6];
                buf[0] = Packet.frameHeader;
                buf[1] = 43;
                int index = Packet.writeLengthInt(buf, 2, start);
                index = Packet.writeLengthInt(buf, index, length);
                ArrayUtils.copy(buf, index, prevLine, start, prevLength);
                sendCommand(Packet.of(buf, index + length));
            }

            // 发送行重复报文
            emitRepeat(nLines - 1);

        } else {

            sumPrints += nLines;

            switch (printerMode) {
                case 16: {
                    byte[] buf = new byte[length + 6];
                    buf[0] = Packet.frameHeader;
                    buf[1] = 43;
                    int index = Packet.writeLengthInt(buf, 2, start);
                    index = Packet.writeLengthInt(buf, index, length);
                    ArrayUtils.copy(buf, index, prevLine, start, prevLength);
                    sendCommand(Packet.of(buf, index + length));

                    emitRepeat(nLines - 1);
                    break;
                }

                default: {
                    // 将打印数据以打印报文的形式添加到缓冲中。
                    byte[] parameters = new byte[4];
                    // The first field is the repeat count minus one, so 16383 covers 16384 rows
                    // per packet: 40000 rows become two full packets plus one with 7231.
                    int index = Packet.writeLengthField(parameters, 0, (short) 16383);
                    index = Packet.writeLengthField(parameters, index, (short) start);

                    int remains = nLines;

                    while (remains > 16383) {
                        // 生成打印报文并将其添加到缓冲中。
                        sendCommand(new Packet((byte) 33, parameters, 0, index, prevLine, start, prevLength));
                        remains -= 16383 + 1;
                    }

                    if (remains > 0) {
                        index = Packet.writeLengthField(parameters, 0, (short) (remains - 1));
                        index = Packet.writeLengthField(parameters, index, (short) start);

                        // 生成打印报文并将其添加到缓冲中。
                        sendCommand(new Packet((byte) 33, parameters, 0, index, prevLine, start, prevLength));
                    }

                    break;
                }
            }
        }

        // prevLine is shared by reference, so prevBytes stays valid because rows are never
        // modified once held.
        prevBytes = prevLine;
        prevBytesLength = prevLength;
    }

    /**
     * nBits counts 5-bit codes, and the payload is ceil(nBits * 5 / 8) bytes, so 20 codes take 13
     * bytes. The 8 spare bytes leave room for the header, the op and the count field.
     */
    private void sendRaster(byte op, byte[] data, int nBits) {
        if (nBits <= 0) return;

        int length = (nBits * 5 + 8 - 1) / 8;
        byte[] buf = new byte[length + 4 + 4];
        buf[0] = Packet.frameHeader;
        buf[1] = op;
        int index = Packet.writeLengthInt(buf, 2, nBits);
        ArrayUtils.copy(buf, index, data, 0, length);
        sendCommand(Packet.of(buf, index + length));
    }

    /**
     * Each code is 5 bits: bit 4 is bs and the low 4 bits index RUN_LENGTHS. It returns false once
     * the codes would exceed lineBytes * 8 bits, meaning the encoding is no shorter than a raw
     * row, and the callers then return 0.
     */
    private boolean encodeRun(byte[] buf/*五位编码*/, IntValue count/*五位编码的有效数据位数*/, boolean bs/*编码的位是否是1*/, int rn/*编码的数值*/) {
        if (rn <= 0) return true;		// 长度为0的游程无需编码

        // Byte that holds the next free bit. Codes are packed MSB first, eight codes to every five
        // bytes.
        int pos = (count.value * 5) / 8;
        int i = RUN_LENGTHS.length - 1;

        while (rn > 0) {
            if (rn >= RUN_LENGTHS[i]) {
                rn -= RUN_LENGTHS[i];
                int x = i | (bs ? 16 : 0);

                count.value += 1;

                if (count.value * 5 > (lineBytes << 3)) return false;        // 超过总的位总数就认为出错了

                // After the increment, count % 8 picks where the new code sits, starting at bit
                // (count - 1) * 5. The second code spans bits 5 to 9: its three high bits fill the
                // bottom of byte 0 and its two low bits fill the top of byte 1.
                switch (count.value % 8) {
                    case 0:
                        buf[0 + pos] |= x >>> 0;
                        pos += 1;
                        break;

                    case 1:
                        buf[0 + pos] |= x << 3;
                        break;

                    case 2:
                        buf[0 + pos] |= x >>> 2;
                        buf[1 + pos] |= (x & ((1 << 2) - 1)) << 6;
                        pos += 1;
                        break;

                    case 3:
                        buf[0 + pos] |= x << 1;
                        break;

                    case 4:
                        buf[0 + pos] |= x >>> 4;
                        buf[1 + pos] |= (x & ((1 << 4) - 1)) << 4;
                        pos += 1;
                        break;

                    case 5:
                        buf[0 + pos] |= x >>> 1;
                        buf[1 + pos] |= (x & ((1 << 1) - 1)) << 7;
                        pos += 1;
                        break;

                    case 6:
                        buf[0 + pos] |= x << 2;
                        break;

                    case 7:
                        buf[0 + pos] |= x >>> 3;
                        buf[1 + pos] |= (x & ((1 << 3) - 1)) << 5;
                        pos += 1;
                        break;
                }
            } else {
                --i;
            }
        }

        return true;
    }

    /**
     * Op 46 carries the repeat count minus one. In mode 16 the cap per packet is 191, so 500
     * repeats go out as 191, 191 and 115, covering 192 + 192 + 116 rows.
     */
    private void emitRepeat(int repeat) {
        if (repeat <= 0) return;
        sumRepeats += repeat;

        byte[] buf = new byte[4];
        buf[0] = Packet.frameHeader;
        buf[1] = 46;
        int maxTimes = 0x3FFF;        // 每个报文的最大重复次数
        switch (printerMode) {
            case 16:
                maxTimes = 191;
                break;

            default:
                break;
        }

        while (repeat > maxTimes) {    // 如果超过最大重复次数，分成多个报文发送
            Packet.writeLengthField(buf, 2, (short) maxTimes);
            sendCommand(Packet.of(buf));
            repeat -= (maxTimes + 1);
        }
        if (repeat > 0) {
            int index = Packet.writeLengthField(buf, 2, (short) (repeat - 1));
            sendCommand(Packet.of(buf, index));
        }
    }

    /**
     * sfDots is the dot count of one row and repeats is how many consecutive rows have it. The
     * window average uses integer division by history.length.
     */
    private void trackStats(int sfDots, int repeats) {
        if (maxSfDots < sfDots) {
            maxSfDots = sfDots;
        }
        if (sfDots > 0 && (minSfDots == 0 || minSfDots > sfDots)) {
            // 维护最小的、且非零的有效数据打印点数
            minSfDots = sfDots;
        }

        // 维护平均的、总的有效数据打印点数
        totalDots += sfDots * repeats;

        // A run at least as long as the window fills the window entirely, so the moving average is
        // exactly sfDots.
        if (repeats >= history.length) {
            for (int i = 0; i < history.length; i++) {
                history[i] = sfDots;
            }

            historySum = history.length * sfDots;

            // 维护最大的、且移动平均的有效数据打印点数
            if (maxLeDots < sfDots)
                maxLeDots = sfDots;

            return;
        }

        // Adds the new rows in advance, then subtracts each value they overwrite. With a 24-slot
        // zero window, 6 rows of 100 dots give 600 / 24 = 25.
        historySum += sfDots * repeats;

        for (int i = 0; i < repeats; i++) {
            historySum -= history[historyPos];
            history[historyPos] = sfDots;
            ++historyPos;
            if (historyPos >= history.length) {
                historyPos = 0;
            }
        }

        // 计算移动平均
        int average = historySum / history.length;

        // 维护最大的、且移动平均的有效数据打印点数
        if (maxLeDots < average) {
            maxLeDots = average;
        }
    }

    // 对本行点阵按位进行游程编码，返回五位编码的个数，失败时返回0
    private int countRLE(byte[] encoded, byte[] line, int length) {
        // Runs alternate as the bits change, and each code carries its own colour bit. A white run
        // of length 0 at the start is skipped. For the single byte 0x38 this gives white 2 (code
        // 00001) and dark 3 (code 10010), so it returns 2.
        if (length <= 0) return 0;

        int cnt = 0;
        int index = 0;
        boolean dlx = false;
        int mask = 0x80;
        IntValue count = new IntValue();

        while (true) {
            if ((line[index] & mask) != 0) {
                if (!dlx) {
                    if (!encodeRun(encoded, count, false, cnt))
                        return 0;

                    dlx = true;
                    cnt = 1;
                } else {
                    ++cnt;
                }
            } else if (dlx) {
                if (!encodeRun(encoded, count, true, cnt))
                    return 0;

                dlx = false;
                cnt = 1;
            } else {
                ++cnt;
            }

            if (mask == 1) {
                if (++index < length) {
                    mask = 0x80;
                    continue;
                }

                // A trailing white run is never encoded; only a final dark run is flushed before
                // the code count is returned.
                return dlx && !encodeRun(encoded, count, true, cnt) ? 0 : count.value;
            }

            mask >>>= 1;
        }
    }

    // 对本行与前一行点阵的差异按位进行游程编码，较长一行多出的部分按其点阵本身编码，失败时返回0
    private int countRLEDiff(byte[] encoded, byte[] line, int length, byte[] prev, int prevLen) {
        // Codes the XOR of the two rows bit by bit. With no reference row, prevLen is 0, so the
        // whole current row is coded as itself.
        int cnt = 0;
        int index = 0;
        boolean dlx = false;
        int mask = 0x80;
        IntValue count = new IntValue();

        int common = Math.min(prevLen, length);
        if (common > 0) {
            while (true) {
                if ((line[index] & mask) != (prev[index] & mask)) {
                    if (!dlx) {
                        if (!encodeRun(encoded, count, false, cnt))
                            return 0;

                        dlx = true;
                        cnt = 1;
                    } else {
                        ++cnt;
                    }
                } else if (dlx) {
                    if (!encodeRun(encoded, count, true, cnt))
                        return 0;

                    dlx = false;
                    cnt = 1;
                } else {
                    ++cnt;
                }

                if (mask == 1) {
                    if (++index < common) {
                        mask = 0x80;
                        continue;
                    }
                    break;
                }

                mask >>>= 1;
            }
        }

        // Past the shorter row all bytes are zero, so the longer row's own bits are the
        // differences. index carries on from common into that tail.
        if (prevLen != length) {
            byte[] rest = prev;
            int end = prevLen;
            if (prevLen < length) {
                rest = line;
                end = length;
            }

            mask = 0x80;
            while (true) {
                if ((rest[index] & mask) != 0) {
                    if (!dlx) {
                        if (!encodeRun(encoded, count, false, cnt))
                            return 0;

                        dlx = true;
                        cnt = 1;
                    } else {
                        ++cnt;
                    }
                } else if (dlx) {
                    if (!encodeRun(encoded, count, true, cnt))
                        return 0;

                    dlx = false;
                    cnt = 1;
                } else {
                    ++cnt;
                }

                if (mask == 1) {
                    if (++index < end) {
                        mask = 0x80;
                        continue;
                    }
                    break;
                }

                mask >>>= 1;
            }
        }

        return dlx && !encodeRun(encoded, count, true, cnt) ? 0 : count.value;
    }

    /**
     * Every packet is appended to the chain in call order, which is the order the printer receives
     * them.
     */
    private void sendCommand(Packet packet) {
        buffer.writePacket(packet);
    }

    private void sendOp(byte op) {
        sendCommand(new Packet(op));
    }

    private void sendOpWithArg(byte op, byte arg) {
        sendCommand(new Packet(op, arg));
    }

    private void sendOpWithShort(byte op, short arg, boolean highFirst) {
        sendCommand(new Packet(op, arg, highFirst));
    }

    /**
     * None outside a print call. Line while blank rows build up in pendingLines. Print while
     * pendingLines counts copies of prevLine.
     */
    public enum Stage {
        None,
        Line,
        Print
    }
}
