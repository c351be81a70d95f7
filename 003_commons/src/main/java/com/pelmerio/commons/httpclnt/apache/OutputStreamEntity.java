package com.pelmerio.commons.httpclnt.apache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * An entity whose subclasses write the body in writeTo. Its length is unknown (-1) unless
 * getContentLength is overridden, and it is written once, so it cannot be repeated.
 */
public abstract class OutputStreamEntity extends AbstractHttpEntity {

	@Override
	public long getContentLength() {
		return -1;
	}

	@Override
	public InputStream getContent() throws IOException {
		throw new UnsupportedOperationException("The content is only written through writeTo");
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
