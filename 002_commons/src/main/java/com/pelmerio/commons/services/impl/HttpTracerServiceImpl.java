/*
 * Traces HTTP requests by printing a summary line and optional request and response sections for
 * each request. When the service is enabled, installTracer picks a Tracer whose uri pattern
 * matches the request and attaches a TraceContext to the request's context. The TraceContext
 * records the start time, collects response headers if asked, and wraps the body streams so they
 * copy a bounded prefix of the data while passing it all through. When the context is closed it
 * records the end time and calls trace. trace writes the sections in a fixed order to the platform
 * output stream and is synchronized, so two requests never interleave their output in one stream.
 */
package com.pelmerio.commons.services.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpTracerService;
import com.pelmerio.commons.util.StringPattern;
import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP tracer.
 * 
 */
public class HttpTracerServiceImpl implements HttpTracerService {
	
	/**
	 * Per-pattern trace settings. requestContent and responseContent are capture limits, in bytes
	 * or chars. A value of 0 or less means the body stream is not wrapped and its content section
	 * is not printed.
	 */
	public static class Tracer {
		private boolean enabled;
		private String uri;
		private boolean requestDetails;
		private boolean requestHeaders;
		private int requestContent;
		private boolean responseDetails;
		private boolean responseHeaders;
		private int responseContent;
		
		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
		public boolean isRequestDetails() {
			return requestDetails;
		}
		public void setRequestDetails(boolean requestDetails) {
			this.requestDetails = requestDetails;
		}
		public boolean isRequestHeaders() {
			return requestHeaders;
		}
		public void setRequestHeaders(boolean requestHeaders) {
			this.requestHeaders = requestHeaders;
		}
		public int getRequestContent() {
			return requestContent;
		}
		public void setRequestContent(int requestContent) {
			this.requestContent = requestContent;
		}
		public boolean isResponseDetails() {
			return responseDetails;
		}
		public void setResponseDetails(boolean responseDetails) {
			this.responseDetails = responseDetails;
		}
		public boolean isResponseHeaders() {
			return responseHeaders;
		}
		public void setResponseHeaders(boolean responseHeaders) {
			this.responseHeaders = responseHeaders;
		}
		public int getResponseContent() {
			return responseContent;
		}
		public void setResponseContent(int responseContent) {
			this.responseContent = responseContent;
		}
	}

	/**
	 * Used whenever no configured tracer matches. Only enabled is set, so every detail flag is
	 * false and both limits are 0. Such a trace prints only the summary line.
	 */
	private static Tracer DEFAULT_TRACER = new Tracer();
	static {
		DEFAULT_TRACER.setEnabled(true);
	}
	
	/**
	 * Copies at most size bytes, taken from the start of the stream, into its buffer. Bytes past
	 * that limit, and bytes passed over by skip, reach the caller but are not kept.
	 */
	public static class InputStreamWrapper extends InputStream {
		private InputStream wrapped;
		private byte[] bytes;
		private int length;
		public InputStreamWrapper(InputStream wrapped, int size) {
			this.wrapped = wrapped;
			this.bytes = new byte[size];
		}
		public byte[] getBuffer() {
			return this.bytes;
		}
		public int getBufferLength() {
			return this.length;
		}
		@Override
        public int read() throws IOException {
			int b = wrapped.read();
			// b is -1 at end of stream, so b>=0 keeps that marker out of the buffer.
			if(length<bytes.length && b>=0) {
				bytes[length++] = (byte)(b & 0xFF);
			}
			return b;
        }
		@Override 
		public int read(byte[] b, int off, int len) throws IOException {
			int r = wrapped.read(b, off, len);
			// r is -1 at end of stream and can be 0, so only positive counts are copied.
			if(length<bytes.length && r>0) {
				// For example, with size 10, length 7 and r 5, max is 3. Only the first 3 new
				// bytes are kept and length reaches 10, after which nothing more is copied.
				int max = Math.min(r,bytes.length-length);
				System.arraycopy(b, off, bytes, length, max);
				length+=max;
			}
			return r;
		}
		@Override
        public long skip(long n) throws IOException {
	        return wrapped.skip(n);
        }
        public void close() throws IOException {
        	wrapped.close();
        }
        public void mark(int readlimit) {
        	wrapped.mark(readlimit);
        }
        public void reset() throws IOException {
        	wrapped.reset();
        }
        public boolean markSupported() {
        	return wrapped.markSupported();
        }
	}
	
