package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.DateTimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses the report-time field of a record into a Date, by the dateFormat code of its metadata
 * field: 0 epoch milliseconds, 1 epoch seconds, 2 yyyy-MM-dd HH:mm:ss, 3 yyyyMMddHHmmss,
 * 4 yyyy/MM/dd HH:mm:ss, 5 yyyyMMddHHmm, 6 yyyyMMddHH, 7 yyyyMMdd (the same codes as the access
 * layer's ReportTime2DateUtil).
 * <p>
 * Each instance keeps its own date formats, so an instance is meant for one thread.
 */
public class ReportTime2DateService {

	private static final String[] DATE_FORMATS = { null, null, "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss",
			"yyyy/MM/dd HH:mm:ss", "yyyyMMddHHmm", "yyyyMMddHH", "yyyyMMdd" };

	private final SimpleDateFormat[] formats = new SimpleDateFormat[DATE_FORMATS.length];

	/**
	 * Returns the date of the report time written in the given format code; a value that does not
	 * match the code throws AppException.
	 */
	public Date translateReportTime2Date(String reportTime, int dateFormat) throws AppException {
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
			SimpleDateFormat sdf = formats[dateFormat];
			if (sdf == null) {
				sdf = new SimpleDateFormat(DATE_FORMATS[dateFormat]);
				sdf.setLenient(false);
				// XdrEntity formats the date in the project's zone (DateTimeUtil), so it is read in it.
				sdf.setTimeZone(DateTimeUtil.time_zone.get());
				formats[dateFormat] = sdf;
			}
			return sdf.parse(str);
		} catch (NumberFormatException | ParseException e) {
			throw new AppException("report time " + reportTime + " does not match date format " + dateFormat, e);
		}
	}
}
