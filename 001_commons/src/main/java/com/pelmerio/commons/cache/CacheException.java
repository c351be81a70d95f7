/*
 * Signals a failed cache operation by wrapping the underlying cause, optionally with a message and
 * parameters passed to the superclass.
 */
package com.pelmerio.commons.cache;

import com.pelmerio.commons.util.AbstractException;

public class CacheException extends AbstractException {

	private static final long serialVersionUID = 1L;
	
	public CacheException(Throwable nextException) {
		super(nextException);
	}

	public CacheException(Throwable nextException, String msg, Object... parameters) {
		super(nextException, msg, parameters);
	}
}
