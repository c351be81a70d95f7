/*
 * An unchecked exception whose message is formatted from msg and params, whose cause is set at
 * construction, and which can carry an extra-information map created on demand.
 */
package com.pelmerio.commons.util;

import com.pelmerio.commons.json.JsonObject;

import java.util.Map;

/**
 * Unchecked counterpart of {@link AbstractException}.
 */
public class AbstractRuntimeException extends RuntimeException implements IExceptionEx {
	private static final long serialVersionUID = 1L;

	private Map<String,Object> extraInformation;

	/**
	 * msg is expanded with params by StringUtil.format.
	 */
	public AbstractRuntimeException(Throwable nextException, String msg, Object... params) {
		super(StringUtil.format(msg, params));
		initCause(nextException);
	}

	@Override
	public Map<String,Object> getExtraInformation(boolean create) {
		// With create false and no map yet, null is returned, so a caller that adds entries must
		// pass true.
		if(extraInformation==null && create) {
			extraInformation = new JsonObject.LinkedMap();
		}
		return extraInformation;
	}
}
