package com.pelmerio.commons.json.jsonpath;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;

import java.util.List;

/**
 * A compiled JSONPath expression, evaluated on values accessed through a JsonFactory.
 */
public abstract class JsonPath {

	/**
	 * The path as it was given.
	 */
	public abstract String getPath();

	/**
	 * The steps of a plain chain of properties and indexes: a String names a property and an
	 * Integer an array index. Empty, never null, when the path is not such a chain.
	 */
	public abstract Object[] getSimpleParts();

	/**
	 * Read with the default Java factory.
	 */
	public <T> T read(Object document) throws JsonException {
		return read(JsonJavaFactory.instance, document);
	}

	/**
	 * The value for a definite path (null when absent), or the list of matches otherwise.
	 */
	public abstract <T> T read(JsonFactory factory, Object document) throws JsonException;

	/**
	 * A single value: the value for a definite path, else the first match, null when none.
	 */
	public abstract <T> T readValue(JsonFactory factory, Object document) throws JsonException;

	/**
	 * Every match as a list, empty when none.
	 */
	public abstract List<?> readAsList(JsonFactory factory, Object document) throws JsonException;

	/**
	 * Set the value at every location the path designates. A missing last property is created.
	 */
	public abstract void write(JsonFactory factory, Object document, Object value) throws JsonException;
}
