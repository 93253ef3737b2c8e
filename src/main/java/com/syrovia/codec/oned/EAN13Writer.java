/*
 * Encodes EAN-13 through zxing. The ISBN subclass keeps that encodeBits and rewrites only the text
 * in prepare, turning a 10-digit ISBN into the 13 digits that are actually encoded.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.common.ByteUtils;

/**
 * EAN-13 码，由 zxing 编码。
 */
public class EAN13Writer extends LinearEncoder {
    public EAN13Writer() {
        super(BarcodeFormat.EAN_13);
    }

    /**
     * Lets the ISBN subclass reuse the EAN-13 encoding under its own tag.
     */
    EAN13Writer(BarcodeFormat format) {
        super(format);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new com.google.zxing.oned.EAN13Writer().encode(contents);
    }

    /**
     * ISBN：以 EAN-13 编码。去掉 '-' 和空格；10 位的 ISBN 去掉其校验位，前加 978 后补 EAN 校验位。
     */
    public static class ISBNWriter extends EAN13Writer {
        public ISBNWriter() {
            super(BarcodeFormat.ISBN);
        }

        @Override
        public ByteUtils prepare(String contents) {
            String digits = contents.replace("-", "").replace(" ", "");
            // Any other length is passed on after dash and space removal only, so a 13-digit ISBN
            // is kept as it is.
            if (digits.length() == 10) {
                digits = "978" + digits.substring(0, 9);
                // E.g. "1-234-56789-0" becomes "1234567890", then "978123456789", and the check
                // digit 7 gives "9781234567897".
                digits += gs1CheckDigit(digits);
            }
            return super.prepare(digits);
        }
    }
}
