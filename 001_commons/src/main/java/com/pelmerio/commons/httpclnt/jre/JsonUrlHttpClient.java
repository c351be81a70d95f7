/*
 * Implements the JSON HTTP client on the JRE's HttpURLConnection. A RequestImpl turns its method,
 * path parts, parameters, headers and content into a connection through the GET, DELETE or
 * PUT/POST helpers. Those helpers build the URL, set headers, write any body and call checkError,
 * so a failing status becomes an HttpException before any reader runs. The reader methods then
 * pull the body, gzip-decoded when enabled, into text, JSON, XML, binary data or a raw stream.
 * They disconnect the connection either directly or when the returned stream is closed. Requests
 * are synchronous and multipart is not offered.
 */
package com.pelmerio.commons.httpclnt.jre;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.jsonsmart.JSONParserStream;
import com.pelmerio.commons.json.serialization.JsonBinaryDeserializer;
import com.pelmerio.commons.net.SSLUnverified;
import com.pelmerio.commons.util.IOExceptionEx;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastBufferedInputStream;
import com.pelmerio.commons.util.io.FastBufferedOutputStream;
import com.pelmerio.commons.util.io.FastBufferedReader;
import com.pelmerio.commons.util.io.NullInputStream;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Document;

/**
 * Json HTTP Client based on the 'UrlConnection' API of the JRE
 */
public class JsonUrlHttpClient extends HttpClient {

    /**
     * When true, createConnection asks for the application/jsonb response type; parsing in asJson
     * still follows the response's own Content-Type.
     */
    private boolean binary;
    
    
    /**
     * Keeps the connection of the last executed call so the header and status getters can read
     * from it; before any as* call those getters return an empty set, null, an empty list or 0.
     */
    public class RequestImpl extends Request {
    	private HttpURLConnection connection;

		protected RequestImpl(Method method) {
    		super(method);
    	}

		/**
		 * Every as* call runs this again, so each one sends a new request and replaces connection.
		 * The method enum picks the helper, with PUT, POST and PATCH sharing the one that writes
		 * content.
		 */
		private HttpURLConnection exec() throws JsonException {
	        JsonUrlHttpClient.this.init();

			switch (method) {
            case GET:      connection = getAsResponse(parts, params, headers);break;
            case DELETE:      connection = deleteAsResponse(parts, params, headers);break;
            case PUT:      connection = putOrPostAsResponse(parts, params, headers, content, method);break;
            case POST:      connection = putOrPostAsResponse(parts, params, headers, content, method);break;
            case PATCH:      connection = putOrPostAsResponse(parts, params, headers, content, method);break;
            default: {
                throw new JsonException(null, "Invalid HTTP method {0}", method.toString());
            }
            }
			return connection;
    	}

		@Override
		public void asEmpty() throws JsonException {
			JsonUrlHttpClient.this.asEmpty(exec());
		}
		
		@Override
		public String asText() throws JsonException {
			return JsonUrlHttpClient.this.asText(exec());
		}
		
		@Override
		public InputStream asInputStream() throws JsonException {
			// The caller owns the returned stream; closing it also disconnects the connection.
			return JsonUrlHttpClient.this.asInputStream(exec());
		}

		@Override
		public HttpBinaryData asBinary() throws JsonException {
			return JsonUrlHttpClient.this.asBinaryData(exec());
		}

		@Override
		public Object asJson() throws JsonException {
			return JsonUrlHttpClient.this.asJson(exec());
		}

		@Override
		public Document asXml() throws JsonException {
			return JsonUrlHttpClient.this.asXml(exec());
		}
		
		@Override
		public Set<String> getHeaderNames() throws JsonException {
			if(connection!=null) {
				Map<String,List<String>> headerFields = connection.getHeaderFields();
				if(headerFields != null) {
					return headerFields.keySet();
				}
			}
			return Collections.emptySet();
		}
		
		@Override
		public String getHeaderValue(String headerName) throws JsonException {
			if(connection!=null) {
				return connection.getHeaderField(headerName);
			}
			return null;
		}

