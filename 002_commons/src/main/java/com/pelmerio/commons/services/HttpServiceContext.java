/*
 * Per-request view handed to an HTTP service. It covers who is calling, request and session
 * attributes, the request line, headers, query parameters and body, and the response status,
 * headers and body. Beside raw streams and writers, it offers helpers that write JSON, text, HTML,
 * binary data or an exception, plus ETag and cache header support. HttpServiceError reads the
 * method, debug URI, query string and user DN from it when building an error, then hands its
 * request block to addResponseErrorExtraInformation.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.security.acl.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public interface HttpServiceContext {
	public HttpServerContext getServerContext();

	/**
	 * Recorded as "user" in the request block of errors built by HttpServiceError.
	 */
	public String getUserDn();
	public User getUser();

	public Object getRequestAttribute(String name);
	public Map<String,Object> getRequestAttributes();
	public String getProperty(String name);
	public Object getSessionAttribute(String name);
	public Map<String,Object> getSessionAttributes();

	/**
	 * Listeners are called with an HttpServiceContextListener.Event, whose only value is CLOSE.
	 */
	public void addEventListener(HttpServiceContextListener listener); 
	public void removeEventListener(HttpServiceContextListener listener); 

	public String getRequestScheme();
	public String getRequestHost();
	public int getRequestPort();
	public String getRequestContextPath();
	public String getRequestPath();
	public String getUrl(boolean includeQueryString);
	
	public String getMethod();
	public boolean isGet();
	public boolean isPut();
	public boolean isPost();
	public boolean isDelete();
	public boolean isHead();
	public boolean isOptions();
	public boolean isPatch();
	
	public String getUri();
	/**
	 * HttpServiceError records this value, not getUri, as "uri" in its error details.
	 */
	public String getDebugUri();
	
	//
	// Request content
	//
	public Iterator<String> getHeaderNames();
	public String getHeader(String name);
	/**
	 * Recorded as "qs" in the request block of errors built by HttpServiceError.
	 */
	public String getQueryString(); 
	public Map<String,String> getQueryParameterMap();
	public boolean hasQueryParameter(String key);
	public String getQueryParameterString(String key);
	public int    getQueryParameterInt(String key);
	public long   getQueryParameterLong(String key);
	public boolean getQueryParameterBoolean(String key);
	public String getContentType();
	public String getContentAsString();
	public Object getContentAsJson();
	public Object getContentAsJson(JsonFactory factory);
	public InputStream getInputStream() throws IOException;
	public Reader getReader() throws IOException;
		
	//
	// Response
	//
	public void sendRedirect(String loc);
	public void resetResponse();
	public void resetResponseBuffer();
	public int getResponseStatus();
	public void setResponseStatus(int status);
	public boolean containsResponseHeader(String name);
	public void clearResponseHeader(String name);
	public void setResponseHeader(String name,String value);
	public void setResponseIntHeader(String name,int value);
	public void setResponseDateHeader(String name,long value);
	public void setContentType(String contentType);
	public void setContentType(String contentType,String contentEncoding);
	public void setContentLength(long length);
	public OutputStream getOutputStream() throws IOException;
	public Writer getWriter() throws IOException;
	
	// Utility methods to return some content
	public void emitNullJson();
	public void emitEmptyJson();
	public void emitJson(Object object);
	/**
	 * emitJson takes no status; these variants take an explicit status, and the second also takes
	 * an ETag value.
	 */
	public void emitJsonStatus(int status, Object object);
	public void emitJsonStatusETag(int status, Object object, String etag);
	public JsonWriter getJsonWriter();
	
	public void emitText(String content);
	public void emitHtml(String content);
	public void emitBinary(HttpBinaryData data);
	/**
	 * Unlike the other emit helpers, this one declares IOException.
	 */
	public void emitException(Throwable e) throws IOException;

	//
	// Caching
	//
	// Return false if the document has not been modified and the contents does not need to be sent
	public boolean checkNotModifiedETag(String eTagValue);
	public void emitETagHeader(String eTagValue);
	/**
	 * maxTime is a boxed Long, so callers can pass null.
	 */
	public void emitCacheHeader(String arg,Long maxTime);
	public void emitNoCacheHeader();
	
	//
	// Pretty printing
	//
	public boolean isResponsePretty();
	
	//
	// Error information
	//
	public void addResponseErrorExtraInformation(Map<String, Object> info);
}
