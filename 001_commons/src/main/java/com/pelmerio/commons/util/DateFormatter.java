package com.pelmerio.commons.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class to manage date formatting and allowing standard
 * date format to be used.
 */
public final class DateFormatter {

	/**
	 * Standard enumerations used to source format objects.
	 */
	public enum Standard {
		DEFAULT_DATE,
		DEFAULT_TIME,
		DEFAULT_DATETIME,
		SHORT_DATE,
		SHORT_TIME,
		SHORT_DATETIME,
		MEDIUM_DATE,
		MEDIUM_TIME,
		MEDIUM_DATETIME,
		LONG_DATE,
		LONG_TIME,
		LONG_DATETIME,
		FULL_DATE,
		FULL_TIME,
		FULL_DATETIME;
		
		/**
		 * Gets the format for the default locale.
		 * @return The created format.
		 */
		public DateFormat getFormat() {
			return getFormat(Locale.getDefault());
		}

		/**
		 * Gets the format for the specified locale.
		 * @param locale The desired locale for the {@link DateFormat} object.
		 * @return The created format.
		 */
		public DateFormat getFormat(Locale locale) {
			// Each call builds a new DateFormat. DateFormat instances hold mutable state, so
			// callers get their own.
			switch (this) {
				case DEFAULT_DATE:
					return SimpleDateFormat.getDateInstance(DateFormat.DEFAULT, locale);
				case DEFAULT_TIME:
					return SimpleDateFormat.getTimeInstance(DateFormat.DEFAULT, locale);
				case DEFAULT_DATETIME:
					return SimpleDateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, locale);
				case SHORT_DATE:
					return SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale);
				case SHORT_TIME:
					return SimpleDateFormat.getTimeInstance(DateFormat.SHORT, locale);
				case SHORT_DATETIME:
					return SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
				case MEDIUM_DATE:
					return SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, locale);
				case MEDIUM_TIME:
					return SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
				case MEDIUM_DATETIME:
					return SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
				case LONG_DATE:
					return SimpleDateFormat.getDateInstance(DateFormat.LONG, locale);
				case LONG_TIME:
					return SimpleDateFormat.getTimeInstance(DateFormat.LONG, locale);
				case LONG_DATETIME:
					return SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
				case FULL_DATE:
					return SimpleDateFormat.getDateInstance(DateFormat.FULL, locale);
				case FULL_TIME:
					return SimpleDateFormat.getTimeInstance(DateFormat.FULL, locale);
				case FULL_DATETIME:
					return SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale);
				// Reached only by a constant that has no case above.
				default:
					return null;
			}
		}

	}

	/**
	 * Keys must match the Standard names exactly. Unlike Standard.valueOf, an unknown name gives
	 * null here instead of throwing.
	 */
	private static Map<String, Standard> stdFormats = new HashMap<String,Standard>();
	static {
		stdFormats.put("DEFAULT_DATE", Standard.DEFAULT_DATE);
		stdFormats.put("DEFAULT_TIME", Standard.DEFAULT_TIME);
		stdFormats.put("DEFAULT_DATETIME", Standard.DEFAULT_DATETIME);
		stdFormats.put("SHORT_DATE", Standard.SHORT_DATE);
		stdFormats.put("SHORT_TIME", Standard.SHORT_TIME);
		stdFormats.put("SHORT_DATETIME", Standard.SHORT_DATETIME);
		stdFormats.put("MEDIUM_DATE", Standard.MEDIUM_DATE);
		stdFormats.put("MEDIUM_TIME", Standard.MEDIUM_TIME);
		stdFormats.put("MEDIUM_DATETIME", Standard.MEDIUM_DATETIME);
		stdFormats.put("LONG_DATE", Standard.LONG_DATE);
		stdFormats.put("LONG_TIME", Standard.LONG_TIME);
		stdFormats.put("LONG_DATETIME", Standard.LONG_DATETIME);
		stdFormats.put("FULL_DATE", Standard.FULL_DATE);
		stdFormats.put("FULL_TIME", Standard.FULL_TIME);
		stdFormats.put("FULL_DATETIME", Standard.FULL_DATETIME);		
	}
	
	/**
	 * Interface to retrieve the format to be used
	 * @param pattern The pattern (can be a standard one)
	 * @return The formatter to use
	 */
	public static DateFormat getFormat(String pattern) {
		return getFormat(pattern,Locale.getDefault());
	}

	/**
	 * Interface to retrieve the format to be used
	 * @param pattern The pattern (can be a standard one)
	 * @param locale The locale for the creation of the formatter
	 * @return The formatter to use
	 */
	public static DateFormat getFormat(String pattern, Locale locale) {
		// null is treated as "" and goes to SimpleDateFormat.
		if(pattern==null) {
			pattern = "";
		}
		Standard std = stdFormats.get(pattern);
		if(std!=null) {
			return std.getFormat(locale);
		} else {
			// Any non-standard pattern goes to SimpleDateFormat, which throws
			// IllegalArgumentException on invalid pattern syntax.
			return new SimpleDateFormat(pattern,locale);
		}
	}
	
}
