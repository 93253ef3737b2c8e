/*
 * Tests the printer packet format from end to end: building and parsing frames, the streaming
 * reader that splits received bytes into frames and text lines, the switchable start bytes, the
 * device-name rule, encoding a bitmap into page packets, and loading a firmware file. Frames are
 * built with DataPacket.encode and parsed back with DataPacket.parse. The expected byte arrays
 * spell out the layout: start byte, type, length, payload, then a check byte. The start bytes are
 * static state in DataPacket, so the After method restores them after each test. The firmware test
 * writes its input files into a temporary folder.
 */
package com.syrovia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.BitmapPackage;
import com.syrovia.printer.IDzPrinter;

import java.io.File;
import java.io.FileWriter;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packet protocol as the SDK writes and parses it, and the rules the driver rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void standardStart() {
        DataPacket.resetMarkers();
    }

    /**
     * Narrows each int to a byte, so tests can write 0xFF and character literals without casts.
     */
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void framesEncodeAndParseBackWithOneAndTwoByteLengths() throws Exception {
        byte[] frame = new DataPacket((byte) 0x79, bytes('A', 'B', 0)).encode();
        // The check byte is the complement of the low byte of the sum of type, length and payload,
        // with the start byte left out: 0x79 + 3 + 'A' + 'B' + 0 = 0xFF, whose complement is 0x00.
        assertArrayEquals(bytes(0x1F, 0x79, 3, 'A', 'B', 0, ~(0x79 + 3 + 'A' + 'B') & 0xFF), frame);
        DataPacket back = DataPacket.parse(frame, 0, frame.length);
        assertEquals(0x79, back.type);
        // getString stops at the payload's trailing NUL, giving "AB".
        assertEquals("AB", back.getString());

        byte[] big = new byte[300];
        big[299] = 7;
        frame = new DataPacket((byte) 0x21, big).encode();
        // 1 start byte + 1 type + 2 length bytes + 300 payload bytes + 1 check byte = 305.
        assertEquals(305, frame.length);
        // From 192 up the length takes two bytes: 300 is 0x012C, sent as 0xC0 ORed with the high
        // byte (0xC1) and then the low byte 0x2C.
        assertEquals(0xC1, frame[2] & 0xFF);
        assertEquals(0x2C, frame[3] & 0xFF);
        assertArrayEquals(big, DataPacket.parse(frame, 0, frame.length).payload);
        // A buffer one byte short gives null rather than an exception.
        assertNull("more bytes are needed", DataPacket.parse(frame, 0, 304));

        assertEquals(0x0123, new DataPacket((byte) 0x45, (short) 0x123, true).getCompactShort());
        // below 192 a value is one byte, even with more after it (a 0x77 reply and its error bytes)
        assertEquals(100, new DataPacket((byte) 0x77, bytes(100, 0, 0)).getCompactShort());
        // The four bytes at offset 4 are read most significant first, so 0, 0, 0, 7 gives 7.
        assertEquals(7, new DataPacket((byte) 0, bytes(0, 0, 0, 0, 0, 0, 0, 7)).getIntValue(4, -1));
        // A four-byte payload has nothing at offset 4, so the default -1 comes back.
        assertEquals(-1, new DataPacket((byte) 0, bytes(0, 0, 0, 7)).getIntValue(4, -1));

        // Flipping the lowest bit of the check byte is enough for parse to throw.
        frame[304] ^= 1;
        try {
            DataPacket.parse(frame, 0, frame.length);
            fail("a bad checksum is refused");
        } catch (InvalidObjectException expected) {
        }
    }

    @Test
    public void byteParserDropsBadDataAndDeliversTextLines() {
        final List<String> got = new ArrayList<>();
        PackageReader reader = new PackageReader() {
            @Override
            protected void onPacket(DataPacket packet) {
                got.add("packet " + Integer.toHexString(packet.type & 0xFF));
            }

            @Override
            protected void onCommand(String command) {
                got.add("text " + command);
            }
        };
        // A type 0x70 frame with a single zero payload byte; in the copy, index 4, the check byte,
        // is flipped.
        byte[] good = new DataPacket((byte) 0x70, (byte) 0).encode();
        byte[] bad = good.clone();
        bad[4] ^= 1;

        reader.receiveBytes(good);
        // Text ending in a carriage return is delivered as a command, without the terminator.
        reader.receiveBytes("OK\r".getBytes());
        // The bad frame is dropped and starts a quiet second, during which nothing is taken.
        reader.receiveBytes(bad);
        reader.receiveBytes(good); // dropped: a second of quiet follows bad data
        // 1100 ms moves the clock past the one-second quiet period.
        SystemClock.sleep(1100);
        reader.receiveBytes(bytes(0x90)); // a stray byte is not a frame or a text line
        // Also dropped, because the stray byte started a new quiet second.
        reader.receiveBytes(good);
        SystemClock.sleep(1100);
        reader.receiveBytes(good);
        // Only the first frame, the text line and the frame after the final wait get through.
        assertEquals(List.of("packet 70", "text OK", "packet 70"), got);
    }

    @Test
    public void startCharacterSwitchesBetweenOldAndNewProtocol() throws Exception {
        DataPacket.useAlternateMarkers();
        assertEquals((byte) 0xAA, new DataPacket((byte) 0x80).encode()[0]);
        // An old-protocol reply starts with 0xBB, not the 0xAA the SDK sends; its check byte
        // follows the same rule.
        byte[] reply = bytes(0xBB, 0x80, 0x01, 0x81, ~(0x80 + 1 + 0x81) & 0xFF);
        assertEquals((byte) 0x81, DataPacket.parse(reply, 0, reply.length).getFirstByte());
        DataPacket.resetMarkers();
        assertTrue(DataPacket.isStandardMarkers());
        try {
            DataPacket.parse(reply, 0, reply.length);
            fail("0xBB is not a start character of the new protocol");
        } catch (InvalidObjectException expected) {
        }
    }

    @Test
    public void deviceNameRuleGivesTheLinkAndResolution() {
        // Each of these names passes the check digit and maps to one link type; a name with a
        // wrong check digit, or one digit short, maps to None.
        assertEquals(BluetoothUtils.ConnectionType.SPP, BluetoothUtils.getConnectionTypeByAddress("SV-10085678"));
        assertEquals(BluetoothUtils.ConnectionType.Dual, BluetoothUtils.getConnectionTypeByAddress("SV-12035678"));
        assertEquals(BluetoothUtils.ConnectionType.BLE, BluetoothUtils.getConnectionTypeByAddress("SV-14095678"));
        assertEquals(IDzPrinter.AddressType.BLE, BluetoothUtils.getPrinterAddressType("SV-14095678"));
        assertEquals("wrong check digit", BluetoothUtils.ConnectionType.None, BluetoothUtils.getConnectionTypeByAddress("SV-10015678"));
        assertEquals(BluetoothUtils.ConnectionType.None, BluetoothUtils.getConnectionTypeByAddress("SV-1008567"));
        BluetoothUtils.DeviceConfig config = new BluetoothUtils.DeviceConfig();
        // A name with one more digit also carries the resolution; parseConnectionType writes it
        // into the config, and buildParam derives the same 305.
        BluetoothUtils.parseConnectionType("SV-100456782", config);
        assertEquals(305, config.dpi);
        assertEquals(305, PrinterParamFactory.buildParam(new IDzPrinter.PrinterAddress("SV-100456782", "00:11:22:33:44:55", IDzPrinter.AddressType.SPP)).printerDPI);
    }

    @Test
    public void bitmapBecomesPagePackets() {
        // A 16 by 3 white bitmap whose middle row is black over its left 8 pixels.
        Bitmap bitmap = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        for (int x = 0; x < 8; x++) bitmap.setPixel(x, 1, 0xFF000000);
        Bundle params = new Bundle();
        params.putInt("PRINT_DENSITY", 7);
        BitmapPackage encoder = new BitmapPackage(PrinterParamFactory.buildParam(null));
        assertTrue(encoder.print(bitmap, params));
        DataBuffer.BufferChunk chunk = encoder.getBuffer().getHead();

        List<String> commands = new ArrayList<>();
        byte[] data = chunk.data;
        // The chunk is walked command by command: a 0x1B command takes three bytes with its count
        // last, and every other command is start, type, length, that many payload bytes and a
        // check byte, 4 + length bytes in all.
        for (int i = 0; i < chunk.getSize(); ) {
            if (data[i] == 0x1B) {
                commands.add(String.format("feed %d", data[i + 2]));
                i += 3;
                continue;
            }
            StringBuilder s = new StringBuilder(String.format("%02x:", data[i + 1]));
            for (int j = 0; j < data[i + 2]; j++) s.append(String.format("%02x", data[i + 3 + j]));
            commands.add(s.toString());
            i += 4 + data[i + 2];
        }
        // page start, dot limits, density, width in bytes, lines, blank/print/blank, page end
        assertEquals(List.of("20:0000", "25:c008c000", "43:07", "27:02", "26:03", "feed 1", "21:0000ff", "feed 1", "28:"), commands);
    }

    @Test
    public void firmwareFileIsParsedIntoBlocksAndADamagedOneRefused() throws Exception {
        // Lines starting with '*' carry header fields, lines with '!' carry settings, lines with
        // ':' carry hex data, and '#' closes the file.
        String good = "*DeviceSeries=SV\n*Software=1.0\n*Hardware=0x20\n"
                + "!PostAction=RomUpgrade\n!FlashBase=0x8000\n!ContentCRC1=0x0602\n!ContentCRC2=16\n"
                + ":0102\n:0304\n#\n";
        FirmwareFileParser parser = new FirmwareFileParser();
        assertEquals(FirmwareFileParser.ParseResult.Success, parser.load(null, write("good.txt", good)));
        assertEquals(0x20, parser.hardwareVersion);
        assertEquals(1, parser.blocks.size());
        FirmwareFileParser.FirmwareBlock block = parser.blocks.get(0);
        assertEquals(0x8000, block.flashBase);
        // Each ':' line becomes a frame of its own in the block: start byte 0x1F, the line's
        // bytes, then a closing byte.
        assertArrayEquals(bytes(0x1F, 1, 2, 0x88, 0x1F, 3, 4, 0x88),
                java.util.Arrays.copyOf(block.getHead().data, block.countBytes()));

        // Each of these files changes one value of the good one: a content check, the flash base,
        // or a hex line cut to an odd number of digits. Each is refused as a whole.
        assertEquals(FirmwareFileParser.ParseResult.InvalidFile,
                new FirmwareFileParser().load(null, write("crc.txt", good.replace("=16", "=17"))));
        assertEquals(FirmwareFileParser.ParseResult.InvalidFile,
                new FirmwareFileParser().load(null, write("base.txt", good.replace("0x8000", "0x8100"))));
        assertEquals(FirmwareFileParser.ParseResult.InvalidFile,
                new FirmwareFileParser().load(null, write("hex.txt", good.replace(":0304", ":030"))));
    }

    private String write(String name, String text) throws Exception {
        File file = dir.newFile(name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file.getAbsolutePath();
    }
}
