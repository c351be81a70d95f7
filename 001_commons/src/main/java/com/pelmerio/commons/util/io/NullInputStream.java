/*
 * Input stream with no data: its single-byte read always returns -1.
 */
package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.InputStream;

public class NullInputStream extends InputStream {
	public NullInputStream() {
		super();
	}
	
	@Override
	public int read() throws IOException {
		return -1;
	}
}
