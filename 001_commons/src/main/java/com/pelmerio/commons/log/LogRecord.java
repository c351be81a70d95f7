package com.pelmerio.commons.log;

/**
 * A log record kept by a {@link LogContext}: a level, a message and its not yet formatted parameters.
 */
public class LogRecord {

	private int level;
	private String message;
	private Object[] params;

	public LogRecord(int level, String message, Object[] params) {
		this.level = level;
		this.message = message;
		this.params = params;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Object[] getParams() {
		return params;
	}
}
