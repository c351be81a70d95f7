/*
 * An exception that passes null, a message and its parameters to its base class, with a fixed
 * message when no arguments are given.
 */
package com.pelmerio.commons.util;

public class NotImplementedException extends AbstractRuntimeException {
    private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super(null, "Not implemented", (Object[])null);
	}
	
	public NotImplementedException(String msg, Object... params) {
		super(null, msg, params);
	}
}
