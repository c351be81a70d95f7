package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An unsynchronized buffered output stream. close() flushes the buffer and closes the wrapped
 * stream.
 */
public class FastBufferedOutputStream extends OutputStream {

	private static final int BUFFER_SIZE = 8192;

	private OutputStream os;
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int count;

	/**
	 * Returns the stream itself if it is already a FastBufferedOutputStream, else wraps it.
	 */
	public static FastBufferedOutputStream get(OutputStream os) {
		return os instanceof FastBufferedOutputStream ? (FastBufferedOutputStream)os : new FastBufferedOutputStream(os);
	}

	public FastBufferedOutputStream(OutputStream os) {
		this.os = os;
	}

	private void flushBuffer() throws IOException {
		if(count>0) {
			os.write(buffer, 0, count);
			count = 0;
		}
	}

	@Override
	public void write(int b) throws IOException {
		if(count==buffer.length) {
			flushBuffer();
		}
		buffer[count++] = (byte)b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if(len>buffer.length-count) {
			flushBuffer();
			// A write as large as the buffer goes straight to the stream
			if(len>=buffer.length) {
				os.write(b, off, len);
				return;
			}
		}
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	@Override
	public void flush() throws IOException {
		flushBuffer();
		os.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			flushBuffer();
		} finally {
			os.close();
		}
	}
}