	/**
	 * The char counterpart of InputStreamWrapper. It keeps the first size chars read through
	 * read(), and skipped chars are not kept.
	 */
	public static class ReaderWrapper extends Reader {
		private Reader wrapped;
		private char[] chars;
		private int length;
		public ReaderWrapper(Reader wrapped, int size) {
			this.wrapped = wrapped;
			this.chars = new char[size];
		}
		public char[] getBuffer() {
			return this.chars;
		}
		public int getBufferLength() {
			return this.length;
		}
		@Override 
		public int read() throws IOException {
			int b = wrapped.read();
			if(length<chars.length && b>=0) {
				chars[length++] = (char)(b&0xFFFF);
			}
			return b;
		}
		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			int r = wrapped.read(cbuf, off, len);
			// The same clamping as the byte version: a read of 5 chars with 2 slots left keeps 2.
			if(length<chars.length && r>0) {
				int max = Math.min(r,chars.length-length);
				System.arraycopy(cbuf, off, chars, length, max);
				length+=max;
			}
			return r;
		}
		public long skip(long n) throws IOException {
	        return wrapped.skip(n);
        }
		public boolean ready() throws IOException {
			return wrapped.ready();
        }
        public boolean markSupported() {
        	return wrapped.markSupported();
        }
        public void mark(int readAheadLimit) throws IOException {
        	wrapped.mark(readAheadLimit);
        }
        public void reset() throws IOException {
        	wrapped.reset();
        }
		public void close() throws IOException {
			wrapped.close();
        }
	}
	
	/**
	 * Records a prefix of the written bytes before passing each write on unchanged. Once the
	 * buffer is full, writes pass through without being recorded.
	 */
	public static class OutputStreamWrapper extends OutputStream {
		private OutputStream wrapped;
		private byte[] bytes;
		private int length;
		public OutputStreamWrapper(OutputStream wrapped, int size) {
			this.wrapped = wrapped;
			this.bytes = new byte[size];
		}
		public byte[] getBuffer() {
			return this.bytes;
		}
		public int getBufferLength() {
			return this.length;
		}
		@Override
        public void write(int b) throws IOException {
			if(length<bytes.length) {
				bytes[length++] = (byte)(b & 0xFF);
			}
			wrapped.write(b);
        }
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if(length<bytes.length) {
				// max clamps to the free space: with size 8, length 6 and len 4, only 2 bytes are
				// recorded, but all 4 are still written to the wrapped stream.
				int max = Math.min(len,bytes.length-length);
				System.arraycopy(b, off, bytes, length, max);
				length+=max;
			}
			wrapped.write(b, off, len);
		}
        public void flush() throws IOException {
        	wrapped.flush();
        }
        public void close() throws IOException {
        	wrapped.close();
        }
	}
	/**
	 * The char counterpart of OutputStreamWrapper, keeping the first size chars written.
	 */
	public static class WriterWrapper extends Writer {
		private Writer wrapped;
		private char[] chars;
		private int length;
		public WriterWrapper(Writer wrapped, int size) {
			this.wrapped = wrapped;
			this.chars = new char[size];
		}
		public char[] getBuffer() {
			return this.chars;
		}
		public int getBufferLength() {
			return this.length;
		}
		@Override 
		public void write(int c) throws IOException {
			if(length<chars.length) {
				chars[length++] = (char)(c&0xFFFF);
			}
			wrapped.write(c);
		}
		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			if(length<chars.length) {
				int max = Math.min(len,chars.length-length);
				System.arraycopy(cbuf, off, chars, length, max);
				length+=max;
			}
			wrapped.write(cbuf, off, len);
		}
        public void flush() throws IOException {
        	wrapped.flush();
        }
        public void close() throws IOException {
        	wrapped.close();
        }
	}

	/**
	 * A non-static inner class, so close can reach the enclosing service's trace method. One
	 * instance exists per traced request, and it holds everything printed for that request.
	 */
	protected class TraceContext implements AbstractHttpServiceContext.HttpTracer {
		private AbstractHttpServiceContext httpContext;
		private Tracer tracer;
		private Map<String,String> responseHeaders;
		private long startTime, endTime;
		private InputStreamWrapper inputStreamWrapper;
		private ReaderWrapper readerWrapper;
		private OutputStreamWrapper outputStreamWrapper;
		private WriterWrapper writerWrapper;

		public TraceContext(AbstractHttpServiceContext httpContext, Tracer tracer) {
			this.httpContext = httpContext;
			this.tracer = tracer;
			// The start time is taken when installTracer creates the context, so the reported
			// duration runs from installation to close.
			this.startTime = System.currentTimeMillis();
			if(tracer.isResponseHeaders()) {
				// responseHeaders stays null unless response headers are traced. Because of that,
				// addHeader, clearHeader and reset do nothing when they are not needed.
				responseHeaders = new HashMap<String, String>();
			}
		}
		public HttpServiceContext getHttpContext() {
			return httpContext;
		}
		public Tracer getTracer() {
			return tracer;
		}
		public long getStartTime() {
			return startTime;
		}
		public long getEndTime() {
			return endTime;
		}
		public Map<String, String> getResponseHeaders() {
			return responseHeaders;
		}
		public InputStreamWrapper getInputStreamWrapper() {
			return inputStreamWrapper;
		}
		public ReaderWrapper getReaderWrapper() {
			return readerWrapper;
		}
		public OutputStreamWrapper getOutputStreamWrapper() {
			return outputStreamWrapper;
		}
		public WriterWrapper getWriterWrapper() {
			return writerWrapper;
		}
		@Override
        public void close() {
			// The end time must be set before trace runs, because traceHeader subtracts startTime
			// from it.
			endTime = System.currentTimeMillis();
			trace(this);
        }
		@Override
		public void reset() {
			if(responseHeaders!=null) {
				responseHeaders.clear();
			}
		}
		@Override
        public void resetBuffer() {
        }
        public void clearHeader(String header) {
        	if(responseHeaders!=null) {
        		responseHeaders.remove(header);
        	}
        }
        @Override
        public void addHeader(String header, String value) {
        	if(responseHeaders!=null) {
        		responseHeaders.put(header,value);
        	}
        }
        @Override
        public InputStream wrapInputStream(InputStream is) {
        	// Each call builds a new wrapper and replaces the stored one. Only the stream from the
        	// last call is reported.
        	if(tracer.getRequestContent()>0) {
        		inputStreamWrapper = new InputStreamWrapper(is, tracer.getRequestContent());
        		return inputStreamWrapper;
        	}
	        return is;
        }
        @Override
        public Reader wrapReader(Reader r) {
        	if(tracer.getRequestContent()>0) {
        		readerWrapper = new ReaderWrapper(r, tracer.getRequestContent());
        		return readerWrapper;
        	}
	        return r;
        }
        @Override
        public OutputStream wrapOutputStream(OutputStream os) {
        	if(tracer.getResponseContent()>0) {
        		outputStreamWrapper = new OutputStreamWrapper(os,tracer.getResponseContent());
        		return outputStreamWrapper;
        	}
	        return os;
        }
        @Override
        public Writer wrapWriter(Writer w) {
        	if(tracer.getResponseContent()>0) {
        		writerWrapper = new WriterWrapper(w, tracer.getResponseContent());
        		return writerWrapper;
        	}
	        return w;
        }
	}
	
    /**
     * The master switch, false until set. While it is false, installTracer attaches nothing.
     */
    private boolean enabled;
    private List<Tracer> tracers;
    
	public boolean isEnabled() {
    	return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public List<Tracer> getTracers() {
		return tracers;
	}
	public void setTracers(List<Tracer> tracers) {
		this.tracers = tracers;
	}

    @Override
	public void installTracer(AbstractHttpServiceContext context) {
		if(isEnabled()) {
			Tracer tracer = findTracer(context);
			if(tracer!=null) {
				TraceContext ctx = new TraceContext(context,tracer);
				context.setTracer(ctx);
			}
		}
	}
	
	/**
	 * Scans the list in order and returns the first enabled tracer whose pattern match returns 0.
	 * Disabled entries are skipped. A null list, or no match, gives DEFAULT_TRACER.
	 */
	public Tracer findTracer(HttpServiceContext context) {
		if(tracers!=null) {
			String uri = context.getUri();
			for(int i=0;i<tracers.size();i++) {
				Tracer t = tracers.get(i);
				if(t.isEnabled()) {
					if(StringPattern.match(t.getUri(), uri)==0) {
						return t;
					}
				}
			}
		}
		return DEFAULT_TRACER;
	}

	
	
	// Default implementation
	protected synchronized void trace(TraceContext context) {
		trace(Platform.getOutputStream(), context);
	}
	/**
	 * The summary line always comes first. Each later section depends on its own flag or limit, in
	 * the order: request details, request headers, request content, response details, response
	 * headers, response content.
	 */
	protected synchronized void trace(PrintStream ps, TraceContext context) {
		Tracer t = context.getTracer();
		traceHeader(ps, context);
		if(t.isRequestDetails()) {
			traceRequestDetails(ps, context);
		}
		if(t.isRequestHeaders()) {
			traceRequestHeaders(ps, context);
		}
		// Request content is printed only for POST or PUT, even if a request of another method had
		// its stream wrapped.
		if(t.getRequestContent()>0 && (context.getHttpContext().isPost() || context.getHttpContext().isPut())) {
			traceRequestContent(ps, context);
		}
		if(t.isResponseDetails()) {
			traceResponseDetails(ps, context);
		}
		if(t.isResponseHeaders()) {
			traceResponseHeaders(ps, context);
		}
		if(t.getResponseContent()>0) {
			traceResponseContent(ps, context);
		}
	}
	protected void traceHeader(PrintStream ps, TraceContext context) {
		// The timestamp is taken when the trace is printed, not when the request started. It uses
		// short date and time styles in the default locale.
		String ts = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
		// For example, with startTime 1000 and endTime 1250, the line shows 250ms.
		long timeMs = (context.getEndTime()-context.getStartTime());
		String uri = context.getHttpContext().getDebugUri();
		ps.println(StringUtil.format("** DWO Request: {0}, {1}, {2}, {3}ms, {4}",ts,context.getHttpContext().getMethod(),context.getHttpContext().getResponseStatus(),timeMs,uri));
	}
	protected void traceRequestDetails(PrintStream ps, TraceContext context) {
		ps.println(StringUtil.format("  Request:"));
		ps.println(StringUtil.format("    User={0}",context.getHttpContext().getUserDn()));
		// Extra fields are gathered into a fresh map through the context's error-information hook.
		// Since it is a HashMap, the order in which they print is not fixed.
		Map<String,Object> extraInfo = new HashMap<String, Object>();
		context.getHttpContext().addResponseErrorExtraInformation(extraInfo);
		for(Map.Entry<String,Object> e: extraInfo.entrySet()) {
			ps.println(StringUtil.format("    {0}={1}",e.getKey(),e.getValue()));
		}
		if(context.getHttpContext().isPost() || context.getHttpContext().isPut()) {
			ps.println(StringUtil.format("    Content Type={0}",context.getHttpContext().getContentType()));
		}
	}
	protected void traceRequestHeaders(PrintStream ps, TraceContext context) {
		ps.println(StringUtil.format("  Requests headers:"));
    	// Each name is printed with the value that getHeader returns for it.
    	for(Iterator<String> it=context.getHttpContext().getHeaderNames(); it.hasNext();) {
    		String name = it.next();
    		String value = context.getHttpContext().getHeader(name);
    		ps.println(StringUtil.format("    {0}={1}", name,value));
    	}
	}	
	protected void traceRequestContent(PrintStream ps, TraceContext context) {
		ps.println(StringUtil.format("  Request content:"));
		// If both a stream wrapper and a reader wrapper exist, only the stream's bytes are
		// printed.
		if(context.getInputStreamWrapper()!=null) {
			InputStreamWrapper is = context.getInputStreamWrapper();
			// The bytes are decoded with the platform default charset. A multi-byte character cut
			// at the capture limit can print as a replacement character.
			ps.println(StringUtil.format("    {0}",new String(is.getBuffer(),0,is.getBufferLength())));
		} else if(context.getReaderWrapper()!=null) {
			ReaderWrapper r = context.getReaderWrapper();
			ps.println(StringUtil.format("    {0}",new String(r.getBuffer(),0,r.getBufferLength())));
		}
	}
	
	protected void traceResponseDetails(PrintStream ps, TraceContext context) {
		ps.println(StringUtil.format("  Response:"));
		ps.println(StringUtil.format("    Status={0}",context.getHttpContext().getResponseStatus()));
		// Response headers are only collected when the tracer records them
		Map<String,String> responseHeaders = context.getResponseHeaders();
		// The lookup uses the exact key Content-Type in a case-sensitive map. It yields null when
		// the header was added under other casing or headers were not collected.
		ps.println(StringUtil.format("    Content Type={0}",responseHeaders!=null ? responseHeaders.get("Content-Type") : null));
	}
	protected void traceResponseHeaders(PrintStream ps, TraceContext context) {
		ps.println(StringUtil.format("  Response headers:"));
    	// Non-null here because trace calls this only when response headers are enabled, and the
    	// constructor allocates the map under that same flag.
    	for(Map.Entry<String,String> e: context.getResponseHeaders().entrySet()) {
    		String name = e.getKey();
    		String value = e.getValue();
    		ps.println(StringUtil.format("    {0}={1}", name,value));
    	}
	}	
	protected void traceResponseContent(PrintStream ps, TraceContext context) {
		ps.println(StringUtil.format("  Response content:"));
		// As with the request, the output stream's capture is printed in preference to the
		// writer's.
		if(context.getOutputStreamWrapper()!=null) {
			OutputStreamWrapper os = context.getOutputStreamWrapper();
			ps.println(StringUtil.format("    {0}",new String(os.getBuffer(),0,os.getBufferLength())));
		} else if(context.getWriterWrapper()!=null) {
			WriterWrapper w = context.getWriterWrapper();
			ps.println(StringUtil.format("    {0}",new String(w.getBuffer(),0,w.getBufferLength())));
		}
	}
}
