/*
 * Reads a firmware upgrade description, from a file path or an app asset, into a list of data
 * blocks plus device series, software version and hardware version. Lines are read in order: '*'
 * lines set global keys, '!' lines open or configure the current block, ':' lines carry hex data
 * that is appended to that block and folded into two running checksums, and a blank or '#' line
 * closes the block after checking those sums against its ContentCRC values. After the input ends,
 * each block is checked against address rules. blocks is never cleared, so a second load on the
 * same instance appends to the first.
 */
package com.syrovia.data;

import android.content.Context;
import android.text.TextUtils;

import com.syrovia.common.DzApplication;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 打印机升级固件文件解析器。<br/>
 */
public final class FirmwareFileParser {
	/**
	 * deviceSeries and softwareVersion come from the global keys and must be non-empty when any
	 * block has the RomUpgrade flag.
	 */
	private String deviceSeries; // 设备系列
	private String softwareVersion; // 软件版本
	/**
	 * Parsed from the global Hardware key; stays 0 when the key is absent.
	 */
	public int hardwareVersion; // 硬件版本

	/** 打印机固件升级数据块信息 */
	public static final class FirmwareBlock extends DataBuffer.ChunkList {

		/**
		 * Bit flags from PostAction: 0x01 RomUpgrade, 0x02 RebootDevice, 0x04 SaveManuParam, 0x08
		 * SaveUserParam.
		 */
		int postAction;
		/**
		 * A positive romOffset requires flashBase 0x4100; otherwise flashBase must be a multiple
		 * of 0x1000.
		 */
		int romOffset;
		int flashBase;

		/**
		 * Expected sums from ContentCRC1 and ContentCRC2, compared with the sums over the block's
		 * data when it closes; 0 when the keys are absent.
		 */
		int contentCrc1;
		int contentCrc2;
	}

	/**
	 * Blocks in file order, each added when its first '!' line is read.
	 */
	public final ArrayList<FirmwareBlock> blocks = new ArrayList<FirmwareBlock>();

	public enum ParseResult {
		Success,
		ParamError,
		Exception,
		InvalidFile,
		CrcError,
	}

	/**
	 * 加载打印机固件升级数据。<br/>
	 * 文件名中包含路径分隔符时从文件中加载，否则从assets中加载。
	 * 
	 * @param context 未使用，始终使用应用程序的Context
	 * @param fileName 固件文件名称
	 * @return 解析结果状态码
	 */
	public final ParseResult load(Context context, String fileName) {
		if(TextUtils.isEmpty(fileName)) return ParseResult.ParamError;

		try {
			Context appContext = DzApplication.getContext();

			// A name containing '/', '\' or ':' is opened as a file, e.g. "dir/fw.txt"; a bare
			// name such as "fw.txt" is read from assets.
			if(StringUtils.indexOfAnyChar(fileName, "/\\:") >= 0) {
				return parseFile(fileName);
			}
			else {
				return parseStream(appContext.getAssets().open(fileName));
			}
		} catch (Exception e) {
		}

		// A failure to open the asset or file ends here.
		return ParseResult.Exception;
	}

	/** 解析指定的文件 */
	private ParseResult parseFile(String fileName) {
		if(TextUtils.isEmpty(fileName)) return ParseResult.ParamError;

		try {
			return parseStream(new FileInputStream(fileName));
		} catch (Exception e) {
		}

		return ParseResult.Exception;
	}

	/** 从指定的流中读取并解析固件文件内容 */
	private ParseResult parseStream(InputStream stream) {
		if(stream == null) return ParseResult.ParamError;

		try {
			// InputStreamReader without a charset decodes with the platform default.
			return parseReader(new BufferedReader(new InputStreamReader(stream)));
		} catch (Exception e) {
		} finally {
			try {
				// The stream is closed whatever the outcome, including when parseReader throws.
				stream.close();
			} catch (Exception e) {
			}
		}

		return ParseResult.Exception;
	}