		@Override
		public List<String> getHeaderValues(String headerName) throws JsonException {
			if(connection!=null) {
				// Matches the name ignoring case by scanning all header fields. When a connection
				// exists but no field matches, the result is null; with no connection it is an
				// empty list.
				for(Entry<String, List<String>> e: connection.getHeaderFields().entrySet()) {
					if(headerName.equalsIgnoreCase(e.getKey())) {
						return e.getValue();
					}
				}
				return null;
			}
			return Collections.emptyList();
		}

		@Override
		public int getResponseCode() throws JsonException {
			if(connection!=null) {
				try {
					// Failures while reading the status are wrapped as JsonException so every
					// getter throws the same type.
					return connection.getResponseCode();
				} catch (IOException e) {
					throw new JsonException(e);
				}
			}
			return 0;
		}
    }
    
    @Override
	public Request request(Method method) throws JsonException {
    	// Builds a fresh, unexecuted request; nothing is sent until one of its as* methods is
    	// called.
    	return new RequestImpl(method);
	}

	/**
     * Constructor.
     * 
     * @param baseUrl
     *            base URL of the service (all RPC calls will be relative to this URL).
     */
    public JsonUrlHttpClient(JsonFactory jsonFactory, String baseUrl, Authenticator authenticator) {
        super(jsonFactory, baseUrl, authenticator);
    }

    /**
     * Hook run at the start of every RequestImpl.exec, before the connection is built, so
     * subclasses can prepare state lazily.
     */
    public void init() {
        // NOP
    }

    /**
     * Returns false. {@inheritDoc}
     */
    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public boolean isJsonBinary() {
        return binary;
    }

    @Override
    public void setJsonBinary(boolean binary) {
        this.binary = binary;
    }

    @Override
    public boolean isSupportMultipart() {
        return false;
    }

    @Override
    public void setSupportMultipart(boolean supportMultipart) {
        // isSupportMultipart reports false, so enabling multipart is rejected outright.
        throw new IllegalStateException("Multipart is not implemented for URL Http Client");
    }

    // *******************************************************************************
    // * UTILITIES
    // *******************************************************************************

    /**
     * Utility method to create a connection to a URL.
     * 
     * @param url
     *            URL to connect to.
     * @return the connection created.
     * @throws IOException
     */
    protected HttpURLConnection createConnection(String url) throws IOException {
        // Request properties set here act as defaults. addHeaders runs afterwards in every request
        // helper, and setRequestProperty replaces an existing value, so caller headers with the
        // same name override Accept-Encoding, authentication or Accept.
        HttpURLConnection urlConnection = newHttpConnection(url);
        
        // Build any needed timeouts
        urlConnection.setConnectTimeout(getConnectionTimeout());
        
        // The server is offered gzip only when gzip responses are supported; getInputStream
        // applies the same check before decompressing.
        if(supportsGzipResponse()) {
        	urlConnection.setRequestProperty("Accept-Encoding", "gzip");
        }

        Authenticator authenticator = getAuthenticator();
        if (authenticator != null) {
        	Map<String, String> authHeaders = authenticator.getAuthenticationHeaders();
        	// A null header map from the authenticator adds nothing.
        	if (authHeaders != null) {
	        	for (Entry<String, String> e : authHeaders.entrySet()) {
	                urlConnection.setRequestProperty(e.getKey(), e.getValue());
	            }
        	}
        }
        
        if (isJsonBinary()) {
            // supply the client requested MIME type for the response to this HTTP request.
            urlConnection.setRequestProperty("Accept", "application/jsonb"); //$NON-NLS-1$

        }

        return urlConnection;
    }
    
    protected HttpURLConnection newHttpConnection(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // When certificate trust is enabled, only HTTPS connections are passed to SSLUnverified.
        // Any failure there surfaces as an IOException, which the request helpers report as a
        // JsonException.
        if(isTrustSSLCertificates() && con instanceof HttpsURLConnection) {
        	try {
        		SSLUnverified.trustSSLCertificates((HttpsURLConnection)con);
        	}
        	catch(Exception ex) {
        		throw new IOExceptionEx(ex);
        	}
        }
        return con;
    }

