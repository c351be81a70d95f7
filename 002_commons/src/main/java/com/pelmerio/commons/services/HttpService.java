package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;

public abstract class HttpService {
	
	public HttpService() {
		
	}

	public String toString(HttpServiceContext context) {
		return toString();
	}
	public String getProfilerKey(HttpServiceContext context) {
		// The key is the effective method plus the concrete class name, e.g. "GET" followed by the
		// service class.
		return context.getMethod()+" "+getClass().getName();
	}

	/**
	 * Does nothing by default; a subclass denies access by throwing.
	 */
	public void checkAuthorized(HttpServiceContext context) {
		// Do nothing by default
	}
	
	
	public abstract void service(HttpServiceContext context);
	
    
    /**
     * Helper function to retrieve a parameter called by the current request. First use the query string,
     * and then the document entity if the query string parameter is not found.
     * 
     * <p>
     * @param body JSON object containing the current request body
     * @param name name identifying the parameter
     * @return <code>String</code> the String representation of the extracted value, or <code>null</code>
     */
    protected String getQueryParameterString(final HttpServiceContext context, JsonObject body, String name ) throws JsonException {
    	// The query string wins over the body even when its value is empty.
    	if(context.hasQueryParameter(name)) {
    		return context.getQueryParameterString(name);
    	} else if(body!=null) {
    		Object o = body.get(name);
    		if(o!=null) {
    			return JsonUtil.asString(o);
    		}
    	}
    	return null;
    }
    
    /**
     * Helper function to retrieve a parameter called by the current request. First use the query string,
     * and then the document entity if the query string parameter is not found.
     * 
     * <p>
     * @param body JSON object containing the current request body
     * @param name name identifying the parameter
     * @return <code>int</code> the value extracted from the body parameter
     */
    protected int getQueryParameterInt(final HttpServiceContext context, JsonObject body, String name ) throws JsonException {
    	if(context.hasQueryParameter(name)) {
    		// A name missing from both gives 0, which cannot be told apart from an explicit 0.
    		return context.getQueryParameterInt(name);
    	} else if(body!=null) {
    		Object o = body.get(name);
    		if(o!=null) {
    			return JsonUtil.asInt(o);
    		}
    	}
    	return 0;
    }
	
	   /**
     * Helper function to retrieve a parameter called by the current request. First use the query string,
     * and then the document entity if the query string parameter is not found.
     * 
     * <p>
     * @param body JSON object containing the current request body
     * @param name name identifying the parameter
     * @return <code>jsonObject</code> the value extracted from the body parameter
     */
    protected JsonObject getQueryParameterObject(final HttpServiceContext context, JsonObject body, String name ) throws JsonException {
    	if(context.hasQueryParameter(name)) {
	    	return JsonObject.fromJson(context.getQueryParameterString(name));
    	} else if(body!=null) {
    		Object o = body.get(name);
    		// A string value is parsed as JSON; any other non-null value must already be a
    		// JsonObject or the cast fails. A missing value gives null.
    		if(o instanceof String) {
    			return JsonObject.fromJson((String)o);
    		} else {
    			return (JsonObject)o;
    		}
    	}
    	return null;
    }
	
	
	/**
	 * Return <code>true</code> if the trace option is on.
	 * <p>
	 * The default implementation returns <code>true</code> if the "trace" query string parameter is set to "1" or "true".
	 * @return <code>true</code> if the trace option is on
	 */
	public boolean isTrace(HttpServiceContext context) {
		// A missing parameter gives false; anything other than 1, 0, true or false is a bad
		// request.
		return context.getQueryParameterBoolean("trace");
	}
}
