/*
 * Code 39 and Code 93 pass their text to the matching zxing writers. The full-ASCII variant
 * inherits the Code 39 encodeBits unchanged and differs only in the ECODE_39 tag that prepare
 * attaches.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;

/**
 * Code 39 码，由 zxing 编码（zxing 对基本字符集以外的字符自动使用全 ASCII 方式）。
 */
public class Code39Writer extends LinearEncoder {
    public Code39Writer() {
        super(BarcodeFormat.CODE_39);
    }

    /**
     * Package-private so a subclass can keep this encoding under a different format tag.
     */
    Code39Writer(BarcodeFormat format) {
        super(format);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new com.google.zxing.oned.Code39Writer().encode(contents);
    }

    /** 全 ASCII 的 Code 39。 */
    public static class Extended39Writer extends Code39Writer {
        public Extended39Writer() {
            super(BarcodeFormat.ECODE_39);
        }
    }

    /** Code 93 码，由 zxing 编码。 */
    public static class Code93Writer extends LinearEncoder {
        public Code93Writer() {
            super(BarcodeFormat.CODE_93);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return new com.google.zxing.oned.Code93Writer().encode(contents);
        }
    }
}
