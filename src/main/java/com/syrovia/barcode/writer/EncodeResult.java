/*
 * Carries an encoder's output BitMatrix; of the constructor's arguments, only the matrix is
 * stored.
 */
package com.syrovia.barcode.writer;

import com.google.zxing.common.BitMatrix;
import com.syrovia.common.ByteUtils;

public final class EncodeResult {
	public final BitMatrix matrix;

	public EncodeResult(ByteUtils info, int left, int top, int width, int height, BitMatrix matrix) {
		this.matrix = matrix;
	}
}
