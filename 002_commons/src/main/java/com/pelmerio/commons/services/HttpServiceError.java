/*
 * An unchecked Error that carries an HTTP status code and a map of JSON details for a failed
 * service request. Most static factories funnel into _errorMessage. It formats the message and
 * builds a JSON object with status, message, time, the log context id and a request block read
 * from the current HttpServiceContext, then merges caller extras into it. The constructor takes
 * its message from that object and copies every entry into the extra information, which toString
 * appends as JSON.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.log.LogContext;
import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.commons.util.IExceptionEx;
import com.pelmerio.commons.util.StringUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class HttpServiceError extends Error implements IExceptionEx, AbstractException.NoStackException {

	private int status;
	private Map<String,Object> extraInformation;
	
	public HttpServiceError(Throwable t, int status, JsonObject json) {
		// message picks the json "message" entry, else the cause's localized message, else
		// "<unknown>"; a 404 whose json message is "Not found" reads "Service Error 404, Not
		// found".
		super(StringUtil.format("Service Error {0}, {1}", status, message(t, json)),t); //$NON-NLS-1$
		this.status = status;
		// Every entry of json, if any, is added to the extra information.
		if(json!=null) {
			getExtraInformation(true).putAll(json);
		}
	}
	
	/**
	 * Created lazily; with create false and no details yet this returns null, so callers must
	 * check.
	 */
	public Map<String,Object> getExtraInformation(boolean create) {
		if(extraInformation==null && create) {
			extraInformation = new JsonObject.LinkedMap();
		}
		return extraInformation;
	}
	private static String message(Throwable t, JsonObject json) {
		String msg = null;
		if(json!=null) {
			msg = json.getString("message"); //$NON-NLS-1$
		}
		if(StringUtil.isEmpty(msg) && t!=null) {
			msg = t.getLocalizedMessage();
		}
		return StringUtil.isNotEmpty(msg) ? msg : "<unknown>"; //$NON-NLS-1$
	}
	
	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		try {
			// Details are appended as JSON only when present; if serializing them fails, the
			// failure is logged and the plain form is returned instead.
			if(extraInformation!=null && !extraInformation.isEmpty()) {
				return super.toString()+"\n"+JsonJavaFactory.instance.toJson(extraInformation, false);
			}
			return super.toString();
		} catch(Exception ex) {
			Platform.log(ex);
			return super.toString();
		}
	}
	
	// Factories
	public static HttpServiceError error(int status, JsonObject json) {
		// Goes straight to the constructor, so no time, log context or request block is added; the
		// message comes from json's "message" entry.
		return new HttpServiceError(null,status,json);
	}
	public static HttpServiceError error(int status, String msg, Object... params) {
		return _errorMessage(null, status, null, msg, params);
	}
	public static HttpServiceError error(Throwable t, int status) {
		// The null third argument binds to the String msg overload, so the message ends up as the
		// cause's localized message.
		return error(t, status, null);
	}
	public static HttpServiceError error(Throwable t, int status, String msg, Object... params) {
		return _errorMessage(t, status, null, msg, params);
	}
	public static HttpServiceError error(Throwable t, int status, JsonObject extra, String msg, Object... params) {
		return _errorMessage(t, status, extra, msg, params);
	}
	public static HttpServiceError error500(String msg, Object... params) {
		return error(500, msg, params);
	}
	public static HttpServiceError error500(Throwable t) {
		return error500(t,null);
	}
	public static HttpServiceError error500(Throwable t, String msg, Object... params) {
		return error(t,500, msg, params);
	}
	public static HttpServiceError errorNotFound() {
		return _errorMessage(null,404, null, "Not found"); //$NON-NLS-1$
	}
	public static HttpServiceError errorNotFound(Throwable t, String msg, Object... params) {
		return _errorMessage(t,404, null, StringUtil.format(msg,params));
	}
	public static HttpServiceError errorNotImplemented(String msg, Object... params) {
		return _errorMessage(null, 501, null, StringUtil.format(msg,params));
	}
	public static HttpServiceError errorUnauthorized() {
		return _errorMessage(null,401, null, "Need to authenticate"); //$NON-NLS-1$
	}
	public static HttpServiceError errorUnauthorized(String msg, Object... params) {
		return _errorMessage(null, 401, null, StringUtil.format(msg,params));
	}
	public static HttpServiceError errorUnavailable() {
		return _errorMessage(null, 503, null, "Service is not available"); //$NON-NLS-1$
	}
	public static HttpServiceError errorUnavailable(String msg, Object... params) {
		return _errorMessage(null, 503, null, StringUtil.format(msg,params));
	}
	public static HttpServiceError errorForbidden() {
		return _errorMessage(null,403, null, "Access is forbidden"); //$NON-NLS-1$
	}
	public static HttpServiceError errorForbidden(String msg, Object... params) {
		return _errorMessage(null, 403, null, StringUtil.format(msg,params));
	}
	public static HttpServiceError errorUnsupportedMethod(String method) {
		return _errorMessage(null, 405, null, "Method {0} is not supported for this type of resource",method); //$NON-NLS-1$
	}
	public static HttpServiceError errorBadRequest(String msg, Object... params) {
		// Formatting nests: errorBadRequest("Cannot find a service that matches {0}", "/x") gives
		// "Bad request, Cannot find a service that matches /x".
		return _errorMessage(null, 400, null, "Bad request, {0}",StringUtil.format(msg,params)); //$NON-NLS-1$
	}
	
	//
	// DO NOT INCLUDE IN THE JAVADOCS
	//
	protected static HttpServiceError _errorMessage(Throwable t, int status, JsonObject extra, String msg, Object... params) {
		// TODO: internationalize the message
		String formatMsg = msg!=null ? StringUtil.format(msg,params) : ""; //$NON-NLS-1$
		// An empty formatted message, including the null-msg case, falls back to the cause's
		// localized message.
		if(StringUtil.isEmpty(formatMsg) && t!=null) {
			formatMsg = t.getLocalizedMessage();
		}
		JsonObject o = new JsonObject.LinkedMap();
		o.put("status", status); //$NON-NLS-1$
		o.put("message", formatMsg); //$NON-NLS-1$
		o.putJavaDate("time", new Date(), TimeZone.getDefault()); //$NON-NLS-1$
		
		// Add some information at the log context level
		LogContext logCtx = LogContext.getContext();
		if(logCtx!=null) {
			// Ties the error body to the current log context through its id.
			o.put("errorContext", logCtx.getContextId()); //$NON-NLS-1$
		}
		
		// Add some error information about the request
		HttpServiceContext ctx = AbstractHttpServiceContext.getUnchecked();
		// Without a current context, the error carries no request block.
		if(ctx!=null) {
			JsonObject req = new JsonObject.LinkedMap();
			o.put("request", req); //$NON-NLS-1$
			// A failure while reading request fields is logged, and the partly filled block is
			// still kept and passed on.
			try {
				req.put("method", ctx.getMethod()); //$NON-NLS-1$
				req.put("uri", ctx.getDebugUri()); //$NON-NLS-1$
				req.put("qs", ctx.getQueryString()); //$NON-NLS-1$
				req.put("user", ctx.getUserDn()); //$NON-NLS-1$
			} catch(Throwable th) {
				Platform.log(th);
			}
			// The context receives the request block and may add its own entries to it.
			ctx.addResponseErrorExtraInformation(req);
		}
		
		// Extras go in last and replace same-named keys: extra {"message":"x"} overrides the
		// formatted message, and the constructor then uses "x" as the Error's message too.
		if(extra!=null) {
			for(String k: extra.keySet()) {
				o.put(k, extra.get(k));
			}
		}
		return new HttpServiceError(t, status, o);
	}
	
	/**
	 * Serializes an exception as a JSON object.
	 * <p>
	 * The exception cause may also be serialized if <code>addCause</code> is enabled.
	 * </p>
	 */
	public static JsonObject exceptionAsJson(Throwable t, boolean addCause) {
		return AbstractException.exceptionAsJson(t, addCause, false);
	}

}
