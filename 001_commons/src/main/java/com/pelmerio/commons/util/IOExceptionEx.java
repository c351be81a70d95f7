/*
 * An IOException that wraps a cause and takes its message either from that cause or from a message
 * formatted with parameters. It holds a map of extra details that is built on first request.
 */
package com.pelmerio.commons.util;

import com.pelmerio.commons.json.JsonObject;

import java.io.IOException;
import java.util.Map;

public class IOExceptionEx extends IOException implements IExceptionEx {
	private static final long serialVersionUID = 1L;

	private Map<String,Object> extraInformation;
	
	public IOExceptionEx(Throwable nextException) {
		super(nextException.getMessage());
		initCause(nextException);
	}

	public IOExceptionEx(Throwable nextException, String msg, Object... parameters) {
		super(StringUtil.format(msg, parameters));
		initCause(nextException);
	}

	@Override
    public Map<String,Object> getExtraInformation(boolean create) {
    	// Returns null until a call with create true, and from then on returns that same map every
    	// time.
    	if(extraInformation==null && create) {
    		extraInformation = new JsonObject.LinkedMap();
    	}
    	return extraInformation;
    }
}
