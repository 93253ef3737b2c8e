/*
 * Turns an Android bitmap into a buffer of printer command packets, one dot row at a time.
 * printBitmap resets its settings from a Bundle and sends the setup commands, then calls
 * encodeBitmap. encodeBitmap rotates the image, thresholds each row into packed bits and runs a
 * three-state machine (None, Line, Print). That machine merges blank rows into feed commands
 * through feedBlankLines, and merges identical rows into one print plus repeats through flushRun.
 * When repeat codes are enabled, flushRun sends whichever is shortest: the raw row or one of the
 * run-length forms A, B or C. Per-row dot counts gathered by recordLineStats are patched into a
 * placeholder packet written at the start, and getBuffer returns the finished buffer afterwards.
 */
package com.syrovia.data;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.barcode.writer.BarcodeWriter;
import com.syrovia.bluetooth.device.PrinterInfo;
import com.syrovia.common.Bits;
import com.syrovia.common.ByteUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.PrintDirection;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.printer.PrinterConfig;

public final class BitmapPackage {
	private static Logger log = Logger.getLogger("DzPrinter.BitmapPackage");

	/**
	 * Read once when the class loads, defaulting to true; the constructor also needs
	 * repeatSupported and a hardware flag before it enables repeat codes.
	 */
	private static boolean bitmapFeatureOn = BarcodeWriter.getBooleanResource(PrinterConfig.KEY_REPEAT_CODES, true);

	private PrinterInfo printer;
	private IDzPrinter2.PrinterParam params;
	private PacketBuffer.ChunkList buffer;

	/**
	 * Only a default. encodeBitmap resets it to the print width rounded up to whole bytes, so 384
	 * dots give 48.
	 */
	private int lineBytes = 6 * 8; // 每行占的字节数
	private boolean antiColor; // 反色？
	private int alignment = 0; // 图片在打印宽度上的对齐方式
	private PrintDirection direction = PrintDirection.Normal; // 打印方向
	private int horizontalOffset = 0; // 水平偏移，单位：点
	private int verticalOffset = 0; // 垂直偏移，单位：点
	private int leftMargin = 0; // 左边距，单位：点
	private int rightMargin = 0; // 右边距，单位：点
	private int topMargin = 0; // 上边距，单位：点
	private int bottomMargin = 0; // 下边距，单位：点
	/**
	 * A pixel whose luminance is at or below this value becomes a dot. With antiColor set, only
	 * pixels above it become dots.
	 */
	private int threshold = 0xC0; // 黑白边界

	private State state;
	/**
	 * In the Line state this counts pending blank rows, and it starts at topMargin. In the Print
	 * state it counts how many identical copies of runData are waiting to be sent.
	 */
	private int lineCount; // 当前状态下已筛选的行数
	private byte[] runData; // 当前状态下的第一行(若为空行则为null)
	private int runLength; // 当前状态下的第一行的长度(若为空行则为0)
	/**
	 * Reference row for code C. feedBlankLines clears it, so code C never compares a row with one
	 * printed before a blank gap.
	 */
	private byte[] lastRunData; // 最近的一行非空行(若无则为null)
	private int lastRunLength; // 最近的一行非空行的长度(若无则为0)

	// 使用BitmapPackage处理后的统计数据
	private int sumLines; // 空行数
	private int sumPrints; // 打印行数
	private int sumRepeats; // 重复行数
	private int maxSfDots; // 单行最大点数
	/**
	 * The highest mean of dots per row over the recentLineDots window, which spans about 3 mm of
	 * paper.
	 */
	private int maxLeDots; // 3毫米内的最大平均点数
	private int minSfDots; // 非空行中单行最少点数
	private int totalDots; // 总点数

	/**
	 * Write position of the placeholder packet. At the end, printBitmap copies the real packet
	 * over these bytes in the head chunk, so both packets must encode to the same size.
	 */
	private int bufferIndex; // 先缓冲的命令在buffer中的位置
	/**
	 * A ring buffer with one slot per row in about 3 mm. At 203 dpi the size is (int)(609 / 25.4 +
	 * 0.5) = 24.
	 */
	private int[] recentLineDots; // 最近3毫米的打印点数
	private int recentSum, recentIndex; // recentLineDots的总值、index
	private int sumCodeALines; // 使用指令A的总行数
	private int sumCodeBLines; // 使用指令B的总行数
	private int sumCodeCLines; // 使用指令C的总行数
	private int sumCodeASaved; // 使用指令A省去的字节
	private int sumCodeBSaved; // 使用指令B省去的字节
	private int sumCodeCSaved; // 使用指令C省去的字节

	private short printerModel;

	public static enum State {
		None, Line, Print,
	}

	private boolean repeatSupported;
	private boolean repeatEnabled;

    private int softwareFlags;
    private int printerDpi;
    private int printerWidth;

    /**
     * Repeat commands stay off unless three things hold: the class-level resource flag,
     * DataPacket.isDefaultCodes(), and bit 0x10 of the printer's hardware flags.
     */
    public BitmapPackage(PrinterInfo _printer, IDzPrinter2.PrinterParam _params) {
        printer = _printer;
        params = _params;
        printerModel = printer.model;
        repeatSupported = DataPacket.isDefaultCodes();
        repeatEnabled = bitmapFeatureOn && repeatSupported;

        softwareFlags = _params.softwareFlags;
        printerDpi = _params.printerDPI;
        printerWidth = _params.printerWidth;
        if ((params.hardwareFlags & 0x10) == 0) {
            // 打印机不支持时，不使用重复打印指令。
            repeatEnabled = false;
        }

        state = State.None;
    }

