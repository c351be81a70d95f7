/*
 * Collects characters in a fixed 8192-char array and passes them to the wrapped writer in blocks
 * when a write would not fit, on flush and on close.
 */
package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * An unsynchronized buffered writer. close() flushes the buffer and closes the wrapped writer.
 */
public class FastBufferedWriter extends Writer {

	private static final int BUFFER_SIZE = 8192;

	private Writer writer;
	private char[] buffer = new char[BUFFER_SIZE];
	private int count;

	public FastBufferedWriter(Writer writer) {
		this.writer = writer;
	}

	private void flushBuffer() throws IOException {
		if(count>0) {
			writer.write(buffer, 0, count);
			count = 0;
		}
	}

	@Override
	public void write(int c) throws IOException {
		if(count==buffer.length) {
			flushBuffer();
		}
		buffer[count++] = (char)c;
	}

	@Override
	public void write(char[] c, int off, int len) throws IOException {
		// Flushing first keeps the order, because buffered characters reach the writer before the
		// new ones, whether those are then buffered or written directly.
		if(len>buffer.length-count) {
			flushBuffer();
			// A write as large as the buffer goes straight to the writer
			if(len>=buffer.length) {
				writer.write(c, off, len);
				return;
			}
		}
		System.arraycopy(c, off, buffer, count, len);
		count += len;
	}

	@Override
	public void write(String s, int off, int len) throws IOException {
		if(len>buffer.length-count) {
			flushBuffer();
			// After the flush the whole buffer is free, so only text of 8192 or more chars skips
			// it.
			if(len>=buffer.length) {
				writer.write(s, off, len);
				return;
			}
		}
		s.getChars(off, off+len, buffer, count);
		count += len;
	}

	@Override
	public void flush() throws IOException {
		flushBuffer();
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		// The finally closes the wrapped writer even when writing the buffered characters throws.
		try {
			flushBuffer();
		} finally {
			writer.close();
		}
	}
}
