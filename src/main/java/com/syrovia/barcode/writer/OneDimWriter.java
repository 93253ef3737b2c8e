/*
 * Encodes contents as a one-row linear barcode. The format comes from the constructor, else the
 * FORMAT hint, else Code 128, and picks a LinearEncoder whose prepare step yields the text that
 * becomes bars. Each true bar becomes one set pixel in a BitMatrix of height 1, and encode does
 * not consult its width and height arguments.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.google.zxing.common.BitMatrix;
import com.syrovia.common.ByteUtils;
import com.syrovia.codec.BarcodeFormat;
import com.syrovia.codec.oned.CodabarWriter;
import com.syrovia.codec.oned.Code128Writer;
import com.syrovia.codec.oned.Code39Writer;
import com.syrovia.codec.oned.EAN13Writer;
import com.syrovia.codec.oned.EAN8Writer;
import com.syrovia.codec.oned.ITFWriter;
import com.syrovia.codec.oned.LinearEncoder;
import com.syrovia.codec.oned.UPCAWriter;
import com.syrovia.codec.oned.UPCWriter;

import java.util.Map;

public final class OneDimWriter extends BarcodeWriter {

	/**
	 * Never null after construction; createEncoder maps any format without its own case to
	 * Code128Writer.
	 */
	private BarcodeFormat format;

	public OneDimWriter() {
		this(null, null);
	}

	public OneDimWriter(BarcodeFormat format, Map<String, Object> hints) {
		super(hints);
		if (format == null && hints != null)
			format = (BarcodeFormat) hints.get("FORMAT");
		this.format = (format != null ? format : BarcodeFormat.CODE_128);
	}

	private LinearEncoder createEncoder() {
		switch (format) {
		case CODE_39:
			return new Code39Writer();
		case ITF:
			return new ITFWriter();
		case EAN_13:
			return new EAN13Writer();
		case EAN_8:
			return new EAN8Writer();
		case UPC_A:
			return new UPCAWriter();
		case UPC_E:
			return new UPCWriter.UPCEWriter();
		case ISBN:
			return new EAN13Writer.ISBNWriter();
		case CODABAR:
			return new CodabarWriter();
		case CODE_93:
			return new Code39Writer.Code93Writer();
		case ECODE_39:
			return new Code39Writer.Extended39Writer();
		case ITF_14:
			return new ITFWriter.ITF14Writer();
		case CHINA_POST:
			return new ITFWriter.ChinaPostWriter();
		case MATRIX_25:
			return new ITFWriter.Matrix25Writer();
		case INDUSTRIAL_25:
			return new ITFWriter.Industrial25Writer();
		case CODE_128:
		default:
			return new Code128Writer();
		}
	}

	@Override
	protected final String normalizeContents(String contents) {
		if (TextUtils.isEmpty(contents))
			contents = "";
		return contents;
	}

	@Override
	public final EncodeResult encode(String contents, int width, int height) {
		LinearEncoder encoder = createEncoder();
		// prepare runs on this encoder, but encodeBits runs on a second instance from
		// createEncoder, so no instance state set by prepare reaches the encoding step.
		ByteUtils info = encoder.prepare(normalizeContents(contents));

		String c = info.name;
		boolean[] tmp = null;
		try {
			tmp = createEncoder().encodeBits(c);
		} catch (Throwable exp) {
			// Fall back to Code 128 when the selected format cannot encode the contents
			try {
				tmp = new Code128Writer().encodeBits(c);
			} catch (Throwable exp2) {
				exp2.printStackTrace();
			}
		}
		// Null only when both the selected encoder and the Code 128 fallback threw; the result
		// then has no matrix and zero size.
		if (tmp == null)
			return new EncodeResult(info, 0, 0, 0, 0, null);

		try {
			int inputWidth = tmp.length;
			BitMatrix output = new BitMatrix(inputWidth, 1);

			// i and j advance together, so bar i lands at column i; for example, bits {true,
			// false, true} set columns 0 and 2 of a 3 by 1 matrix.
			for (int i = 0, j = 0; i < inputWidth; i++, j++) {
				if (tmp[i]) {
					output.setRegion(j, 0, 1, 1);
				}
			}
			return new EncodeResult(info, 0, 0, inputWidth, 1, output);
		} catch (Exception e) {
			e.printStackTrace();
			return new EncodeResult(info, 0, 0, 0, 0, null);
		}
	}

}
