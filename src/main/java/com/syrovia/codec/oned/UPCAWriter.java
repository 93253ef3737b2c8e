/*
 * Encodes UPC-A by passing the text, with a leading zero added, to zxing's EAN-13 writer.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;

/**
 * UPC-A 码：即首位为 0 的 EAN-13 码，由 zxing 编码。
 */
public class UPCAWriter extends LinearEncoder {
    public UPCAWriter() {
        super(BarcodeFormat.UPC_A);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        // A 12-digit UPC-A becomes 13 digits, the form the EAN-13 writer takes.
        return new com.google.zxing.oned.EAN13Writer().encode("0" + contents);
    }
}
