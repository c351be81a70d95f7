package com.pelmerio.commons.json;

import com.pelmerio.commons.util.DateTimeISO8601;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * JSON value helpers: loose conversions, ISO 8601 dates as strings, and value checks.
 */
public class JsonUtil {

	/**
	 * Loose conversion to a String: null stays null, whole numbers print without a fraction,
	 * dates are ISO 8601 strings in GMT.
	 */
	public static String asString(Object v) {
		if(v==null) {
			return null;
		}
		if(v instanceof Number) {
			double d = ((Number)v).doubleValue();
			long l = (long)d;
			return l==d ? Long.toString(l) : v.toString();
		}
		if(v instanceof Date) {
			return dateToString((Date)v, null);
		}
		return v.toString();
	}

	/**
	 * Loose conversion to a number: booleans give 1 or 0, strings are parsed, anything else that
	 * is not a number gives 0.
	 */
	public static double asNumber(Object v) {
		if(v instanceof Number) {
			return ((Number)v).doubleValue();
		}
		if(v instanceof Boolean) {
			return (Boolean)v ? 1 : 0;
		}
		if(v instanceof CharSequence) {
			try {
				return Double.parseDouble(v.toString().trim());
			} catch(NumberFormatException ex) {
				return 0;
			}
		}
		return 0;
	}

	public static int asInt(Object v) {
		if(v instanceof Number) {
			return ((Number)v).intValue();
		}
		return (int)asNumber(v);
	}

	public static long asLong(Object v) {
		if(v instanceof Number) {
			return ((Number)v).longValue();
		}
		return (long)asNumber(v);
	}

	/**
	 * Loose conversion to a boolean: numbers are true when not 0, strings when "true" or "1",
	 * null is false and any other value is true.
	 */
	public static boolean asBoolean(Object v) {
		if(v==null) {
			return false;
		}
		if(v instanceof Boolean) {
			return (Boolean)v;
		}
		if(v instanceof Number) {
			return ((Number)v).doubleValue()!=0;
		}
		if(v instanceof CharSequence) {
			String s = v.toString().trim();
			return s.equalsIgnoreCase("true") || s.equals("1");
		}
		return true;
	}

	/**
	 * Loose conversion to a Date: a Date is returned as is, a string is read as an ISO 8601 date.
	 * Anything else, including text that is not a date, gives null.
	 */
	public static Date asDate(Object v) {
		if(v instanceof Date) {
			return (Date)v;
		}
		if(v instanceof CharSequence) {
			try {
				return DateTimeISO8601.asISO8601Date(v.toString());
			} catch(IllegalArgumentException ex) {
				// Fields out of range, like month 13
			}
		}
		return null;
	}

	/**
	 * Format a date as an ISO 8601 string, with milliseconds.
	 * @param date the date
	 * @param tz the time zone, GMT when null
	 */
	public static String dateToString(Date date, TimeZone tz) {
		return DateTimeISO8601.formatISO8601(date.getTime(), tz);
	}

	/**
	 * Parse an ISO 8601 string, as written by dateToString.
	 */
	public static Date stringToDate(String s) throws ParseException {
		return DateTimeISO8601.parseISO8601Date(s);
	}

	public static boolean isValidDouble(double d) {
		return !Double.isNaN(d) && !Double.isInfinite(d);
	}

	public static boolean isValidNumber(Number n) {
		return isValidDouble(n.doubleValue());
	}

	/**
	 * Check that a value is a JSON value of the Java representation: null, a string, a finite
	 * number, a boolean, a Map, a List or an Object[], or JavaScript code.
	 */
	public static boolean isValidValue(Object v) {
		if(v instanceof Number) {
			return isValidNumber((Number)v);
		}
		return v==null || v instanceof CharSequence || v instanceof Boolean
				|| v instanceof Map || v instanceof List || v instanceof Object[]
				|| v instanceof JsonReference;
	}

	/**
	 * Type code of a value: 0 string, 1 number, 2 boolean, 4 null, 5 object, 6 array (a List),
	 * -1 for anything else.
	 */
	public static int getValueType(Object v) {
		if(v==null) {
			return 4;
		}
		if(v instanceof CharSequence) {
			return 0;
		}
		if(v instanceof Number) {
			return 1;
		}
		if(v instanceof Boolean) {
			return 2;
		}
		if(v instanceof Map) {
			return 5;
		}
		if(v instanceof List) {
			return 6;
		}
		return -1;
	}

	/**
	 * Parse a JSON literal (number, string, true, false or null) with the Java factory.
	 */
	public static Object parseJsonLiteral(String s) throws JsonException {
		return JsonJavaFactory.instance.fromJson(s);
	}
}
