package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.constants.SliceEnum;
import com.nokia.sai.stream.core.exception.AppException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Turns report times into dates and dates into slice times.
 * <p>
 * Date format codes (the dateFormat of a datasource attribute): 0 epoch milliseconds, 1 epoch
 * seconds, 2 yyyy-MM-dd HH:mm:ss, 3 yyyyMMddHHmmss, 4 yyyy/MM/dd HH:mm:ss, 5 yyyyMMddHHmm,
 * 6 yyyyMMddHH, 7 yyyyMMdd.
 * <p>
 * Slice types are the short names of SliceEnum. A slice time is the start of the slice written
 * as digits: yyyyMMddHHmm for minute slices (e.g. type "5" floors 10:47 to 10:45), yyyyMMddHH for
 * "H", yyyyMMdd for "D" and "W" (weeks start on Monday), yyyyMM for "M" and yyyy for "Y".
 */
public class ReportTime2DateUtil {

	private static final String[] DATE_FORMATS = { null, null, "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss",
			"yyyy/MM/dd HH:mm:ss", "yyyyMMddHHmm", "yyyyMMddHH", "yyyyMMdd" };

	/**
	 * Parses the report time with the given format code.
	 */
	public static Date translateReportTime2Date(String reportTime, int dateFormat) throws AppException {
		if (reportTime == null) {
			throw new AppException("report time is null");
		}
		String str = reportTime.trim();
		try {
			if (dateFormat == 0) {
				return new Date(Long.parseLong(str));
			}
			if (dateFormat == 1) {
				return new Date(Long.parseLong(str) * 1000L);
			}
			if (dateFormat < 0 || dateFormat >= DATE_FORMATS.length) {
				throw new AppException("unknown date format code: " + dateFormat);
			}
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMATS[dateFormat]);
			sdf.setLenient(false);
			return sdf.parse(str);
		} catch (NumberFormatException | ParseException e) {
			throw new AppException("report time " + reportTime + " does not match date format " + dateFormat, e);
		}
	}

	/**
	 * Returns the slice time of the date for the slice type, e.g. 201605201445 for 14:47 and "5".
	 */
	public static long getSliceTime(Date date, String sliceType) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		char type = sliceType.charAt(0);
		String pattern;
		if (type == SliceEnum.SLICE_60MIN.getShortName()) {
			pattern = "yyyyMMddHH";
		} else if (type == SliceEnum.SLICE_DAY.getShortName()) {
			pattern = "yyyyMMdd";
		} else if (type == SliceEnum.SLICE_WEEK.getShortName()) {
			int days = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			c.add(Calendar.DAY_OF_MONTH, -days);
			pattern = "yyyyMMdd";
		} else if (type == SliceEnum.SLICE_MONTH.getShortName()) {
			pattern = "yyyyMM";
		} else if (type == SliceEnum.SLICE_YEAR.getShortName()) {
			pattern = "yyyy";
		} else {
			int seconds = SliceEnum.searchSliceTypeByName(sliceType);
			if (seconds <= 0 || seconds > SliceEnum.SLICE_30MIN.getValue()) {
				throw new IllegalArgumentException("unknown slice type: " + sliceType);
			}
			int minutes = seconds / 60;
			c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / minutes * minutes);
			pattern = "yyyyMMddHHmm";
		}
		return Long.parseLong(new SimpleDateFormat(pattern).format(c.getTime()));
	}

	/**
	 * getSliceTime for a time in epoch milliseconds.
	 */
	public static long getSliceTimeByTimestamp(long timestamp, String sliceType) {
		return getSliceTime(new Date(timestamp), sliceType);
	}

	/**
	 * Returns the slice type whose slice time is written with the given pattern (yyyyMMddHHmm,
	 * yyyyMMddHH, yyyyMMdd, yyyyMM or yyyy), or "" for no or another pattern.
	 */
	public static String getSliceType(String suffix) {
		if (suffix == null) {
			return "";
		}
		switch (suffix.trim()) {
		case "yyyyMMddHHmm":
			return String.valueOf(SliceEnum.SLICE_1MIN.getShortName());
		case "yyyyMMddHH":
			return String.valueOf(SliceEnum.SLICE_60MIN.getShortName());
		case "yyyyMMdd":
			return String.valueOf(SliceEnum.SLICE_DAY.getShortName());
		case "yyyyMM":
			return String.valueOf(SliceEnum.SLICE_MONTH.getShortName());
		case "yyyy":
			return String.valueOf(SliceEnum.SLICE_YEAR.getShortName());
		default:
			return "";
		}
	}
}
