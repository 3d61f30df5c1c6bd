/*
 * Formats times. getDate renders an epoch-millisecond value with a SimpleDateFormat pattern in the
 * default time zone, and calculateTime turns the age of a Date into a short relative-time label.
 */
package com.bribero.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RealTimeUtil {
	/**
	 * Unit sizes used to step seconds up through minutes, hours, days and months; here a month
	 * counts as 30 days and a year as 12 months.
	 */
	public static final int SEC = 60;
	public static final int MIN = 60;
	public static final int HOUR = 24;
	public static final int DAY = 30;
	public static final int MONTH = 12;
	
	public static String getDate(long milliSeconds, String dateFormat) 
	{
	    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(milliSeconds);
	    return formatter.format(calendar.getTime());
	}
	
	public static String calculateTime(Date date) {
		long curTime = System.currentTimeMillis();
		long regTime = date.getTime();
		// Age in whole seconds; a date in the future gives a negative value and takes the first
		// branch.
		long diffTime = (curTime - regTime) / 1000;

		String msg = null;

		if (diffTime < SEC) {
			msg = "1\u6535\ufffd \u979a\u63aa\u505e"; 
		} else if ((diffTime /= SEC) < MIN) {
			System.out.println(diffTime);
			msg = diffTime + "\u6535\ufffd \u979d\ufffd";
		} else if ((diffTime /= MIN) < HOUR) {
			msg = (diffTime) + "\u9781\u6ec9\u76a0 \u979d\ufffd";
		} else if ((diffTime /= HOUR) < DAY) {
			msg = (diffTime) + "\u979a\ufffd \u979d\ufffd";
		} else if ((diffTime /= DAY) < MONTH) {
			msg = (diffTime) + "\u81e7\u6ecc\u6d08 \u979d\ufffd";
		} else {
			msg = (diffTime) + "\u96f2\ufffd \u979d\ufffd";
		}

		return msg;
	}
}
