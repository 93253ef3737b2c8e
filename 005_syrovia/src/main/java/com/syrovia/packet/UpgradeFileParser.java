/*
 * Reads an upgrade script line by line from an app asset and collects its data blocks into
 * UpgradeEntry chains. Lines starting with '*' set file-wide values. Lines starting with '!' set
 * attributes of the current entry, creating one if none is open. Lines starting with ':' hold hex
 * data, which is stored as frames and added to two running checksums. A blank line, a '#' line or
 * the end of input closes the entry and compares the sums with its ContentCRC values. After
 * reading, every entry is checked against flash address and file-header rules, and the outcome is
 * reported as a ParseResult.
 */
package com.syrovia.packet;

import android.content.Context;
import android.text.TextUtils;

import com.syrovia.common.AppContext;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/* 升级文件解析实现类 */
@SuppressWarnings("WeakerAccess")
public final class UpgradeFileParser {
    static final class UpgradeFormatException extends Exception { }

    /**
     * One shared instance is thrown for every format error and turned into InvalidFile by
     * parseReader.
     */
    @SuppressWarnings("ThrowableInstanceNeverThrown")
    private static UpgradeFormatException formatException = new UpgradeFormatException();

    /**
     * Any value that IntValue.parse cannot read becomes a format error, which aborts the whole
     * parse.
     */
    private static int toInt(Object val) throws UpgradeFormatException {
        IntValue v = IntValue.parse(val);
        if (v == null) throw formatException;
        return v.value;
    }

    /**
     * Empty input gives an empty array, and odd lengths are rejected. Each pair of characters is
     * parsed as base 16, e.g. "1FA0" gives 0x1F, 0xA0; a bad digit also ends in the format error.
     */
    private static byte[] hexToBytes(String hex) throws UpgradeFormatException {
        if (TextUtils.isEmpty(hex)) return new byte[0];
        if ((hex.length() & 1) != 0) throw formatException; // 长度必须是偶数

        try {
            byte[] result = new byte[hex.length() / 2];
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
            }
            return result;
        } catch (Exception ignored) { }

