package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;

/**
 * EAN_8 码，由 zxing 编码。
 */
public class EAN8Writer extends LinearEncoder {
    /**
     * Encodes EAN_8 by passing the text to zxing's EAN8Writer, creating a new writer for each
     * call.
     */
    public EAN8Writer() {
        super(BarcodeFormat.EAN_8);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new com.google.zxing.oned.EAN8Writer().encode(contents);
    }
}
