/*
 * Executes HTTP requests through the Apache HTTP client and turns each response into nothing,
 * text, a stream, binary data, parsed JSON or an XML document. A caller gets a RequestImpl from
 * request(), and each of its as... calls runs exec(). exec() lazily builds the CloseableHttpClient
 * in init(), then dispatches by method to a profiling wrapper and on to the underscore method,
 * which builds the Apache request, executes it and checks the status. The response is kept on the
 * RequestImpl so header and status getters work afterwards. The text, JSON, XML and empty
 * converters close the response themselves, asInputStream leaves that to the returned stream, and
 * asBinaryData does not close it.
 */
package com.pelmerio.commons.httpclnt.apache;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.jsonsmart.JSONParserStream;
import com.pelmerio.commons.json.serialization.JsonBinaryDeserializer;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastBufferedInputStream;
import com.pelmerio.commons.util.io.FastBufferedReader;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.mime.MimeUtil;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.commons.xml.DomUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;

/**
 * HttpClient implementation based on Apache HttpClient
 */
public class JsonApacheHttpClient extends HttpClient {
	
	/**
	 * Keeps the response of its latest exec so header and status queries can read it; each new
	 * exec replaces it.
	 */
	public class RequestImpl extends Request {
		
		private CloseableHttpResponse response;
		
		protected RequestImpl(Method method) {
			super(method);
		}
		
		/**
		 * Builds the client on first use and clears the previous response, so a call that throws
		 * leaves the getters returning their defaults. PUT, PATCH and POST share one
		 * entity-enclosing path that carries the content.
		 */
		private CloseableHttpResponse exec() throws JsonException {
			JsonApacheHttpClient.this.init();
			this.response = null;
		    switch(method) {
		    	case GET: {
		    		return response = getAsResponse(parts, params, headers);
		    	}
		    	case DELETE: {
		    		return response = deleteAsResponse(parts, params, headers);
		    	}
		    	case PUT: {
		    		return response = putOrPostAsResponse(parts, params, headers, content, method);
		    	}
		    	case PATCH: {
		    		return response = putOrPostAsResponse(parts, params, headers, content, method);
		    	}
		    	case POST: {
		    		return response = putOrPostAsResponse(parts, params, headers, content, method);
		    	}
		    	// Any method not handled above is rejected before a request is sent.
		    	default: {
		    		throw new JsonException(null,"Invalid HTTP method {0}",method.toString());
		    	}
		    }
		}

		@Override
		public void asEmpty() throws JsonException {
			JsonApacheHttpClient.this.asEmpty(exec());
		}
		@Override
		public String asText() throws JsonException {
			return JsonApacheHttpClient.this.asText(exec());
		}
		@Override
		public InputStream asInputStream() throws JsonException {
			return JsonApacheHttpClient.this.asInputStream(exec());
		}
		@Override
		public HttpBinaryData asBinary() throws JsonException {
			return JsonApacheHttpClient.this.asBinaryData(exec());
		}
		/**
		 * The URL is rebuilt here only so that checkJsonContent can name it in an error.
		 */
		@Override
		public Object asJson() throws JsonException {
			return JsonApacheHttpClient.this.asJson(makeUrl(),exec());
		}
		@Override
		public Document asXml() throws JsonException {
			return JsonApacheHttpClient.this.asXml(exec());
		}
	    
	    /**
	     * Duplicate header names collapse into one entry; before any call, or after a failed one,
	     * the set is empty.
	     */
	    @Override
	    public Set<String> getHeaderNames() throws JsonException {
	    	if(response!=null) {
				Header[] h = response.getAllHeaders();
				if(h!=null) {
					Set<String> names = new HashSet<String>();
					for(int i=0; i<h.length; i++) {
						names.add(h[i].getName());
					}
					return names;
				}
	    	}
	    	return Collections.emptySet();
	    }
	    /**
	     * Only the first header with that name is returned, or null when it is absent or no
	     * response is held.
	     */
	    @Override
	    public String getHeaderValue(String headerName) throws JsonException {
	    	if(response!=null) {
				Header h = response.getFirstHeader(headerName);
				return h!=null ? h.getValue() : null;
	    	}
	    	return null;
	    }
	    @Override
	    public List<String> getHeaderValues(String headerName) throws JsonException {
	    	if(response!=null) {
				Header[] h = response.getHeaders(headerName);
				if(h!=null) {
					ArrayList<String> values = new ArrayList<String>(h.length);
					for(int i=0; i<h.length; i++) {
						values.add(h[i].getValue());
					}
					return values;
				}
	    	}
	    	return Collections.emptyList();
	    }
	    /**
	     * 0 signals that no response is held.
	     */
	    @Override
	    public int getResponseCode() throws JsonException {
	    	return response!=null ? response.getStatusLine().getStatusCode() : 0;
	    }
	}