    /**
     * 将给定的位图编码成打印指令保存在内部缓冲区中。
     */
    public final boolean printBitmap(Bitmap bitmap, Bundle options) {
        // A null Bundle is replaced by an empty one, so every option below falls back to its
        // default.
        if (options == null) options = new Bundle();

        log.info("Start BitmapPackage");
        if (log.isDebugEnabled()) {
            log.debug(options.toString());
            log.debug("PrinterDPI   : " + printerDpi);
            log.debug("PrinterWidth : " + printerWidth);
        }

        // Each call starts a new buffer, so output from an earlier call is dropped.
        buffer = new PacketBuffer.ChunkList();

        // Model 16 sends nothing here. For other models except 303, a packet with two 16384 values
        // is appended as a placeholder; it is rewritten once maxSfDots and maxLeDots are known.
        switch (printerModel) {
            case 16:
                break;
            case 303:
                addBytes(new byte[] {});
                break;
            default:
                sendShortCommand((byte) 32, (short) 0, false);

                // 先缓冲一个命令，稍后用统计的点数更新。
                bufferIndex = buffer.getHead().getIndex();
                byte[] buf = new byte[4];
                DataPacket.writeLength(buf, 0, (short) 16384);
                DataPacket.writeLength(buf, 2, (short) 16384);
                addCommand(new DataPacket((byte) 37, buf));
                break;
        }

        // 重设用户设置的选项。
        antiColor = options.getBoolean("ANTI_COLOR", false);

        // Margins given in 0.01 mm are converted to dots as value / 100 * dpi / 25.4. For example,
        // 300 at 203 dpi gives 3 * 7.99 = 24 dots. If the 0.01 mm key is missing, the pixel key is
        // used, and a negative or missing value becomes 0.
        int leftDots = options.getInt("LEFT_MARGIN_01MM", -1);
        if (leftDots < 0) leftDots = options.getInt("LEFT_MARGIN_PX", -1);
        else leftDots = Math.round(leftDots / 100.0f * (printerDpi / 25.4f));
        leftMargin = Math.max(0, leftDots);

        int rightDots = options.getInt("RIGHT_MARGIN_01MM", -1);
        if (rightDots < 0) rightDots = options.getInt("RIGHT_MARGIN_PX", -1);
        else rightDots = Math.round(rightDots / 100.0f * (printerDpi / 25.4f));
        rightMargin = Math.max(0, rightDots);

        int topDots = options.getInt("TOP_MARGIN_01MM", -1);
        if (topDots < 0) topDots = options.getInt("TOP_MARGIN_PX", -1);
        else topDots = Math.round(topDots / 100.0f * (printerDpi / 25.4f));
        topMargin = Math.max(0, topDots);

        int bottomDots = options.getInt("BOTTOM_MARGIN_01MM", -1);
        if (bottomDots < 0) bottomDots = options.getInt("BOTTOM_MARGIN_PX", -1);
        else bottomDots = Math.round(bottomDots / 100.0f * (printerDpi / 25.4f));
        bottomMargin = Math.max(0, bottomDots);

        int darkness = options.getInt("PRINT_DENSITY", -1);
        // The density is sent only if it is between 0 and 254 and below the printer's
        // darknessCount. Model 303 receives the value plus one.
        if (darkness >= 0 && darkness < 0xFF && params.darknessCount > darkness) {
            switch (printer.model) {
                case 303:
                    sendByteCommand((byte) 67, (byte)(darkness + 1));
                    break;
                default:
                    sendByteCommand((byte) 67, (byte)darkness);
                    break;
            }
        }

        int speed = options.getInt("PRINT_SPEED", -1);
        if (speed >= 0 && speed < 0xFF && params.speedCount > speed) {
            switch (printer.model) {
                case 303:
                    sendByteCommand((byte) 68, (byte)(speed + 1));
                    break;
                default:
                    sendByteCommand((byte) 68, (byte)speed);
                    break;
            }
        }

        // Model 303 receives no gap-type command. Models 16 and 303 both skip the gap length.
        int gapType = options.getInt("GAP_TYPE", -1);
        if (gapType >= 0 && gapType < 0xFF) {
            switch (printer.model) {
                case 303:
                    break;
                default:
                    sendByteCommand((byte) 66, (byte) gapType);
                    break;
            }
            if (gapType != 0) {
                switch (printer.model) {
                    case 16:
                    case 303:
                        break;
                    default:
                        int gapLength = options.getInt("GAP_LENGTH_01MM", -1);
                        if (gapLength < 0) {
                            gapLength = options.getInt("GAP_LENGTH_PX", -1);
                            if (gapLength >= 0) {
                                // Converts pixels to 0.01 mm with integer division. For example,
                                // 100 px at 203 dpi gives 254000 / 203 = 1251.
                                gapLength = gapLength * 2540 / printerDpi;
                            }
                        }
                        if (gapLength >= 0) {
                            // Lengths above 0x3FFF (16383) go through a separate packet instead of
                            // the short-parameter command.
                            if (gapLength > 0x3FFF) {
                                gapLength = Math.min(gapLength, 0x3FFFFF);
                                addCommand(new DataPacket((byte) 69, new byte[] {}));
                            } else {
                                sendShortCommand((byte) 69, (short)gapLength, true);
                            }
                        }
                }
            }
        }

        switch (printer.model) {
            case 16:
            case 303:
                break;
            default:
                int motorMode = options.getInt("MOTOR_MODE", -1);
                if (motorMode >= 0 && motorMode < 0xFF) {
                    sendByteCommand((byte) 71, (byte) motorMode);
                }
                break;
        }

        // If no option is given, the alignment comes from bits 0x600 of softwareFlags.
        // encodeBitmap uses this value only when the image is wider than the printer.
        alignment = options.getInt("PRINT_ALIGNMENT", softwareFlags & 0x600);

        int direction = options.getInt("PRINT_DIRECTION", -1);
        if (direction >= 0) {
            this.direction = PrintDirection.fromValue(direction);
        } else {
            this.direction = PrintDirection.Normal;
        }
        log.debug("Direction    : " + this.direction.toString());

        // Integer.MIN_VALUE marks a missing key here, because zero and negative offsets are both
        // valid. The pixel key defaults to 0.
        int horizontalOffset = options.getInt("HORIZONTAL_OFFSET_01MM", Integer.MIN_VALUE);
        if (horizontalOffset == Integer.MIN_VALUE) horizontalOffset = options.getInt("HORIZONTAL_OFFSET_PX", 0);
        else horizontalOffset = Math.round(horizontalOffset / 100.0f * (printerDpi / 25.4f));
        this.horizontalOffset = horizontalOffset;
        log.debug("HorOffset    : " + this.horizontalOffset);

        int verticalOffset = options.getInt("VERTICAL_OFFSET_01MM", Integer.MIN_VALUE);
        if (verticalOffset == Integer.MIN_VALUE) verticalOffset = options.getInt("VERTICAL_OFFSET_PX", 0);
        else verticalOffset = Math.round(verticalOffset / 100.0f * (printerDpi / 25.4f));
        this.verticalOffset = verticalOffset;
        log.debug("VerOffset    : " + this.verticalOffset);

        int threshold = options.getInt("IMAGE_THRESHOLD", -1);
        // Only values from 1 to 254 are accepted; anything else restores the default 0xC0.
        if (threshold > 0 && threshold < 0xFF) this.threshold = threshold;
        else this.threshold = 0xC0;
        log.debug("Threshold    : " + this.threshold);

        // A downward offset is folded into the top margin. A negative offset stays, and
        // encodeBitmap uses it to skip that many source rows.
        if (this.verticalOffset > 0) {
            this.topMargin += this.verticalOffset;
            this.verticalOffset = 0;
        }

        // 处理位图
        state = State.Line;
        // Starting in the Line state with lineCount at topMargin merges the top margin and any
        // leading blank rows into a single feed.
        lineCount = 0 + topMargin;
        lastRunData = null;
        runData = null;
        lastRunLength = 0;
        runLength = 0;

        recentLineDots = new int[(int) (printerDpi * 3 / 25.4 + 0.5)];
        recentIndex = recentSum = 0;

        maxSfDots = 0;
        maxLeDots = 0;
        minSfDots = 0;
        totalDots = 0;

        sumLines = 0;
        sumPrints = 0;

        sumCodeALines = 0;
        sumCodeBLines = 0;
        sumCodeCLines = 0;

        sumRepeats = 0;

        sumCodeASaved = 0;
        sumCodeBSaved = 0;
        sumCodeCSaved = 0;

        if (!encodeBitmap(bitmap)) return false;

        // Whatever is still pending when the last row ends is sent here. Blank rows are sent
        // together with the bottom margin, and a pending print run is flushed before the margin is
        // fed.
        switch (state) {
            case Line:
                feedBlankLines(lineCount + bottomMargin);
                break;
            case Print:
                flushRun();
                feedBlankLines(bottomMargin);
                break;
            default:
                return false;
        }
        state = State.None;

        // 更新之前缓冲的命令。
        switch (printerModel) {
            case 16:
                addBytes(new byte[] {});
                break;
            case 303:
                addBytes(new byte[] {});
                break;
            default:
                // Rewrites the placeholder packet in place, using 16384 plus the measured maxima,
                // then appends the closing command 40.
                byte[] dots = new byte[4];
                DataPacket.writeLength(dots, 0, (short)(16384 + maxSfDots));
                DataPacket.writeLength(dots, 2, (short)(16384 + maxLeDots));
                byte[] encoded = new DataPacket((byte) 37, dots).encode();
                PacketBuffer.Chunk chunk = this.buffer.getHead();
                ByteUtils.copyInto(chunk.buffer, bufferIndex, encoded);

                addCommand(new DataPacket((byte) 40));
                break;
        }

        // Counts every row sent, whether blank, raw or coded. Each run's repeats are already
        // included, because the counters add the whole run count.
        int printLines = sumLines + (sumPrints + sumCodeALines + sumCodeBLines + sumCodeCLines);

        // 输出统计信息
        if (log.isDebugEnabled()) {
            if (antiColor) log.debug("Anti  Color  : YES");

            log.debug("Line  Bytes  : " + lineBytes);
            log.debug("Image Lines  : " + printLines);
            log.debug("Buffer Count : " + buffer.countChunks());

            log.debug(" MaxSfDots   : " + maxSfDots);
            log.debug(" MaxLEDots   : " + maxLeDots);
            log.debug(" MinSfDots   : " + minSfDots);
            log.debug(" TotalDots   : " + totalDots);
            log.debug(" =============");
            log.debug(" SumLines    : " + sumLines);
            log.debug(" SumPrints   : " + sumPrints);
            if (repeatSupported) {
                log.debug("" + sumCodeALines);
                log.debug("" + sumCodeBLines);
                log.debug("" + sumCodeCLines);
                log.debug(" SumRepeats  : " + sumRepeats);
                log.debug(" =============");
                log.debug("" + sumCodeASaved);
                log.debug("" + sumCodeBSaved);
                log.debug("" + sumCodeCSaved);
            }
        }

        log.info(" Total Bytes : " + buffer.getTotalSize());
        // The uncompressed size, one full lineBytes row per printed line. It serves as the base
        // for the compression percentage.
        int realBytes = lineBytes * printLines;
        log.info(" Image Bytes : " + realBytes);
        log.info(String.format("    Percent  : %.2f%%", buffer.getTotalSize() * 100.0 / realBytes));
        log.info("End   BitmapPackage");

        return true;
    }

