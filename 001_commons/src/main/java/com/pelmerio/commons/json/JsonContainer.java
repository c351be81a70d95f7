/*
 * Lets callers copy, print as JSON text, and read or write by JSON Path a JSON object or array
 * without knowing which of the two they hold.
 */
package com.pelmerio.commons.json;

import java.io.IOException;
import java.util.List;

/**
 * A JSON object or array.
 */
public interface JsonContainer {

	public JsonContainer makeCopy();

	public String toJson() throws IOException, JsonException;
	public String toJson(boolean compact) throws IOException, JsonException;

	public <T> T read(String jsonPath) throws JsonException;
	public <T> T readValue(String jsonPath) throws JsonException;
	public List<?> readAsList(String jsonPath) throws JsonException;
	public void write(String jsonPath, Object value) throws JsonException;
}
