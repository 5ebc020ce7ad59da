/*
 * Turns a configured inspection time string into long timer points. getType classifies the string
 * by how many digits its numeric value has. getCurrent builds the point for the current period
 * from TimerUtil.currentTimeFormatLong and the string. getNext moves a point forward by one hour,
 * day or month. The main method runs that chain, printing a first point and thirty successors.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.Calendar;
import java.util.Date;

public class AccessTimer {

	/**
	 * 根据巡检时间得到timer类型
	 *
	 * @param timerStr
	 * @return H,D,M
	 */
	public static String getType(String timerStr) throws Exception {

		// Parsing drops leading zeros, so "000005" becomes "5", length 1, type H, while "0130"
		// becomes 130, length 3, type D. A non-numeric string throws NumberFormatException, and a
		// value of more than six digits throws Exception.
		int size = String.valueOf(Integer.parseInt(timerStr)).length();

		if(size > 0 && size <= 2) {

			return "H";

		} else if(size > 2 && size <= 4) {

			return "D";

		} else if (size > 4 && size <= 6) {

			return "M";

		} else {

			throw new Exception("AccessTimer getType error,timerStr=" + timerStr);
		}
	}

	/**
	 * 根据当前巡检时间和巡检类型得到最近的timer点
	 *
	 * @param timerStr 巡检时间
	 * @param type 巡检类型 H,D,M
	 * @throws Exception
	 */
	public static long getCurrent(String timerStr, String type) throws Exception {

		// Each case drops trailing decimal digits of currentTimeFormatLong (4 for H, 6 for D, 8
		// for M). It then appends timerStr from a fixed index and multiplies by 100, which appends
		// two zeros. Because the indexes are fixed, timerStr needs at least 4 characters for H and
		// 2 for D, whatever getType reported.
		switch(type) {

		case "H":
				long pre = TimerUtil.currentTimeFormatLong / 10000;
				// For timerStr "000005", substring(4) is "05", so the result is the leading digits
				// of currentTimeFormatLong, then 05, then 00.
				String rs = String.valueOf(pre) + timerStr.substring(4);
				return Long.parseLong(rs) * 100;

		case "D":
				pre = TimerUtil.currentTimeFormatLong / 1000000;
				rs = String.valueOf(pre) + timerStr.substring(2);
				return Long.parseLong(rs) * 100;

		case "M":
				pre = TimerUtil.currentTimeFormatLong / 100000000;
				rs = String.valueOf(pre) + timerStr;
				return Long.parseLong(rs) * 100;

		default:

			throw new Exception("AccessTimer getCurrent error,timerStr=" + timerStr + ",type=" + type);

		}

	}

	/**
	 * 根据当前current和巡检类型得到最近的下一timer点
	 *
	 * @param current:201605201400,type:H => 201605201500
	 * @param current:201607011100,type:H => 201607011200
	 * @throws Exception
	 */
	 public static long getNext(long current, String type) throws Exception {
		 // The long is turned back into a Date, moved one unit on a Calendar, reformatted with
		 // TimerUtil.format2 and parsed back to a long.
		 Date date = ReportTime2DateUtil.translateReportTime2Date(String.valueOf(current), 5);
		 Calendar c = Calendar.getInstance();
		 c.setTime(date);

		 switch(type) {

			case "H":
					c.add(Calendar.HOUR,1);
					return Long.parseLong(TimerUtil.format2.format(c.getTimeInMillis()));
			case "D":
					c.add(Calendar.DATE,1);
					return Long.parseLong(TimerUtil.format2.format(c.getTimeInMillis()));
			case "M":
					// Calendar clamps to the last valid day of the target month, so a point on the
					// 31st moved one month may land on the 30th or earlier.
					c.add(Calendar.MONTH,1);
					return Long.parseLong(TimerUtil.format2.format(c.getTimeInMillis()));

			default:
					throw new Exception("AccessTimer getNext error,current=" + current + ",type=" + type);
		}
	 }

	 public static void main(String[] args) {
		 // This string parses to 5, one digit, so the demo runs the hourly path.
		 String interval = "000005";
		 try {
			 String type = getType(interval);
			 long cur = getCurrent(interval, type);
			 System.err.println(cur);
			 for(int i=0; i<30;i++) {
				 long next = getNext(cur, type);
				 System.err.println(next);
				 cur = next;
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}

	 }
}