    private boolean encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) return false;

        // Rotates first and then converts to ARGB_8888. The intermediate bitmap is recycled only
        // when it is neither the caller's bitmap nor the result, so the caller's bitmap is never
        // recycled here.
        Bitmap b1 = BarcodeWriter.rotate(bitmap, direction);
        Bitmap b2 = BarcodeWriter.convertConfig(b1, Bitmap.Config.ARGB_8888);
        if (b1 != null && b1 != bitmap && b1 != b2) {
            b1.recycle();
        }
        Bitmap b = b2;
        if (b == null) {
            return false;
        }

        // 获取图片像素数据。
        int width = b.getWidth(), height = b.getHeight();
        int[] pixels = new int[width * height];
        b.getPixels(pixels, 0, width, 0, 0, width, height);
        if (b != bitmap) b.recycle();

        // Places the image horizontally. printLeft is the first target dot, bmpLeft is the first
        // source column and bmpWidth is how many columns are copied.
        int printWidth = width + leftMargin + rightMargin;
        int printLeft = leftMargin;
        int bmpLeft = 0;
        int bmpWidth;
        int delta = printWidth - printerWidth;
        // The image is too wide. Flag 0x200 crops half the overflow from each side and flag 0x400
        // keeps the left edge. Otherwise the whole overflow is cut from the left, which keeps the
        // right edge. For example, width 400 on a 384-dot printer, centered: delta is 8, so
        // bmpLeft is 8 and bmpWidth is 384.
        if (delta > 0) {
            printWidth = printerWidth;
            if ((alignment & 0x200) != 0) {
                delta /= 2;
            } else if ((alignment & 0x400) != 0) {
                delta = 0;
            }
            printLeft = printLeft - delta + horizontalOffset;
            if (printLeft >= 0) {
                bmpLeft = 0;
            } else {
                bmpLeft = -printLeft;
                printLeft = 0;
            }
            bmpWidth = Math.min(printWidth - printLeft, width - bmpLeft);
        } else {
            // The image fits. A positive offset moves it right and shortens the copied width by
            // the same amount, while a negative offset skips that many leading source columns.
            if (horizontalOffset >= 0) {
                bmpLeft = 0;
                printLeft += horizontalOffset;
                bmpWidth = width - horizontalOffset;
            } else {
                bmpLeft = -horizontalOffset;
                printLeft += 0;
                bmpWidth = width + horizontalOffset;
            }
        }
        lineBytes = (printWidth + 7) / 8;

        switch (printerModel) {
            case 303: {
                // Model 303 gets no width command. Instead, the byte n is the unused side space in
                // millimetres plus 150, capped at 255. For example, (576 - 384) / 2 = 96 dots at
                // 203 dpi gives 12 mm, so n is 162.
                int leftMargin = (printer.widthDots - printWidth) / 2;
                if (leftMargin > 0) {
                    int n = (int) (leftMargin / (printer.dpi / 25.4)) + 150;
                    if (n > 255) n = 255;
                    addBytes(new byte[] { 0x1A, 0x37, (byte) n });
                }
                break;
            }
            default:
                // 确定打印宽度
                sendShortCommand((byte) 39, (short)lineBytes, true);
                break;
        }

        // 确定打印高度
        int maxHeight = height + Math.min(verticalOffset, 0) + topMargin + bottomMargin;
        switch (printerModel) {
            case 16:
                addCommand(new DataPacket((byte) 38, (byte) 0xC0, IntValue.highByte(maxHeight), (byte)maxHeight));
                break;
            case 303:
                break;
            default:
                sendShortCommand((byte) 38, (short)maxHeight, true);
                break;
        }

        byte[] data;
        int js;
        // A negative vertical offset starts the loop that many rows down. Each row gets a fresh
        // array, which is why runData can keep the reference.
        for (int srcY = Math.max(-verticalOffset, 0); srcY < height; srcY++) {
            data = new byte[lineBytes];
            int srcOffset = srcY * width + bmpLeft;
            int offset = printLeft;
            // Bits are packed most significant first: dot x sets mask 0x80 >>> x % 8 in byte x /
            // 8. For example, x = 10 sets 0x20 in byte 1.
            if (antiColor)
                for (js = 0; js < bmpWidth; js++) {
                    int color = pixels[srcOffset + js];
                    if (BarcodeWriter.luminance(color) > threshold) {
                        data[offset / 8] |= 0x80 >>> offset % 8;
                    }
                    offset++;
                }
            else
                for (js = 0; js < bmpWidth; js++) {
                    int color = pixels[srcOffset + js];
                    if (BarcodeWriter.luminance(color) <= threshold) {
                        data[offset / 8] |= 0x80 >>> offset % 8;
                    }
                    offset++;
                }
            if (state != State.None) {
                // 查找最后一个非0字节
                int last = Math.min(data.length, lineBytes) - 1;
                while (last >= 0 && data[last] == 0) last--;
                int index = last + 1;
                if (index > 0) {
                    // A printing row ends any pending blank run, or extends the current run when
                    // it matches byte for byte. Otherwise it flushes the run and becomes the first
                    // row of a new one.
                    switch (state) {
                        case Line:
                            // 发送空行
                            feedBlankLines(lineCount);
                            break;
                        case Print:
                            // 与当前行相同则累计为重复行，否则发送打印行和重复行
                            if (runLength == index && sameBytes(runData, data, index)) {
                                lineCount++;
                                continue;
                            }
                            flushRun();
                            break;
                        default:
                            continue;
                    }
                    runData = data;
                    runLength = index;
                    lineCount = 1;
                    state = State.Print;
                } else {
                    // A blank row either grows the blank count or closes the current print run and
                    // starts counting blanks from 1.
                    switch (state) {
                        case Line:
                            lineCount++;
                            break;
                        case Print:
                            // 结束打印行，开始统计空行
                            flushRun();
                            runData = null;
                            runLength = 0;
                            lineCount = 1;
                            state = State.Line;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 比较两行的前length个字节是否相同。
     */
    private static boolean sameBytes(byte[] first, byte[] second, int length) {
        // Gives false for a zero length or for a length longer than either array, so two blank
        // rows never count as equal.
        if (length <= 0) return false;
        if (length > first.length || length > second.length) return false;
        for (int i = 0; i < length; i++) {
            if (first[i] != second[i]) return false;
        }
        return true;
    }

	/**
	 * 获取需要发送给打印机的数据包
	 */
	public final PacketBuffer.ChunkList getBuffer() {
		// Gives null instead of an empty list, so callers can tell that nothing was produced.
		if (buffer == null || buffer.isEmpty())
			return null;
		return buffer;
	}

	@Override public final String toString() {
		if (buffer == null || buffer.isEmpty()) return "Empty Bitmap Package";
		return "Bitmap Buffer Count : " + buffer.countChunks() + ", Total Bytes : " + buffer.getTotalSize();
	}

	/**
	 * Feeds the given number of blank rows, counting them as rows with zero dots in the
	 * statistics. Non-positive counts send nothing.
	 */
	private void feedBlankLines(int feedCount) {
		if (feedCount <= 0) {
			return;
		}

		recordLineStats(0, feedCount);

		sumLines += feedCount;
		switch (printerModel) {
		case 16:
		case 303:
			// Models 16 and 303 feed at most 255 rows per command; a remainder below 255 uses the
			// three-byte raw form.
			while (feedCount >= 255) {
				addCommand(DataPacket.of(new byte[] {}));
				feedCount -= 255;
			}
			if (feedCount > 0) {
				addCommand(DataPacket.of(new byte[] { 0x1B, 0x4A, (byte) feedCount }));
			}
			break;
		default:
			// Command 34 carries the row count minus one, so each full packet feeds 0x3FFF + 1 =
			// 16384 rows. For example, 20000 rows become one full packet plus one packet with
			// 3615, which feeds 3616 rows.
			while (feedCount > 0x3FFF) {
				sendShortCommand((byte) 34, (short) 0x3FFF, true);
				feedCount -= 0x3FFF + 1;
			}
			if (feedCount > 0) {
				if (repeatSupported && feedCount <= 255) {
					addCommand(DataPacket.of(new byte[] { 0x1B, 0x4A, (byte) feedCount }));
				} else {
					sendShortCommand((byte) 34, (short) (feedCount - 1), true);
				}
			}
			break;
		}

		lastRunData = null;
		lastRunLength = 0;
	}

	/**
	 * Sends the current run of count identical rows. It first strips leading zero bytes: index
	 * counts them and bytes is the length that remains. It also counts the row's dots for the
	 * statistics.
	 */
	private void flushRun() {
		if (lineCount <= 0) {
			return;
		}

		byte[] data = runData;
		int count = lineCount;

		// 去掉行首的0，不管是否有这个功能都要做
		int index = 0, sfDots = 0;
		while (index < runLength && data[index] == 0) index++;
		int bytes = runLength - index;
		// 统计sfDots
		for (int i = index; i < runLength; i++) {
			sfDots += Bits.count(data[i]);
		}
		recordLineStats(sfDots, count);

		// 开始真实的发送
		if (repeatEnabled && sumPrints > 0) {
			// 尝试使用代码A B C
			byte[] codeA = null, codeB = null, codeC = null;
			int ia = 0, ib = 0, ic = 0;
			if ((softwareFlags & 0x80) != 0) {
				// 代码A，单字节重复命令
				codeA = new byte[lineBytes + 4];
				if (runLength > 0) {
					boolean ok = true;
					IntValue index_out = new IntValue();
					byte b = data[0];
					int dotCount = 1;
					for (int i = 1; ok && i < runLength; i++) {
						if (data[i] == b) {
							dotCount++;
						} else {
							ok = writeByteRun(codeA, index_out, b, dotCount);
							b = data[i];
							dotCount = 1;
						}
					}
					if (ok && writeByteRun(codeA, index_out, b, dotCount)) ia = index_out.value;
				}
			}
			if ((softwareFlags & 0x10) != 0) {
				// 代码B，位重复命令
				boolean ok = true;
				codeB = new byte[lineBytes + 4];
				int dotCount = 0, mask = 0;
				IntValue index_out = new IntValue();
				for (int i = 0; ok && i < runLength; i++) {
					for (int left = 0x80; ok && left != 0; left >>>= 1) {
						if ((data[i] & left) != 0) {
							if (mask == 0) {
								ok = writeBitRun(codeB, index_out, false, dotCount);
								mask = 1;
								dotCount = 1;
							} else {
								dotCount++;
							}
						} else {
							if (mask != 0) {
								ok = writeBitRun(codeB, index_out, true, dotCount);
								mask = 0;
								dotCount = 1;
							} else {
								dotCount++;
							}
						}
					}
				}
				if (ok && mask != 0) {
					ok = writeBitRun(codeB, index_out, true, dotCount);
				}
				if (ok) ib = index_out.value;
			}
			if ((softwareFlags & 0x40) != 0) {
				// 代码C，与上一行比较的重复指令
				boolean ok = true;
				codeC = new byte[lineBytes + 4];
				byte[] last = lastRunData;
				int lastLength = lastRunLength;
				int dotCount = 0, mask = 0;
				IntValue index_out = new IntValue();
				int bytes1 = Math.min(lastLength, runLength);
				int i = 0;
				for (; ok && i < bytes1; i++) {
					for (int left = 0x80; ok && left != 0; left >>>= 1) {
						if ((data[i] & left) != (last[i] & left)) {
							if (mask == 0) {
								ok = writeBitRun(codeC, index_out, false, dotCount);
								mask = 1;
								dotCount = 1;
							} else {
								dotCount++;
							}
						} else {
							if (mask != 0) {
								ok = writeBitRun(codeC, index_out, true, dotCount);
								mask = 0;
								dotCount = 1;
							} else {
								dotCount++;
							}
						}
					}
				}
				if (ok && lastLength != runLength) {
					// 较长一行的剩余部分
					if (lastLength < runLength) {
						last = data;
						lastLength = runLength;
					}
					for (; ok && i < lastLength; i++) {
						for (int left = 0x80; ok && left != 0; left >>>= 1) {
							if (0 != (last[i] & left)) {
								if (mask == 0) {
									ok = writeBitRun(codeC, index_out, false, dotCount);
									mask = 1;
									dotCount = 1;
								} else {
									dotCount++;
								}
							} else {
								if (mask != 0) {
									ok = writeBitRun(codeC, index_out, true, dotCount);
									mask = 0;
									dotCount = 1;
								} else {
									dotCount++;
								}
							}
						}
					}
				}
				if (ok && mask != 0) {
					ok = writeBitRun(codeC, index_out, true, dotCount);
				}
				if (ok) ic = index_out.value;
			}

			// 计算使用不同代码的命令长度
			int lp = (index >= 192 ? 4 : 3) + (bytes >= 192 ? 2 : 1) + bytes;
			int la;
			if (ia <= 0) {
				la = lineBytes + 100;
			} else {
				la = ia + (ia >= 192 ? 4 : 3);
			}
			int lb;
			if (ib <= 0) {
				lb = lineBytes + 100;
			} else {
				lb = (ib * 5 + (8 - 1)) / 8 + (ib >= 192 ? 4 : 3);
			}
			int lc;
			if (ic <= 0) {
				lc = lineBytes + 100;
			} else {
				lc = (ic * 5 + (8 - 1)) / 8 + (ic >= 192 ? 4 : 3);
			}

			// 发送打印命令
			if (la < lp && la <= lb && la <= lc) {
				sumCodeALines += count;
				sumCodeASaved += lp - la;

				byte[] code_buf;
				if (ia > 0) {
					code_buf = new byte[ia + 4 + 4];
					code_buf[0] = DataPacket.startCode;
					code_buf[1] = 41;
					int pos = DataPacket.writeLengthInt(code_buf, 2, ia);
					ByteUtils.copyRange(code_buf, pos, codeA, 0, ia);
					addCommand(DataPacket.wrap(code_buf, pos + ia));
				}
			} else if (lb < lp && lb <= lc) {
				sumCodeBLines += count;
				sumCodeBSaved += lp - lb;

				sendRaster((byte) 44, codeB, ib);
			} else if (lc < lp) {
				sumCodeCLines += count;
				sumCodeCSaved += lp - lc;

				sendRaster((byte) 45, codeC, ic);
			} else {
				sumPrints += count;

				// 原始的打印命令
				byte[] head = new byte[bytes + 6];
				head[0] = DataPacket.startCode;
				head[1] = 43;
				int pos = DataPacket.writeLengthInt(head, DataPacket.writeLengthInt(head, 2, index), bytes);
				ByteUtils.copyRange(head, pos, data, index, runLength);
				addCommand(DataPacket.wrap(head, pos + bytes));
			}

			// 根据情况发送重复指令
			repeatLastLine(count - 1);
		} else {
			sumPrints += count;

			switch (printerModel) {
			case 16: {
				byte[] head = new byte[bytes + 6];
				head[0] = DataPacket.startCode;
				head[1] = 43;
				int pos = DataPacket.writeLengthInt(head, DataPacket.writeLengthInt(head, 2, index), bytes);
				ByteUtils.copyRange(head, pos, data, index, runLength);
				addCommand(DataPacket.wrap(head, pos + bytes));
				repeatLastLine(count - 1);
				break;
			}
			case 303: {
				// Model 303 sends the whole row, leading zeros included, with its byte width
				// stored low byte first. The same bytes are appended once for every row in the
				// run.
				byte[] buf = new byte[8 + runLength];
				buf[0] = 0x1D;
				buf[1] = 0x76;
				buf[2] = 0x30;
				buf[3] = 0x00;
				buf[4] = (byte) runLength;
				buf[5] = IntValue.highByte(runLength);
				buf[6] = 0x01;
				buf[7] = 0x00;
				ByteUtils.copyRange(buf, 8, data, 0, runLength);
				for (int i = 0; i < count; i++) {
					addBytes(buf);
				}
				break;
			}
			default: {
				byte[] count_buf = new byte[4];
				// Command 33 carries a repeat count minus one, plus the leading-zero offset. Runs
				// longer than 16384 rows are split into full packets before the remainder is sent.
				int first = DataPacket.writeLength(count_buf, 0, (short) 0x3FFF);
				int length = DataPacket.writeLength(count_buf, first, (short) index);
				for (; count > 0x3FFF; count -= 0x3FFF + 1) {
					addCommand(new DataPacket((byte) 33, count_buf, 0, length, data, index, runLength));
				}
				if (count > 0) {
					length = DataPacket.writeLength(count_buf, DataPacket.writeLength(count_buf, 0, (short) (count - 1)),
							(short) index);
					addCommand(new DataPacket((byte) 33, count_buf, 0, length, data, index, runLength));
				}
				break;
			}
			}
		}

		// The run just sent becomes the reference row for code C in the next flush.
		lastRunData = runData;
		lastRunLength = runLength;
	}

	/**
	 * 写入打印代码A
	 */
	private boolean writeByteRun(byte[] out, IntValue idx, byte b, int count) {
		// Each full block of 63 equal bytes becomes the pair 0xFF, b. Every write first checks
		// that output stays within lineBytes, and false means the row cannot be coded this way.
		for (; count >= 0x3F; count -= 0x3F) {
			if (idx.value + 2 > lineBytes)
				return false;
			out[idx.value++] = (byte) 0xFF;
			out[idx.value++] = b;
		}
		switch (count) {
		case 1:
			// A single byte above 0xC0 is written as 0xC1, b, so it cannot be read as a run
			// marker. Lower bytes are copied as they are.
			if ((b & 0xFF) > 0xC0) {
				if (idx.value + 2 > lineBytes)
					return false;
				out[idx.value++] = (byte) 0xC1;
				out[idx.value++] = b;
				break;
			}
			if (idx.value + 1 > lineBytes)
				return false;
			out[idx.value++] = b;
			break;
		case 2:
			if (idx.value + 2 > lineBytes)
				return false;
			if ((b & 0xFF) > 0xC0) {
				out[idx.value++] = (byte) 0xC2;
				out[idx.value++] = b;
				break;
			}
			out[idx.value++] = b;
			out[idx.value++] = b;
			break;
		default:
			if (count > 0) {
				if (idx.value + 2 > lineBytes)
					return false;
				// Runs of 3 to 62 become (count | 0xC0) followed by the byte. For example, five
				// 0x00 bytes become 0xC5, 0x00.
				out[idx.value++] = (byte) (count | 0xC0);
				out[idx.value++] = b;
			}
			break;
		}
		return true;
	}

	/**
	 * 书写打印代码B C，每个代码占5位
	 */
	private boolean writeBitRun(byte[] out, IntValue idx, boolean b, int count) {
		if (count <= 0) {
			return true;
		}

		// Splits a run greedily into entries of runLengthCodes, largest first. Each piece is
		// written as a 5-bit code: the entry's index, plus 0x10 for a run of set bits. idx counts
		// codes, and offset is the byte holding code idx's first bit.
		int offset = idx.value * 5 / 8;
		int ri = runLengthCodes.length - 1;
		while (count > 0) {
			if (count >= runLengthCodes[ri]) {
				count -= runLengthCodes[ri];
				int value = ri | (b ? (1 << 4) : 0);
				idx.value += 1;
				// Fails once the bits written would exceed lineBytes * 8. The codes are ORed in,
				// so out must start zeroed.
				if (idx.value * 5 > (lineBytes << 3)) {
					return false;
				}
				// The case is the 1-based position of the new code within each 40-bit group. For
				// example, the second code starts at bit 5, so 3 bits go into byte 0 and 2 bits
				// into byte 1.
				switch (idx.value % 8) {
				case 0:
					out[offset++] |= value;
					break;
				case 1:
					out[offset] |= value << 3;
					break;
				case 2:
					out[offset++] |= value >>> 2;
					out[offset] |= (value & 0x03) << 6;
					break;
				case 3:
					out[offset] |= value << 1;
					break;
				case 4:
					out[offset++] |= value >>> 4;
					out[offset] |= (value & 0x0F) << 4;
					break;
				case 5:
					out[offset++] |= value >>> 1;
					out[offset] |= (value & 0x01) << 7;
					break;
				case 6:
					out[offset] |= value << 2;
					break;
				case 7:
					out[offset++] |= value >>> 3;
					out[offset] |= (value & 0x07) << 5;
					break;
				default:
					break;
				}
			} else {
				ri--;
			}
		}
		return true;
	}

	private static final short[] runLengthCodes = {};

    /**
     * 重复打印上一行
     * @param repeatCount 重复的行数
     */
    private void repeatLastLine(int repeatCount) {
        // Repeat packets carry the count minus one. Model 16 allows up to 192 rows per packet and
        // other models 16384, while model 303 is sent no repeat packet.
        if (repeatCount <= 0) return;
        sumRepeats += repeatCount;

        byte[] repeatPacket = new byte[] { DataPacket.startCode, 46, 0, 0 };
        int maxCount = 0x3FFF;
        switch (printerModel) {
            case 16:
                maxCount = 191;
                break;
            case 303:
                return;
            default:
                break;
        }
        while (repeatCount > maxCount) {
            DataPacket.writeLength(repeatPacket, 2, (short) maxCount);
            addCommand(DataPacket.of(repeatPacket));
            repeatCount -= maxCount + 1;
        }
        if (repeatCount > 0) {
            addCommand(DataPacket.wrap(repeatPacket, DataPacket.writeLength(repeatPacket, 2, (short) (repeatCount - 1))));
        }
    }

    /**
     * 发送使用5位代码编码的行命令
     *
     * @param code 命令码
     * @param data 编码后的数据
     * @param len 代码个数
     */
    private void sendRaster(byte code, byte[] data, int len) {
        if (len <= 0) return;

        // The payload is len 5-bit codes rounded up to bytes; for example, 7 codes take 35 bits,
        // which is 5 bytes. The length field holds the code count, not the byte count.
        int bytes = (len * 5 + (8 - 1)) / 8;
        byte[] sendBuf = new byte[bytes + 4 + 4];
        sendBuf[0] = DataPacket.startCode;
        sendBuf[1] = code;
        int index = DataPacket.writeLengthInt(sendBuf, 2, len);
        ByteUtils.copyRange(sendBuf, index, data, 0, bytes);
        addCommand(DataPacket.wrap(sendBuf, index + bytes));
    }

    /**
     * 记录行的点数统计。
     * @param dots 单行点数
     * @param repeatCount 行数
     */
    private void recordLineStats(int dots, int repeatCount) {
        // Records repeatCount rows of dots each. minSfDots ignores blank rows and is only checked
        // when dots does not raise maxSfDots.
        if (maxSfDots < dots)
            maxSfDots = dots;
        else if (dots > 0 && (minSfDots == 0 || minSfDots > dots))
            minSfDots = dots;
        totalDots += dots * repeatCount;

        // When repeatCount covers the whole window, the window is filled with dots and its average
        // equals dots.
        if (repeatCount >= recentLineDots.length) {
            for (int i = 0; i < recentLineDots.length; i++) {
                recentLineDots[i] = dots;
            }
            recentSum = recentLineDots.length * dots;
            if (maxLeDots < dots)
                maxLeDots = dots;
        } else {
            // Otherwise the ring is advanced one slot per row, and the value leaving the window is
            // subtracted from the running sum. For example, three 100-dot rows in an empty 24-slot
            // window give 300 / 24 = 12.
            recentSum += repeatCount * dots;
            for (int i = 0; i < repeatCount; i++) {
                recentSum -= recentLineDots[recentIndex];
                recentLineDots[recentIndex] = dots;
                recentIndex += 1;
                if (recentIndex >= recentLineDots.length) {
                    recentIndex = 0;
                }
            }
            int value = recentSum / recentLineDots.length;
            if (maxLeDots < value)
                maxLeDots = value;
        }
    }

	/**
	 * 将数据包加入缓冲区
	 */
    private void addCommand(DataPacket data) {
        buffer.appendPacket(data);
    }

	/**
	 * 将原始数据加入缓冲区
	 */
    private void addBytes(byte[] data) {
        // Appends the whole array as raw bytes.
        int length = data.length;
        buffer.appendBytes(data, length);
    }

    /**
     * 发送由一个字节参数的带头和尾的数据包
     * @param code
     * @param param
     */
    private void sendByteCommand(byte code, byte param) {
        // Appends a packet with a command code and one byte parameter.
        addCommand(new DataPacket(code, param));
    }

    /**
     * 发送由一个短整数参数带头和尾的数据包
     * @param code
     * @param value
     * @param needEnd
     */
    private void sendShortCommand(byte code, short value, boolean needEnd) {
        // Appends a packet with a command code and a short parameter; needEnd is passed through to
        // DataPacket.
        addCommand(new DataPacket(code, value, needEnd));
    }
}
