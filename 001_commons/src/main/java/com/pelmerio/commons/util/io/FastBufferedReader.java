package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * An unsynchronized buffered reader. close() closes the wrapped reader.
 */
public class FastBufferedReader extends Reader {

	private static final int BUFFER_SIZE = 8192;

	private Reader reader;
	private char[] buffer = new char[BUFFER_SIZE];
	private int pos;
	private int count;

	public FastBufferedReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Refills the empty buffer; returns false at the end of the reader.
	 */
	private boolean fill() throws IOException {
		int r = reader.read(buffer, 0, buffer.length);
		pos = 0;
		count = Math.max(r, 0);
		return r>0;
	}

	@Override
	public int read() throws IOException {
		if(pos<count || fill()) {
			return buffer[pos++];
		}
		return -1;
	}

	@Override
	public int read(char[] c, int off, int len) throws IOException {
		if(len==0) {
			return 0;
		}
		if(pos>=count) {
			// A read as large as the buffer goes straight to the reader
			if(len>=buffer.length) {
				return reader.read(c, off, len);
			}
			if(!fill()) {
				return -1;
			}
		}
		int n = Math.min(len, count-pos);
		System.arraycopy(buffer, pos, c, off, n);
		pos += n;
		return n;
	}

	@Override
	public boolean ready() throws IOException {
		return pos<count || reader.ready();
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
