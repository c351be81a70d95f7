package com.pelmerio.commons.json;

import com.pelmerio.commons.util.AbstractException;

/**
 * Checked exception of the JSON, HTTP client and query APIs.
 */
public class JsonException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public JsonException(Throwable t) {
		super(t);
	}
	public JsonException(Throwable t, String msg, Object... params) {
		super(t, msg, params);
	}
}
