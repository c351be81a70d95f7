package com.pelmerio.commons.json;

import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.json.serialization.JsonWriterText;
import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes a JSON value as text, walking it through a JsonFactory.
 * <p>
 * Properties come in the order of the factory's iterateObjectProperties. Dates are written as ISO
 * 8601 strings and JavaScript code as is. Pretty output puts each entry on its own line, indented
 * by two spaces per level.
 * </p>
 */
public class JsonGenerator {

	public static String toJson(JsonFactory factory, Object value, boolean compact) throws IOException, JsonException {
		StringWriter w = new StringWriter();
		toJson(factory, w, value, compact);
		return w.toString();
	}

	public static void toJson(JsonFactory factory, StringBuilder b, Object value, boolean compact) throws IOException, JsonException {
		b.append(toJson(factory, value, compact));
	}

	/**
	 * The text is written as UTF-8. The stream is flushed, not closed.
	 */
	public static void toJson(JsonFactory factory, OutputStream os, Object value, boolean compact) throws IOException, JsonException {
		Writer w = new OutputStreamWriter(os, StringUtil.UTF_8);
		toJson(factory, w, value, compact);
		w.flush();
	}

	public static void toJson(JsonFactory factory, Writer w, Object value, boolean compact) throws IOException, JsonException {
		write(factory, JsonWriter.create(w, compact), value);
	}

	private static void write(JsonFactory f, JsonWriterText out, Object value) throws IOException, JsonException {
		if(f.isNull(value)) {
			out.out("null");
		} else if(f.isString(value)) {
			out.outStringLiteral(f.getString(value));
		} else if(f.isNumber(value)) {
			out.outNumberLiteral(f.getNumber(value));
		} else if(f.isBoolean(value)) {
			out.outBooleanLiteral(f.getBoolean(value));
		} else if(f.isDate(value)) {
			out.outStringLiteral(JsonUtil.dateToString(f.getDate(value), null));
		} else if(f.isJavaScriptCode(value)) {
			out.out(f.getJavaScriptCode(value));
		} else if(f.isObject(value)) {
			out.out('{');
			out.incIndent();
			boolean first = true;
			for(Iterator<String> it=f.iterateObjectProperties(value); it.hasNext(); ) {
				String name = it.next();
				startEntry(out, first);
				first = false;
				out.outStringLiteral(name);
				out.out(out.isCompact() ? ":" : ": ");
				write(f, out, f.getProperty(value, name));
			}
			endContainer(out, first, '}');
		} else if(f.isArray(value)) {
			out.out('[');
			out.incIndent();
			int count = f.getArrayCount(value);
			for(int i=0; i<count; i++) {
				startEntry(out, i==0);
				write(f, out, f.getArrayItem(value, i));
			}
			endContainer(out, count==0, ']');
		} else {
			throw new JsonException(null, "Unknown JSON value of class {0}", value.getClass().getName());
		}
	}

	private static void startEntry(JsonWriterText out, boolean first) throws IOException {
		if(!first) {
			out.out(',');
		}
		out.nl();
		out.indent();
	}

	private static void endContainer(JsonWriterText out, boolean empty, char c) throws IOException {
		out.decIndent();
		if(!empty) {
			out.nl();
			out.indent();
		}
		out.out(c);
	}
}
