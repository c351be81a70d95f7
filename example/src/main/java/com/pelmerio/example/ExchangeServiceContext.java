/*
 * Adapts an HttpExchange from the JDK server to the library's service context. Request data is
 * read straight from the exchange. Response status, headers and body are gathered on this object
 * and the exchange until close writes them out. Request and response streams are built on first
 * use, wrapped by the tracer if one is present, and cached. A tracer must therefore be installed
 * before the first stream call. Request and session attributes are plain maps owned by this one
 * context.
 */
package com.pelmerio.example;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The request context over an exchange of the JDK's HTTP server. The response is kept in memory
 * until the context is closed, so that it can still be reset; the tracer, when one is installed,
 * sees the headers and the streams.
 */
public class ExchangeServiceContext extends AbstractHttpServiceContext {

	private final HttpExchange exchange;
	private final Map<String,Object> requestAttributes = new HashMap<String,Object>();
	private final Map<String,Object> sessionAttributes = new HashMap<String,Object>();
	/**
	 * Null until the first getQueryParameterMap call parses the query.
	 */
	private Map<String,String> queryParameters;
	private int status = 200;
	/**
	 * Charset for getWriter. setContentType changes it, which only matters before the first
	 * getWriter because the writer is cached.
	 */
	private String encoding = "UTF-8";
	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	private InputStream inputStream;
	private Reader reader;
	private OutputStream outputStream;
	private Writer writer;

	public ExchangeServiceContext(HttpServerContext serverContext, HttpExchange exchange) {
		super(serverContext);
		this.exchange = exchange;
	}

	@Override
	protected String getRequestMethod() {
		return exchange.getRequestMethod();
	}

	@Override
	public Map<String,String> getQueryParameterMap() {
		// Pieces are split on "&", and a piece without "=" maps to "". A repeated key keeps its
		// first position with the last value. For example, "a=1&b&a=2" gives {a=2, b=""}.
		if(queryParameters==null) {
			queryParameters = new LinkedHashMap<String,String>();
			String qs = getQueryString();
			if(StringUtil.isNotEmpty(qs)) {
				for(String p: qs.split("&")) {
					int eq = p.indexOf('=');
					queryParameters.put(decode(eq>=0 ? p.substring(0,eq) : p), eq>=0 ? decode(p.substring(eq+1)) : "");
				}
			}
		}
		return queryParameters;
	}

