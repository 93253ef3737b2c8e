/*
 * Turns an Android Bitmap into a list of printer packets held in a DataBuffer.ChunkList. print
 * reads margins and optional settings from a Bundle and writes setup packets, including a
 * placeholder for dot limits. It then hands the image to encodeBitmap, which rotates and
 * thresholds it row by row and drives a Line/Print state machine: blank rows build up into feed
 * commands through feedLines, and runs of identical rows are held and emitted by flushPrint in a
 * plain, run-length or difference-coded form. recordDots gathers dot statistics along the way, and
 * print writes them back into the placeholder before closing the buffer that getBuffer returns.
 */
package com.syrovia.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.syrovia.barcode.writer.BaseBarcodeWriter;
import com.syrovia.common.BitCounts;
import com.syrovia.common.HexUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.RotationSpec;
import com.syrovia.data.DataBuffer;
import com.syrovia.data.DataPacket;

/**
 * Holds mutable per-print state; each print call replaces buffer and resets the counters and state
 * fields it uses, so the output of an earlier call is dropped.
 */
public final class BitmapPackage {
    /**
     * 日志输出对象。
     */
    private static Logger LOG = Logger.getLogger("Bluetooth.BitmapPackage");
    /**
     * Read once from a resource flag with default true; it is one of three conditions the
     * constructor requires before compressEnabled is set.
     */
    private static boolean featureEnabled = BaseBarcodeWriter.getBoolean(R.string.DzPrinter_support_super_bitmap, true);
    /**
     * Sixteen run lengths, so an index fits in four bits; appendRun adds 16 for set-bit runs,
     * giving 5-bit codes. Runs are split greedily from the largest entry, e.g. a run of 130
     * becomes 120 (index 15) plus 10 (index 9).
     */
    private static byte[] RUN_LENGTHS = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 24, 36, 48,
            120};
    /**
     * Output of the current print; created fresh at the start of print and filled only through
     * sendPacket.
     */
    private DataBuffer.ChunkList buffer;
    /**
     * Offset in the head chunk where the dot-limit packet starts, so print can copy the final
     * packet over the placeholder.
     */
    private int bufferIndex;
    /**
     * Bytes per row; starts as the printer width rounded up to whole bytes, and encodeBitmap
     * narrows it to the image width when the image is smaller. It also sizes the compressed
     * buffers and sets the code limit in appendRun.
     */
    private int lineBytes;
    private int softwareFlags;
    private int printerDPI;
    private int printerWidth;
    /**
     * None outside a print, Line while blank rows are being counted, Print while pendingLine holds
     * a row not yet sent.
     */
    private PrintState state;
    /**
     * In Line state, the number of blank rows (top margin included) waiting to be fed; in Print
     * state, how many times pendingLine repeats.
     */
    private int lineCount;
    /**
     * Last row sent by flushPrint, used as the reference for difference coding; feedLines clears
     * it so a row after blank space is never compared with one before it.
     */
    private byte[] prevLine;
    private int prevCount;
    /**
     * Row awaiting output and its byte length up to its last non-zero byte; bytes after
     * pendingCount are zero.
     */
    private byte[] pendingLine;
    private int pendingCount;
    /**
     * True only when featureEnabled, rleEnabled and the hardware bit passed as cutterSupported are
     * all set; otherwise flushPrint sends every row in the plain form.
     */
    private boolean compressEnabled;
    /**
     * Also decides whether feeds of up to 255 rows use the three-byte raw packet in feedLines.
     */
    private boolean rleEnabled;
    private RotationSpec direction;
    /**
     * A pixel is black when its gray level is at or below this value; print accepts 1 to 254 and
     * otherwise uses 192.
     */
    private int threshold;
    /**
     * Ring buffer of per-row dot counts covering about 3 mm of paper; windowSum is the sum of its
     * entries and windowPos the next slot to overwrite.
     */
    private int[] dotHistory;
    private int windowSum;
    private int windowPos;
    /**
     * Largest dot count of any single row sent.
     */
    private int maxSfDots;
    /**
     * Largest average dot count over the 3 mm window.
     */
    private int maxLEDots;
    /**
     * Smallest non-zero row dot count; zero means no printed row has been seen yet.
     */
    private int minSfDots;
    private int totalDots;
    private int reserved;
    /**
     * Margins in printer dots, set by print; negative or absent settings become 0.
     */
    private int rightMarginDots;
    private int topMarginDots;
    private int bottomMarginDots;
    /**
     * Row totals per output form; flushPrint adds the full repeat count to the form it chose, so
     * their sum is every row of the job, margins included. sumPrints also forces the first printed
     * run into the plain form.
     */
    private int sumLines;
    private int sumPrints;
    private int sumRleXs;
    private int sumRleDs;
    /**
     * Rows sent as repeat packets; these rows are already contained in sumRleXs, sumRleDs or
     * sumPrints.
     */
    private int sumRepeats;
    /**
     * Bytes estimated as saved by each coded form compared with the plain form; only logged.
     */
    private int rleXSaved;
    private int rleDSaved;

    private BitmapPackage(int DPI, int printerWidth, boolean cutterSupported, int softwareFlags) {
        this.lineBytes = 48;
        this.rleEnabled = DataPacket.isStandardMarkers();
        this.compressEnabled = featureEnabled && this.rleEnabled;
        this.direction = RotationSpec.Normal;
        this.threshold = 192;
        this.maxSfDots = 0;
        this.maxLEDots = 0;
        this.minSfDots = 0;
        this.totalDots = 0;
        this.reserved = 0;
        this.rightMarginDots = 0;
        this.topMarginDots = 0;
        this.bottomMarginDots = 0;
        this.sumLines = 0;
        this.sumPrints = 0;
        this.sumRleXs = 0;
        this.sumRleDs = 0;
        this.sumRepeats = 0;
        this.rleXSaved = 0;
        this.rleDSaved = 0;
        this.softwareFlags = softwareFlags;
        this.printerDPI = DPI;
        this.printerWidth = printerWidth;
        // Rounds up to whole bytes: 384 dots give 48 bytes, 385 give 49.
        this.lineBytes = (this.printerWidth + 7) / 8;
        // Without the hardware bit, compression is off regardless of the feature and marker
        // settings.
        if (!cutterSupported) {
            this.compressEnabled = false;
        }

        this.state = PrintState.None;
    }

    public BitmapPackage(IDzPrinter2.PrinterParam param) {
        // Bit 16 of hardwareFlags is what reaches the constructor as cutterSupported and gates
        // compression.
        this(param.printerDPI, param.printerWidth, (param.hardwareFlags & 16) != 0, param.softwareFlags);
    }

    /**
     * Builds a fresh buffer for one bitmap and returns false when encodeBitmap fails, leaving the
     * setup packets already written in the buffer. Settings absent from config are not sent at
     * all.
     */
    public final boolean print(Bitmap bitmap, Bundle config) {
        if (config == null) {
            config = new Bundle();
        }

        LOG.info("Start BitmapPackage");
        if (LOG.isDebugEnabled()) {
            LOG.debug(config.toString());
            LOG.debug((new StringBuilder()).append("PrinterDPI   : ").append(this.printerDPI).toString());
            LOG.debug((new StringBuilder()).append("PrinterWidth : ").append(this.printerWidth).toString());
        }

        this.buffer = new DataBuffer.ChunkList();
        // Each margin prefers the 0.01 mm key and converts it as value/100 mm times DPI/25.4 dots
        // per mm, e.g. 500 at 203 DPI gives 5 × 7.99 ≈ 39.96, rounded to 40 dots; the pixel key is
        // used unchanged, and a missing value ends as 0.
        int index = config.getInt("RIGHT_MARGIN_01MM", -1);
        if (index < 0) {
            index = config.getInt("RIGHT_MARGIN_PX", -1);
        } else {
            index = Math.round(((float)index / 100.0F) * ((float)this.printerDPI / 25.4F));
        }

        this.rightMarginDots = Math.max(0, index);
        index = config.getInt("TOP_MARGIN_01MM", -1);
        if (index < 0) {
            index = config.getInt("TOP_MARGIN_PX", -1);
        } else {
            index = Math.round(((float)index / 100.0F) * ((float)this.printerDPI / 25.4F));
        }

        this.topMarginDots = Math.max(0, index);
        index = config.getInt("BOTTOM_MARGIN_01MM", -1);
        if (index < 0) {
            index = config.getInt("BOTTOM_MARGIN_PX", -1);
        } else {
            index = Math.round(((float)index / 100.0F) * ((float)this.printerDPI / 25.4F));
        }

        this.bottomMarginDots = Math.max(0, index);
        // Starting in Line state with the top margin already counted lets it merge with blank rows
        // at the top of the image into one feed.
        this.state = PrintState.Line;
        this.lineCount = this.topMarginDots;
        this.prevLine = null;
        this.pendingLine = null;
        this.prevCount = 0;
        this.pendingCount = 0;
        // Window length is 3 mm in dots, rounded: 203 DPI gives 23.98 + 0.5, truncated to 24
        // entries.
        this.dotHistory = new int[(int)(this.printerDPI * 3 / 25.4D + 0.5D)];
        this.windowSum = 0;
        this.windowPos = 0;
        this.maxSfDots = 0;
        this.maxLEDots = 0;
        this.minSfDots = 0;
        this.totalDots = 0;
        this.sumLines = 0;
        this.sumPrints = 0;
        this.sumRleXs = 0;
        this.sumRleDs = 0;
        this.sumRepeats = 0;
        this.rleXSaved = 0;
        this.rleDSaved = 0;
        this.sendWordCommand((byte)32, (short)0, false);
        // Remember where the dot limit packet starts so it can be patched after encoding
        this.bufferIndex = this.buffer.getHead().getPosition();
        // Placeholder using the same base value as the final limits; print overwrites it once
        // maxSfDots and maxLEDots are known.
        byte[] limits = new byte[4];
        DataPacket.writeCompact(limits, 0, (short)16384);
        DataPacket.writeCompact(limits, 2, (short)16384);
        this.sendPacket(new DataPacket((byte)37, limits));
        // Optional one-byte settings are sent only for values from 0 to 254; -1 means the key is
        // absent.
        index = config.getInt("PRINT_DENSITY", -1);
        if (index >= 0 && index < 255) {
            this.sendCommand((byte)67, (byte)index);
        }

        index = config.getInt("PRINT_SPEED", -1);
        if (index >= 0 && index < 255) {
            this.sendCommand((byte)68, (byte)index);
        }

        index = config.getInt("GAP_TYPE", -1);
        if (index >= 0 && index < 255) {
            this.sendCommand((byte)66, (byte)index);
        }

        // Gap length is sent in 0.01 mm; a pixel value is converted with integer division, e.g. 24
        // px at 203 DPI gives 60960 / 203 = 300.
        index = config.getInt("GAP_LENGTH_01MM", -1);
        if (index < 0) {
            index = config.getInt("GAP_LENGTH_PX", -1);
            if (index >= 0) {
                index = index * 2540 / this.printerDPI;
            }
        }

        if (index >= 0) {
            // Values above 16383 use a three-byte form, capped at 4194303 (22 bits), whose top
            // byte carries bits 16 and up ORed with 0xC0: 20000 (0x4E20) becomes 0xC0, 0x4E, 0x20.
            if (index > 16383) {
                byte[] gapLength = new byte[]{(byte)((byte)((index = Math.min(index, 4194303)) >>> 16 | 192)), (byte)((byte)(index >>> 8)), (byte)((byte)index)};
                this.sendPacket(new DataPacket((byte)69, gapLength));
            } else {
                this.sendWordCommand((byte)69, (short)index, true);
            }
        }

        index = config.getInt("MOTOR_MODE", -1);
        if (index >= 0 && index < 255) {
            this.sendCommand((byte)71, (byte)index);
        }

        index = config.getInt("PRINT_DIRECTION", -1);
        // Negative or absent values keep the default orientation.
        if (index >= 0) {
            this.direction = RotationSpec.fromValue(index);
        } else {
            this.direction = RotationSpec.Normal;
        }

        LOG.debug((new StringBuilder()).append("Direction    : ").append(this.direction.toString()).toString());
        index = config.getInt("IMAGE_THRESHOLD", -1);
        if (index > 0 && index < 255) {
            this.threshold = index;
        } else {
            this.threshold = 192;
        }

        LOG.debug((new StringBuilder()).append("Threshold    : ").append(this.threshold).toString());
        // After the last row the state decides the tail: in Line state the trailing blank rows and
        // bottom margin go out as one feed, in Print state the held row is flushed first and the
        // margin fed on its own.
        if (!this.encodeBitmap(bitmap)) {
            return false;
        } else {
            switch (this.state) {
            case Line:
                this.feedLines(this.lineCount + this.bottomMarginDots);
                break;
            case Print:
                this.flushPrint();
                this.feedLines(this.bottomMarginDots);
                break;
            default:
                return false;
            }

            this.state = PrintState.None;
            // Rebuilds the limits packet from the measured maxima and copies its encoded bytes
            // into the head chunk at bufferIndex, over the placeholder.
            byte[] dotLimits = new byte[4];
            DataPacket.writeCompact(dotLimits, 0, (short)(16384 + this.maxSfDots));
            DataPacket.writeCompact(dotLimits, 2, (short)(16384 + this.maxLEDots));
            dotLimits = (new DataPacket((byte)37, dotLimits)).encode();
            DataBuffer.BufferChunk chunk = this.buffer.getHead();
            HexUtils.copyBytes(chunk.data, this.bufferIndex, dotLimits);
            this.sendPacket(new DataPacket((byte)40));
            // Total rows of the job, margins included; sumRepeats is left out because those rows
            // are already in the other sums.
            int lineCount = this.sumLines + this.sumPrints + this.sumRleXs + this.sumRleDs;
            if (LOG.isDebugEnabled()) {
                LOG.debug((new StringBuilder()).append("Line  Bytes  : ").append(this.lineBytes).toString());
                LOG.debug((new StringBuilder()).append("Image Lines  : ").append(lineCount).toString());
                LOG.debug((new StringBuilder()).append("Buffer Count : ").append(this.buffer.countChunks()).toString());
                LOG.debug((new StringBuilder()).append(" MaxSfDots   : ").append(this.maxSfDots).toString());
                LOG.debug((new StringBuilder()).append(" MaxLEDots   : ").append(this.maxLEDots).toString());
                LOG.debug((new StringBuilder()).append(" MinSfDots   : ").append(this.minSfDots).toString());
                LOG.debug((new StringBuilder()).append(" TotalDots   : ").append(this.totalDots).toString());
                LOG.debug(" =============");
                LOG.debug((new StringBuilder()).append(" SumLines    : ").append(this.sumLines).toString());
                LOG.debug((new StringBuilder()).append(" SumPrints   : ").append(this.sumPrints).toString());
                if (this.rleEnabled) {
                    LOG.debug((new StringBuilder()).append(" SumRLEXs    : ").append(this.sumRleXs).toString());
                    LOG.debug((new StringBuilder()).append(" SumRLEDs    : ").append(this.sumRleDs).toString());
                    LOG.debug((new StringBuilder()).append(" SumRepeats  : ").append(this.sumRepeats).toString());
                    LOG.debug(" =============");
                    LOG.debug((new StringBuilder()).append(" RLEXSaved   : ").append(this.rleXSaved).toString());
                    LOG.debug((new StringBuilder()).append(" RLEDSaved   : ").append(this.rleDSaved).toString());
                }
            }

            LOG.info((new StringBuilder()).append(" Total Bytes : ").append(this.buffer.countBytes()).toString());
            index = lineCount * this.lineBytes;
            LOG.info((new StringBuilder()).append(" Image Bytes : ").append(index).toString());
            // Ratio of buffered bytes to an uncompressed image of lineBytes per row; with zero
            // rows the double division gives a non-finite value rather than an exception.
            LOG.info(String.format("    Percent  : %.2f%%", new Object[]{this.buffer.countBytes() * 100.0D / (double)index}));
            LOG.info("End   BitmapPackage");
            return true;
        }
    }

    /**
     * Rotates and converts the bitmap, writes width and height commands, then thresholds each row
     * into a packed bit row and feeds it through the Line/Print state machine. Returns false only
     * for a null input or a failed conversion.
     */
    private boolean encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        } else {
            Bitmap rotated = BaseBarcodeWriter.rotateBitmap(bitmap, this.direction);
            Bitmap converted = BaseBarcodeWriter.convertBitmapConfig(rotated, Bitmap.Config.ARGB_8888);
            // Recycles the rotated copy only when it is an intermediate object, neither the
            // caller's bitmap nor the one still needed for reading pixels.
            if (rotated != null && rotated != bitmap && rotated != converted) {
                rotated.recycle();
            }

            if (converted == null) {
                return false;
            } else {
                // The width command counts the right margin in its byte width but never exceeds
                // the printer's byte width.
                int widthBytes = (converted.getWidth() + this.rightMarginDots + 7) / 8;
                if (widthBytes > (this.printerWidth + 7) / 8) {
                    widthBytes = (this.printerWidth + 7) / 8;
                }

                int imageBytes = (converted.getWidth() + 7) / 8;
                int height = converted.getHeight();
                int width;
                // Wider images are cut to the printer's line width. Narrower ones shrink lineBytes
                // to the image's byte width for this print.
                this.lineBytes = (this.printerWidth + 7) / 8;
                if (imageBytes > this.lineBytes) {
                    width = this.lineBytes << 3;
                } else {
                    this.lineBytes = imageBytes;
                    width = converted.getWidth();
                }
                this.sendWordCommand((byte)39, (short)widthBytes, true);
                // The height sent covers the top and bottom margins as well as the image rows.
                this.sendWordCommand((byte)38, (short)(height + this.topMarginDots + this.bottomMarginDots), true);
                // When the image is wider than the printer, width is cut to lineBytes × 8 and used
                // as the stride, so only the leftmost columns are read.
                int[] pixels = new int[width * height];
                converted.getPixels(pixels, 0, width, 0, 0, width, height);
                if (converted != bitmap) {
                    converted.recycle();
                }

                for(int y = 0; y < height; ++y) {
                    byte[] row = new byte[this.lineBytes];

                    for(int x = 0; x < width; ++x) {
                        int color = pixels[y * width + x];
                        int gray;
                        if (Color.alpha(color) == 0) {
                            gray = 255;
                        } else {
                            // Weighted sum in 16.16 fixed point; the weights add to 65536 (about
                            // 0.30, 0.59, 0.11), so white stays 255. Fully transparent pixels
                            // count as white.
                            gray = Color.red(color) * 19661 + Color.green(color) * 38666 + Color.blue(color) * 7209 >> 16 & 255;
                        }

                        if (gray <= this.threshold) {
                            // Pixels pack MSB first: x = 10 sets bit 0x20 of byte 1.
                            row[x / 8] = (byte)(row[x / 8] | 128 >>> x % 8);
                        }
                    }

                    if (this.state != PrintState.None) {
                        // Finds the last non-zero byte; -1 means the row is blank.
                        int rowLen = Math.min(row.length, this.lineBytes) - 1;

                        while(rowLen >= 0 && row[rowLen] == 0) {
                            --rowLen;
                        }

                        // A blank row either extends the blank count or ends the held row, which
                        // is flushed before counting restarts at 1 for this row.
                        if (rowLen < 0) {
                            switch (this.state) {
                            case Line:
                                ++this.lineCount;
                                break;
                            case Print:
                                this.flushPrint();
                                this.pendingLine = null;
                                this.pendingCount = 0;
                                this.lineCount = 1;
                                this.state = PrintState.Line;
                                break;
                            default:
                                break;
                            }
                        } else {
                            // rowLen becomes the byte length up to the last set byte. In Line
                            // state the blank rows so far are fed, then the row becomes
                            // pendingLine below.
                            rowLen++;
                            switch (this.state) {
                            case Line:
                                this.feedLines(this.lineCount);
                                break;
                            case Print:
                                // Identical consecutive lines are only counted
                                if (this.pendingCount == rowLen && rowLen > 0 && rowLen <= this.pendingLine.length && rowLen <= row.length) {
                                    int pos;
                                    for (pos = 0; pos < rowLen && this.pendingLine[pos] == row[pos]; ++pos) {
                                    }

                                    if (pos >= rowLen) {
                                        ++this.lineCount;
                                        continue;
                                    }
                                }

                                this.flushPrint();
                                break;
                            default:
                                continue;
                            }

                            // Reached from Line state or after a mismatch flush: the new row is
                            // held with a count of 1.
                            this.pendingLine = row;
                            this.pendingCount = rowLen;
                            this.lineCount = 1;
                            this.state = PrintState.Print;
                        }
                    }
                }

                return true;
            }
        }
    }

    /**
     * Returns null until a print has put at least one packet in the buffer.
     */
    public final DataBuffer.ChunkList getBuffer() {
        return this.buffer != null && !this.buffer.isEmpty() ? this.buffer : null;
    }

    @Override
    public final String toString() {
        return this.buffer != null && !this.buffer.isEmpty() ? (new StringBuilder()).append("Bitmap Buffer Count : ").append(this.buffer.countChunks()).append(", Total Bytes : ").append(this.buffer.countBytes()).toString() : "Empty Bitmap Package";
    }

    /**
     * Feeds blank rows, recording them as zero-dot rows so they pull the moving average down.
     */
    private void feedLines(int lineCount) {
        if (lineCount > 0) {
            this.recordDots(0, lineCount);
            this.sumLines += lineCount;

            // Word payloads carry count minus one, so 16383 stands for 16384 rows: 20000 rows
            // become one full packet and a remainder of 3616.
            while(lineCount > 16383) {
                this.sendWordCommand((byte)34, (short)16383, true);
                lineCount -= 16384;
            }

            if (lineCount > 0) {
                // When rleEnabled, remainders up to 255 use a raw three-byte packet carrying the
                // count itself; otherwise the word form carries count minus one.
                if (this.rleEnabled && lineCount <= 255) {
                    byte[] packet = new byte[]{(byte)27, (byte)74, (byte)((byte)lineCount)};
                    this.sendPacket(DataPacket.wrap(packet));
                } else {
                    this.sendWordCommand((byte)34, (short)(lineCount - 1), true);
                }
            }

            this.prevLine = null;
            this.prevCount = 0;
        }
    }

    /**
     * Emits pendingLine lineCount times and records its dots. Leading zero bytes are skipped
     * through startPos, and spanLen is the byte length from the first to the last non-zero byte.
     */
    private void flushPrint() {
        if (this.lineCount > 0) {
            byte[] line = this.pendingLine;
            int count = this.lineCount;
            int startPos = 0;
            int dots = 0;

            for(; startPos < this.pendingCount && line[startPos] == 0; ++startPos) {
            }

            int spanLen = this.pendingCount - startPos;

            for(int i = startPos; i < this.pendingCount; ++i) {
                dots += BitCounts.bitCount(line[i]);
            }

            this.recordDots(dots, count);
            // Plain form: tag 33 with a header of count minus one and startPos, followed by the
            // line bytes from startPos; used when compression is off and for the first printed run
            // of every job.
            if (!this.compressEnabled || this.sumPrints <= 0) {
                this.sumPrints += count;
                byte[] header = new byte[4];
                int offset = DataPacket.writeCompact(header, 0, (short)16383);
                int headerLen = DataPacket.writeCompact(header, offset, (short)startPos);
                // Each full packet covers 16384 rows with the header built above; the header is
                // rebuilt for the remainder.
                for (; count > 16383; count -= 16384) {
                    this.sendPacket(new DataPacket((byte)33, header, 0, headerLen, line, startPos, this.pendingCount));
                }

                if (count > 0) {
                    headerLen = DataPacket.writeCompact(header, DataPacket.writeCompact(header, 0, (short)(count - 1)), (short)startPos);
                    this.sendPacket(new DataPacket((byte)33, header, 0, headerLen, line, startPos, this.pendingCount));
                }
            } else {
                // Both buffers start zeroed because appendRun only ORs codes in.
                byte[] rleXData = new byte[this.lineBytes + 4];
                byte[] rleDData = new byte[this.lineBytes + 4];
                int rleXCount = 0;
                int rleDCount = 0;
                // Bit 0x10 of softwareFlags enables coding the row as alternating runs of clear
                // and set bits from byte 0, MSB first. A clear run is written when a set bit
                // starts and a set run when a clear bit or the row end follows; trailing clear
                // bits are not coded. For 0x0F, four clear then four set bits give codes 3 and 19.
                if ((this.softwareFlags & 0x10) != 0) {
                    // Run-length encode the line itself
                    if (this.pendingCount > 0) {
                        IntValue counter = new IntValue();
                        int run = 0;
                        int pos = 0;
                        boolean marked = false;
                        int bitMask = 128;
                        while (true) {
                            if ((line[pos] & bitMask) != 0) {
                                if (!marked) {
                                    if (!this.appendRun(rleXData, counter, false, run)) {
                                        break;
                                    }
                                    marked = true;
                                    run = 1;
                                } else {
                                    run++;
                                }
                            } else if (marked) {
                                if (!this.appendRun(rleXData, counter, true, run)) {
                                    break;
                                }
                                marked = false;
                                run = 1;
                            } else {
                                run++;
                            }

                            if (bitMask == 1) {
                                if (++pos < this.pendingCount) {
                                    bitMask = 128;
                                    continue;
                                }
                                // A failed append anywhere leaves rleXCount at 0, which rules this
                                // form out below.
                                rleXCount = marked && !this.appendRun(rleXData, counter, true, run) ? 0 : counter.value;
                                break;
                            }
                            bitMask >>>= 1;
                        }
                    }
                }

                // Bit 0x40 enables the same run coding over the bits where this row differs from
                // prevLine; with no previous row every set bit counts as a difference.
                if ((this.softwareFlags & 0x40) != 0) {
                    // Run-length encode the difference to the previously printed line
                    byte[] other = this.prevLine;
                    int otherLen = this.prevCount;
                    IntValue counter = new IntValue();
                    int run = 0;
                    int pos = 0;
                    boolean changed = false;
                    int bitMask = 128;
                    encode: {
                        int minLen = Math.min(otherLen, this.pendingCount);
                        if (minLen > 0) {
                            while (true) {
                                if ((line[pos] & bitMask) != (other[pos] & bitMask)) {
                                    if (!changed) {
                                        if (!this.appendRun(rleDData, counter, false, run)) {
                                            break encode;
                                        }
                                        changed = true;
                                        run = 1;
                                    } else {
                                        run++;
                                    }
                                } else if (changed) {
                                    if (!this.appendRun(rleDData, counter, true, run)) {
                                        break encode;
                                    }
                                    changed = false;
                                    run = 1;
                                } else {
                                    run++;
                                }

                                if (bitMask == 1) {
                                    if (++pos < minLen) {
                                        bitMask = 128;
                                        continue;
                                    }
                                    break;
                                }
                                bitMask >>>= 1;
                            }
                        }

                        // Past the shorter length the other row is treated as zero, so the longer
                        // row's set bits are the differences; pos already points at the first byte
                        // past the common part.
                        if (otherLen != this.pendingCount) {
                            // The longer line's remaining set bits differ from the shorter one
                            if (otherLen < this.pendingCount) {
                                other = line;
                                otherLen = this.pendingCount;
                            }

                            int tailMask = 128;
                            while (true) {
                                if ((other[pos] & tailMask) != 0) {
                                    if (!changed) {
                                        if (!this.appendRun(rleDData, counter, false, run)) {
                                            break encode;
                                        }
                                        changed = true;
                                        run = 1;
                                    } else {
                                        run++;
                                    }
                                } else if (changed) {
                                    if (!this.appendRun(rleDData, counter, true, run)) {
                                        break encode;
                                    }
                                    changed = false;
                                    run = 1;
                                } else {
                                    run++;
                                }

                                if (tailMask == 1) {
                                    if (++pos < otherLen) {
                                        tailMask = 128;
                                        continue;
                                    }
                                    break;
                                }
                                tailMask >>>= 1;
                            }
                        }

                        // As with the row form, trailing unchanged bits are not coded and any
                        // failed append gives 0.
                        rleDCount = changed && !this.appendRun(rleDData, counter, true, run) ? 0 : counter.value;
                    }
                }

                // Estimated sizes pick the form. Plain: 3 or 4 bytes of header with startPos, 1 or
                // 2 for spanLen, then the span; startPos 2 and spanLen 40 give 44. Coded: five
                // bits per code rounded up plus 3 or 4 bytes, so 10 codes give 7 + 3 = 10. A form
                // with no codes is priced above any plain row.
                int printSize = (startPos >= 192 ? 4 : 3) + (spanLen >= 192 ? 2 : 1) + spanLen;
                int rleXSize;
                if (rleXCount > 0) {
                    rleXSize = (rleXCount * 5 + 8 - 1) / 8 + (rleXCount >= 192 ? 4 : 3);
                } else {
                    rleXSize = this.lineBytes + 100;
                }

                int rleDSize;
                if (rleDCount > 0) {
                    rleDSize = (rleDCount * 5 + 8 - 1) / 8 + (rleDCount >= 192 ? 4 : 3);
                } else {
                    rleDSize = this.lineBytes + 100;
                }

                // A coded form wins only when strictly smaller than plain; a tie between the two
                // coded forms goes to the row form.
                if (rleXSize < printSize && rleXSize <= rleDSize) {
                    this.sumRleXs += count;
                    this.rleXSaved += printSize - rleXSize;
                    this.sendBitLine((byte)44, rleXData, rleXCount);
                } else if (rleDSize < printSize) {
                    this.sumRleDs += count;
                    this.rleDSaved += printSize - rleDSize;
                    this.sendBitLine((byte)45, rleDData, rleDCount);
                } else {
                    this.sumPrints += count;
                    byte[] packet = new byte[spanLen + 6];
                    packet[0] = DataPacket.sendStart;
                    packet[1] = 43;
                    int bufLen = DataPacket.writeLength(packet, DataPacket.writeLength(packet, 2, startPos), spanLen);
                    HexUtils.copyBytes(packet, bufLen, line, startPos, this.pendingCount);
                    this.sendPacket(DataPacket.wrapPrefix(packet, bufLen + spanLen));
                }

                // In the compressed path the row is sent once and the rest of count goes out as
                // repeat packets carrying repeats minus one, split at 16384.
                int repeats = count - 1;
                if (repeats > 0) {
                    this.sumRepeats += repeats;
                    byte[] repeatPacket = new byte[4];
                    repeatPacket[0] = DataPacket.sendStart;
                    repeatPacket[1] = 46;

                    for (; repeats > 16383; repeats -= 16384) {
                        DataPacket.writeCompact(repeatPacket, 2, (short)16383);
                        this.sendPacket(DataPacket.wrap(repeatPacket));
                    }

                    if (repeats > 0) {
                        this.sendPacket(DataPacket.wrapPrefix(repeatPacket, DataPacket.writeCompact(repeatPacket, 2, (short)(repeats - 1))));
                    }
                }
            }

            // Whatever form was used, this row becomes the reference for the next difference
            // coding.
            this.prevLine = this.pendingLine;
            this.prevCount = this.pendingCount;
        }

    }

    /**
     * bitCount is the number of 5-bit codes; the packet holds the start byte, the tag, a length
     * field for the code count and the packed codes, sized with room for the length field.
     */
    private void sendBitLine(byte prefixBits, byte[] payload, int bitCount) {
        if (bitCount > 0) {
            int byteCount = (bitCount * 5 + 8 - 1) / 8;
            byte[] packet = new byte[byteCount + 4 + 4];
            packet[0] = DataPacket.sendStart;
            packet[1] = prefixBits;
            int offset = DataPacket.writeLength(packet, 2, bitCount);
            HexUtils.copyBytes(packet, offset, payload, 0, byteCount);
            offset += byteCount;
            this.sendPacket(DataPacket.wrapPrefix(packet, offset));
        }

    }

    /**
     * Appends a run as 5-bit codes; returns false when the codes no longer fit into one line.
     */
    private boolean appendRun(byte[] packet, IntValue counter, boolean marked, int runLength) {
        // A zero run writes nothing, which happens when a row or difference starts at its first
        // bit.
        if (runLength <= 0) {
            return true;
        } else {
            // bytePos is the byte holding the start of the next code and is advanced locally as
            // codes cross byte boundaries, so it stays in step with counter.
            int bytePos = counter.value * 5 / 8;
            int index = RUN_LENGTHS.length - 1;

            while (runLength > 0) {
                if (runLength >= RUN_LENGTHS[index]) {
                    runLength -= RUN_LENGTHS[index];
                    int code = index | (marked ? 16 : 0);
                    ++counter.value;
                    // Codes must fit in lineBytes × 8 bits: 48 bytes allow 76 codes (380 bits),
                    // and the 77th fails.
                    if (counter.value * 5 > this.lineBytes << 3) {
                        return false;
                    }

                    // The counter after increment gives the code's place in a cycle of eight codes
                    // that fills exactly five bytes, MSB first. Codes 3 then 19: 3 << 3 makes byte
                    // 0 0x18, then 19 >>> 2 makes it 0x1C and (19 & 3) << 6 puts 0xC0 in byte 1.
                    switch (counter.value % 8) {
                    case 0:
                        packet[bytePos++] |= code;
                        continue;
                    case 1:
                        packet[bytePos] |= code << 3;
                        continue;
                    case 2:
                        packet[bytePos++] |= code >>> 2;
                        packet[bytePos] |= (code & 3) << 6;
                        continue;
                    case 3:
                        packet[bytePos] |= code << 1;
                        continue;
                    case 4:
                        packet[bytePos++] |= code >>> 4;
                        packet[bytePos] |= (code & 15) << 4;
                        continue;
                    case 5:
                        packet[bytePos++] |= code >>> 1;
                        packet[bytePos] |= (code & 1) << 7;
                        continue;
                    case 6:
                        packet[bytePos] |= code << 2;
                        continue;
                    case 7:
                        packet[bytePos++] |= code >>> 3;
                        packet[bytePos] |= (code & 7) << 5;
                        continue;
                    default:
                        continue;
                    }
                }

                --index;
            }

            return true;
        }
    }

    /**
     * rowSize is the dot count of one row repeated lines times. Updates the single-row extremes,
     * the total and the moving window whose average feeds maxLEDots.
     */
    private void recordDots(int rowSize, int lines) {
        if (this.maxSfDots < rowSize) {
            this.maxSfDots = rowSize;
        }

        if (rowSize > 0 && (this.minSfDots == 0 || this.minSfDots > rowSize)) {
            this.minSfDots = rowSize;
        }

        this.totalDots += rowSize * lines;
        int i;
        // A run at least as long as the window fills it entirely, so the average equals rowSize
        // without walking the ring.
        if (lines >= this.dotHistory.length) {
            for(i = 0; i < this.dotHistory.length; ++i) {
                this.dotHistory[i] = rowSize;
            }

            this.windowSum = this.dotHistory.length * rowSize;
            if (this.maxLEDots < rowSize) {
                this.maxLEDots = rowSize;
            }
        } else {
            this.windowSum += lines * rowSize;

            for(i = 0; i < lines; ++i) {
                this.windowSum -= this.dotHistory[this.windowPos];
                this.dotHistory[this.windowPos] = rowSize;
                ++this.windowPos;
                if (this.windowPos >= this.dotHistory.length) {
                    this.windowPos = 0;
                }
            }

            // Integer average of the window: with 24 entries all zero, 12 rows of 100 dots give
            // 1200 / 24 = 50.
            rowSize = this.windowSum / this.dotHistory.length;
            if (this.maxLEDots < rowSize) {
                this.maxLEDots = rowSize;
            }
        }

    }

    /**
     * Requires buffer to exist, which print sets up before any packet is sent.
     */
    private void sendPacket(DataPacket packet) {
        this.buffer.appendPacket(packet);
    }

    private void sendCommand(byte tag, byte payload) {
        this.sendPacket(new DataPacket(tag, payload));
    }

    private void sendWordCommand(byte tag, short payload, boolean signExtend) {
        this.sendPacket(new DataPacket(tag, payload, signExtend));
    }

    /**
     * States of the row state machine in encodeBitmap, held in state.
     */
    public enum PrintState {
        None,
        Line,
        Print
    }
}
