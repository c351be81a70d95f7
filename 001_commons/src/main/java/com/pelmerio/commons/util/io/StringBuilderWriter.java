/*
 * Writer that appends every write into a StringBuilder, either its own or one passed in, so that
 * builder holds the text; flush and close do nothing.
 */
package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.Writer;

public class StringBuilderWriter extends Writer {
	private StringBuilder b;
	
	public StringBuilderWriter() {
		b = new StringBuilder();
	}
	public StringBuilderWriter(StringBuilder b) {
		this.b = b;
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		b.append(cbuf, off, len);
	}

	@Override
	public void write(char[] cbuf) throws IOException {
		b.append(cbuf);
	}

	@Override
	public void write(int c) throws IOException {
		b.append((char)c);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		// StringBuilder.append takes an end index, so off+len is passed: off 2 and len 3 append
		// characters 2 to 4.
		b.append(str, off, off+len);
	}

	@Override
	public void write(String str) throws IOException {
		b.append(str);
	}

	@Override
	public void flush() throws IOException {
		// NOP
	}

	@Override
	public void close() throws IOException {
		// NOP
	}
}
