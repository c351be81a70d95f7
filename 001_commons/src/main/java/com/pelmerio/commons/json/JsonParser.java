/*
 * Turns JSON text from a String, Reader or InputStream into values built by the given JsonFactory,
 * with each call creating a new JSONParserStream. An empty string or a null source gives null or
 * does nothing, and parse failures are raised as JsonException. The callback form passes each
 * parsed entry to a ParseCallback, and the list form is that callback path with every entry
 * appended to the caller's list.
 */
package com.pelmerio.commons.json;

import com.pelmerio.commons.json.jsonsmart.JSONParserStream;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastStringReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class JsonParser {

	/**
	 * Receives each entry the stream parser reports; anything it throws is wrapped in
	 * JsonException by fromJson.
	 */
	public static interface ParseCallback {
		void jsonEntry(Object entry) throws JsonException;
	}

	public static Object fromJson(JsonFactory factory, String json) throws JsonException {
		// A null or empty string returns null without creating a parser.
		if(StringUtil.isNotEmpty(json)) {
			try {
				JSONParserStream parser = new JSONParserStream(factory);
				return parser.parse(new FastStringReader(json));
			}catch(IOException ex) {
				throw new JsonException(ex, "Error when parsing JSON stream");
			}
		}
		return null;
	}

	public static Object fromJson(JsonFactory factory, Reader reader) throws JsonException {
		if(reader!=null) {
			try {
				JSONParserStream parser = new JSONParserStream(factory);
				return parser.parse(reader);
			}catch(IOException ex) {
				throw new JsonException(ex, "Error when parsing JSON stream");
			}
		}
		return null;
	}
	
	public static Object fromJson(JsonFactory factory, InputStream is) throws JsonException {
		if(is!=null) {
			try {
				JSONParserStream parser = new JSONParserStream(factory);
				// Decodes the bytes with StringUtil.UTF_8.
				Reader reader = new InputStreamReader(is,StringUtil.UTF_8);
				return parser.parse(reader);
			}catch(IOException ex) {
				throw new JsonException(ex, "Error when parsing JSON stream");
			}
		}
		return null;
	}

	public static void fromJson(JsonFactory factory, Reader reader, final List<Object> list) throws JsonException {
		if(reader!=null) {
			try {
				fromJson(factory, reader, new ParseCallback() {
					@Override
					public void jsonEntry(Object o) throws JsonException {
						list.add(o);
					}
				});
			}catch(Throwable ex) {
				// Catches Throwable, so a JsonException from the inner call is wrapped a second
				// time.
				throw new JsonException(ex, "Error when parsing JSON list");
			}
		}
	}

	public static void fromJson(JsonFactory factory, Reader reader, ParseCallback cb) throws JsonException {
		if(reader!=null) {
			try {
				JSONParserStream ps = new JSONParserStream(factory);
				ps.parse(reader, factory, cb);
			} catch (Throwable ex) {
				// Catches Throwable, so errors thrown by the callback are wrapped in JsonException
				// as well.
				throw new JsonException(ex, "Error when parsing JSON stream");
			}
		}
	}

}
