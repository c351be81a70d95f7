/*
 * Abstracts one Java representation of JSON values, so generic code such as JsonGenerator and the
 * JSON Path code can test, read, build and print values without knowing their classes. Each value
 * kind pairs an isX test with getX reads and a createX builder. JsonGenerator tries the tests in a
 * fixed order (null, string, number, boolean, date, JavaScript code, object, array) and writes a
 * value by the first test that answers true, so a value that fits two kinds is printed as the
 * earlier one.
 */
package com.pelmerio.commons.json;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Access to JSON values of a given representation: type checks, reads, creation, and text
 * conversion. Feature 1 is JavaScript code values, feature 2 is Date values.
 */
public interface JsonFactory {

	/**
	 * JsonGenerator does not consult this; it calls isDate and isJavaScriptCode on every value
	 * whatever the answer here.
	 */
	public boolean supportFeature(int feature);
	public boolean isValidValue(Object value) throws JsonException;

	// Null / undefined
	public boolean isNull(Object value) throws JsonException;
	/**
	 * Unlike the other checks it declares no JsonException.
	 */
	public boolean isUndefined(Object value);
	public Object createNull() throws JsonException;
	public Object createUndefined() throws JsonException;

	// String
	public boolean isString(Object value) throws JsonException;
	/**
	 * JsonGenerator calls each getX only after the matching isX has answered true; what a getter
	 * does with a value of another kind is left to the implementation.
	 */
	public String getString(Object value) throws JsonException;
	public CharSequence getCharSequence(Object value) throws JsonException;
	public Object createString(String value) throws JsonException;

	// Number
	public boolean isNumber(Object value) throws JsonException;
	/**
	 * Numbers cross this interface as double, so a long above 2^53 loses precision, e.g.
	 * 9007199254740993 reads back as 9007199254740992.
	 */
	public double getNumber(Object value) throws JsonException;
	public Object createNumber(double value) throws JsonException;

	// Boolean
	public boolean isBoolean(Object value) throws JsonException;
	public boolean getBoolean(Object value) throws JsonException;
	public Object createBoolean(boolean value) throws JsonException;

	// Object
	public boolean isObject(Object value) throws JsonException;
	public int getPropertyCount(Object value) throws JsonException;
	/**
	 * JsonGenerator writes properties in the order this iterator gives and reads each one's value
	 * with getProperty, so the two must agree on the names.
	 */
	public Iterator<String> iterateObjectProperties(Object object) throws JsonException;
	public Iterator<Object> iterateObjectValues(Object object) throws JsonException;
	public boolean hasProperty(Object parent, String propertyName) throws JsonException;
	public Object getProperty(Object parent, String propertyName) throws JsonException;
	public void setProperty(Object parent, String propertyName, Object value) throws JsonException;
	public void removeProperty(Object parent, String propertyName) throws JsonException;
	public void removeAllProperties(Object value) throws JsonException;
	public Object createObject() throws JsonException;

	// Array
	public boolean isArray(Object value) throws JsonException;
	/**
	 * JsonGenerator walks arrays by index, from 0 to getArrayCount()-1 with getArrayItem, not with
	 * iterateArrayValues.
	 */
	public int getArrayCount(Object value) throws JsonException;
	public Object getArrayItem(Object value, int index) throws JsonException;
	public void addArrayItem(Object parent, Object value) throws JsonException;
	public void addAllArrayItems(Object parent, Object value) throws JsonException;
	public void setArrayItem(Object parent, int index, Object value) throws JsonException;
	public void removeArrayItem(Object parent, int index) throws JsonException;
	public void removeArrayAll(Object array) throws JsonException;
	public Iterator<Object> iterateArrayValues(Object array) throws JsonException;
	public Object createArray() throws JsonException;

	// Date
	public boolean isDate(Object value) throws JsonException;
	/**
	 * JsonGenerator writes the returned date as an ISO 8601 string in GMT with milliseconds.
	 */
	public Date getDate(Object value) throws JsonException;
	public Object createDate(Date value) throws JsonException;

	// JavaScript code
	public boolean isJavaScriptCode(Object value) throws JsonException;
	/**
	 * The returned code goes into the JSON text unquoted and unescaped, so the output is valid
	 * JSON only if the code is.
	 */
	public String getJavaScriptCode(Object value) throws JsonException;
	public Object createJavaScriptCode(String code) throws JsonException;

	// JSON text
	public String toJson(Object value) throws JsonException;
	public String toJson(Object value, boolean compact) throws JsonException;
	public void toJson(Writer w, Object value, boolean compact) throws JsonException;
	public void toJson(OutputStream os, Object value, boolean compact) throws JsonException;
	public void toJson(StringBuilder b, Object value, boolean compact) throws JsonException;

	public Object fromJson(String json) throws JsonException;
	public Object fromJson(Reader r) throws JsonException;
	public Object fromJson(InputStream is) throws JsonException;
	public Object fromJson(InputStream is, Charset encoding) throws JsonException;
	public Object fromJson(InputStream is, String encoding) throws JsonException;

	// Java values conversion
	public Object javaToJsonPrimitive(Object o) throws JsonException;
	public Object javaToJsonPrimitive(Object o, TimeZone tz) throws JsonException;
	public Object jsonPrimitiveToJava(Object o) throws JsonException;
	public Object jsonPrimitiveToJava(Object o, TimeZone tz) throws JsonException;
}
