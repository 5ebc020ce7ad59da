/*
 * Converts epoch milliseconds into slice start times and slice indexes, and holds per-thread date
 * formatters for several patterns. Starts of slices a day long or shorter are floored in the GMT+8
 * raw offset read from time_zone. Week, month and year starts take that day start and move it back
 * by whole days read from a Calendar. getWeekTimeSlice works on yyyyMMddHHmm numbers and returns a
 * yyyyMMdd number. The ThreadLocal initializers set the JVM default time zone to GMT+8 when a
 * thread first calls get on one of them.
 */
package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.constants.SliceEnum;
import com.nokia.sai.stream.core.entity.SliceData;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil {

	private static final AppLogger logger = AppLoggerFactory.getLogger(DateTimeUtil.class);

	/**
	 * Lengths are in milliseconds. DAY_LENGTH reads the SLICE_DAY value as seconds, the same way
	 * getTimeSlice and getTimeOrder read slice types.
	 */
	public static final long SECONDS_LENGTH = 1000;

	public static final long MINUTE_LENGTH = 1 * 60 * SECONDS_LENGTH;

	public static final long HOUR_LENGTH = 60 * MINUTE_LENGTH;

	public static final long DAY_LENGTH = SliceEnum.SLICE_DAY.getValue() * SECONDS_LENGTH;

	/**
	 * Each ThreadLocal gives every thread its own instance, because Calendar and SimpleDateFormat
	 * are not thread-safe. Every initializer first sets the process-wide default zone to GMT+8, so
	 * formatters created after that format in GMT+8.
	 */
	public static final ThreadLocal<TimeZone> time_zone = new ThreadLocal<TimeZone>() {
		protected TimeZone initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return TimeZone.getDefault();
		}
	};
	public static final ThreadLocal<Calendar> calendar = new ThreadLocal<Calendar>() {
		protected Calendar initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return Calendar.getInstance();
		}
	};
	public static final ThreadLocal<SimpleDateFormat> day_format = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	public static final ThreadLocal<SimpleDateFormat> time_format = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	public static final ThreadLocal<SimpleDateFormat> time_format_slash = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}
	};

	public static final ThreadLocal<SimpleDateFormat> rtt_format = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
		}
	};

	public static final ThreadLocal<SimpleDateFormat> rtt_format_slash = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS");
		}
	};

	public static final ThreadLocal<SimpleDateFormat> long_day_format = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return new SimpleDateFormat("yyyyMMdd");
		}
	};
	public static final ThreadLocal<SimpleDateFormat> long_minute_format = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return new SimpleDateFormat("yyyyMMddHHmm");
		}
	};

	public static final ThreadLocal<SimpleDateFormat> day14_format = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			return new SimpleDateFormat("yyyyMMddHHmmss");
		}
	};

	/**
	 * Returns the start of the slice holding time, with sliceType in seconds. Example: sliceType
	 * 3600 with an 8 h offset turns 1,000,000,000 into (1,028,800,000 / 3,600,000) * 3,600,000 -
	 * 28,800,000 = 997,200,000.
	 */
	public static long getTimeSlice(long time, long sliceType) {
		Calendar cal = Calendar.getInstance();
		if (sliceType <= SliceEnum.SLICE_DAY.getValue()) {
			// The offset is added before flooring and removed after it, so slice boundaries fall
			// on local GMT+8 hours and midnights rather than UTC ones.
			long offset = time_zone.get().getRawOffset();
			long slice = 1000 * sliceType;
			time = (time + offset) / slice * slice - offset;
		} else if (sliceType == SliceEnum.SLICE_WEEK.getValue()) {
			cal.setTimeInMillis(time);
			// Calendar numbers Sunday 1 and Monday 2, so days counts back to Monday. Sunday gives
			// -1, which is mapped to 6, a full week back.
			int days = cal.get(Calendar.DAY_OF_WEEK) - 2;
			if (days < 0) {
				days = 6;
			}
			time = getTimeSlice(time, SliceEnum.SLICE_DAY.getValue()) - DAY_LENGTH * days;
		} else if (sliceType == SliceEnum.SLICE_MONTH.getValue()) {
			cal.setTimeInMillis(time);
			int days = cal.get(Calendar.DAY_OF_MONTH) - 1;
			time = getTimeSlice(time, SliceEnum.SLICE_DAY.getValue()) - DAY_LENGTH * days;
		} else if (sliceType == SliceEnum.SLICE_YEAR.getValue()) {
			cal.setTimeInMillis(time);
			int days = cal.get(Calendar.DAY_OF_YEAR) - 1;
			time = getTimeSlice(time, SliceEnum.SLICE_DAY.getValue()) - DAY_LENGTH * days;
		} else {
			// An unknown type is logged and the input time is returned unchanged.
			logger.error("can't get slice form type:" + sliceType);
		}
		return time;
	}

	public static long getWeekTimeSlice(long time) {
		Calendar cal = Calendar.getInstance(time_zone.get());
		// For 201212151234 this gives year 2012, month 201212 - 201200 = 12 and day 20121215 -
		// 20121200 = 15. The hour and minute digits are ignored.
		long year = time / 100000000;
		long month = time / 1000000 - (time / 100000000) * 100;
		long day = time / 10000 - (time / 1000000) * 100;
		// set keeps the current time of day from getInstance, which the day slice below floors
		// away.
		cal.set((int) year, (int) (month - 1), (int) day);

		int days = cal.get(Calendar.DAY_OF_WEEK) - 2;
		if (days < 0) {
			days = 6;
		}
		time = getTimeSlice(cal.getTimeInMillis(), SliceEnum.SLICE_DAY.getValue()) - DAY_LENGTH * days;
		cal.setTimeInMillis(time);
		// The Monday start is formatted as yyyyMMdd and parsed back, so the result has 8 digits,
		// not the 12 of the input.
		String timeStr = long_day_format.get().format(cal.getTime());
		time = Long.parseLong(timeStr);
		return time;
	}

	
	public static void setSliceData(SliceData report, Date reportTime) {

	}

	/**
	 * Returns the slice index within the local day, with sliceType taken as seconds. Slices of a
	 * day or longer give -1, as does a null reportTime.
	 */
	public static long getTimeOrder(Date reportTime, String sliceTypeName) throws Exception {
		int sliceType = SliceEnum.searchSliceTypeByName(sliceTypeName);
		if (reportTime == null)
			return -1L;
		// getOffset includes any daylight saving at that instant, so time % DAY_LENGTH below is
		// the local time of day.
		long time = reportTime.getTime() + time_zone.get().getOffset(reportTime.getTime());
		if (sliceType < SliceEnum.SLICE_DAY.getValue()) {
			long slice = SECONDS_LENGTH * sliceType;
			// Example: sliceType 900 gives 900,000 ms slices. 10:30 local is 37,800,000 ms into the
			// day, so the index is 42.
			time = (time % DAY_LENGTH) / slice;
		} else
			time = -1L;
		return time;
	}

	public static boolean isDate(String str, SimpleDateFormat format) throws Exception {
		boolean retval = true;
		if (null == str)
			retval = false;
		else {
			try {
				// Any exception from parse, not only ParseException, makes the result false.
				// SimpleDateFormat.parse(String) reads from the start of the string and can
				// succeed without consuming trailing text.
				format.parse(str);
			} catch (ParseException e) {
				retval = false;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				retval = false;
			} catch (Exception e) {
				e.printStackTrace();
				retval = false;
			}
		}
		return retval;
	}

	public static String getFormatDateYYYYMMDD(Date currDate) {
		// Uses the calling thread's yyyyMMdd formatter.
		return long_day_format.get().format(currDate);
	}

	public static void main(String args[]) throws ParseException {

		// 2012-12-15 is a Saturday, so this prints 20121210, the Monday of that week.
		long t = getWeekTimeSlice(201212151234L);
		System.out.println(t);
	}
}
