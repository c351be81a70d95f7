/*
 * Checked exception raised by the preferences services, wrapping an underlying cause, optionally
 * with a message and parameters for the base exception.
 */
package com.pelmerio.commons.preferences;

import com.pelmerio.commons.util.AbstractException;

public class PreferencesException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public PreferencesException(Throwable nextException) {
		super(nextException);
	}
	public PreferencesException(Throwable nextException, String msg, Object... parameters) {
		super(nextException, msg, parameters);
	}
}
