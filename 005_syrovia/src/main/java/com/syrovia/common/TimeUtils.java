/*
 * Formats dates as text with fixed patterns. Each TimeFormat constant builds one SimpleDateFormat
 * when the class loads, and formatDate reuses that one instance on every call.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public final class TimeUtils {
	static private Logger logger = Logger.getLogger("DzCommon");

	public enum TimeFormat {
		Year("yyyy"),
		Month("yyyy-MM"),
		Day("yyyy-MM-dd"),
		Minute("yyyy-MM-dd HH:mm"),
		Second("yyyy-MM-dd HH:mm:ss"),
		MilliSecond("yyyy-MM-dd HH:mm:ss.SSS");

		public final SimpleDateFormat formatter;

		private TimeFormat(String f) {
			this.formatter = new SimpleDateFormat(f);
		}

		@Override
		public String toString() {
			return formatter.toPattern();
		}
	}

    /**
     * Current time
     * @return
     */
    public static String currentTime()
    {
        // The Second pattern gives text of the form yyyy-MM-dd HH:mm:ss in the default time zone.
        return formatDate(new Date(), TimeFormat.Second);
    }

    /**
     * Format Date
     * @param date
     * @param fmt
     * @return
     */
    private static String formatDate(Date date, TimeFormat fmt) {

		// The result is null both for a null date and when formatting throws, and the failure is
		// logged.
		if (date == null) return null;
		try {
			SimpleDateFormat dataFormat = fmt.formatter;
			return dataFormat.format(date);
		} catch (Exception e) {
			logger.d("DzTime.getShownTime(%s, %s) failed for %s", date, fmt.toString(), e.toString());
		}
		return null;
	}
}
