/*
 * Builds TypeEnforcer functions that coerce parsed JSON values into a target class. A static table
 * maps each supported class, primitives sharing their wrapper's entry, to a JsonUtil loose
 * conversion or to a date or time parse. getTypeEnforcer returns a lambda that looks its target up
 * on each call and, for enums, falls back to matching a String by constant name.
 */
package com.pelmerio.commons.json.binding.utils.enforcement;

import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Type enforcers for the element classes of collection properties: a parsed JSON value (Double,
 * String, Boolean...) is turned into the class the binders support. null, a value that already
 * has the class, and a class with no enforcer pass through unchanged.
 */
public class EnforcerFactory {

	/**
	 * Lets the date and time parse methods, which throw the checked ParseException, be used where
	 * TypeEnforcer allows none.
	 */
	private interface Parser {
		Object parse(String s) throws ParseException;
	}

	/**
	 * Keyed by both wrapper and primitive class, so boolean and Boolean targets get the same
	 * coercion, e.g. the string "1" becomes true.
	 */
	private static final Map<Class<?>, TypeEnforcer> ENFORCERS = new HashMap<Class<?>, TypeEnforcer>();
	static {
		put(JsonUtil::asBoolean, Boolean.class, boolean.class);
		// Numbers are cut by intValue, so 3.7 becomes 3; the string "3.7" is parsed to 3.7 and
		// then cast, also giving 3.
		put(JsonUtil::asInt, Integer.class, int.class);
		put(JsonUtil::asLong, Long.class, long.class);
		put(JsonUtil::asNumber, Double.class, double.class);
		put(JsonUtil::asString, String.class);
		put(JsonUtil::asDate, Date.class);
		put(parsing(DateOnly::parse), DateOnly.class);
		put(parsing(DateOnlyRange::parse), DateOnlyRange.class);
		put(parsing(DateRange::parse), DateRange.class);
		put(parsing(TimeOnly::parse), TimeOnly.class);
		put(parsing(TimeOnlyRange::parse), TimeOnlyRange.class);
	}

	private static void put(TypeEnforcer enforcer, Class<?>... classes) {
		for(Class<?> c: classes) {
			ENFORCERS.put(c, enforcer);
		}
	}

	/**
	 * The value goes through JsonUtil.asString first, so the number 12.0 is parsed as "12"; a
	 * ParseException comes out as an IllegalArgumentException.
	 */
	private static TypeEnforcer parsing(Parser parser) {
		return v -> {
			try {
				return parser.parse(JsonUtil.asString(v));
			} catch(ParseException ex) {
				throw new IllegalArgumentException(ex);
			}
		};
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static TypeEnforcer getTypeEnforcer(Class<?> targetClass) {
		return value -> {
			if(value==null || targetClass==null || targetClass.isInstance(value)) {
				return value;
			}
			TypeEnforcer e = ENFORCERS.get(targetClass);
			if(e!=null) {
				return e.enforce(value);
			}
			// Enum.valueOf needs the exact constant name, so "red" fails against RED with an
			// IllegalArgumentException; a non-String value for an enum passes through unchanged.
			if(targetClass.isEnum() && value instanceof String) {
				return Enum.valueOf((Class<Enum>)targetClass, (String)value);
			}
			return value;
		};
	}
}
