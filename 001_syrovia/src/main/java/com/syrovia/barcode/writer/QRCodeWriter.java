/*
 * Encodes text as a QR code scaled to fit a requested size. The constructor settles the
 * error-correction level from the hints. getEncodeHints passes that level, and any QR version
 * hint, on to QRCodeEncoder. encode then enlarges the resulting module matrix by a whole-number
 * factor into a BitMatrix, with a quiet zone of MARGIN modules on each side.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.encoding.EncodeHintType;
import com.syrovia.encoding.common.BitMatrix;
import com.syrovia.encoding.qrcode.correction.ErrorCorrectionLevel;
import com.syrovia.encoding.qrcode.encoder.ByteMatrix;
import com.syrovia.encoding.qrcode.encoder.QRCodeEncoder;
import com.syrovia.encoding.qrcode.encoder.QRCodeResult;

import java.util.Map;

public final class QRCodeWriter extends BaseBarcodeWriter
{

    public QRCodeWriter()
    {
        this(null, null);
    }

    public QRCodeWriter(Map<String, Object> map)
    {
        this(null, map);
    }

    /**
     * The "ERROR_CORRECTION" hint may be an ErrorCorrectionLevel or an Integer ordinal. An Integer
     * outside the ordinal range throws ArrayIndexOutOfBoundsException. Any other type, or no hint
     * at all, leaves the passed level, and a null level becomes L.
     */
    private QRCodeWriter(ErrorCorrectionLevel level, Map<String, Object> map)
    {
        super(map);
        if (map != null)
        {
            Object value = map.get("ERROR_CORRECTION");
            if (value instanceof ErrorCorrectionLevel)
            {
                level = (ErrorCorrectionLevel)value;
            } else
            if (value instanceof Integer)
            {
                level = ErrorCorrectionLevel.values()[((Integer)value).intValue()];
            }
        }
        ErrorCorrectionLevel resolvedLevel = level;
        if (level == null)
        {
            resolvedLevel = ErrorCorrectionLevel.L;
        }
        errorCorrection = resolvedLevel;
    }

    /**
     * Null or empty text is replaced by a single space, so the encoder always receives at least
     * one character.
     */
    @Override
    protected final String sanitizeContents(String s)
    {
        if (TextUtils.isEmpty(s))
        {
            return " ";
        } else
        {
            return s;
        }
    }

    @Override
    protected final Map<EncodeHintType, Object> getEncodeHints(String s)
    {
        Map<EncodeHintType, Object> map = super.getEncodeHints(s);
        map.remove("MARGIN");
        Object version = hints.get("QRCODE_VERSION");
        if (version != null)
        {
            map.put(EncodeHintType.QRCODE_VERSION, version);
        }
        // Put last, so the level chosen in the constructor is the one the encoder uses.
        map.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        return map;
    }

    @Override
    public final EncodeResult encode(String s, int i, int j)
    {
        EncodeRequest request = new EncodeRequest(BarcodeFormat.QR_CODE, sanitizeContents(s));
        String contents = request.contents;
        try
        {
            QRCodeResult code;
            if ((code = QRCodeEncoder.encode(contents, errorCorrection, getEncodeHints(contents))) == null)
            {
                return new EncodeResult(request, 0, 0, 0, 0, null);
            }
            Integer marginValue = (Integer)hints.get("MARGIN");
            int margin = marginValue == null ? 0 : marginValue.intValue();
            ByteMatrix input = code.getMatrix();
            int inputWidth = input.getWidth();
            int inputHeight = input.getHeight();
            int codeWidth = inputWidth + (margin << 1);
            int codeHeight = inputHeight + (margin << 1);
            // The factor is the largest whole number that fits both limits, but never below 1.
            // Example: a 21 by 21 matrix with MARGIN 4 gives 29 by 29. For a 300 by 200 target,
            // min(300/29, 200/29) = min(10, 6) = 6, so the output is 174 by 174 with a 24-pixel
            // border, and module (x, y) is drawn at (24 + 6x, 24 + 6y).
            int scale = Math.max(1, Math.min(i / codeWidth, j / codeHeight));
            int outputWidth = codeWidth * scale;
            int outputHeight = codeHeight * scale;
            int leftPadding = margin * scale;
            int topPadding = margin * scale;
            BitMatrix output = new BitMatrix(outputWidth, outputHeight);
            int inputY = 0;
            int outputY = topPadding;
            while (inputY < inputHeight)
            {
                int inputX = 0;
                int outputX = leftPadding;
                while (inputX < inputWidth)
                {
                    if (input.get(inputX, inputY) == 1)
                    {
                        output.setRegion(outputX, outputY, scale, scale);
                    }
                    inputX++;
                    outputX += scale;
                }
                inputY++;
                outputY += scale;
            }
            // The reported width and height are in modules including the margin, not in output
            // pixels.
            return new EncodeResult(request, 0, 0, codeWidth, codeHeight, output);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return new EncodeResult(request, 0, 0, 0, 0, null);
        }
    }

    private ErrorCorrectionLevel errorCorrection;
}