    protected InputStream getInputStream(HttpURLConnection connection) throws IOException {
        InputStream is;
        // HttpURLConnection.getInputStream throws for error statuses such as 404, so the error
        // stream is used instead to let the error body be read.
        try {
            is = connection.getInputStream();
        } catch (IOException ex) {
            is = connection.getErrorStream();
        }
        // getErrorStream can return null, for example when there is no body; an empty
        // NullInputStream is then returned so readers never receive null.
        if (is != null) {
        	if(supportsGzipResponse()) {
        		String enc = connection.getHeaderField("Content-Encoding");
        		// A Content-Encoding containing gzip triggers decompression; without
        		// supportsGzipResponse the header is ignored and the raw bytes are returned.
        		if(StringUtil.isNotEmpty(enc) && enc.contains("gzip")) {
        			return new GZIPInputStream(is);
        		}
        	}
            return is;
        }
        return new NullInputStream();
    }

    protected void checkError(String url,HttpURLConnection connection) throws JsonException,IOException {
        // Reading the response code sends the request and waits for the status, so every header
        // and the body must already be written when this runs.
        int code = connection.getResponseCode();
        if(isError(code,url,connection)) {
	        String httpText=null;
	        Object httpError = null;
	        // If it's JSON, retrieve the error object
	        String ct = MimeUtil.extractType(connection.getHeaderField("Content-Type"));
        	// A JSON error body is parsed and re-serialised for the message, and the parsed object
        	// is kept as httpError. Any other type is read as text and used for both. Either read
        	// disconnects the connection.
        	if(StringUtil.equals(ct,"application/json")) {
        		httpError = asJson(connection);
        		httpText = getJsonFactory().toJson(httpError);
        	}else {
	        	httpError = asText(connection);
	        	httpText = (String)httpError;
        	}
	        throw new HttpException(null,url,code,httpText,httpError);
        }
    }
    
    /**
     * Overridable hook that also gets the connection; by default it defers to the inherited check
     * on code and URL.
     */
    protected boolean isError(int code,String url,HttpURLConnection connection) {
    	return isError(code,url);
    }

    /**
     * Called only by asJson, after checkError has accepted the status, which is why the exception
     * reports HTTP_OK. A successful response carrying an HTML or XML page is treated as an error
     * rather than parsed as JSON.
     */
    protected void checkJsonContent(HttpURLConnection connection) throws JsonException {
    	String contentType = connection.getHeaderField("Content-Type");
        if (StringUtil.isNotEmpty(contentType)) {
            // Check if an HTML error page that was sent in response to this request.
            // If we've got an error page, throw an exception
            String ct = MimeUtil.extractType(contentType);
            if (ct.equals("text/html") || ct.equals("application/xml")) {
                String httpError = asText(connection);
                throw new HttpException(null,connection.getURL().toString(),HttpURLConnection.HTTP_OK,httpError,httpError);
            }
        }
    }

    private HttpURLConnection getAsResponse(String[] parts, Map<String, Object> params, Map<String, Object> headers)
            throws JsonException {
        // When profiling is enabled and shouldProfile selects the call, the request is timed under
        // the block HttpClient, keyed by makeProfilerKey. The finally ends the block even if the
        // call throws.
        if (Profiler.isEnabled() && shouldProfile(Method.GET, params, parts)) {
            ProfilerAggregator agg = Profiler.startProfileBlock("HttpClient", makeProfilerKey(params, parts)); //$NON-NLS-1$
            long ts = Profiler.getCurrentTime();
            try {
                return _getAsResponse(parts, params, headers);
            } finally {
                Profiler.endProfileBlock(agg, ts);
            }
        }else {
            return _getAsResponse(parts, params, headers);
        }
    }

