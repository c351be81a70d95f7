package com.pelmerio.commons.util;

import java.sql.SQLException;

/**
 * Extended SQLException that also includes a message string. It also
 * accepts a formatted string as a base of the message.
 */
public class SQLExceptionEx extends SQLException {
	private static final long serialVersionUID = 1L;

	public SQLExceptionEx(Throwable e) {
		super(e);
	}
	public SQLExceptionEx(Throwable e, String msg, Object...parameters) {
		// The message is built by Format.format from msg and parameters, and the cause is kept.
		super(Format.format(msg, parameters),e);
	}
}
