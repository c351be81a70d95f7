/*
 * Implements the request and response helpers of a service context on top of lower-level accessors
 * such as getHeader, getOutputStream and setResponseHeader. A thread-local slot binds one context
 * per thread through push, pop and get. Query parameters are parsed from getQueryParameterMap, and
 * bodies are read as text, JSON or binary JSON. Responses are written as JSON, text or binary,
 * with ETag and cache headers. The cacheHeadersEmitted flag links the cache calls: the first
 * explicit cache call stops emitDefaultCacheHeaders from adding no-cache later, and emitException
 * turns any throwable into a logged JSON error response.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBase;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.serialization.JsonBinaryDeserializer;
import com.pelmerio.commons.json.serialization.JsonBinarySerializer;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.log.LogContext;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.FastBufferedInputStream;
import com.pelmerio.commons.util.io.FastBufferedOutputStream;
import com.pelmerio.commons.util.io.FastBufferedReader;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractHttpServiceContext extends HttpBase implements HttpServiceContext, Closeable {
	/**
	 * Hooks that observe one exchange: header changes, wrappers for request and response streams,
	 * buffer resets and close. A context holds at most one, and close forwards to it.
	 */
	public static interface HttpTracer {
		void clearHeader(String name);
		void addHeader(String name,String value);
		
		InputStream wrapInputStream(InputStream is);
		Reader wrapReader(Reader r);

		OutputStream wrapOutputStream(OutputStream os);
		Writer wrapWriter(Writer w);
	
		void reset();
		void resetBuffer();
		
		void close();
	}
	
	
	
		
	/**
	 * Public and mutable per instance; when false, development mode no longer forces pretty JSON,
	 * and only the ".pretty" query parameter does.
	 */
	public boolean DEV_PRETTY_RESPONSE = true;
	
	
	//
	// Thread bound HttpServiceContext
	private static final ThreadLocal<HttpServiceContext> contexts = new ThreadLocal<>();
	/**
	 * One slot per thread, not a stack: push overwrites the current binding, so after a nested
	 * push and pop the outer context is no longer bound either.
	 */
	public static final void push(HttpServiceContext ctx) {
		contexts.set(ctx);
	}
	/**
	 * Removes the binding for the current thread, so a reused thread does not keep the context of
	 * a finished request.
	 */
	public static final void pop() {
		contexts.remove();
	}
	
    /**
     * Throws IllegalStateException when nothing is bound; getUnchecked returns null in that case
     * instead.
     */
    public static final HttpServiceContext get() {
    	HttpServiceContext ctx = contexts.get();
    	if(ctx==null) {
    		throw new IllegalStateException("HttpServiceContext is not available");
    	}
    	return ctx;
    }
    public static final HttpServiceContext getUnchecked() {
    	return contexts.get();
    }
    
    private HttpServerContext serverContext;
    private String method;
    private List<HttpServiceContextListener> listeners;
    /**
     * Set by emitCacheHeader and emitNoCacheHeader, and never reset here; it keeps the later
     * emitDefaultCacheHeaders call in emitJsonStatusETag from overwriting a caching policy chosen
     * earlier by the service.
     */
    private boolean cacheHeadersEmitted;
    private HttpTracer tracer;
    
    public AbstractHttpServiceContext(HttpServerContext serverContext) {
    	this.serverContext = serverContext;
    }
    
    public HttpTracer getTracer() {
    	return tracer;
    }
    public void setTracer(HttpTracer tracer) {
    	this.tracer = tracer;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Dispatch an event and close the context.
     */
	@Override
	public void close() {
		// Listeners receive CLOSE with a null parameter before the tracer is closed.
		dispatchEvent(HttpServiceContextListener.Event.CLOSE,null);
		if(getTracer()!=null) {
			getTracer().close();
		}
	}

	/**
     * Return the server context.
     * <p>
     * @return the server context
     */
    @Override
    public HttpServerContext getServerContext() {
    	return serverContext;
    }
    
    /**
	 * Get a configured property for the current context application.
	 * <p>
     * Properties can be provided by a variety of mecanisms depending on the container. This
     * method provide a consistent way to retrieve those properties for the current request.
	 * <p>
	 * @param name property name
	 * @return the property value, or <code>null</code> if this property has not been set
	 */
    @Override
    public String getProperty(String name) {
    	return getServerContext().getProperty(name);
    }
    
    
    @Override
    public String toString() {
    	return getDebugUri();
    }
    
    //
    // Listeners
    //

    /**
     * Add a new listener to this context.
     */
    @Override
    public void addEventListener(HttpServiceContextListener l) {
    	// The list is created on first add, so getEventListeners returns null until then; the same
    	// listener may be added twice.
    	if(listeners==null) {
    		listeners = new ArrayList<HttpServiceContextListener>();
    	}
    	listeners.add(l);
    }
    
    @Override
    public void removeEventListener(HttpServiceContextListener l) {
    	if(listeners!=null) {
    		// List.remove drops only the first matching registration, so a listener added twice
    		// stays registered once.
    		listeners.remove(l);
    	}
    }
    
    /**
     * Get the list of registered listeners.
     * <p>
     * @return the list of listeners
     */
    public List<HttpServiceContextListener> getEventListeners() {
    	return listeners;
    }
    
    /**
     * Dispatch the event received to all the registered listeners.
     * <p>
     * @param e the event
     */
    public void dispatchEvent(HttpServiceContextListener.Event e,Object param) {
    	if(listeners!=null) {
        	// The listeners are copied first, so listeners added or removed during dispatch do not
        	// change this pass.
        	for(HttpServiceContextListener listener: listeners.toArray(new HttpServiceContextListener[listeners.size()])) {
        		listener.handle(e,param);
        	}
    	}
    }
    
    
    //
    // Other
    //
	@Override
	public String getUrl(boolean includeQueryString) {
		StringBuilder b = new StringBuilder(128);
	    String scheme = getRequestScheme();
	    b.append(scheme);
	    b.append("://");
	    b.append(getRequestHost());
	    int port = getRequestPort();
	    // A port is omitted only when it is the default for its own scheme; port 80 under https is
	    // still written.
	    if(!(port==80 && scheme.equals("http")) && !(port==443 && scheme.equals("https"))) { 
		    b.append(":");
		    b.append(port);
	    }
	    String cp = getRequestContextPath();
	    if(StringUtil.isNotEmpty(cp)) {
	    	b.append(cp);
	    }
	    String rp = getRequestPath();
	    if(StringUtil.isNotEmpty(rp)) {
	    	b.append(rp);
	    }
	    if(includeQueryString) {
		    String qs = getQueryString();
		    if(StringUtil.isNotEmpty(qs)) {
		    	b.append("?");
		    	b.append(qs);
		    }
	    }
	    return b.toString();
	}

	//
	// Request parameters
	//
	@Override
	public abstract Map<String,String> getQueryParameterMap();
	
    @Override
	public boolean hasQueryParameter(String name) {
    	return getQueryParameterMap().containsKey(name);
    }
    @Override
	public String getQueryParameterString(String name) {
    	return getQueryParameterMap().get(name);
    }
    @Override
	public int getQueryParameterInt(String name) {
    	String s = getQueryParameterMap().get(name);
    	if(s!=null) {
    		try {
    			// Parsing through double accepts "3.7" as 3 and "1e3" as 1000; values beyond the
    			// int range saturate under Java's narrowing. Non-numeric text raises a bad-request
    			// error, and an absent parameter gives 0, the same as an explicit "0".
    			return (int)Double.parseDouble(s);
	    	} catch(NumberFormatException ex) {
	    		throw HttpServiceError.errorBadRequest("Invalid int argument {0} for {1}",s,name);
	    	}
    	}
    	return 0;
    }
    @Override
	public long getQueryParameterLong(String name) {
    	String s = getQueryParameterMap().get(name);
    	if(s!=null) {
    		try {
    			// A double cannot hold every long, so a large value such as 9007199254740993 comes
    			// back as 9007199254740992.
    			return (long)Double.parseDouble(s);
	    	} catch(NumberFormatException ex) {
	    		throw HttpServiceError.errorBadRequest("Invalid long argument {0} for {1}",s,name);
	    	}
    	}
    	return 0L;
    }
    /**
     * {@inheritDoc}
     * <ul>
     * <li><code>1</code> or <code>true</code> returns <code>true</code>
     * <li><code>0</code>, <code>false</code> or not set returns <code>false</code>
     * <li>anything else returns an error
     * </ul>
     */
    @Override
	public boolean getQueryParameterBoolean(String name) {
    	String s = getQueryParameterMap().get(name);
    	if(s!=null) {
	    	// The comparison is case-sensitive, so "TRUE" or "False" raise a bad-request error.
	    	if("1".equals(s)||"true".equals(s)) {
	    		return true;
	    	}
	    	if("0".equals(s)||"false".equals(s)) {
	    		return false;
	    	}
    		throw HttpServiceError.errorBadRequest("Invalid boolean argument {0} for {1}",s,name);
    	}
    	return false;
    }

    
    //
    // Content
    //

    @Override
	public String getContentType() {
    	return getHeader("Content-Type");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public String getContentAsString() {
    	try {
	    	// Any failure, including an IOException from the reader, is rethrown as a 500 service
	    	// error.
	    	return StreamUtil.readString(getReader());
    	} catch(Exception ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }
    
    @Override
	public Object getContentAsJson() {
    	return getContentAsJson(JsonJavaFactory.instance);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public Object getContentAsJson(JsonFactory factory) {
    	try {
    		String contentType = getContentType();
    		// Only a Content-Type equal to application/jsonb selects the binary decoder; anything
    		// else, including a missing header, is parsed as text JSON with the given factory.
    		if(StringUtil.equals(contentType,"application/jsonb")) {
        		JsonBinaryDeserializer d = new JsonBinaryDeserializer(FastBufferedInputStream.get(getInputStream()));
        		try {
        			return d.readJson();
        		} finally {
        			StreamUtil.close(d);
        		}
    		}
	    	return factory.fromJson(new FastBufferedReader(getReader()));
    	} catch(Exception ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }


    //
    // Requests
    //
    /**
     * {@inheritDoc}
     * <p>
     * Returns the uri a path concatenated with its query string, if any, using the "?" separator.
     */
    @Override
	public String getDebugUri() {
    	// Example: uri /a/b with query x=1 gives /a/b?x=1; an empty query leaves just /a/b.
    	String uri = getUri();
    	String qs = getQueryString();
    	if(StringUtil.isNotEmpty(qs)) {
    		return uri+"?"+qs;
    	}
    	return uri;
    }
	@Override
	public String getMethod() {
		// Resolved once and cached in the field, so repeated is* checks do not re-read the
		// override headers.
		if(method==null) {
			method = overrideMethod(getRequestMethod());
		}
		return method;
	}
	
	protected abstract String getRequestMethod();
	
	protected String overrideMethod(String method) {
		// Start by testing POST
		if(method.equalsIgnoreCase("POST")) {
			// Give another chance by looking at custom headers
			String ovr = getHeader("x-http-method");
			if(StringUtil.isNotEmpty(ovr)) {
				return ovr;
			}
			ovr = getHeader("x-http-method-override");
			if(StringUtil.isNotEmpty(ovr)) {
				return ovr;
			}
		}
		return method;
	}

	@Override
	public boolean isGet() {
		return StringUtil.equalsIgnoreCase(getMethod(),"GET");
	}
	@Override
	public boolean isPut() {
		return StringUtil.equalsIgnoreCase(getMethod(),"PUT");
	}
	@Override
	public boolean isPost() {
		return StringUtil.equalsIgnoreCase(getMethod(),"POST");
	}
	@Override
	public boolean isDelete() {
		return StringUtil.equalsIgnoreCase(getMethod(),"DELETE");
	}
	@Override
	public boolean isHead() {
		return StringUtil.equalsIgnoreCase(getMethod(),"HEAD");
	}
	@Override
	public boolean isOptions() {
		return StringUtil.equalsIgnoreCase(getMethod(),"OPTIONS");
	}
	/**
	 * Return <code>true</code> if the method is "PATCH".
	 * <p>
	 * This is not usually present in the standard but we use it to differentiate "partial" PUT operations
	 * (i.e. updating only one part of a resource) from the usual update one (changing the full resource).
	 * <p>
	 * @return <code>true</code> if that method is "PATCH"
	 */
	@Override
	public boolean isPatch() {
		return StringUtil.equalsIgnoreCase(getMethod(),"PATCH");
	}
    
    //
    // Response helpers
    //
    @Override
   	public void setContentType(String contentType) {
    	setContentType(contentType,null);
    }
    
    //
    // JSON, it is here where we check if we have to emit a pretty object or
    // not.
    //
    
    
	@Override
	public void emitNullJson() {
		// Writes status 200 with Content-Length 0 and no body, not the literal text null.
		emitJsonStatus(200,null);
	}

	@Override
	public void emitEmptyJson() {
		emitJsonStatus(200,new JsonObject());
	}
	
	@Override
	public void emitJson(Object json) {
		emitJsonStatus(200,json);
	}

	@Override
	public void emitJsonStatus(int status, Object json) {
		emitJsonStatusETag(status, json, null);
	}

	@Override
	public void emitJsonStatusETag(int status, Object json, String eTag) {
		String encoding = "UTF-8";
		// With no body, neither Accept negotiation nor the ETag header is applied; only status,
		// cache headers, content type and zero length are set.
		if(json == null) {
			setResponseStatus(status);
			emitDefaultCacheHeaders();
			setContentType("application/json", encoding);
			setContentLength(0L);
			return;
		}
		
		// Binary JSON is chosen when the Accept header contains application/jsonb anywhere; for
		// example "application/json, application/jsonb" selects it.
		boolean jsonb = acceptJsonBinary();
		
		setResponseStatus(status);
		if(jsonb) {
			setContentType("application/jsonb");
		} else {
			setContentType("application/json", encoding);
		}
		
		// Adds no-cache only if the service has not already called emitCacheHeader or
		// emitNoCacheHeader for this response.
		emitDefaultCacheHeaders();
		emitETagHeader(eTag);

		
		try {
			if(jsonb) {
				JsonBinarySerializer ser = new JsonBinarySerializer(getOutputStream());
				try {
					ser.writeJson(json);
				} finally {
					// Flushed in finally so bytes already serialized reach the stream even when
					// writing fails; the failure itself becomes a 500 error below.
					ser.flush();
				}
			} else {
				// Always emit the pretty version in case of error
				boolean error = (status<200) || (status>299);
				boolean compact = !error && !isResponsePretty();
				
				// The encoding is fixed to UTF-8 above, so JSON is written as bytes straight to
				// the output stream.
				if(encoding.equals("UTF-8")) {
					OutputStream os = getOutputStream();
					try {
						JsonJavaFactory.instance.toJson(os,json,compact);
					} finally {
						os.flush();
					}
				} else {
					Writer w = getWriter();
					try {
						JsonJavaFactory.instance.toJson(w,json,compact);
					} finally {
						w.flush();
					}
				}
			}
		} catch (IOException ex) {
			throw HttpServiceError.error500(ex);
		} catch (JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
	private boolean acceptJsonBinary() {
		String h = getHeader("Accept");
		if(h!=null) {
			if(h.contains("application/jsonb")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public JsonWriter getJsonWriter() {
		String encoding = "UTF-8";
		setResponseStatus(200);
		setContentType("application/json", encoding);
		try {
			int options = 0;
			// Options form a bit mask; for example, a non-pretty response with x-dwo-json-progress
			// set to true gets OPTION_COMPACT | OPTION_PARTIALPROGRESS.
			if(!isResponsePretty())		options |= JsonWriter.OPTION_COMPACT;	// compact
			if(isPartialProgress())		options |= JsonWriter.OPTION_PARTIALPROGRESS;	// progressive
			OutputStream os = FastBufferedOutputStream.get(getOutputStream());
			JsonWriter jw;
			if(encoding.equalsIgnoreCase("UTF-8")) {
				jw = JsonWriter.create(os,options);
			} else {
				jw = JsonWriter.create(new OutputStreamWriter(os,encoding),options);
			}
			return jw;
		} catch (IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
	
    private boolean isPartialProgress() {
    	// Only the exact value "true" enables progressive output.
    	String h = getHeader("x-dwo-json-progress");
    	return StringUtil.equals(h, "true");
    }
    
    //
    // Text & HTML
    //
    @Override
    public void emitText(String s) {
    	emitText(s,"text/plain");
    }

    @Override
    public void emitHtml(String s) {
    	emitText(s,"text/html");
    }
    
    /**
     * Always writes status 200 and adds no cache or ETag headers.
     */
    private void emitText(String s, String contentType) {
    	try {
        	setResponseStatus(200);
    		setContentType(contentType);
    		Writer w = getWriter();
    		w.write(s);
    		w.flush();
    	} catch (IOException ex) {
    		throw HttpServiceError.error500(ex);
    	}
    }
    
    //
    // Binary
    //
    @Override
	public void emitBinary(HttpBinaryData data) {
    	if(data!=null) {
    		try {
	    		// Handle ETag first
	    		String eTag = data.getETag();
	    		// On an If-None-Match match, status 304 is already set and nothing else is
	    		// written; the return still runs the finally block, which closes the data.
	    		if(checkNotModifiedETag(eTag)) {
	    	    	return;
	    		}
	    		
	    		setResponseStatus(200);
	    		
		    	String mimeType = data.getHeaderMimeType();
		    	if(StringUtil.isNotEmpty(mimeType)) {
		    		setContentType(mimeType);
		    	}
	    		emitETagHeader(eTag);
	
	    		// Set custom headers
	    		Map<String,String> headers = data.getHeaders();
	    		if(headers!=null) {
	    			for(Map.Entry<String, String> e: headers.entrySet()) {
	    				setResponseHeader(e.getKey(),e.getValue());
	    			}
	    		}
	    		
	    		// Emit the content
	    		Content ct = data.getContent();
	    		if(ct!=null) {
	    			ct.copyTo(getOutputStream());
	    		}
    		} catch(IOException ex) {
    			throw HttpServiceError.error500(ex);
    		} finally {
    			// The binary data is closed on every path: after a 304, after the content is
    			// copied, and after an IOException.
    			StreamUtil.close(data);
    		}
    	} else {
    		// A null argument is reported as not found rather than an empty response.
    		throw HttpServiceError.errorNotFound(null, "Not able to find binary piece");
    	}
	}
    

    //
    // ETags
    //
    @Override
	public boolean checkNotModifiedETag(String eTag) {
    	// Whole strings are compared, so If-None-Match must equal the ETag exactly; a list such as
    	// "v1", "v2" does not match "v1".
    	if(StringUtil.isNotEmpty(eTag)) {
	    	String reqETag = getHeader("If-None-Match");
	    	if(StringUtil.equals(eTag,reqETag)) {
	        	setResponseStatus(304);
		    	return true;
	    	}
    	}
    	return false;
    }
    @Override
	public void emitETagHeader(String eTag) {
		if(StringUtil.isNotEmpty(eTag)) {
    		setResponseHeader("ETag", eTag);
    	}
    }
    
    //
    // Cache
    //
    /**
     * {@inheritDoc}
     * <p>
     * This method overrides the default response headers for caching, ie "no-cache".
     */
    @Override
    public void emitCacheHeader(String cacheControl,Long expireDate) {
    	// Set even when both arguments are empty, which still suppresses the default no-cache
    	// headers for this response.
    	cacheHeadersEmitted = true;
    	if(StringUtil.isNotEmpty(cacheControl)) {
	    	setResponseHeader("Cache-Control", cacheControl);
    	}
    	
    	if(expireDate!=null) {
    		long exp = expireDate;
    		// A positive value is written as a date header, while zero or a negative value is
    		// written as a plain integer such as Expires: 0.
    		if(exp>0) {
        		setResponseDateHeader("Expires", exp);
    		} else {
    			setResponseIntHeader("Expires", (int)exp);
    		}
    	}
    }
    @Override
    public void emitNoCacheHeader() {
    	cacheHeadersEmitted = true;
    	setResponseHeader("Expires", "0");				// Proxies
    	setResponseHeader("Cache-Control","no-cache"); 	// HTTP/1.1
    	setResponseHeader("Pragma", "no-cache");		// HTTP/1.0
    }

    public void emitDefaultCacheHeaders() {
    	if(!cacheHeadersEmitted) {
	    	emitNoCacheHeader();
    	}
    }
    
    
    //
    //
    @Override
	public boolean isResponsePretty() {
    	// The ".pretty" test uses containsKey, so any value, even ".pretty=0", turns pretty output
    	// on.
    	if((DEV_PRETTY_RESPONSE&&Platform.isDevelopment()) || hasQueryParameter(".pretty")) {
    		return true;
    	}
    	return false;
    }

    //
    // Exceptions
    //
    @Override
    public void addResponseErrorExtraInformation(Map<String,Object> info) {
    }

    @Override
	public void emitException(Throwable ex) throws IOException {
    	HttpServiceError se;
    	if(ex instanceof HttpServiceError) {
	    	se = (HttpServiceError)ex;
    	} else {
    		// Exceptions of any other type are wrapped as 500 errors, so they take the
    		// server-error logging path below.
    		se = HttpServiceError.error500(ex);
    	}
    	
    	// Emit server error, has they need to be analyzed!
    	int status = se.getStatus();
    	// Only statuses of 500 and above are written to the error output and log; client errors go
    	// straight to the response.
    	if(status>=500) {
        	Map<String,Object> ei = se.getExtraInformation(false);

        	Platform.err(se.getLocalizedMessage());
        	if(ei!=null) {
        		try {
        			// A failure to serialize the extra information is ignored so the rest of the
        			// logging still runs.
        			Platform.err(JsonJavaFactory.instance.toJson(ei,false));
				} catch (JsonException ix) {
				}
        	}

        	// Then log the error
        	LogService logSvc = Platform.getService(LogService.class);
        	// The cause and log records are written while holding the log service's synchronizer,
        	// so they form one block with other output that locks the same object.
        	synchronized(logSvc.getLogSynchronizer()) {
        		if(se.getCause()!=null) {
			    	Platform.err(se.getCause());
        		}

        		LogContext logCtx = LogContext.getContext();
        		if(logCtx!=null) {
        			logCtx.logRecords(se,true);
        			logCtx.reset(0);
        		}
        	}
	    }
    	
    	// Now add the data to the response
    	String message = StringUtil.toString(ex.getLocalizedMessage()).replace("\n", "\\n").replace("\r", "\\r");
    	setResponseHeader("X-Pelmerio-Error", message);
		
    	// The JSON body is also built from the original exception.
    	JsonObject json = AbstractException.exceptionAsJson(ex,true,true);
		try {
			// Discards buffered output, then clears Content-Length and Content-Type so
			// emitJsonStatus can set its own. The explicit no-cache call also marks cache headers
			// as emitted, so the default is not applied twice.
			resetResponseBuffer();
	    	if(containsResponseHeader("Content-Length")) {
    			setResponseIntHeader("Content-Length", -1);
    		}
    		if(containsResponseHeader("Content-Type")) {
	    		setResponseHeader("Content-Type","");
    		}
    		emitNoCacheHeader();
			emitJsonStatus(se.getStatus(),json);
		} catch (Throwable t) {
	    	// Failing right here is a big problem, so we log the error if needed
        	Platform.log(ex,"Error while sending the error to the client. Logging error here.");
	    	// Fallback when the JSON response cannot be produced, for example after the response
	    	// has started. The error is logged, and the JSON is appended as plain text through
	    	// getWriter or, if that fails, a UTF-8 writer on the output stream. If neither is
	    	// available, nothing is written, and write errors propagate as IOException.
	    	Writer w = null;
	    	try {
	    		w = getWriter();
	    	} catch(Exception ix) {
	    		try {
	    			w = new OutputStreamWriter(this.getOutputStream(), StringUtil.UTF_8);
	    		} catch(Exception iz) {
	    			// Ignore here
	    		}
	    	}
	    	if(w!=null) {
	    		w.write("\n============= ERROR ==============\n");
	    		w.write(json.toString());
	    		w.write("\n");
	    		w.flush();
	    	}
    	}
    }
}
