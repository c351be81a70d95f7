package com.pelmerio.commons.json.jsonsmart;

import com.pelmerio.commons.json.JsonException;

/**
 * JSON syntax error, with the 0-based character offset where it was found.
 */
public class ParseException extends JsonException {
	private static final long serialVersionUID = 1L;

	private int position;

	public ParseException(int position, String msg, Object... params) {
		super(null, msg, params);
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