    @Override
    public Request request(Method method) throws JsonException {
    	return new RequestImpl(method);
    }

	/**
	 * Defaults to true; it is only read and written through its accessors here.
	 */
	private boolean supportMultipart = true;

	public JsonApacheHttpClient(JsonFactory factory, String baseUrl, Authenticator authenticator) {
		super(factory, baseUrl, authenticator);
	}

	/**
	 * Null until the first init, then reused by every request of this instance.
	 */
	private CloseableHttpClient httpClient;
	/**
	 * Initialize the client based on the configuration parameters (socket timeout, connection timeout, etc... )
	 */
	public void init() {
		// Later calls return at once, so timeouts, trust settings or an authenticator changed
		// after the first request no longer take effect.
		if(httpClient!=null) {
			return;
		}
		
		HttpClientBuilder b = createHttpClientBuilder();

	    // The request interceptor asks for gzip only when the caller set no Accept-Encoding of its
	    // own. The response interceptor wraps the entity in a decompressor when any
	    // Content-Encoding element is gzip, so the converters read decompressed bytes.
	    if(supportsGzipResponse()) {
		    b.addInterceptorFirst(new HttpRequestInterceptor() {
		            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		                if (!request.containsHeader("Accept-Encoding")) {
		                    request.addHeader("Accept-Encoding", "gzip");
		                }
		            }
	
		        });
	
		    b.addInterceptorFirst(new HttpResponseInterceptor() {   
	
		        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
		            HttpEntity entity = response.getEntity();
		            if(entity != null) {
		                Header ceheader = entity.getContentEncoding();
		                if(ceheader !=null) {
		                    HeaderElement[] codecs = ceheader.getElements();
		                    for(HeaderElement codec : codecs) {
		                        if(codec.getName().equalsIgnoreCase("gzip")) {
		                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
		                            return;
		                        }
		                    }
		                }
	
		            }
	
		        }
	
		    });
	    }
	    
	    // Add authentication headers
	    Authenticator authenticator = getAuthenticator();
		// The authentication headers are fetched once, here, and added to every request of this
		// client, so later changes from the authenticator are not seen.
		if(authenticator!=null) {
			final Map<String,String> authHeaders = authenticator.getAuthenticationHeaders();
			if(authHeaders!=null) {
				b.addInterceptorFirst(new HttpRequestInterceptor() {   
					public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
						for(Map.Entry<String, String> e: authHeaders.entrySet()) {
							request.addHeader(e.getKey(),e.getValue());
						}
					}
				});
			}
		}
		
	    // The socket read timeout is set both as the socket default and on the request config
	    // below.
	    b.setDefaultSocketConfig(
	    	SocketConfig.copy(SocketConfig.DEFAULT)
	    		.setSoTimeout(getSocketOperationTimeout())
	    		.build()
	    );

	    RequestConfig.Builder requestBuilder = RequestConfig.custom();
	    // The same connection timeout bounds both opening a socket and waiting for a free pooled
	    // connection.
	    int timeout = getConnectionTimeout();
	    requestBuilder = requestBuilder.setConnectTimeout(timeout);
	    requestBuilder = requestBuilder.setConnectionRequestTimeout(timeout);
	    requestBuilder = requestBuilder.setSocketTimeout(getSocketOperationTimeout());
	    b.setDefaultRequestConfig(requestBuilder.build());

	    // When enabled, self-signed certificates are accepted and host names are not checked. A
	    // new pool with its own http and https socket factories then replaces the shared static
	    // one, so the 100/50 limits set on the shared pool do not apply to this client.
	    if(isTrustSSLCertificates()){
	        try {
				SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build();
		        b.setSslcontext(sslContext);
	            X509HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
	            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);	            
				Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
		            .register("http", PlainConnectionSocketFactory.getSocketFactory())
		            .register("https", sslSocketFactory)
		            .build();
				PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
				b.setConnectionManager(connMgr);
	        } catch (Exception ex) {
	            // A failure while building the SSL setup is rethrown unchecked, so init, and with
	            // it the first request, fails.
	            throw new IllegalStateException(ex);
	        }
	    }
	    
		httpClient = b.build();
	}
	
	/**
	 * Shared by every client built through the default createHttpClientBuilder: at most 100 open
	 * connections in total and 50 per route.
	 */
	private static PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager() { 
		{
			setMaxTotal(100);
			setDefaultMaxPerRoute(50);
		};
	};
	
	/**
	 * @return true by default.
	 */
	public boolean isSupportMultipart() {
		return supportMultipart;
	}

	public void setSupportMultipart(boolean supportMultipart) {
		this.supportMultipart = supportMultipart;
	}
	
	/**
	 * Subclasses can override this to customize the builder; init adds interceptors, timeouts and
	 * SSL settings on top of what it returns.
	 */
	protected HttpClientBuilder createHttpClientBuilder() {
		HttpClientBuilder b = HttpClientBuilder.create();
		b.setConnectionManager(connManager);
		return b;
	}

	/**
	 * Null until init has run.
	 */
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}
	
	/**
	 * When the status counts as an error, the body becomes the exception's text and payload:
	 * parsed JSON for application/json, otherwise raw text. For example, a 404 with
	 * "application/json; charset=utf-8" yields application/json from extractType, so the body is
	 * parsed and then serialized back to text. Reading the body also closes the response.
	 */
	protected void checkError(final String url, CloseableHttpResponse response) throws JsonException {
		int code = response.getStatusLine().getStatusCode();
		if(isError(code,url,response)) {
			Object httpError = null;
			String httpText = null;
			Header hct = response.getEntity().getContentType();
			String ct = hct!=null ? MimeUtil.extractType(hct.getValue()) : null;
			if(StringUtil.equals(ct,"application/json")) {
				httpError = asJson(url, response);
				httpText = getJsonFactory().toJson(httpError);
			} else {
				httpError = asText(response);
				httpText = (String)httpError;
			}
			throw new com.pelmerio.commons.httpclnt.HttpException(null,url,code,httpText,httpError);
		}
	}
	/**
	 * Hook that can also inspect the response; by default only the code and the URL decide.
	 */
	protected boolean isError(int code, String url, HttpResponse response) {
		return isError(code,url); // default implems
	}
	/**
	 * An HTML or XML body is treated as a failure even on a success status and is reported with
	 * code 200 and the body text.
	 */
	protected void checkJsonContent(String url, CloseableHttpResponse response) throws JsonException {
		Header hct = response.getEntity()!=null ? response.getEntity().getContentType() : null;
		if(hct!=null) {
			String ct = MimeUtil.extractType(hct.getValue());
			if(ct.equals("text/html") || ct.equals("application/xml")) {
				String httpError = asText(response);
				throw new com.pelmerio.commons.httpclnt.HttpException(null,url,200,httpError,httpError);
			}
		}
	}

	/**
	 * Requests run synchronously on the caller's thread.
	 */
	@Override
	public boolean isAsync() {
		return false;
	}
	
	/**
	 * The call is timed in a profiler block only when profiling is on and shouldProfile accepts
	 * it; the finally ends the block even when the request throws.
	 */
	protected CloseableHttpResponse getAsResponse(String[] parts, Map<String,Object> params, Map<String,Object> headers) throws JsonException {
		if(Profiler.isEnabled() && shouldProfile(Method.GET, params, parts)) {
			ProfilerAggregator agg = Profiler.startProfileBlock("HttpClient",makeProfilerKey(params,parts));
			long ts = Profiler.getCurrentTime();
			try {
				return _getAsResponse(parts,params,headers);
			} finally {
				Profiler.endProfileBlock(agg, ts);
			}
		} else {
			return _getAsResponse(parts,params,headers);	
		}
	}	
	/**
	 * Builds the URL from the path parts and query params, sends it and checks the status; IO
	 * failures become a JsonException naming the URL.
	 */
	protected CloseableHttpResponse _getAsResponse(String[] parts, Map<String,Object> params, Map<String,Object> headers) throws JsonException {
		final String url = makeUrl(parts,params);
		try {
			if(traceRequests()) {
				Platform.log("JSON GET: " + url);
			}
			HttpGet httpGet = new HttpGet(url);
			addHeaders(httpGet, headers);
			// The progress header is sent only when a JSON progress object is set.
			if(getJsonProgress()!=null) {
				httpGet.addHeader("x-dwo-json-progress","true");
			}
			// The returned response stays open; the caller's converter must consume and close it.
			CloseableHttpResponse response = httpClient.execute(httpGet);
			checkError(url, response);
			return response;
		} catch(IOException ex) {
			throw new JsonException(ex,"Error while calling service GET {0}",url);
		}
	}
	
	/**
	 * Same profiling rule as the GET path, under its own block name.
	 */
	protected CloseableHttpResponse deleteAsResponse(String[] parts, Map<String,Object> params, Map<String,Object> headers) throws JsonException {
		if(Profiler.isEnabled() && shouldProfile(Method.DELETE, params, parts)) {
			ProfilerAggregator	agg = Profiler.startProfileBlock("HttpClient.Delete",makeProfilerKey(params,parts));
			long ts = Profiler.getCurrentTime();
			try {
				return _deleteAsResponse(parts,params,headers);
			} finally {
				Profiler.endProfileBlock(agg, ts);
			}
		} else {
			return _deleteAsResponse(parts,params,headers);	
		}
	}
	/**
	 * Same flow as the GET path, using an HttpDelete request.
	 */
	protected CloseableHttpResponse _deleteAsResponse(String[] parts, Map<String,Object> params, Map<String,Object> headers) throws JsonException {
		final String url = makeUrl(parts,params);
		try {
			if(traceRequests()) {
				Platform.log("JSON DELETE: " + url);
			}
			HttpDelete httpDelete = new HttpDelete(url);
			addHeaders(httpDelete, headers);
			if(getJsonProgress()!=null) {
				httpDelete.addHeader("x-dwo-json-progress","true");
			}
			CloseableHttpResponse response = httpClient.execute(httpDelete);
			checkError(url, response);
			return response;
		} catch(IOException ex) {
			throw new JsonException(ex,"Error while calling service DELETE {0}",url);
		}
	}
	
	/**
	 * The profiler block name follows the method: POST, PUT, or "Patch" for any other method that
	 * reaches here.
	 */
	protected CloseableHttpResponse putOrPostAsResponse(String[] parts, Map<String,Object> params, Map<String,Object> headers, final HttpContent content, final Method method) throws JsonException {
		if(Profiler.isEnabled() && shouldProfile(method, params, parts)) {
			ProfilerAggregator	agg = Profiler.startProfileBlock(method==Method.POST ? "HttpClient.Post" : method==Method.PUT ? "HttpClient.Put" : "HttpClient.Patch", makeProfilerKey(params,parts));
			long ts = Profiler.getCurrentTime();
			try {
				return _putOrPostAsResponse(parts,params,headers,content,method);
			} finally {
				Profiler.endProfileBlock(agg, ts);
			}
		} else {
			return _putOrPostAsResponse(parts,params,headers,content,method);	
		}
	}
	protected CloseableHttpResponse _putOrPostAsResponse(String[] parts, Map<String,Object> params, Map<String,Object> headers, final HttpContent content, final Method method) throws JsonException {
		final String url = makeUrl(parts,params);
		try {
			if(traceRequests()) {
				Platform.log(StringUtil.format("JSON {0}: {1}",method,url));
				if(content!=null) {
					Platform.log(content.getClass().getName());
				}
			}
			// An anonymous entity-enclosing request reports the name taken from Method, so PUT,
			// POST and PATCH share one request type.
			HttpEntityEnclosingRequestBase httpRequest = new HttpEntityEnclosingRequestBase() {
				@Override
				public String getMethod() {
					return method.methodName();
				}	
			};
			httpRequest.setURI(URI.create(url));
			addHeaders(httpRequest, headers);
			// The binary-JSON Accept header is added only on this path.
			if(isJsonBinary()) {
				httpRequest.addHeader("Accept","application/jsonb");
			}
			if(getJsonProgress()!=null) {
				httpRequest.addHeader("x-dwo-json-progress","true");
			}
			if(content!=null) {
				// The length is read once and reported as the entity length. The body is not
				// buffered here; content.copyTo streams it when the client writes the request.
				final long length = content.length();
				OutputStreamEntity entity = new OutputStreamEntity() {
					@Override
					public long getContentLength() {
						return length;
					}
					@Override
					public void writeTo(OutputStream os) throws IOException {
						content.copyTo(JsonApacheHttpClient.this,os);
					}
				};
				// The content type is set only when the content gives a non-empty MIME type.
				String ct = content.getMimeType(this); 
				if(StringUtil.isNotEmpty(ct)) {
					entity.setContentType(ct);
				}
				// The length-based policy can switch the entity to chunked transfer encoding.
				if(shouldChunkedPost(length)) {
					((AbstractHttpEntity)entity).setChunked(true);
				}
				
				// The Content-Encoding header must accompany the compressing wrapper, which gzips
				// the entity's output as it is written.
				if(shouldGzipPost(length, content.getMimeType(this))) {
					httpRequest.addHeader("Content-Encoding", "gzip");
					httpRequest.setEntity(new GzipCompressingEntity(entity));
				} else {
					httpRequest.setEntity(entity);
				}
			}
			CloseableHttpResponse response = httpClient.execute(httpRequest);
			checkError(url, response);
			return response;
		} catch(IOException ex) {
			throw new JsonException(ex,"Error while calling service {0} {1}",method.methodName(),url);
		}
	}
    
    /**
     * Null values become empty strings, and headers are added rather than replaced, so a name
     * already set is sent twice.
     */
    private void addHeaders(HttpMessage msg, Map<String,Object> headers) {
		if(headers==null || headers.isEmpty()) {
			return;
		}
		for(Map.Entry<String, Object> e : headers.entrySet() ) {
			String key = e.getKey();
			String val = e.getValue()!=null ? StringUtil.nonNull(e.getValue().toString()) : "";
			msg.addHeader(key, val);
		}
    }

    // Input stream that also closes the HTTP response when closed
    private static class CloseableInputStream extends FilterInputStream {
    	/**
    	 * Set to null after the first close, so a second close does not close the response again.
    	 */
    	CloseableHttpResponse response;
    	CloseableInputStream(CloseableHttpResponse response, InputStream is) {
    		super(is);
    		this.response = response;
    	}
    	@Override
    	public void close() throws IOException {
    		super.close();
    		if(response!=null) {
    	        StreamUtil.close(response);
    	        response = null;
    		}
    	}
    }

    /**
     * The response stays open until the returned stream is closed; with no body, null is returned.
     */
    private InputStream asInputStream(CloseableHttpResponse response) throws JsonException {
		HttpEntity entity = response.getEntity();
		if(entity!=null) {
			try {
				return new CloseableInputStream(response,entity.getContent());
			} catch (IOException ex) {
				throw new JsonException(ex);
			}
		}
		return null;
    }
    /**
     * Headers are collected into a map, so a repeated name keeps only its last value. The stream
     * is returned unread and the response is left open.
     */
    private HttpBinaryData asBinaryData(HttpResponse response) throws JsonException {
		HttpEntity entity = response.getEntity();
		if(entity!=null) {
			try {
				InputStream is = entity.getContent();
				Map<String,String> headers = new HashMap<>();
				for(HeaderIterator it=response.headerIterator(); it.hasNext();) {
					Header h = it.nextHeader();
					headers.put(h.getName(),h.getValue());
				}
				return new HttpBinaryData(is,headers);
			} catch (IOException ex) {
				throw new JsonException(ex);
			}
		}
		return null;
    }

    /**
     * Reads the body to its end, byte by byte, so the connection can go back to the pool, and
     * closes the response in every case, with or without a body.
     */
    private void asEmpty(CloseableHttpResponse response) throws JsonException {
		HttpEntity entity = response.getEntity();
		try {
			if(entity!=null) {
				try {
					InputStream is = entity.getContent();
					try {
						while(is.read()>=0) {
						}
					} finally {
						StreamUtil.close(is);
					}
				} catch (IOException ex) {
					throw new JsonException(ex);
				}
			}
		} finally {
	        StreamUtil.close(response);
		}
    }

    /**
     * HTML and XML bodies are rejected first. Binary JSON content types go to the binary
     * deserializer, and any other body is parsed as text using the header's charset or UTF-8.
     * Returns null when there is no body; the stream and the response are closed in every case.
     */
    private Object asJson(String url, CloseableHttpResponse response) throws JsonException {
    	checkJsonContent(url, response);
		try {
			HttpEntity entity = response.getEntity();
			if(entity!=null) {
				try {
					InputStream is = entity.getContent();
					try {
						String contentType = entity.getContentType()!=null ? entity.getContentType().getValue() : null;
						if (isBinaryJson(contentType)) {
							JsonBinaryDeserializer d = new JsonBinaryDeserializer(getJsonFactory(), FastBufferedInputStream.get(is), getJsonProgress());
							return d.readJson();
						} else {
							JSONParserStream p = new JSONParserStream(getJsonFactory());
							p.setProgress(getJsonProgress());
							String charset = contentType!=null ? MimeUtil.extractCharset(contentType) : null;
							if(StringUtil.isEmpty(charset)) {
								charset = "UTF-8";
							}
							Reader r = new FastBufferedReader(new InputStreamReader(is,charset));
							return p.parse(r);
						}
						
					} finally {
						StreamUtil.close(is);
					}
				} catch (IOException ex) {
					throw new JsonException(ex);
				}
			}
			return null;
		} finally {
	        StreamUtil.close(response);
		}
    }
    /**
     * The charset comes from the Content-Type, e.g. "text/plain; charset=ISO-8859-1" gives
     * ISO-8859-1, otherwise UTF-8. The reader is closed before the response.
     */
    private String asText(CloseableHttpResponse response) throws JsonException {
		try {
			HttpEntity entity = response.getEntity();
			if(entity!=null) {
				try {
					InputStream is = entity.getContent();
					String charset = entity.getContentType()!=null ? MimeUtil.extractCharset(entity.getContentType().getValue()) : null;
					if(StringUtil.isEmpty(charset)) {
						charset = "UTF-8";
					}
					FastBufferedReader r = new FastBufferedReader(new InputStreamReader(is,charset));
					try {
						return StreamUtil.readString(r);
					} finally {
						StreamUtil.close(r);
					}
				} catch (IOException ex) {
					throw new JsonException(ex);
				}
			}
			return null;
		} finally {
	        StreamUtil.close(response);
		}
    }
    /**
     * Same charset rule as asText; the whole body is parsed into a DOM document before the reader
     * and the response are closed.
     */
    private Document asXml(CloseableHttpResponse response) throws JsonException {
		try {
			HttpEntity entity = response.getEntity();
			if(entity!=null) {
				try {
					InputStream is = entity.getContent();
					String charset = entity.getContentType()!=null ? MimeUtil.extractCharset(entity.getContentType().getValue()) : null;
					if(StringUtil.isEmpty(charset)) {
						charset = "UTF-8";
					}
					FastBufferedReader r = new FastBufferedReader(new InputStreamReader(is,charset));
					try {
						return DomUtil.createDocument(r);
					} finally {
						StreamUtil.close(r);
					}
				} catch (IOException ex) {
					throw new JsonException(ex);
				}
			}
			return null;
		} finally {
	        StreamUtil.close(response);
		}
    }
}
