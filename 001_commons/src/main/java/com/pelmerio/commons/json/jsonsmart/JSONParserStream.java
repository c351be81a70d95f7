package com.pelmerio.commons.json.jsonsmart;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonParser;
import com.pelmerio.commons.json.JsonProgress;

import java.io.IOException;
import java.io.Reader;

/**
 * Recursive-descent JSON parser reading from a stream.
 * <p>
 * Values are built through a JsonFactory, and every number is created as a double. Comments
 * <code>/&#42; ... &#42;/</code> are allowed wherever white space is. A progress comment
 * <code>/&#42;%=value&#42;/</code> holds a JSON value that is passed to the JsonProgress, if any.
 * </p>
 */
public class JSONParserStream {

	private JsonFactory factory;
	private JsonProgress progress;

	private Reader reader;
	private char[] buffer = new char[4096];
	private int length;
	private int offset;
	private int bufferStart;
	private int c;			// Current char, -1 at the end of the stream
	private int pos;		// Position of the current char

	public JSONParserStream(JsonFactory factory) {
		this.factory = factory;
	}

	public void setProgress(JsonProgress progress) {
		this.progress = progress;
	}

	/**
	 * Parse a JSON value.
	 * @return the value, or null when the stream holds no value
	 */
	public Object parse(Reader reader) throws IOException, JsonException {
		init(reader);
		skipSpaces();
		Object value = c>=0 ? parseValue() : null;
		checkEnd();
		return value;
	}

	/**
	 * Parse a JSON value and pass each entry to the callback: each item of a top level array, as
	 * soon as it is read, or else the value itself.
	 */
	public void parse(Reader reader, JsonFactory factory, JsonParser.ParseCallback cb) throws IOException, JsonException {
		this.factory = factory;
		init(reader);
		skipSpaces();
		if(c=='[') {
			parseArray(cb);
		} else if(c>=0) {
			cb.jsonEntry(parseValue());
		}
		checkEnd();
	}

	private void init(Reader reader) throws IOException {
		this.reader = reader;
		this.length = 0;
		this.offset = 0;
		this.bufferStart = 0;
		this.pos = -1;
		next();
	}

	private void next() throws IOException {
		if(offset>=length) {
			if(length<0) {
				return;
			}
			bufferStart += length;
			offset = 0;
			length = reader.read(buffer);
			if(length<0) {
				c = -1;
				pos = bufferStart;
				return;
			}
		}
		pos = bufferStart+offset;
		c = buffer[offset++];
	}

	private void checkEnd() throws IOException, JsonException {
		skipSpaces();
		if(c>=0) {
			throw unexpected();
		}
	}

	private ParseException unexpected() {
		if(c<0) {
			return new ParseException(pos, "Unexpected end of JSON text at position {0}", pos);
		}
		return new ParseException(pos, "Unexpected character {0} at position {1}", String.valueOf((char)c), pos);
	}

	private void expect(char expected) throws IOException, JsonException {
		if(c!=expected) {
			throw unexpected();
		}
		next();
	}

	private void skipSpaces() throws IOException, JsonException {
		while(true) {
			if(c==' ' || c=='\n' || c=='\r' || c=='\t') {
				next();
			} else if(c=='/') {
				skipComment();
			} else {
				return;
			}
		}
	}

	private void skipComment() throws IOException, JsonException {
		int start = pos;
		next();
		expect('*');
		if(c=='%') {
			next();
			if(c=='=') {
				next();
				Object value = parseValue();
				skipSpaces();
				expect('*');
				expect('/');
				if(progress!=null) {
					progress.progress(value);
				}
				return;
			}
		}
		for(boolean star=false; c>=0; next()) {
			if(star && c=='/') {
				next();
				return;
			}
			star = c=='*';
		}
		throw new ParseException(start, "Unterminated comment at position {0}", start);
	}

	private Object parseValue() throws IOException, JsonException {
		skipSpaces();
		switch(c) {
			case '{':
				return parseObject();
			case '[':
				return parseArray(null);
			case '"':
				return factory.createString(parseString());
			case 't':
				parseWord("true");
				return factory.createBoolean(true);
			case 'f':
				parseWord("false");
				return factory.createBoolean(false);
			case 'n':
				parseWord("null");
				return factory.createNull();
		}
		if(c=='-' || (c>='0' && c<='9')) {
			return factory.createNumber(parseNumber());
		}
		throw unexpected();
	}

	private Object parseObject() throws IOException, JsonException {
		Object o = factory.createObject();
		next();
		skipSpaces();
		if(c=='}') {
			next();
			return o;
		}
		while(true) {
			skipSpaces();
			if(c!='"') {
				throw unexpected();
			}
			String name = parseString();
			skipSpaces();
			expect(':');
			factory.setProperty(o, name, parseValue());
			skipSpaces();
			if(c==',') {
				next();
			} else {
				expect('}');
				return o;
			}
		}
	}

	/**
	 * With a callback, the items are passed to it instead of being added to the array.
	 */
	private Object parseArray(JsonParser.ParseCallback cb) throws IOException, JsonException {
		Object a = cb==null ? factory.createArray() : null;
		next();
		skipSpaces();
		if(c==']') {
			next();
			return a;
		}
		while(true) {
			Object item = parseValue();
			if(cb!=null) {
				cb.jsonEntry(item);
			} else {
				factory.addArrayItem(a, item);
			}
			skipSpaces();
			if(c==',') {
				next();
			} else {
				expect(']');
				return a;
			}
		}
	}

	private String parseString() throws IOException, JsonException {
		StringBuilder b = new StringBuilder();
		next();
		while(c!='"') {
			if(c<0) {
				throw unexpected();
			}
			if(c=='\\') {
				next();
				switch(c) {
					case '"':
					case '\\':
					case '/':	b.append((char)c); break;
					case 'b':	b.append('\b'); break;
					case 'f':	b.append('\f'); break;
					case 'n':	b.append('\n'); break;
					case 'r':	b.append('\r'); break;
					case 't':	b.append('\t'); break;
					case 'u': {
						int v = 0;
						for(int i=0; i<4; i++) {
							next();
							int d = Character.digit(c, 16);
							if(c<0 || d<0) {
								throw unexpected();
							}
							v = (v<<4)+d;
						}
						b.append((char)v);
						break;
					}
					default:
						throw unexpected();
				}
			} else {
				b.append((char)c);
			}
			next();
		}
		next();
		return b.toString();
	}

	private double parseNumber() throws IOException, JsonException {
		int start = pos;
		StringBuilder b = new StringBuilder();
		while(c=='-' || c=='+' || c=='.' || c=='e' || c=='E' || (c>='0' && c<='9')) {
			b.append((char)c);
			next();
		}
		try {
			return Double.parseDouble(b.toString());
		} catch(NumberFormatException ex) {
			throw new ParseException(start, "Invalid number {0} at position {1}", b, start);
		}
	}

	private void parseWord(String word) throws IOException, JsonException {
		for(int i=0; i<word.length(); i++) {
			if(c!=word.charAt(i)) {
				throw unexpected();
			}
			next();
		}
	}
}