    private HttpURLConnection _getAsResponse(String[] parts, Map<String, Object> params, Map<String, Object> headers)
            throws JsonException {
        // makeUrl combines the base URL, path parts and parameters; the same string is used for
        // tracing, error messages and checkError.
        String url = makeUrl(parts, params);
        try {
            if (traceRequests()) {
                Platform.log("JSON GET: " + url); //$NON-NLS-1$
            }
            HttpURLConnection connection = createConnection(url);
            // Method and headers must be set before checkError, because once connected
            // HttpURLConnection no longer accepts request properties.
            connection.setRequestMethod("GET"); //$NON-NLS-1$
            addHeaders(connection, headers);
            if (getJsonProgress() != null) {
                // The header is added only when a JSON progress monitor is set; the JSON parsers
                // later receive the same monitor.
                connection.setRequestProperty("x-dwo-json-progress", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            checkError(url,connection);
            return connection;
        } catch (IOException ex) {
            // I/O failures, including connection errors raised inside checkError, are wrapped with
            // the method and URL. An HttpException from checkError is not an IOException and
            // passes through unchanged.
            throw new JsonException(ex, "Error while calling service GET {0}", url); //$NON-NLS-1$
        }
    }

    protected HttpURLConnection deleteAsResponse(String[] parts, Map<String, Object> params, Map<String, Object> headers)
            throws JsonException {
        // Same timing wrapper as GET, under the block HttpClient.Delete.
        if (Profiler.isEnabled() && shouldProfile(Method.DELETE, params, parts)) {
            ProfilerAggregator agg = Profiler.startProfileBlock("HttpClient.Delete", makeProfilerKey(params, parts)); //$NON-NLS-1$
            long ts = Profiler.getCurrentTime();
            try {
                return _deleteAsResponse(parts, params, headers);
            } finally {
                Profiler.endProfileBlock(agg, ts);
            }
        } else {
            return _deleteAsResponse(parts, params, headers);
        }
    }

    protected HttpURLConnection _deleteAsResponse(String[] parts, Map<String, Object> params, Map<String, Object> headers)
            throws JsonException {
        String url = makeUrl(parts, params);
        try {
            if (traceRequests()) {
                Platform.log("JSON DELETE: " + url); //$NON-NLS-1$
            }
            HttpURLConnection connection = createConnection(url);
            // Mirrors the GET helper; only the method name and the trace and error texts differ.
            connection.setRequestMethod("DELETE"); //$NON-NLS-1$
            addHeaders(connection, headers);
            if (getJsonProgress() != null) {
                connection.setRequestProperty("x-dwo-json-progress", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            checkError(url,connection);
            return connection;
        } catch (IOException ex) {
            throw new JsonException(ex, "Error while calling service DELETE {0}", url); //$NON-NLS-1$
        }
    }

    protected HttpURLConnection putOrPostAsResponse(String[] parts, Map<String, Object> params, Map<String, Object> headers, HttpContent content,
            Method method) throws JsonException {
        if (Profiler.isEnabled() && shouldProfile(method, params, parts)) {
            // The block name follows the method: POST gives HttpClient.Post, PUT gives
            // HttpClient.Put, and anything else, such as PATCH, gives HttpClient.Patch.
            ProfilerAggregator agg = Profiler.startProfileBlock(
                    method == Method.POST ? "HttpClient.Post" : method == Method.PUT ? "HttpClient.Put" : "HttpClient.Patch", makeProfilerKey(params, parts)); //$NON-NLS-1$
            long ts = Profiler.getCurrentTime();
            try {
                return _putOrPostAsResponse(parts, params, headers, content, method);
            } finally {
                Profiler.endProfileBlock(agg, ts);
            }
        } else {
            return _putOrPostAsResponse(parts, params, headers, content, method);
        }
    }

    protected HttpURLConnection _putOrPostAsResponse(String[] parts, Map<String, Object> params, Map<String, Object> headers, HttpContent content,
            Method method) throws JsonException {
        String url = makeUrl(parts, params);
        try {
            if (traceRequests()) {
                Platform.log(StringUtil.format("JSON {0}: {1}", method, url)); //$NON-NLS-1$
                if (content != null) {
                    Platform.log(content.getClass().getName());
                }
            }
            HttpURLConnection connection = createConnection(url);
            String name = method.methodName();
            // HttpURLConnection.setRequestMethod does not accept PATCH, so any method other than
            // PUT or POST is sent as POST, with x-http-method-override carrying the real name. For
            // PATCH the wire request is POST plus an override of PATCH.
            if (name.equals("PUT") || name.equals("POST")) { //$NON-NLS-1$ //$NON-NLS-2$
                connection.setRequestMethod(method.methodName());
            } else {
                connection.setRequestMethod("POST"); //$NON-NLS-1$
                connection.setRequestProperty("x-http-method-override", method.methodName()); //$NON-NLS-1$
            }
            // Caller headers are applied after the override and before the content's Content-Type,
            // so a caller's Content-Type is replaced whenever content is present.
            addHeaders(connection, headers);
            if (getJsonProgress() != null) {
                connection.setRequestProperty("x-dwo-json-progress", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (content != null) {
                // Output is enabled only when there is content; a PUT, POST or PATCH without
                // content goes out with no body.
                connection.setDoOutput(true);
                long length = content.length();
                // shouldChunkedPost decides from the content length. A chunk length of 0 lets the
                // JRE pick its default size, so the body is streamed instead of buffered to
                // compute Content-Length.
                if (shouldChunkedPost(length)) {
                    connection.setChunkedStreamingMode(0);
                }
                // Content-Type is always set when there is content, falling back to an empty value
                // when the content reports no MIME type.
                String ct = content.getMimeType(this);
                if(StringUtil.isNotEmpty(ct)) {                    
                    connection.setRequestProperty("Content-Type",ct);
                }else {
                    connection.setRequestProperty("Content-Type","");
                }
                
                // When shouldGzipPost agrees for this length and type, the body is compressed and
                // labelled with Content-Encoding gzip.
                if(shouldGzipPost(length,content.getMimeType(this))) {
                    connection.setRequestProperty("Content-Encoding", "gzip");
    	            OutputStream os = new FastBufferedOutputStream(connection.getOutputStream());
    	            try {                    
		                GZIPOutputStream gos = new GZIPOutputStream(os);
		                content.copyTo(this,gos);
		                gos.finish();
		                // finish writes the gzip trailer. Reassigning os makes the finally close
		                // the gzip stream and, through it, the buffered connection stream; a
		                // failure before this line still closes the buffered stream.
		                os = gos;
	                }finally {
	                	os.close();
	                }
                }else {
    	            OutputStream os = new FastBufferedOutputStream(connection.getOutputStream());
    	            try {
    	            	content.copyTo(this,os);
	                }finally {
	                	os.close();
	                }
                }
            }
            //make the http request, and check for errors
            checkError(url,connection);
            return connection;
        } catch (IOException ex) {
            throw new JsonException(ex, "Error while calling service {0} {1}", method, url); //$NON-NLS-1$
        }
    }
    
    private void addHeaders(URLConnection c, Map<String, Object> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (Entry<String, Object> e : headers.entrySet()) {
                String key = e.getKey();
                // A null header value is sent as an empty string; other values are sent as their
                // toString, with StringUtil.nonNull applied to the result.
                String val = e.getValue() != null ? StringUtil.nonNull(e.getValue().toString()) : ""; //$NON-NLS-1$
                c.setRequestProperty(key, val);
            }
        }
    }
    
    
    
    // *******************************************************************************
    // * STREAM PROCESSING
    // *******************************************************************************
    
    /**
     * Filter stream that also disconnect the underlying connection.
     */
    private static class CloseableInputStream extends FilterInputStream {
    	HttpURLConnection connection;
		CloseableInputStream(HttpURLConnection connection,InputStream is) {
			super(is);
			this.connection = connection;
		}
		
		@Override
		public void close() throws IOException {
			// The wrapped stream is closed first and then the connection is disconnected; nulling
			// the field makes a second close skip the disconnect.
			super.close();
			if(connection!=null) {
				connection.disconnect();
				connection = null;
			}
		}
    }
    
    /**
     * Returns a 'closeable' input stream.
     * The Json HTTP Client framework wants a 'disconnect' on the connection even if the
     * stream is not fully read.
     *  
     * @param connection
     * @throws JsonException
     */
    private InputStream asInputStream(HttpURLConnection connection) throws JsonException {
        try {
            return new CloseableInputStream(connection,getInputStream(connection));
        } catch (IOException ex) {
            throw new JsonException(ex);
        }
    }

    /**
     * Same thing, but retrieve the http headers.
     * 
     * @param connection
     * @throws JsonException
     */
    private HttpBinaryData asBinaryData(HttpURLConnection connection) throws JsonException {
        try {
        	// Headers are reduced to the first value of each name. The empty-key check drops the
        	// null key that HttpURLConnection uses for the status line.
        	InputStream is = new CloseableInputStream(connection,getInputStream(connection));
            Map<String,String> headers = new HashMap<String, String>();
            for(Entry<String, List<String>> e: connection.getHeaderFields().entrySet()) {
            	String key = e.getKey();
            	if(StringUtil.isNotEmpty(key)) {
	            	String value = e.getValue().get(0);
	            	headers.put(e.getKey(), value);
            	}
            }
            return new HttpBinaryData(is, headers);
        } catch (IOException ex) {
            throw new JsonException(ex);
        }
    }


    /**
     * Consume the whole stream to make sure e.g. the JSON Progress Monitor is consumed.
     * @param connection
     * @throws JsonException
     */
    private void asEmpty(HttpURLConnection connection) throws JsonException {
        try {
            InputStream is = getInputStream(connection);
            try {
                while(is.read()>=0);
            } finally {
                StreamUtil.close(is);
                connection.disconnect();
            }
        } catch (IOException ex) {
            throw new JsonException(ex);
        }
    }

    /**
     * Transforms the stream into JSON.
     */
    private Object asJson(HttpURLConnection connection) throws JsonException {
        // HTML or XML responses are rejected before the body is opened, and their text is read
        // into the exception.
        checkJsonContent(connection);
        try {
            InputStream is = getInputStream(connection);
            try {
                // Check if binary data
                String contentType = connection.getHeaderField("Content-Type"); //$NON-NLS-1$
                // The binary deserializer is chosen from the response's Content-Type, not from the
                // binary flag, so a plain JSON reply is still parsed as text even when binary was
                // requested.
                if (isBinaryJson(contentType)) {
                    // JSON binary data
                    JsonBinaryDeserializer d = new JsonBinaryDeserializer(getJsonFactory(),FastBufferedInputStream.get(is),getJsonProgress());
                    return d.readJson();
                } else {
                    JSONParserStream p = new JSONParserStream(getJsonFactory());
                    p.setProgress(getJsonProgress());
                    // Check for the response encoding
                    String charset = contentType!=null ? MimeUtil.extractCharset(connection.getHeaderField("Content-Type")) : null;
                    if(StringUtil.isEmpty(charset)) {
                    	charset = "UTF-8";
                    }
                    Reader r = new FastBufferedReader(new InputStreamReader(is, charset));
                    return p.parse(r);
                }
            } finally {
                // Whether parsing succeeds or throws, the stream is closed and the connection
                // disconnected.
                StreamUtil.close(is);
                connection.disconnect();
            }
        } catch (IOException ex) {
            throw new JsonException(ex);
        }
    }
    
    /**
     * Reads all the stream into a single charater string.
     */
    private String asText(HttpURLConnection connection) throws JsonException {
        try {
            InputStream is = getInputStream(connection);
            try {
                // Check for the response encoding
                String charset = MimeUtil.extractCharset(connection.getHeaderField("Content-Type"));
                if(StringUtil.isEmpty(charset)) {
                	charset = "UTF-8";
                }
            	FastBufferedReader r = new FastBufferedReader(new InputStreamReader(is, charset));
                // Reads the whole body into one string, decoded with the response charset or
                // UTF-8.
                return StreamUtil.readString(r);
            } finally {
                StreamUtil.close(is);
                connection.disconnect();
            }
        } catch (IOException ex) {
            throw new JsonException(ex);
        }
    }
    
    /**
     * Transforms the stream into XML.
     */
    private Document asXml(HttpURLConnection connection) throws JsonException {
        try {
            InputStream is = getInputStream(connection);
            try {
                // Check for the response encoding
                String charset = MimeUtil.extractCharset(connection.getHeaderField("Content-Type"));
                if(StringUtil.isEmpty(charset)) {
                	charset = "UTF-8";
                }
            	FastBufferedReader r = new FastBufferedReader(new InputStreamReader(is, charset));
                // The parser receives an already decoded Reader, so the charset comes from the
                // HTTP header or the UTF-8 default.
                return DomUtil.createDocument(r);
            } finally {
                StreamUtil.close(is);
                connection.disconnect();
            }
        } catch (IOException ex) {
            throw new JsonException(ex);
        }
    }


}
