package com.pelmerio.commons.util.io.content;

import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content read once from an input stream. A length of -1 means unknown; the mime type may be null.
 * copyTo closes the stream once it is copied.
 */
public class InputStreamContent implements Content {

	private InputStream is;
	private long length;
	private String mimeType;

	public InputStreamContent(InputStream is) {
		this(is, -1, null);
	}

	public InputStreamContent(InputStream is, long length, String mimeType) {
		this.is = is;
		this.length = length;
		this.mimeType = mimeType;
	}

	@Override
	public String getMimeType() throws IOException {
		return mimeType;
	}

	@Override
	public long getLength() throws IOException {
		return length;
	}

	@Override
	public InputStream createInputStream() throws IOException {
		return is;
	}

	@Override
	public void copyTo(OutputStream outStream) throws IOException {
		try {
			StreamUtil.copyStream(is, outStream);
		} finally {
			close();
		}
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
