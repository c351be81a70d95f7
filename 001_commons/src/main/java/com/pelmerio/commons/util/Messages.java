package com.pelmerio.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the error messages that a process reports instead of throwing.
 */
public class Messages {

	private final List<String> errors = new ArrayList<String>();

	/**
	 * Adds an error, formatted with StringUtil.format.
	 */
	public void addError(String fmt, Object... params) {
		errors.add(StringUtil.format(fmt, params));
	}

	public List<String> getErrors() {
		return errors;
	}
}