	private static String decode(String s) {
		try {
			// "+" becomes a space and %xx escapes are read as UTF-8; a malformed escape throws
			// IllegalArgumentException.
			return URLDecoder.decode(s, "UTF-8");
		} catch(UnsupportedEncodingException ex) {
			// UTF-8 is always supported, so this exception is not expected.
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String getUserDn() {
		return getUser().getDn();
	}

	@Override
	public User getUser() {
		// No authentication: every request is the anonymous user, and getUserDn returns that
		// user's DN.
		return User.ANONYMOUS_USER;
	}

	@Override
	public Object getRequestAttribute(String name) {
		return requestAttributes.get(name);
	}

	@Override
	public Map<String,Object> getRequestAttributes() {
		return requestAttributes;
	}

	@Override
	public Object getSessionAttribute(String name) {
		return sessionAttributes.get(name);
	}

	@Override
	public Map<String,Object> getSessionAttributes() {
		return sessionAttributes;
	}

	@Override
	public String getRequestScheme() {
		return "http";
	}

	@Override
	public String getRequestHost() {
		// Taken from the local socket address, not from the Host header.
		return exchange.getLocalAddress().getHostString();
	}

	@Override
	public int getRequestPort() {
		return exchange.getLocalAddress().getPort();
	}

	@Override
	public String getRequestContextPath() {
		// Empty, so getUri equals the raw request path.
		return "";
	}

	@Override
	public String getRequestPath() {
		// Raw, so percent escapes stay encoded.
		return exchange.getRequestURI().getRawPath();
	}

	@Override
	public String getUri() {
		return getRequestContextPath()+getRequestPath();
	}

	@Override
	public String getQueryString() {
		return exchange.getRequestURI().getRawQuery();
	}

	@Override
	public Iterator<String> getHeaderNames() {
		return exchange.getRequestHeaders().keySet().iterator();
	}

	@Override
	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if(inputStream==null) {
			// Built once and cached; later calls return the same possibly wrapped stream.
			inputStream = getTracer()!=null ? getTracer().wrapInputStream(getRequestBody()) : getRequestBody();
		}
		return inputStream;
	}

	@Override
	public Reader getReader() throws IOException {
		if(reader==null) {
			// Always decoded as UTF-8, whatever charset the request declares.
			Reader r = new InputStreamReader(getRequestBody(), StandardCharsets.UTF_8);
			reader = getTracer()!=null ? getTracer().wrapReader(r) : r;
		}
		return reader;
	}

	/**
	 * The request body, inflated when the client sent it gzipped (the library's HTTP clients do so
	 * by default).
	 */
	private InputStream getRequestBody() throws IOException {
		String enc = getHeader("Content-Encoding");
		// Any Content-Encoding containing "gzip" is inflated. GZIPInputStream reads the gzip
		// header at construction, so a body that is not gzip throws IOException here.
		return enc!=null && enc.contains("gzip") ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
	}

	@Override
	public void sendRedirect(String loc) {
		// Only status and Location are set; any buffered body is still sent on close.
		setResponseStatus(302);
		setResponseHeader("Location", loc);
	}

	@Override
	public void resetResponse() {
		// Clears all headers, restores 200 and empties the buffer. The cached stream and writer
		// stay and keep writing into the same buffer.
		exchange.getResponseHeaders().clear();
		status = 200;
		body.reset();
		if(getTracer()!=null) {
			getTracer().reset();
		}
	}

	@Override
	public void resetResponseBuffer() {
		// Only the body is dropped; status and headers remain.
		body.reset();
		if(getTracer()!=null) {
			getTracer().resetBuffer();
		}
	}

	@Override
	public int getResponseStatus() {
		return status;
	}

	@Override
	public void setResponseStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean containsResponseHeader(String name) {
		return exchange.getResponseHeaders().containsKey(name);
	}

	@Override
	public void clearResponseHeader(String name) {
		exchange.getResponseHeaders().remove(name);
		if(getTracer()!=null) {
			getTracer().clearHeader(name);
		}
	}

	@Override
	public void setResponseHeader(String name, String value) {
		// set replaces any existing value of the header.
		exchange.getResponseHeaders().set(name, value);
		if(getTracer()!=null) {
			getTracer().addHeader(name, value);
		}
	}

	@Override
	public void setResponseIntHeader(String name, int value) {
		setResponseHeader(name, Integer.toString(value));
	}

	@Override
	public void setResponseDateHeader(String name, long value) {
		// Formatted as an RFC 1123 date in UTC from epoch milliseconds.
		setResponseHeader(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(value).atOffset(ZoneOffset.UTC)));
	}

	@Override
	public void setContentType(String contentType, String contentEncoding) {
		if(contentEncoding!=null) {
			encoding = contentEncoding;
			// For example, ("text/html", "UTF-8") yields "text/html; charset=UTF-8"; a null
			// encoding leaves both the type and the writer charset as they were.
			contentType += "; charset="+contentEncoding;
		}
		setResponseHeader("Content-Type", contentType);
	}

	/**
	 * The length is that of the content written, set when the response is sent.
	 */
	@Override
	public void setContentLength(long length) {
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if(outputStream==null) {
			// Writes go straight into the in-memory body, through the tracer wrapper when present.
			outputStream = getTracer()!=null ? getTracer().wrapOutputStream(body) : body;
		}
		return outputStream;
	}

	@Override
	public Writer getWriter() throws IOException {
		if(writer==null) {
			// Uses the encoding current at the first call.
			Writer w = new OutputStreamWriter(body, encoding);
			writer = getTracer()!=null ? getTracer().wrapWriter(w) : w;
		}
		return writer;
	}

	/**
	 * Sends the response, then closes the context.
	 */
	@Override
	public void close() {
		try {
			if(writer!=null) {
				// Flushed first so characters still buffered in the writer count in the length and
				// the body.
				writer.flush();
			}
			if(outputStream!=null) {
				outputStream.flush();
			}
			// -1 tells the exchange there is no body, whereas 0 would select chunked mode. HEAD,
			// 204, 304 and an empty buffer send no body; anything else goes out with the buffer's
			// exact length.
			boolean empty = body.size()==0 || status==204 || status==304 || isHead();
			exchange.sendResponseHeaders(status, empty ? -1 : body.size());
			if(!empty) {
				body.writeTo(exchange.getResponseBody());
			}
		} catch(IOException ex) {
			// IOException is rethrown unchecked; the finally block still ends the exchange.
			throw new IllegalStateException(ex);
		} finally {
			exchange.close();
			// The exchange is closed first, then the base context.
			super.close();
		}
	}
}
