/*
 * Tags the kind of barcode each LinearEncoder writes; prepare passes the tag into ByteUtils along
 * with the text.
 */
package com.syrovia.codec;

import com.syrovia.core.ContextObject;

/**
 * 条码格式：zxing 的格式，另加 zxing 没有的几种一维码。
 */
public enum BarcodeFormat implements ContextObject {
    CODABAR, CODE_39, CODE_93, CODE_128, EAN_8, EAN_13, ITF, UPC_A, UPC_E, QR_CODE,
    ISBN, ECODE_39, ITF_14, CHINA_POST, MATRIX_25, INDUSTRIAL_25
}
