package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Simple writer that just count the number of characters written to it 
 *
 */
public class CountWriter extends Writer {
	private long count;
	
	public long getCount() {
		return this.count;
	}
	
	public CountWriter() {
	}
	
	@Override
	public void write(int c) throws IOException {
		count++;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Adds len as given and never checks off or len. The count is in chars, not bytes.
		count+=len;
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		count+=len;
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