        throw formatException;
    }

    /* 解析结果 */
    public enum ParseResult {
        Success,
        ParamError,
        Exception,
        InvalidFile,
        CrcError,
    }

    private String deviceSeries;
    public int hardware;
    private String software;

    /* 每个升级任务实体 */
    public static final class UpgradeEntry extends PacketBuffer.BufferChain {
        /**
         * Bit set built from PostAction lines: 1 RomUpgrade, 2 RebootDevice, 4 SaveManuParam, 8
         * SaveUserParam.
         */
        int postAction;
        int flashBase;
        int romOffset;
        /**
         * Expected values of the two running sums that parseReader computes over this entry's data
         * lines.
         */
        int contentCrc1;
        int contentCrc2;
    }

    /**
     * Filled in file order and never cleared, so parsing twice with one parser adds to the same
     * list.
     */
    public final ArrayList<UpgradeEntry> entries = new ArrayList<>();

    /**
     * Decodes the stream with the platform default charset.
     */
    private ParseResult parseStream(InputStream stream) {
        if (stream == null) return ParseResult.ParamError;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(stream));
        } catch (Exception ex) {
            return ParseResult.Exception;
        }

        return parseReader(br);
    }

    private ParseResult parseReader(BufferedReader br) {
        if (br == null) return ParseResult.ParamError;

        try {
            // Every data line is stored as this header byte, the decoded bytes and 0x88. The
            // header is read once, when parsing starts.
            final byte[] prefix = new byte[]{Packet.frameHeader};
            final byte[] postfix = new byte[]{-0x78};

            UpgradeEntry entry = null;
            StringUtils key = new StringUtils();
            StringUtils value = new StringUtils();

            // Running sums for the entry being built; they are reset whenever a '!' line opens a
            // new entry.
            IntValue contentCrc1 = new IntValue();
            IntValue contentCrc2 = new IntValue();

            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();

                // A blank line ends the open entry once its sums match the declared ContentCRC
                // values; otherwise it just separates lines.
                if (line.isEmpty()) {
                    if (entry != null) {
                        if (entry.contentCrc1 != contentCrc1.value || entry.contentCrc2 != contentCrc2.value) {
                            throw formatException;
                        }
                        entry = null;
                    }

                    continue;
                }


                switch (line.charAt(0)) {
                    case '*':
                        if (!StringUtils.splitKeyValue(line.substring(1), key, value)) {
                            return ParseResult.InvalidFile;
                        }

                        if (key.text.equalsIgnoreCase("DeviceSeries")) {
                            deviceSeries = value.text;
                        } else if (key.text.equalsIgnoreCase("Software")) {
                            software = value.text;
                        } else if (key.text.equalsIgnoreCase("Hardware")) {
                            hardware = toInt(value);
                        } else if (key.text.equalsIgnoreCase("UpgradeVer")) {
                            // UpgradeVer and UpgradeCRC are not stored; they only have to parse as
                            // integers.
                            toInt(value);
                        } else if (key.text.equalsIgnoreCase("UpgradeCRC")) {
                            toInt(value);
                        }
                        break;

                    case '!':
                        if (!StringUtils.splitKeyValue(line.substring(1), key, value)) {
                            return ParseResult.InvalidFile;
                        }

                        // The first '!' line after an entry is closed starts the next entry.
                        if (entry == null) {
                            entry = new UpgradeEntry();
                            this.entries.add(entry);
                            contentCrc1.value = 0;
                            contentCrc2.value = 0;
                        }

                        if (key.text.equalsIgnoreCase("PostAction")) {
                            // "None" clears any flags set earlier; the other names add their bit,
                            // and unknown names are ignored.
                            if (value.text.equalsIgnoreCase("None")) {
                                entry.postAction = 0;
                            } else if (value.text.equalsIgnoreCase("RomUpgrade")) {
                                entry.postAction |= 1;
                            } else if (value.text.equalsIgnoreCase("RebootDevice")) {
                                entry.postAction |= 2;
                            } else if (value.text.equalsIgnoreCase("SaveManuParam")) {
                                entry.postAction |= 4;
                            } else if (value.text.equalsIgnoreCase("SaveUserParam")) {
                                entry.postAction |= 8;
                            }
                        } else if (key.text.equalsIgnoreCase("FlashBase")) {
                            entry.flashBase = toInt(value);
                        } else if (key.text.equalsIgnoreCase("FlashLen")) {
                            // FlashLen, CheckSum1 and CheckSum2 are not stored; they only have to
                            // be valid integers.
                            toInt(value);
                        } else if (key.text.equalsIgnoreCase("CheckSum1")) {
                            toInt(value);
                        } else if (key.text.equalsIgnoreCase("CheckSum2")) {
                            toInt(value);
                        } else if (key.text.equalsIgnoreCase("RomOffset")) {
                            entry.romOffset = toInt(value);
                        } else if (key.text.equalsIgnoreCase("ContentCRC1")) {
                            entry.contentCrc1 = toInt(value);
                        } else if (key.text.equalsIgnoreCase("ContentCRC2")) {
                            entry.contentCrc2 = toInt(value);
                        }

                        break;

                    case ':':
                        // Data is allowed only after a '!' line has opened an entry.
                        if (entry == null) {
                            return ParseResult.InvalidFile;
                        }

                        // 至少包含冒号和两个字节
                        if (line.length() < 5) {
                            // Five characters is the minimum: the colon plus four hex digits, i.e.
                            // two bytes. An odd total length leaves an even number of hex digits.
                            return ParseResult.InvalidFile;
                        }

                        // 字符长度必须是奇数
                        if ((line.length() & 1) != 1) {
                            return ParseResult.InvalidFile;
                        }

                        byte[] bytes = hexToBytes(line.substring(1));
                        // writeParts puts header, data and trailer into one chunk together.
                        entry.writeParts(prefix, bytes, postfix);

                        IntValue crc1 = contentCrc1;
                        IntValue crc2 = contentCrc2;
                        for (int i = 0; i < bytes.length; i++) {
                            int v = bytes[i] & 0xff;

                            // The index i restarts at 0 on each line. crc1 XORs each byte into
                            // lane i % 4 of an int, and crc2 adds byte × (i % 256 + 1); e.g. bytes
                            // 0x01 0x02 give crc1 0x0201 and crc2 1 + 4 = 5.
                            crc1.value ^= v << ((i & 3) << 3);
                            crc2.value += ((i & 0xff) + 1) * v;
                        }

                        break;

                    case '#':
                        // Closes the entry with the same sum check as a blank line.
                        if (entry != null) {
                            if (entry.contentCrc1 != contentCrc1.value || entry.contentCrc2 != contentCrc2.value) {
                                throw formatException;
                            }
                            entry = null;
                        }
                        break;

                    default:
                        // Any other leading character makes the whole file invalid.
                        return ParseResult.InvalidFile;
                }
            }

            // An entry still open at the end of input must also match its sums.
            if (entry != null) {
                if (entry.contentCrc1 != contentCrc1.value || entry.contentCrc2 != contentCrc2.value) {
                    throw formatException;
                }
            }

            final int count = this.entries.size();
            if (count <= 0) return ParseResult.InvalidFile;

            for (int i = 0; i < count; i++) {
                entry = this.entries.get(i);
                // Entries flagged RomUpgrade need both DeviceSeries and Software from the '*'
                // lines.
                if ((entry.postAction & 1) != 0) {
                    if (TextUtils.isEmpty(this.deviceSeries) || TextUtils.isEmpty(this.software)) {
                        return ParseResult.InvalidFile;
                    }
                }

                // An entry made only of '!' lines, with no data, is rejected.
                if (entry.totalSize() <= 0) {
                    return ParseResult.InvalidFile;
                }

                // An entry with a positive RomOffset must have FlashBase 0x4100. Otherwise
                // FlashBase must be a multiple of 0x1000, i.e. its low 12 bits must be zero.
                if (entry.romOffset > 0) {
                    if (entry.flashBase != 0x4100) {
                        return ParseResult.InvalidFile;
                    }
                } else if ((entry.flashBase & 0xFFF) != 0) {
                    return ParseResult.InvalidFile;
                }

            }

        } catch (UpgradeFormatException ignored) {
            // Format errors map to InvalidFile; any other exception, such as an I/O failure, maps
            // to Exception.
            return ParseResult.InvalidFile;
        } catch (Exception ex) {
            return ParseResult.Exception;
        }

        return ParseResult.Success;
    }

    /**
     * Opens the named asset through AppContext, and try-with-resources closes it after parsing.
     */
    public final ParseResult parseAsset(Context context, String assertName) {
        if (TextUtils.isEmpty(assertName)) {
            return ParseResult.ParamError;
        }

        try (InputStream stream = AppContext.getContext().getAssets().open(assertName)) {
            return parseStream(stream);
        } catch (Exception ex) {
            return ParseResult.Exception;
        }
    }
}
