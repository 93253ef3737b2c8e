/*
 * Writes the 2 of 5 family. ITF and ITF-14 use zxing's interleaved writer, and ITF-14 only adds a
 * check digit in prepare. Matrix 2 of 5, China Post and Industrial 2 of 5 build their modules with
 * encode2of5 from the shared DIGITS table, each with its own start and stop width strings. Each
 * string has one character per element.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.common.ByteUtils;

/**
 * 交叉 25 码（ITF），由 zxing 编码；以及同属 2/5 码族的 ITF-14、中国邮政码、矩阵 25 码和工业 25 码。
 */
public class ITFWriter extends LinearEncoder {
    /** 数字 0-9 的 5 个单元，W 为宽单元。 */
    private static final String[] DIGITS = {
            "NNWWN", "WNNNW", "NWNNW", "WWNNN", "NNWNW", "WNWNN", "NWWNN", "NNNWW", "WNNWN", "NWNWN"};

    public ITFWriter() {
        super(BarcodeFormat.ITF);
    }

    /**
     * Lets the subclasses reuse this class under their own format tags.
     */
    ITFWriter(BarcodeFormat format) {
        super(format);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new com.google.zxing.oned.ITFWriter().encode(contents);
    }

    /**
     * 2/5 码的模块序列（true 为条）。start、stop 是起始符和终止符各单元的模块数，条空交替、先条；
     * 每个数字 5 个单元，窄为 1 个模块、宽为 3 个；barsOnly 时数字只用条表示，条后都是窄空。
     */
    static boolean[] encode2of5(String contents, String start, String stop, boolean barsOnly) {
        // Empty text or any non-digit throws IllegalArgumentException, which also keeps the DIGITS
        // index below in the range 0 to 9.
        if (contents.isEmpty() || !contents.matches("[0-9]+")) {
            throw new IllegalArgumentException("Only digits can be encoded: " + contents);
        }
        StringBuilder widths = new StringBuilder(start);
        for (int i = 0; i < contents.length(); i++) {
            String digit = DIGITS[contents.charAt(i) - '0'];
            for (int e = 0; e < 5; e++) {
                // Wide elements take 3 modules and narrow ones 1.
                widths.append(digit.charAt(e) == 'W' ? '3' : '1');
                if (barsOnly) {
                    // Here each digit takes 10 elements, a bar then a space five times, so the
                    // next digit again starts on a bar.
                    widths.append('1'); // in Industrial 2 of 5 every space is narrow
                }
            }
            if (!barsOnly) {
                // Five digit elements plus this gap make 6, an even count, so each digit starts on
                // a bar; every start string here also has an even length.
                widths.append('1'); // the gap between two characters
            }
        }
        widths.append(stop);
        int total = 0;
        // Sums the widths to size the array, e.g. Matrix 2 of 5 for "0": start 9 + digit 1+1+3+3+1
        // = 9 + gap 1 + stop 8 = 27 modules.
        for (int i = 0; i < widths.length(); i++) total += widths.charAt(i) - '0';
        boolean[] modules = new boolean[total];
        int at = 0;
        for (int i = 0; i < widths.length(); i++) {
            int w = widths.charAt(i) - '0';
            // Even element indexes are bars and odd ones spaces, so the widths string must begin
            // with a bar.
            for (int m = 0; m < w; m++) modules[at++] = (i & 1) == 0;
        }
        return modules;
    }

    /** ITF-14：13 位数字后补 GS1 校验位，以交叉 25 码编码。 */
    public static class ITF14Writer extends ITFWriter {
        public ITF14Writer() {
            super(BarcodeFormat.ITF_14);
        }

        @Override
        public ByteUtils prepare(String contents) {
            // Only 13-digit text gets a check digit, e.g. "1234567890123" becomes
            // "12345678901231"; other lengths are passed on unchanged.
            return super.prepare(contents.length() == 13 ? contents + gs1CheckDigit(contents) : contents);
        }
    }

    /** 矩阵 25 码：每个数字 3 条 2 空。 */
    public static class Matrix25Writer extends ITFWriter {
        public Matrix25Writer() {
            super(BarcodeFormat.MATRIX_25);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return encode2of5(contents, "411111", "41111", false);
        }
    }

    /** 中国邮政码：与矩阵 25 码同样的数字单元，起始符和终止符不同。 */
    public static class ChinaPostWriter extends ITFWriter {
        public ChinaPostWriter() {
            super(BarcodeFormat.CHINA_POST);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return encode2of5(contents, "1111", "311", false);
        }
    }

    /** 工业 25 码：数字全部由条表示，空都是窄的。 */
    public static class Industrial25Writer extends ITFWriter {
        public Industrial25Writer() {
            super(BarcodeFormat.INDUSTRIAL_25);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return encode2of5(contents, "313111", "31113", true);
        }
    }
}
