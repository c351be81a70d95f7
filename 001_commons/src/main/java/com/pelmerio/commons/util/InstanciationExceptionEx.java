/*
 * An InstantiationException that wraps a cause and takes its message either from that cause or
 * from a formatted message. It carries an extra-details map created lazily.
 */
package com.pelmerio.commons.util;

import com.pelmerio.commons.json.JsonObject;

import java.util.Map;

public class InstanciationExceptionEx extends InstantiationException implements IExceptionEx {
	private static final long serialVersionUID = 1L;

	private Map<String,Object> extraInformation;

	public InstanciationExceptionEx(Throwable nextException) {
		super(nextException.getMessage());
		// InstantiationException has no constructor taking a cause, so the cause is attached with
		// initCause.
		initCause(nextException);
	}

	public InstanciationExceptionEx(Throwable nextException, String msg, Object... parameters) {
		super(StringUtil.format(msg, parameters));
		initCause(nextException);
	}

	@Override
    public Map<String,Object> getExtraInformation(boolean create) {
    	// Stays null until create is true, after which the single map is kept and reused.
    	if(extraInformation==null && create) {
    		extraInformation = new JsonObject.LinkedMap();
    	}
    	return extraInformation;
    }
}
