/*
 * Path and file-system helpers. Path strings split into directory, base name and extension;
 * further helpers detect existing files, copy a stream into a file and delete a file or directory
 * tree. Failures are logged and reported as false. FileNameParts breaks a name into a text part, a
 * trailing number and a bracket-plus-extension suffix. nameComparator orders names by those parts,
 * so numbers compare by value: "img2.png" comes before "img10.png".
 */
package com.syrovia.common;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public final class FileUtils {

	private static Logger log = Logger.getLogger("DzCommon");

	/**
	 * The baseName keeps any directory prefix, because only the extension is stripped from the
	 * full path. Tracing "/d/photo(12).jpg" gives suffix ").jpg", baseName "/d/photo(" and number
	 * 12.
	 */
	public static final class FileNameParts {
		public final String baseName;
		public final int number;
		public final String suffix;

		public FileNameParts(String fileName) {
			if (TextUtils.isEmpty(fileName)) {
				baseName = "";
				number = -1;
				suffix = "";
			} else {
				String suffix_ = getExtension(fileName);
				String baseName_ = rename(fileName, null, "");
				// A trailing ')', ']' or '}' moves into the suffix, so a bracketed number as in
				// "a(3)" is still found.
				if (baseName_.length() > 0) {
					char c = baseName_.charAt(baseName_.length() - 1);
					switch (c) {
					case ')':
					case ']':
					case '}':
						suffix_ = c + suffix_;
						baseName_ = baseName_.substring(0, baseName_.length() - 1);
						break;

					default:
						break;
					}
				}

				// Up to 9 trailing digits form the number
				int number_ = 0;
				// A cap of nine digits keeps parseInt within int range, since 999999999 is below
				// Integer.MAX_VALUE. A tenth digit stays in baseName.
				while (number_ < 9 && number_ < baseName_.length()) {
					char c = baseName_.charAt(baseName_.length() - number_ - 1);
					if (!Character.isDigit(c)) {
						break;
					}

					number_++;
				}

				if (number_ > 0){
					this.baseName = baseName_.substring(0, baseName_.length() - number_);
					this.number = Integer.parseInt(baseName_.substring(baseName_.length() - number_, baseName_.length()));
				} else {
					this.baseName = baseName_;
					// -1 marks "no number", so "a.txt" sorts before "a1.txt".
					this.number = -1;
				}
				this.suffix = suffix_;
			}
		}
	};

	public static String getExtension(String fileName) {
		// Only the last path segment is searched, so a dot in a directory name is ignored.
		fileName = getFileName(fileName);
		if (TextUtils.isEmpty(fileName)) {
			return fileName;
		}

		// The extension keeps its dot and starts at the last one, so "x.tar.gz" gives ".gz". A
		// name without a dot gives "".
		int pos = fileName.lastIndexOf('.');
		if (pos < 0) {
			fileName = "";
		} else {
			fileName = fileName.substring(pos);
		}
		return fileName;
	}

	private static String getFileName(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}

		int pos = s.lastIndexOf(File.separator);
		if (pos < 0) {
			s = s;
		} else {
			s = s.substring(pos + 1);
		}
		return s;
	}

	/**
	 * Keeps the directory. A null baseName or ext keeps the current one and an ext of "" drops it,
	 * so "/d/a.txt" with "" gives "/d/a". A null path gives null.
	 */
	public static String rename(String filePath, String baseName, String ext) {
		if (filePath == null) {
			return null;
		}

		String dir;

		if (TextUtils.isEmpty(filePath)) {
			dir = filePath;
		} else {
			int pos = filePath.lastIndexOf(File.separator);
			if (pos < 0) {
				dir = "";
			} else {
				// dir keeps its trailing separator so it joins directly to the new name.
				dir = filePath.substring(0, pos + 1);
			}
		}
		if (ext == null) {
			ext = getExtension(filePath);
		}
		if (baseName == null) {
			baseName = baseName(filePath);
		}

		return dir + baseName + ext;
	}

	private static String baseName(String s) {
		s = getFileName(s);
		if (TextUtils.isEmpty(s)) {
			return s;
		}

		// A name that starts with a dot, such as ".cfg", has an empty base name.
		int pos = s.lastIndexOf('.');
		if (pos < 0) {
			s = s;
		} else {
			s = s.substring(0, pos);
		}
		return s;
	}

	public static boolean isFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		return isExistingFile(file);
	}

	private static boolean isExistingFile(File file) {
		try {
			// Directories and missing paths give false. A thrown exception is logged and also
			// gives false.
			if (file.exists() && file.isFile()) {
				return true;
			}
		} catch (Exception e) {
			log.error("DzFile.exists(%s) failed for %s", file.getName(), e.toString());
		}
		return false;
	}

	public static boolean copyToFile(InputStream input, String filePath) {
		return copyToFile(input, filePath, true);
	}

	private static boolean copyToFile(InputStream input, String filePath, boolean overwrite) {
		if (input == null) {
			return false;
		}

		if (TextUtils.isEmpty(filePath)) {
			return false;
		}

		FileOutputStream output = null;
		try {
			// FileOutputStream creates or truncates the target. The input stream is not closed
			// here and stays open for the caller.
			output = new FileOutputStream(filePath);
			return copyStream(input, output);
		} catch (FileNotFoundException e) {
			log.error("DzFile.copy(.., %s) failed for %s", filePath, e.toString());
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	private static boolean copyStream(InputStream input, OutputStream output) {
		if (input == null || output == null) {
			return false;
		}

		try {
			byte[] buffer = new byte[4096];
			int size;
			// read returns -1 at end of stream, which ends the loop. The flush pushes buffered
			// bytes out before success is reported.
			while ((size = input.read(buffer)) > 0) {
				output.write(buffer, 0, size);
			}

			output.flush();
			return true;
		} catch (IOException e) {
			log.error("DzFile.copy(.., ..) failed for %s", e.toString());
		}
		return false;
	}

	public static boolean deleteFile(String path) {
		try {
			// A null path makes new File throw; that exception is caught and reported as false.
			File file = new File(path);
			return deleteFile(file);
		} catch (Exception e) {
			log.error("DzFile.delete(%s) failed for %s", path, e.toString());
			return false;
		}
	}

	private static boolean deleteFile(File file) {
		try {
			return deleteRecursive(file, true);
		} catch (Exception e) {
			log.error("DzFile.delete(%s) failed for %s", file.getName(), e.toString());
			return false;

		}
	}

	/**
	 * A missing path gives false. A directory with entries is emptied depth-first before its own
	 * delete. The first child that fails stops the walk and returns false, and entries already
	 * removed stay removed.
	 */
	private static boolean deleteRecursive(File file, boolean deleteFile) {
		try {
			if (!file.exists()) {
				return false;
			}

			if (file.isFile()) {
				return file.delete();
			}

			if (file.isDirectory()) {
				File[] children = file.listFiles();
				// listFiles returns null on an I/O error. That case, like an empty directory, goes
				// straight to delete, which fails for a directory that still holds entries.
				if (children == null || children.length == 0) {
					return file.delete();
				}

				// With deleteFile false, a non-empty directory is refused instead of emptied.
				if (children.length > 0  && !deleteFile) {
					return false;
				}

				for (File child : children) {
					if (!deleteRecursive(child, deleteFile)) {
						return false;
					}
				}

				return file.delete();
			}
		} catch (Exception e) {
			log.error("DzFile.delete(%s) failed for %s", file.getPath(), e.toString());
		}
		return false;
	}

	static {
		new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs == null) {
					if (rhs == null) {
						return 0;
					} else {
						return -1;
					}
				}

				if (rhs == null) {
					return 1;
				}

				return nameComparator.compare(lhs.getAbsolutePath(), rhs.getAbsolutePath());
			}
		};
	}

	public static final Comparator<String> nameComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			// Null or empty names sort first.
			if (TextUtils.isEmpty(lhs)) {
				if (TextUtils.isEmpty(rhs)) {
					return 0;
				} else {
					return -1;
				}
			}

			if (TextUtils.isEmpty(rhs)) {
				return 1;
			}

			FileNameParts lparts = new FileNameParts(lhs);
			FileNameParts rparts = new FileNameParts(rhs);

			// Order is base name ignoring case, then number by value, then suffix, then the whole
			// name ignoring case. The last step separates "a01.txt" from "a1.txt", whose numbers
			// are both 1.
			int r = lparts.baseName.compareToIgnoreCase(rparts.baseName);
			if (r != 0) {
				return r;
			}

			if (lparts.number > rparts.number) {
				return 1;
			}

			if (lparts.number < rparts.number) {
				return -1;
			}

			r = lparts.suffix.compareToIgnoreCase(rparts.suffix);
			if (r != 0) {
				return r;
			}

			return lhs.compareToIgnoreCase(rhs);
		}
	};
}
