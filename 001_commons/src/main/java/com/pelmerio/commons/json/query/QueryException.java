/*
 * JsonException raised by query nodes, carrying a cause and/or a message whose {0}-style
 * placeholders are filled from the parameters.
 */
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;

public class QueryException extends JsonException {
	private static final long serialVersionUID = 1L;

	public QueryException(Throwable t) {
		super(t);
	}
	public QueryException(Throwable t, String m, Object... params) {
		super(t, m, params);
	}
}
