/*
 * Encodes CODABAR by passing the text to zxing's CodaBarWriter, creating a new writer for each
 * call.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;

/**
 * CODABAR 码，由 zxing 编码。
 */
public class CodabarWriter extends LinearEncoder {
    public CodabarWriter() {
        super(BarcodeFormat.CODABAR);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new com.google.zxing.oned.CodaBarWriter().encode(contents);
    }
}
