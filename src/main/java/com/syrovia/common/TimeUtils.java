/*
 * Formats dates with fixed patterns. Each TimeFormat constant owns one SimpleDateFormat shared by
 * every caller, and formatDate locks on that formatter while using it. nowString gives the current
 * time as "yyyy-MM-dd HH:mm:ss".
 */
package com.syrovia.common;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public final class TimeUtils {

	public enum TimeFormat {
		Year("yyyy"),
		Month("yyyy-MM"),
		Day("yyyy-MM-dd"),
		Minute("yyyy-MM-dd HH:mm"),
		Second("yyyy-MM-dd HH:mm:ss"),
		MilliSecond("yyyy-MM-dd HH:mm:ss.SSS");

		public final SimpleDateFormat formatter;

		TimeFormat(String format) {
			formatter = new SimpleDateFormat(format);
		}

		@Override
		public String toString() {
			// Returns the pattern, so log lines show "yyyy-MM-dd" rather than the constant name.
			return formatter.toPattern();
		}
	};

	private static Logger log = Logger.getLogger("DzCommon");

	public static String nowString() {
		return formatDate(new Date(), TimeFormat.Second);
	}

	private static String formatDate(Date date, TimeFormat timeFormat) {
		// A null date, or any exception while formatting, gives null.
		if (date == null) {
			return null;
		}

		try {
			// SimpleDateFormat is not thread-safe, so calls that share a constant are serialized
			// on its formatter.
			synchronized (timeFormat.formatter) {
				return timeFormat.formatter.format(date);
			}
		} catch (Exception e) {
			log.error("DzTime.getShownTime(%s, %s) failed for %s", date, timeFormat.toString(), e.toString());
		}
		return null;
	}
}
