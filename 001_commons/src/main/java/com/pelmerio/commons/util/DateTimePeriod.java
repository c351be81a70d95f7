package com.pelmerio.commons.util;

/**
 * Utility functions to display a period of time formatted
 * <p>
 * Format is {value}{unit} where unit can be y, M (or n), w, d, h, m, s
 * <p>
 * Uppercase is also handled for Y, W and D
 */
public final class DateTimePeriod {

	/**
	 * Converts a period string to a numerical value.
	 * <br>Value is returned in milliseconds.
	 * <br>Returns -1 if the period string is empty
	 */
	public static long parsePeriod(String period) {
		// Returns -1 for a null or empty string, so -1 means "no period" rather than a parsed
		// value.
		if(StringUtil.isEmpty(period)) {
			return -1L;
		}
		long result = 0;
		String number = "";
		for(int i=0; i<period.length(); i++) {
			char c = period.charAt(i);
			if(Character.isDigit(c)) {
				number += c;
			} else {
				// A unit letter with no digits before it is skipped. An unknown letter after
				// digits counts the digits as milliseconds.
				if(!number.isEmpty()) {
					result += toMillis(Long.parseLong(number),c);
					number = "";
				}
			}
		}
		if(number.length()>0) {
			// Trailing digits with no unit are plain milliseconds: "1h30" gives 3600000 + 30 =
			// 3600030.
			result += Long.parseLong(number);
		}
		return result;
	}
	private static long toMillis(long value, char unit) {
		switch(unit) {
			case 'y': case 'Y':
				// A year is 365 days and a month is 30 days, so "1y" is 31536000000 ms and "1M" is
				// 2592000000 ms.
				return value * 1000L*60L*60L*24L*365L;
			case 'M': case 'n':
				return value * 1000L*60L*60L*24L*30L;
			case 'w': case 'W':
				return value * 1000L*60L*60L*24L*7L;
			case 'd': case 'D':
				return value * 1000L*60L*60L*24L;
			case 'h':
				return value * 1000L*60L*60L;
			case 'm':
				return value * 1000L*60L;
			case 's':
				return value * 1000L;
			default:
				return value;
		}
		
	}

	/**
	 * Formats a period into a string.
	 * <p>
	 * The parameter passed is in milliseconds.
	 */
	public static String formatPeriod(long period) {
		return formatPeriod(period, (char)0);
	}
	
	/**
	 * Formats a period into a string with a specified lowest precision.
	 * <p>
	 * The parameter passed is in milliseconds.
	 */
	public static String formatPeriod(long period, char precision) {
		// Negative periods format as an empty string, and zero formats as "0".
		if(period<0) {
			return "";
		}
		if(period==0) {
			return "0";
		}
		final StringBuilder b = new StringBuilder();
		long v = 0;
		final long day = 1000L*60L*60L*24L;
		long days = (period / day);
		if (days > 0) {
			// Whole days use one unit, tried largest first: 365 gives "1Y", 60 gives "2M", 14
			// gives "2W", 10 gives "10D". 210 days gives "7M", not "30W".
			if (days % 365 == 0) {
				// years
				b.append(Long.toString(days / 365));
				b.append('Y');
			} else if (days % 30 == 0) {
				// months
				b.append(Long.toString(days / 30));
				b.append('M');
			} else if (days % 7 == 0) {
				// weeks
				b.append(Long.toString(days / 7));
				b.append('W');
			} else {
				b.append(Long.toString(days));
				b.append('D');
			}
			period -= days * day;
		}
		// Precision stops output at that unit. Smaller parts are dropped, not rounded.
		if(precision=='d' || precision=='D') {
			return (b.length()==0) ? "0" : b.toString();
		}
		long hours = (period / (1000L*60L*60L));
		if(hours>0) {
			v = (hours*(1000L*60L*60L));
			b.append(Long.toString(hours));
			b.append('h');
			period-=v;
		}
		if(precision=='h') {
			return (b.length()==0) ? "0" : b.toString();
		}

		long mins = (period / (1000L*60L));
		if(mins>0) {
			v = (mins*(1000L*60L));
			b.append(Long.toString(mins));
			b.append('m');
			period-=v;
		}
		if(precision=='m') {
			return (b.length()==0) ? "0" : b.toString();
		}

		long secs = (period / 1000L);
		if(secs>0) {
			v = (secs*1000L);
			b.append(Long.toString(secs));
			b.append('s');
			period-=v;
		}
		if(precision=='s') {
			return (b.length()==0) ? "0" : b.toString();
		}

		// Leftover milliseconds are written with no unit, which parsePeriod reads back as
		// milliseconds: 1500 gives "1s500".
		if(period>0) {
			b.append(Long.toString(period));
		}
		return (b.length()==0) ? "0" : b.toString();
	}

}
