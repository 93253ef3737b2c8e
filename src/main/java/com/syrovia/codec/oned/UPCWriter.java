/*
 * Only groups the UPC-E writer, which passes its text to zxing's UPCEWriter and carries the UPC_E
 * tag.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;

/**
 * UPC 码。
 */
public final class UPCWriter {
    /** UPC-E 码，由 zxing 编码。 */
    public static class UPCEWriter extends LinearEncoder {
        /**
         * The tag that prepare attaches to the text is UPC_E.
         */
        public UPCEWriter() {
            super(BarcodeFormat.UPC_E);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return new com.google.zxing.oned.UPCEWriter().encode(contents);
        }
    }
}
