/*
 * Encodes contents as a QR code through ZXing's Encoder, with the error-correction level and
 * compact flag fixed at construction from hints. encode normalizes the contents and builds ZXing
 * hints from the base class plus QR version, level and compact flag. It then copies the module
 * matrix into a BitMatrix, one pixel per module, inside the MARGIN quiet zone. Any failure,
 * including a null QRCode, gives a result with no matrix.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.syrovia.common.BooleanHint;
import com.syrovia.common.ByteUtils;
import com.syrovia.codec.BarcodeFormat;

import java.util.Map;

public final class QRCodeWriter extends BarcodeWriter {

	private ErrorCorrectionLevel	errorCorrectionLevel;
	private boolean					encodingSegment;

	public QRCodeWriter() {
		this((ErrorCorrectionLevel) null, null);
	}

	public QRCodeWriter(Map<String, Object> hints) {
		this((ErrorCorrectionLevel) null, hints);
	}

	private QRCodeWriter(ErrorCorrectionLevel errorCorrectionLevel, Map<String, Object> hints) {
		super(hints);

		// The default is "L" for QR code
		if (hints != null) {
			// ERROR_CORRECTION may be an ErrorCorrectionLevel or an Integer index into
			// ErrorCorrectionLevel.values(), ordered L, M, Q, H, so 1 selects M; any other value
			// leaves L.
			Object o = hints.get("ERROR_CORRECTION");
			if (o instanceof ErrorCorrectionLevel)
				errorCorrectionLevel = (ErrorCorrectionLevel) o;
			else if (o instanceof Integer)
				errorCorrectionLevel = ErrorCorrectionLevel.values()[(Integer) o];
		}
		if (errorCorrectionLevel == null)
			errorCorrectionLevel = ErrorCorrectionLevel.L;
		this.errorCorrectionLevel = errorCorrectionLevel;

		BooleanHint encodingSegment = null;
		if (hints != null)
			encodingSegment = BooleanHint.parse(hints.get("ENCODING_SEGMENT"));
		// Compact encoding stays off unless BooleanHint.parse returns a hint whose enabled flag is
		// set.
		this.encodingSegment = (encodingSegment != null ? encodingSegment.enabled : false);
	}

	@Override
	protected final String normalizeContents(String contents) {
		// Empty contents become a single space, so the encoder always receives at least one
		// character.
		if (TextUtils.isEmpty(contents))
			contents = " ";
		return contents;
	}

	@Override
	protected final Map<EncodeHintType, Object> buildHints(String contents) {
		Map<EncodeHintType, Object> newHints = super.buildHints(contents);

		newHints.remove("MARGIN");

		Object obj = this.hints.get("QRCODE_VERSION");
		if (obj != null)
			newHints.put(EncodeHintType.QR_VERSION, obj);

		newHints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
		newHints.put(EncodeHintType.QR_COMPACT, encodingSegment);

		return newHints;
	}

	@Override
	public final EncodeResult encode(String contents, int width, int height) {
		ByteUtils info = new ByteUtils(BarcodeFormat.QR_CODE, normalizeContents(contents));

		String c = info.name;
		BitMatrix result = null;
		try {
			QRCode code = Encoder.encode(c, errorCorrectionLevel, buildHints(c));
			if (code == null) {
				return new EncodeResult(info, 0, 0, 0, 0, null);
			}
			// Here the MARGIN hint must be an Integer; any other type throws ClassCastException,
			// which the catch turns into an empty result.
			Integer marginHint = (Integer) hints.get("MARGIN");
			int margin = marginHint != null ? marginHint.intValue() : 0;
			ByteMatrix input = code.getMatrix();
			int inputWidth  = input.getWidth();
			int inputHeight = input.getHeight();
			// The margin is added on both sides: a 21 by 21 code with margin 2 becomes a 25 by 25
			// matrix whose modules start at (2, 2).
			int marginX2 = (margin << 1);
			int codeWidth  = inputWidth + marginX2;
			int codeHeight = inputHeight + marginX2;
			// No target size is requested, so each module takes one pixel
			int multiple    = Math.max(1, 0 / codeHeight);
			int codeMultipleWidth  = codeWidth * multiple;
			int codeMultipleHeight = codeHeight * multiple;
			int leftMultiplePadding = (margin * multiple);
			int topMultiplePadding = (margin * multiple);

			BitMatrix output = new BitMatrix(codeMultipleWidth, codeMultipleHeight);

			for (int inputY = 0, outputY = topMultiplePadding; inputY < inputHeight; inputY++, outputY += multiple) {
				// Write the contents of this row of the bytematrix
				for (int inputX = 0, outputX = leftMultiplePadding; inputX < inputWidth; inputX++, outputX += multiple) {
					if (input.get(inputX, inputY) == 1) {
						output.setRegion(outputX, outputY, multiple, multiple);
					}
				}
			}
			result = output;
			// The reported size includes the margin and equals the matrix size, since multiple is
			// 1.
			return new EncodeResult(info, 0, 0, codeWidth, codeHeight, result);
		} catch (Exception e) {
			e.printStackTrace();
			return new EncodeResult(info, 0, 0, 0, 0, null);
		}
	}
}
