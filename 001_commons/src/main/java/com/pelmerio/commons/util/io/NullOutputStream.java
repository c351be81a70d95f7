package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {
	public NullOutputStream() {
		super();
	}

	@Override
	public void write(int b) throws IOException {
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
	}
}
