/*
 * Encodes text as a one-row linear barcode. The constructor fixes the symbology once, taking it
 * from the argument, then the "FORMAT" hint, then Code 128. Each encode call maps that format
 * through a lazily built ordinal table to a case number and builds the matching one-dimensional
 * writer. That writer prepares the request and produces a boolean module array, which is copied
 * into a width-by-1 BitMatrix. Encoding failures fall back to Code 128 and then to an empty result
 * rather than propagating.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.encoding.common.BitMatrix;
import com.syrovia.encoding.oned.Code128Writer;
import com.syrovia.encoding.oned.Code39Writer;
import com.syrovia.encoding.oned.CodabarWriter;
import com.syrovia.encoding.oned.EAN13Writer;
import com.syrovia.encoding.oned.EAN8Writer;
import com.syrovia.encoding.oned.ITFWriter;
import com.syrovia.encoding.oned.OneDimensionalWriter;
import com.syrovia.encoding.oned.UPCAWriter;
import com.syrovia.encoding.oned.Code39Writer.Code93Writer;
import com.syrovia.encoding.oned.Code39Writer.ECode39Writer;
import com.syrovia.encoding.oned.EAN13Writer.ISBNWriter;
import com.syrovia.encoding.oned.ITFWriter.ChinaPostWriter;
import com.syrovia.encoding.oned.ITFWriter.ITF14Writer;
import com.syrovia.encoding.oned.ITFWriter.Industrial25Writer;
import com.syrovia.encoding.oned.ITFWriter.Matrix25Writer;
import com.syrovia.encoding.oned.UPCEANWriter.UPCEWriter;

import java.util.Map;

public final class MultiFormatWriter extends BaseBarcodeWriter
{

    public MultiFormatWriter()
    {
        this(null, null);
    }

    /**
     * Format priority is the explicit argument, then the "FORMAT" entry of map, then CODE_128, so
     * format is never null afterwards. A "FORMAT" value that is not a BarcodeFormat makes the cast
     * throw ClassCastException.
     */
    public MultiFormatWriter(BarcodeFormat requestedFormat, Map<String, Object> map)
    {
        super(map);
        BarcodeFormat resolvedFormat = requestedFormat;
        if (requestedFormat == null)
        {
            resolvedFormat = requestedFormat;
            if (map != null)
            {
                resolvedFormat = (BarcodeFormat)map.get("FORMAT");
            }
        }
        requestedFormat = resolvedFormat;
        if (resolvedFormat == null)
        {
            requestedFormat = BarcodeFormat.CODE_128;
        }
        format = requestedFormat;
    }

    private OneDimensionalWriter createEncoder()
    {
        // The table turns the enum's ordinal into a fixed case number, so the chosen writer does
        // not depend on the order of BarcodeFormat constants. Case numbers with no branch here (1,
        // 5, 6, 10 to 14, 17) and formats left at 0 in the table fall through to Code 128. For
        // example, QR_CODE maps to 12 and is therefore written as Code 128 by this class.
        switch (getFormatIndexMap()[format.ordinal()])
        {
        default:
            break;

        case 3:
            return new Code39Writer();

        case 4:
            return new Code93Writer();

        case 2:
            return new CodabarWriter();

        case 7:
            return new EAN8Writer();

        case 8:
            return new EAN13Writer();

        case 9:
            return new ITFWriter();

        case 15:
            return new UPCAWriter();

        case 16:
            return new UPCEWriter();

        case 18:
            return new ISBNWriter();

        case 19:
            return new ECode39Writer();

        case 20:
            return new ITF14Writer();

        case 21:
            return new ChinaPostWriter();

        case 22:
            return new Matrix25Writer();

        case 23:
            return new Industrial25Writer();
        }
        return new Code128Writer();
    }

    /**
     * Builds the ordinal-to-case table once and keeps it in formatIndexMap for later calls. Every
     * slot starts at 0. Each assignment sits in its own try, so a constant missing from
     * BarcodeFormat at run time raises NoSuchFieldError only for that entry: its slot stays 0 and
     * the remaining entries are still filled.
     */
    private static int[] getFormatIndexMap()
    {
        if (formatIndexMap != null)
        {
            return formatIndexMap;
        }
        int indexMap[] = new int[BarcodeFormat.values().length];
        try
        {
            indexMap[BarcodeFormat.AZTEC.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.CHINA_POST.ordinal()] = 21;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.CODABAR.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.CODE_128.ordinal()] = 5;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.CODE_39.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.CODE_93.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.DATA_MATRIX.ordinal()] = 6;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.EAN_13.ordinal()] = 8;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.EAN_8.ordinal()] = 7;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.ECODE_39.ordinal()] = 19;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.INDUSTRIAL_25.ordinal()] = 23;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.ISBN.ordinal()] = 18;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.ITF.ordinal()] = 9;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.ITF_14.ordinal()] = 20;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.MATRIX_25.ordinal()] = 22;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.MAXICODE.ordinal()] = 10;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.PDF_417.ordinal()] = 11;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.QR_CODE.ordinal()] = 12;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.RSS_14.ordinal()] = 13;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.RSS_EXPANDED.ordinal()] = 14;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.UPC_A.ordinal()] = 15;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.UPC_E.ordinal()] = 16;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            indexMap[BarcodeFormat.UPC_EAN_EXTENSION.ordinal()] = 17;
        }
        catch (NoSuchFieldError ignored) { }
        formatIndexMap = indexMap;
        return indexMap;
    }

    /**
     * Null and empty input both become the empty string, so the encoders always receive a non-null
     * String.
     */
    @Override
    protected final String sanitizeContents(String s)
    {
        if (TextUtils.isEmpty(s))
        {
            return "";
        } else
        {
            return s;
        }
    }

    /**
     * The encoder's createRequest builds the request, and its contents, not the raw argument, are
     * what get encoded. Any Throwable from the chosen writer triggers one retry with Code128Writer
     * on the same contents. If that also fails, bits stays null and a zero-size result with no
     * matrix is returned.
     */
    @Override
    public final EncodeResult encode(String s, int i, int j)
    {
        EncodeRequest request;
        String contents = (request = createEncoder().createRequest(sanitizeContents(s))).contents;
        boolean bits[] = null;
        try
        {
            bits = createEncoder().encode(contents);
        }
        catch (Throwable throwable)
        {
            try
            {
                bits = (new Code128Writer()).encode(contents);
            }
            catch (Throwable throwable1)
            {
                throwable1.printStackTrace();
            }
        }
        if (bits == null)
        {
            return new EncodeResult(request, 0, 0, 0, 0, null);
        }
        try
        {
            int length = bits.length;
            // The matrix holds one column per module and a single row; index and x advance
            // together. For bits {true, false, true} the loop sets x = 0 and x = 2, giving a 3 by
            // 1 matrix and a result of width 3, height 1.
            BitMatrix matrix = new BitMatrix(length, 1);
            int index = 0;
            int x = 0;
            while (index < length)
            {
                if (bits[index])
                {
                    matrix.setRegion(x, 0, 1, 1);
                }
                index++;
                x++;
            }
            return new EncodeResult(request, 0, 0, length, 1, matrix);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return new EncodeResult(request, 0, 0, 0, 0, null);
        }
    }

    /**
     * Set once by the constructor and never null.
     */
    private BarcodeFormat format;
    /**
     * Ordinal-to-case cache shared by all instances; null until getFormatIndexMap first runs.
     */
    private static int formatIndexMap[] = null;

}
