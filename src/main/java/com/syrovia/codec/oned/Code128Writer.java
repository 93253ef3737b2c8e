/*
 * Encodes CODE_128 by passing the text to zxing's Code128Writer, creating a new writer for each
 * call.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;

/**
 * CODE_128 码，由 zxing 编码。
 */
public class Code128Writer extends LinearEncoder {
    public Code128Writer() {
        super(BarcodeFormat.CODE_128);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new com.google.zxing.oned.Code128Writer().encode(contents);
    }
}