	/** 解析流的内容 */
	private ParseResult parseReader(BufferedReader br) {
		if(br == null) return ParseResult.ParamError;

		try {
			// Each data line is passed to addData between this one-byte prefix and the 0x88
			// suffix.
			final byte[] PREFIX = { DataPacket.sendStart };
			final byte[] SUFFIX = { (byte) 0x88 };

			FirmwareBlock block = null;
			String line;
			byte[] data;

			// Reused for every key line; parseKeyValue overwrites both each time.
			StringUtils sKey = new StringUtils(), sValue = new StringUtils();
			// Running sums for the open block, reset when a new block starts.
			IntValue crc1 = new IntValue(), crc2 = new IntValue();

			while((line = br.readLine()) != null) {
				line = line.trim();
				if(line.isEmpty()) {
					// 结束的空行不能有残缺的数据块
					if(block != null && (block.contentCrc1 != crc1.value || block.contentCrc2 != crc2.value)) {
						throw formatError;
					}
					block = null;
					continue;
				}

				switch(line.charAt(0)) {
				case '*': // 全局配置标签
					if(!StringUtils.parseKeyValue(line.substring(1), sKey, sValue)) {
						return ParseResult.InvalidFile;
					}
					if(sKey.text.equalsIgnoreCase("DeviceSeries")) {
						deviceSeries = sValue.text;
					}
					else if(sKey.text.equalsIgnoreCase("Software")) {
						softwareVersion = sValue.text;
					}
					else if(sKey.text.equalsIgnoreCase("Hardware")) {
						// A value IntValue.parse cannot read throws ParseFailure, which ends the
						// parse with InvalidFile.
						hardwareVersion = toInt(sValue);
					}
					else if(sKey.text.equalsIgnoreCase("UpgradeVer")) {
						// UpgradeVer and UpgradeCRC are parsed only to check their format; the
						// results are discarded.
						toInt(sValue);
					}
					else if(sKey.text.equalsIgnoreCase("UpgradeCRC")) {
						toInt(sValue);
					}
					break;
				case '!': // 数据块配置标签
					if(!StringUtils.parseKeyValue(line.substring(1), sKey, sValue)) {
						return ParseResult.InvalidFile;
					}
					// The first '!' line at the start or after a blank or '#' line opens a block;
					// later '!' lines, even after data lines, edit that same block.
					if(block == null) {
						block = new FirmwareBlock();
						blocks.add(block);
						crc1.value = crc2.value = 0;
					}
					if(sKey.text.equalsIgnoreCase("PostAction")) {
						// None clears every flag and the others add one, so order matters:
						// RomUpgrade then RebootDevice gives 0x03, and None afterwards resets it
						// to 0; unknown values change nothing.
						if(sValue.text.equalsIgnoreCase("None")) {
							block.postAction = 0x00;
						}
						else if(sValue.text.equalsIgnoreCase("RomUpgrade")) {
							block.postAction |= 0x01;
						}
						else if(sValue.text.equalsIgnoreCase("RebootDevice")) {
							block.postAction |= 0x02;
						}
						else if(sValue.text.equalsIgnoreCase("SaveManuParam")) {
							block.postAction |= 0x04;
						}
						else if(sValue.text.equalsIgnoreCase("SaveUserParam")) {
							block.postAction |= 0x08;
						}
					}
					else if(sKey.text.equalsIgnoreCase("FlashBase")) {
						block.flashBase = toInt(sValue);
					}
					else if(sKey.text.equalsIgnoreCase("FlashLen")) {
						// FlashLen, CheckSum1 and CheckSum2 are checked for format and discarded.
						toInt(sValue);
					}
					else if(sKey.text.equalsIgnoreCase("CheckSum1")) {
						toInt(sValue);
					}
					else if(sKey.text.equalsIgnoreCase("CheckSum2")) {
						toInt(sValue);
					}
					else if(sKey.text.equalsIgnoreCase("RomOffset")) {
						block.romOffset = toInt(sValue);
					}
					else if(sKey.text.equalsIgnoreCase("ContentCRC1")) {
						block.contentCrc1 = toInt(sValue);
					}
					else if(sKey.text.equalsIgnoreCase("ContentCRC2")) {
						block.contentCrc2 = toInt(sValue);
					}
					break;
				case ':': // 数据包内容
					if(block == null) {
						return ParseResult.InvalidFile;
					}
					// Counting the leading ':', an odd length of at least 5 means an even number
					// of hex digits and at least two bytes, e.g. ":AABB".
					if(line.length() < 5) {
						return ParseResult.InvalidFile;
					}
					if((line.length() & 0x01) != 0x01) { // 长度应为奇数
						return ParseResult.InvalidFile;
					}
					data = hexToBytes(line.substring(1));

					block.addData(PREFIX, data, SUFFIX);

					// Index i restarts at 0 on every line while the sums carry across the block's
					// lines: crc1 XORs each byte into byte lane i mod 4 of an int, and crc2 adds
					// the byte times ((i mod 256) + 1), wrapping on int overflow, e.g. bytes 01 02
					// give crc1 0x0201 and crc2 1 + 4 = 5.
					for(int i = 0; i < data.length; ++i) {
						int iValue = data[i] & 0x0FF;
						crc1.value ^= (iValue << ((i & 0x03) << 3));
						crc2.value += ((i & 0xFF) + 1) * iValue;
					}
					break;
				case '#': // 数据块结束标签
					// 结束的数据块不能有残缺的数据块
					if(block != null && (block.contentCrc1 != crc1.value || block.contentCrc2 != crc2.value)) {
						throw formatError;
					}
					block = null;
					break;
				default:
					return ParseResult.InvalidFile;
				}
			}

			// 最后的数据块不能有残缺的数据块也不能为空
			if(block != null && (block.contentCrc1 != crc1.value || block.contentCrc2 != crc2.value)) {
				throw formatError;
			}

			int nCount = blocks.size();
			// A file with no '!' lines yields no blocks and is rejected.
			if(nCount <= 0) {
				return ParseResult.InvalidFile;
			}

			// 检查是否所有的数据块均符合打印机固件的要求
			for(int i = 0; i < nCount; ++i) {
				block = blocks.get(i);

				// The global keys are checked only here, after the whole file is read, so they may
				// appear anywhere in it.
				if((block.postAction & 0x01) != 0) { // 这个数据块是要对内置FLASH进行升级的
					// 判断是否存在必要的升级信息
					if(TextUtils.isEmpty(deviceSeries) || TextUtils.isEmpty(softwareVersion)) {
						return ParseResult.InvalidFile;
					}
				}

				// Each block must hold at least one data byte.
				if(block.countBytes() <= 0) {
					return ParseResult.InvalidFile;
				}
				if(block.romOffset > 0) {
					// 有ROM偏移的数据块，FLASH基址必须为0x4100
					if(block.flashBase != 0x4100) {
						return ParseResult.InvalidFile;
					}
				}
				else {
					// E.g. flashBase 0x8000 passes and 0x8100 is rejected.
					if((block.flashBase & 0xFFF) != 0) {
						return ParseResult.InvalidFile;
					}
				}
			}
			return ParseResult.Success;
		} catch (ParseFailure e) {
			return ParseResult.InvalidFile;
		} catch (Exception e) {
			return ParseResult.Exception;
		}
	}

	/** 文件格式有误 */
	static final class ParseFailure extends Exception {

	}

	/**
	 * One shared instance is thrown for every format error, so its stack trace is the one captured
	 * when the class was initialized.
	 */
	private static ParseFailure formatError = new ParseFailure();

	/** 把对象转换为整数 */
	private static int toInt(Object o) throws ParseFailure {
		// A null result from IntValue.parse counts as a format error.
		IntValue h = IntValue.parse(o);
		if(h == null) {
			throw formatError;
		}
		return h.value;
	}

	/** 把十六进制字符串转换为字节数组 */
	private static byte[] hexToBytes(String hex) throws ParseFailure {
		if(TextUtils.isEmpty(hex)) return new byte[0];
		// An odd count of digits cannot form whole bytes.
		if((hex.length() & 1) != 0) {
			throw formatError;
		}
		try {
			byte[] outb = new byte[hex.length() / 2];
			for(int i = 0; i < outb.length; ++i) {
				// Each digit pair becomes one byte, e.g. "1A" gives 26 and "FF" gives 255, stored
				// as -1.
				outb[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
			}
			return outb;
		} catch (Exception e) {
			// Non-hex digits raise NumberFormatException, which is reported as a format error.
			throw formatError;
		}
	}

}
