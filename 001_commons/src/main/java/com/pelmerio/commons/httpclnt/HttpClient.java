/*
 * Abstract base for HTTP clients that keeps the base URL, JSON factory, authenticator and
 * transport settings shared by every request a subclass sends. Callers get a Request from
 * request(Method), either directly or through the per-verb helpers. They fill in path parts, query
 * parameters, headers and a body, then call one of the as... handlers, which a subclass implements
 * to run the call. makeUrl turns the parts and parameters into the final address. The nested
 * Authenticator types supply credential headers, and the HttpContent types write request bodies.
 * Transport choices check a per-instance Boolean override first, then a platform check, then a
 * static default.
 */
package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonProgress;
import com.pelmerio.commons.json.serialization.JsonBinarySerializer;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.json.serialization.JsonWriterText;
import com.pelmerio.commons.util.IOExceptionEx;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.UrlUtil;
import com.pelmerio.commons.util.io.Base64Util;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.content.InputStreamContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Base class for all the HTTP clients.
 * <p>
 * This class is a middle layer between the Pelmerio applications and the various implementations of the HTTP protocol.
 * <p>
 */
public abstract class HttpClient extends HttpBase {

	/**
	 * Authenticators are used to provide credentials when accessing restricted HTTP endpoints.
	 */
	public abstract static class Authenticator implements Serializable {
		/**
		 * Base rule: any authenticator counts as usable unless a subclass adds its own condition.
		 */
		public boolean isValid() {
			return true;
		}
		/**
		 * Null means no headers are added. The subclasses below also return null whenever their
		 * isValid check fails.
		 */
		public Map<String,String> getAuthenticationHeaders() {
			return null;
		}
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * A basic authentication where the user and password are serialized in the HTTP headers.
	 */
	public static class BasicAuthenticator extends Authenticator {
		private String userName;
		private String password;

		@SuppressWarnings("unused")
		protected BasicAuthenticator() {
		}
		public BasicAuthenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		public String getUserName() {
			return userName;
		}
		public String getPassword() {
			return password;
		}
		@Override
		public boolean isValid() {
			// Both parts must be non-empty. getAuthenticationHeaders relies on this check before
			// building the header.
			return StringUtil.isNotEmpty(userName) && StringUtil.isNotEmpty(password);
		}
		@Override
		public Map<String,String> getAuthenticationHeaders() {
			if(isValid()) {
				// The user name and password are joined with a colon before encoding. For user
				// "bob" and password "pw", the string "bob:pw" is Base64 encoded and sent after
				// "Basic ".
				String credentials = Base64Util.encodeBase64(userName+":"+password);
				return Collections.singletonMap("Authorization", "Basic "+credentials);
			}
			return null;
		}
		@Override
		public String toString() {
			// Only the user name is included, so the password never appears in the text form.
			return "User/Password, "+userName;
		}
	}
	
	/**
	 * OAuth2 is based on an access token.
	 */
	public static class OAuth2Authenticator extends Authenticator {
		private String accessToken;

		public OAuth2Authenticator(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getAccessToken() {
			return accessToken;
		}
		@Override
		public boolean isValid() {
			return StringUtil.isNotEmpty(accessToken);
		}
		@Override
		public Map<String,String> getAuthenticationHeaders() {
			if(isValid()) {
				// The token is sent unchanged after the "Bearer " prefix.
				return Collections.singletonMap("Authorization", "Bearer "+accessToken);
			}
			return null;
		}
		@Override
		public String toString() {
			return "OAuth2";
		}
	}

	/**
	 * Custom headers
	 */
	public static class HeaderAuthenticator extends Authenticator {
		/**
		 * This map is the live store: add writes into it, and getHeaders hands out the same
		 * instance.
		 */
		private Map<String,String> headers;

		public HeaderAuthenticator() {
			this.headers = new HashMap<>();
		}

		public Map<String,String> getHeaders() {
			return headers;
		}
		/**
		 * Returns this so calls can be chained. Adding a name that already exists replaces its
		 * earlier value.
		 */
		public HeaderAuthenticator add(String name, String value) {
			headers.put(name, value);
			return this;
		}
		@Override
		public boolean isValid() {
			// Always valid, even with no headers added, in which case an empty map is returned.
			return true;
		}
		@Override
		public Map<String,String> getAuthenticationHeaders() {
			// Returns the live map, so headers added later also show up in a map returned earlier.
			return getHeaders();
		}
		@Override
		public String toString() {
			return "Header Tokens";
		}
	}
	/**
	 * Base class with cookie based authentication.
	 */
	public static class CookiesAuthenticator extends Authenticator {
		private Map<String,String> cookies;

		public CookiesAuthenticator(Map<String,String> cookies) {
			this.cookies = cookies;
		}

		public Map<String,String> getCookies() {
			return cookies;
		}
		@Override
		public boolean isValid() {
			// A null or empty map counts as invalid, so no Cookie header is produced.
			return cookies!=null && !cookies.isEmpty();
		}
		@Override
		public Map<String,String> getAuthenticationHeaders() {
			if(isValid()) {
				StringBuilder header = new StringBuilder();
				for(Map.Entry<String, String> e : cookies.entrySet()) {
					// Cookies with empty values are skipped, and ';' goes only between kept
					// entries. For {a=1, b="", c=3} in that iteration order, the header is
					// "a=1;c=3".
					if(StringUtil.isNotEmpty(e.getValue())) {
						if(header.length()>0)
							header.append(';');
						header.append(e.getKey()).append('=').append(e.getValue());
					}
				}
				// If every value is empty, the header is still returned with an empty string
				// value.
				return Collections.singletonMap("Cookie", header.toString());
			}
			return null;
		}
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			// Only cookie names are listed, so cookie values stay out of the text form.
			for(Map.Entry<String, String> e : cookies.entrySet()) {
				if(b.length()>0){
					b.append(";");
				}
				b.append(e.getKey());
			}
			return b.toString();
		}
	}
	
	/**
	 * LTPA based authentication.
	 */
	public static class LtpaToken2Authenticator extends CookiesAuthenticator {
		public LtpaToken2Authenticator(String ltpaToken2) {
			// Wraps the token as one cookie named LtpaToken2 in an immutable single-entry map.
			super(Collections.singletonMap("LtpaToken2", ltpaToken2));
		}
	}
	
	/**
	 * Anonymous authentication.
	 */
	public static class AnonymousAuthenticator extends BasicAuthenticator {
		public AnonymousAuthenticator() {
			// Fixed user name "anonymous" with a null password, so BasicAuthenticator.isValid
			// decides from these values.
			super("anonymous", null);
		}
	}
	
	/**
	 * Request body abstraction. The client is passed in so a body can follow client settings, such
	 * as the binary JSON flag.
	 */
	public static abstract class HttpContent  {
		/**
		 * -1 means the length is unknown. shouldGzipPost and shouldChunkedPost treat any negative
		 * length as unknown.
		 */
		public long length() throws IOException {
			return -1;
		}
		public abstract String getMimeType(HttpClient client) throws IOException;
		public abstract void copyTo(HttpClient client, OutputStream os) throws IOException;
	}
	public static class HttpContentJson extends HttpContent {
		private Object json;
		private Collection<BinaryAttachment> att;

		public HttpContentJson(Object json) {
			this.json = json;
		}
		
		public HttpContentJson(Object json, Collection<BinaryAttachment> att) {
			this.json = json;
			this.att = att;
		}
		@Override
		public String getMimeType(HttpClient client) {
			// Must agree with copyTo, which checks the same flag. With binary on and at least one
			// attachment the type is application/jsonb-multi. With binary on and no attachments it
			// is application/jsonb. Otherwise it is plain application/json.
			if(client.isJsonBinary()) {
				boolean hasAtt = (att!=null && !att.isEmpty());
				return hasAtt ? "application/jsonb-multi" : "application/jsonb";
			}
			return "application/json";
		}
		@Override
		public void copyTo(HttpClient client, OutputStream os) throws IOException {
			if(client.isJsonBinary()) {
				copyToBinary(client, os);
			} else {
				copyToJson(client, os);
			}
		}
		/**
		 * Binary layout: the JSON value first, then for each attachment an int 1 marker, its name
		 * and its binary data, then a final int 0.
		 */
		protected void copyToBinary(HttpClient client, OutputStream os) throws IOException {
			boolean hasAtt = (att!=null && !att.isEmpty());
			JsonBinarySerializer ser = new JsonBinarySerializer(os);
			try {
				ser.writeJson(json);
				if(hasAtt) {
					for(BinaryAttachment ba: att) {
						ser.writeInt(1);
						ser.writeString(ba.getName());
						OutputStream bs = ser.getBinaryOutputStream();
						try {
							ba.copyTo(bs);
						} finally {
							// Closed in finally, so each attachment stream is closed even when
							// copying it fails.
							bs.close();
						}
					}
				}
				// End of attachments
				ser._writeInt(0);
				ser.flush();
			} catch(JsonException ex) {
				// The JSON error is wrapped so it fits the IOException contract of copyTo.
				throw new IOExceptionEx(ex);
			}
		}
		public void copyToJson(HttpClient client, OutputStream os) throws IOException {
			try {
				// Text JSON is always encoded as UTF-8. The writer is flushed but not closed, so
				// buffered characters reach os while os itself stays open.
				Writer w = new OutputStreamWriter(os,"UTF-8");
				client.getJsonFactory().toJson(w, json, true);
				w.flush();
			} catch(JsonException ex) {
				throw new IOExceptionEx(ex);
			}
		}
	}
	public static class HttpContentBinary extends HttpContent {
	    private Content content;
		public HttpContentBinary(Content content) {
			this.content = content;
		}
		@Override
		public long length() throws IOException {
			// Length and MIME type both come from the wrapped Content, so a known length can
			// switch off chunking in shouldChunkedPost.
			return content.getLength();
		}
		@Override
		public String getMimeType(HttpClient client) throws IOException {
			return content.getMimeType();
		}
		@Override
		public void copyTo(HttpClient client, OutputStream os) throws IOException {
			content.copyTo(os);
		}
	}
	public static class HttpContentInputStream extends HttpContentBinary {
		public HttpContentInputStream(InputStream is) {
			super(new InputStreamContent(is));
		}
		public HttpContentInputStream(InputStream is, long length, String mimeType) {
			super(new InputStreamContent(is,length,mimeType));
		}
	}
	public static class HttpContentData extends HttpContent {
		private HttpBinaryData data;
		public HttpContentData(HttpBinaryData data) {
			this.data = data;
		}
		@Override
		public String getMimeType(HttpClient client) throws IOException {
			// The MIME type comes from the binary data's own header value.
			return data.getHeaderMimeType();
		}
		@Override
		public void copyTo(HttpClient client, OutputStream os) throws IOException {
			data.writeTo(os);
		}
	}
	public static class HttpContentJsonWriter extends HttpContent {
		private String mimeType;

		public HttpContentJsonWriter(String mimeType) {
			this.mimeType = mimeType;
		}
		@Override
		public String getMimeType(HttpClient client) throws IOException {
			return mimeType;
		}
		@Override
		public void copyTo(HttpClient client, OutputStream os) throws IOException {
			String encoding = "UTF-8";
			// With the encoding fixed to UTF-8, the first branch is taken and the writer targets
			// the stream directly.
			JsonWriterText jw = encoding.equals("UTF-8")
			    ? JsonWriter.create(os,true)
			    : JsonWriter.create(new OutputStreamWriter(os,encoding),true);
			// close runs in finally, so the writer is released even if writeTo throws.
			try {
				writeTo(jw);
				jw.flush();
			} finally {
				jw.close();
			}
		}
		/**
		 * Hook for subclasses to stream JSON into the writer. The default writes nothing.
		 */
		public void writeTo(JsonWriterText jw) throws IOException {
		}
	}
	
	/**
	 * Static, process-wide defaults, consulted only when a client has no per-instance override for
	 * the same setting.
	 */
	public static boolean TRACE_REQUESTS = false;
	public static boolean SUPPORTS_GZIP = true;
	public static boolean POST_CHUNKED = true;
	public static boolean POST_GZIP = true;

	/**
	 * Profiler counter names, one for the client overall and one per HTTP method.
	 */
	public static final String profilerHttpClient = "HttpClient";            // Counter for the HttpClient
	public static final String profilerHttpClientGet = "HttpClient.Get";     // Counter for the GET method
	public static final String profilerHttpClientDelete = "HttpClient.Delete"; // Counter for the DELETE method
	public static final String profilerHttpClientPost = "HttpClient.Post";   // Counter for the POST method
	public static final String profilerHttpClientPut = "HttpClient.Put";     // Counter for the PUT method
	public static final String profilerHttpClientPatch = "HttpClient.Patch";   // Counter for the PATCH method
	
	private JsonFactory jsonFactory;
	private String baseUrl;
	private Authenticator authenticator;
	/**
	 * The three Boolean settings below use null to mean no override; the should... methods then
	 * fall back to their own rules.
	 */
	private Boolean gzipResponse;
	private Boolean gzipPost;
	private Boolean chunkedPost;
	private JsonProgress jsonProgress;
	// Send HttpContentJson as binary JSON (application/jsonb) instead of text JSON
	private boolean binary;
	// True if we should trust ALL the SSL certificates
	private boolean trustAllSSLCertificates;

	/**
	 * Each call returns a new mutable map, so callers can keep adding parameters before passing it
	 * to params or makeUrl.
	 */
	public static Map<String,Object> queryString() {
		return new HashMap<>();
	}
	public static Map<String,Object> queryString(String name, Object value) {
		Map<String,Object> qs = new HashMap<>();
		qs.put(name, value);
		return qs;
	}

	/**
	 * Stores the three values as given. The base URL is the prefix every makeUrl result starts
	 * from.
	 */
	public HttpClient(JsonFactory jsonFactory, String baseUrl, Authenticator authenticator) {
		this.jsonFactory = jsonFactory;
		this.baseUrl = baseUrl;
		this.authenticator = authenticator;
	}

	public JsonFactory getJsonFactory() {
		return jsonFactory;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public Boolean getGzipResponse() {
		return gzipResponse;
	}
	public void setGzipResponse(Boolean gzipResponse) {
		this.gzipResponse = gzipResponse;
	}
	public Boolean getGzipPost() {
		return gzipPost;
	}
	public void setGzipPost(Boolean gzipPost) {
		this.gzipPost = gzipPost;
	}
	public Boolean getChunkedPost() {
		return chunkedPost;
	}
	public void setChunkedPost(Boolean chunkedPost) {
		this.chunkedPost = chunkedPost;
	}
	public JsonProgress getJsonProgress() {
		return jsonProgress;
	}
	public void setJsonProgress(JsonProgress jsonProgress) {
		this.jsonProgress = jsonProgress;
	}
	public Authenticator getAuthenticator() {
		return authenticator;
	}
	public boolean isTrustAllSSLCertificates() {
		return trustAllSSLCertificates;
	}
	public void setTrustAllSSLCertificates(boolean trustAllSSLCertificates) {
		this.trustAllSSLCertificates = trustAllSSLCertificates;
	}
	
	/**
	 * Indicates if the connector can make GZip responses
	 * @return
	 */
	protected boolean supportsGzipResponse() {
		// Resolution order: an explicit override wins, otherwise J2OBJC disables gzip, otherwise
		// SUPPORTS_GZIP applies. For example, gzipResponse=FALSE returns false even when
		// SUPPORTS_GZIP is true.
		if(gzipResponse!=null) {
			return gzipResponse;
		}
		if(Platform.is(Platform.PLATFORM_J2OBJC)) {
			return false;
		}
		return SUPPORTS_GZIP;
	}
	/**
	 * Indicates if the SSL certicates should be trusted
	 * @return
	 */
	protected boolean isTrustSSLCertificates() {
		// The instance flag short-circuits. Otherwise the decision is delegated per base URL.
		if(isTrustAllSSLCertificates()) {
			return true;
		}
		return SSLCertificateExtension.shouldTrustSSLCertificate(getBaseUrl());
	}
	/**
	 * Indicates if the connector should gzip request POST's
	 * @return
	 */
	protected boolean shouldGzipPost(long length, String mimeType) {
		// An override skips every rule below. Without one, a 120-byte text/plain body is not
		// compressed because it is under 300 bytes. An unknown length (-1) passes the size check
		// and reaches the platform check and POST_GZIP.
		if(gzipPost!=null) {
			return gzipPost;
		}
		// No GZip for already comressed files...
		if(StringUtil.isNotEmpty(mimeType)) {
			// Only these three exact image types are excluded; other types go on to the size
			// check.
			if(mimeType.equals("image/gif") || mimeType.equals("image/jpeg") || mimeType.equals("image/png")) {
				return false;
			}
		}
		// Don't compress small files
		if(length>=0 && length<300) {
			return false;
		}
		if(Platform.is(Platform.PLATFORM_J2OBJC)) {
			return false;
		}
		return POST_GZIP;
	}
	/**
	 * Indicates if the connector should automatically decompress GZip'd responses
	 * @return
	 */
	protected boolean shouldUnzipResponse() {
		// Decompression is turned off only on J2OBJC; every other platform returns true.
		if(Platform.is(Platform.PLATFORM_J2OBJC)) {
			return false;
		}
		return true;
	}
	/**
	 * Indicates if the connector should use chunked POST's
	 * @return
	 */
	protected boolean shouldChunkedPost(long length) {
		// Chunking applies only to bodies of unknown length. A length of 0 or more returns false,
		// while -1 falls through to the platform check and POST_CHUNKED.
		if(chunkedPost!=null) {
			return chunkedPost;
		}
		if(length>=0) {
			return false;
		}
		if(Platform.is(Platform.PLATFORM_J2OBJC)) {
			return false;
		}
		return POST_CHUNKED;
	}
	public boolean isJsonBinary() {
		return binary;
	}
	public void setJsonBinary(boolean binary) {
		this.binary = binary;
	}
	protected boolean traceRequests() {
		return TRACE_REQUESTS;
	}
	/**
	 * Indicates if the connector is used for asynchronous requests
	 * @return
	 */
	public abstract boolean isAsync();
	/**
	 * Indicates if the connector supports Content-Type multi-part in POST requests
	 * @return
	 */
	public abstract boolean isSupportMultipart();
	/**
	 * Enable or disable multi-part content in Post request, set as false will disable multi-part
	 */
	public abstract void setSupportMultipart(boolean supportMultipart);
	
	/**
	 * Default of 60000 ms, which is 60 seconds. The socket and SSL handshake timeouts reuse it
	 * unless a subclass overrides those getters.
	 */
	private int connectionTimeout = 60000;
	public void setConnectionTimeout(int millis) {
		connectionTimeout = millis;
	}
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	protected int getSocketOperationTimeout() {
		return getConnectionTimeout();
	}
	protected int getSSLHandshakeTimeout() {
		return getConnectionTimeout();
	}
	
	/**
	 * Create a new request object
	 * @param method
	 * @return
	 */
	public abstract Request request(Method method) throws JsonException;
	
	/**
	 * Enum of the methods for the request.
	 */
	public static enum Method {
		GET,
		DELETE,
		PUT,
		PATCH,
		POST;
		
		/**
		 * Returns the constant name, e.g. "PATCH", for use as the HTTP method token.
		 */
		public String methodName() {
			return name();
		}
	}

	/**
	 * Request - A request is a flexible helper to configure the request parameters.
	 * 
	 * It provides methods to specify all the request parameters and to
	 * actually execute the request. 
	 * <pre>
	 *  Object json = client.get().parts("a","b").param("a", "b").header("a", "b").asJson();
	 * </pre>
	 *
	 */
	public abstract class Request {
		/**
		 * An inner, non-static class, so each Request belongs to its creating client, and makeUrl
		 * uses that client's base URL. The fields stay null until set. The builder methods all
		 * return this for chaining.
		 */
		protected Method method;
		protected String[] parts;
		protected Map<String,Object> params;
		protected Map<String,Object> headers;
		protected HttpContent content;
		
		protected Request(Method method) {
			this.method = method;
		}
		
		public Request url(String url) throws JsonException {
			// Replaces any parts set earlier. Each piece is encoded separately by makeUrl, so
			// "a/b" becomes the segments a and b.
			parts = StringUtil.splitString(url,'/');
			return this;
		}
		public Request parts(String... parts) throws JsonException {
			this.parts = parts;
			return this;
		}
		public Request params(Map<String,Object> params) throws JsonException {
			// Keeps the caller's map itself. A later param call writes into it, and calling params
			// after param discards the earlier entries.
			this.params = params;
			return this;
		}
		public Request param(String key, String value) throws JsonException {
			// The map is created lazily on the first call. A repeated key replaces its earlier
			// value.
			if(params==null) {
				params = new HashMap<String, Object>();
			}
			params.put(key, value);
			return this;
		}
		public Request headers(Map<String,Object> headers) throws JsonException {
			this.headers = headers;
			return this;
		}
		public Request header(String key, String value) throws JsonException {
			// Same lazy creation and replacement rule as param, applied to headers.
			if(headers==null) {
				headers = new HashMap<String, Object>();
			}
			headers.put(key, value);
			return this;
		}
		public Request content(HttpContent content) throws JsonException {
			this.content = content;
			return this;
		}

		public String makeUrl() throws JsonException {
			// Builds the URL from the enclosing client's base URL together with this request's
			// parts and params.
			return HttpClient.this.makeUrl(parts, params);
		}

		// Response handlers
		public abstract void asEmpty() throws JsonException;
		public abstract String asText() throws JsonException;
		public abstract InputStream asInputStream() throws JsonException;
		public abstract HttpBinaryData asBinary() throws JsonException;
		public abstract Object asJson() throws JsonException;
		public abstract Document asXml() throws JsonException;

		/**
		 * Response header and status accessors, implemented by subclasses.
		 */
		public abstract Set<String> getHeaderNames() throws JsonException;
		public abstract String getHeaderValue(String name) throws JsonException;
		public abstract List<String> getHeaderValues(String name) throws JsonException;
		public abstract int getResponseCode() throws JsonException;
	}
	
	public Request get() throws JsonException {
		// Each verb helper only creates the request. Nothing is sent until a handler is called.
		return request(Method.GET);
	}
	public Request delete() throws JsonException {
		return request(Method.DELETE);
	}
	public Request put() throws JsonException {
		return request(Method.PUT);
	}
	public Request post() throws JsonException {
		return request(Method.POST);
	}
	public Request patch() throws JsonException {
		return request(Method.PATCH);
	}
	
	
	/*
	 * Get operations
	 */
	public final void getAsEmpty(String[] parts) throws JsonException {
		// The single-argument overloads pass null params, which makeUrl treats as no query string.
		getAsEmpty(parts,null);
	}
	public final void getAsEmpty(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = get().parts(parts).params(params);
		r.asEmpty();
	}
	
	public final Object getAsJson(String[] parts) throws JsonException {
		return getAsJson(parts,null);
	}
	public final Object getAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = get().parts(parts).params(params);
		return r.asJson();
	}

	public final Document getAsXml(String[] parts) throws JsonException {
		return getAsXml(parts,null);
	}
	public final Document getAsXml(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = get().parts(parts).params(params);
		return r.asXml();
	}

	public final String getAsText(String[] parts) throws JsonException {
		return getAsText(parts,null);
	}
	public final String getAsText(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = get().parts(parts).params(params);
		return r.asText();
	}
	
	public final InputStream getAsInputStream(String[] parts) throws JsonException {
		return getAsInputStream(parts,null);
	}
	public final InputStream getAsInputStream(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = get().parts(parts).params(params);
		return r.asInputStream();
	}

	public final HttpBinaryData getAsBinaryData(String[] parts) throws JsonException {
		return getAsBinaryData(parts,null);
	}
	public final HttpBinaryData getAsBinaryData(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = get().parts(parts).params(params);
		return r.asBinary();
	}

	/*
	 * Delete operations
	 */
	public final Object deleteAsJson(String[] parts) throws JsonException {
		return deleteAsJson(parts, null);
	}
	public final Object deleteAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = delete().parts(parts).params(params);
		return r.asJson();
	}
	public final String deleteAsText(String[] parts) throws JsonException {
		return deleteAsText(parts, null);
	}
	public final String deleteAsText(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = delete().parts(parts).params(params);
		return r.asText();
	}
	public final void deleteAsEmpty(String[] parts) throws JsonException {
		deleteAsEmpty(parts, null);
	}
	public final void deleteAsEmpty(String[] parts, Map<String,Object> params) throws JsonException {
		Request r = delete().parts(parts).params(params);
		r.asEmpty();
	}
	
	/*
	 * PUT operations
	 */
	public final Object putAsJson(String[] parts) throws JsonException {
		// The shorter PUT, POST and PATCH overloads pass null for any missing params and content.
		return putAsJson(parts, null, null);
	}
	public final Object putAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		return putAsJson(parts, params, null);
	}
	public final Object putAsJson(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = put().parts(parts).params(params).content(content);
		return r.asJson();
	}
	public final String putAsText(String[] parts) throws JsonException {
		return putAsText(parts, null, null);
	}
	public final String putAsText(String[] parts, Map<String,Object> params) throws JsonException {
		return putAsText(parts, params, null);
	}
	public final String putAsText(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = put().parts(parts).params(params).content(content);
		return r.asText();
	}

	public final void putAsEmpty(String[] parts) throws JsonException {
		putAsEmpty(parts, null, null);
	}
	public final void putAsEmpty(String[] parts, Map<String,Object> params) throws JsonException {
		putAsEmpty(parts, params, null);
	}
	public final void putAsEmpty(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = put().parts(parts).params(params).content(content);
		r.asEmpty();
	}
	
	/*
	 * POST operations
	 */
	public final Object postAsJson(String[] parts) throws JsonException {
		return postAsJson(parts, null, null);
	}
	public final Object postAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		return postAsJson(parts, params, null);
	}
	public final Object postAsJson(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = post().parts(parts).params(params).content(content);
		return r.asJson();
	}
	
	public final String postAsText(String[] parts) throws JsonException {
		return postAsText(parts, null, null);
	}
	public final String postAsText(String[] parts, Map<String,Object> params) throws JsonException {
		return postAsText(parts, params, null);
	}
	public final String postAsText(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = post().parts(parts).params(params).content(content);
		return r.asText();
	}

	public final void postAsEmpty(String[] parts) throws JsonException {
		postAsEmpty(parts, null, null);
	}
	public final void postAsEmpty(String[] parts, Map<String,Object> params) throws JsonException {
		postAsEmpty(parts, params, null);
	}
	public final void postAsEmpty(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = post().parts(parts).params(params).content(content);
		r.asEmpty();
	}


	/*
	 * PATCH operations
	 */
	public final Object patchAsJson(String[] parts) throws JsonException {
		return patchAsJson(parts, null, null);
	}
	public final Object patchAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		return patchAsJson(parts, params, null);
	}
	public final Object patchAsJson(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = patch().parts(parts).params(params).content(content);
		return r.asJson();
	}
	public final String patchAsText(String[] parts) throws JsonException {
		return patchAsText(parts, null, null);
	}
	public final String patchAsText(String[] parts, Map<String,Object> params) throws JsonException {
		return patchAsText(parts, params, null);
	}
	public final String patchAsText(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = patch().parts(parts).params(params).content(content);
		return r.asText();
	}

	public final void patchAsEmpty(String[] parts) throws JsonException {
		patchAsEmpty(parts, null, null);
	}
	public final void patchAsEmpty(String[] parts, Map<String,Object> params) throws JsonException {
		patchAsEmpty(parts, params, null);
	}
	public final void patchAsEmpty(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		Request r = patch().parts(parts).params(params).content(content);
		r.asEmpty();
	}
	
	
	/**
	 * Makes a url based on the url parts and the parameters.
	 * 
	 * @param parts
	 * @param params
	 * @return
	 * @throws JsonException
	 */
	public String makeUrl(String[] parts, Map<String,Object> params) throws JsonException {
		String url = baseUrl;
		if(parts!=null) {
			int count=parts.length;
			for(int i=0; i<count; i++) {
				if(parts[i]!=null) {
					String segment = UrlUtil.encodeUrlSegmentUtf8(parts[i]);
					url = PathUtil.concat(url,segment,'/');
				}
			}
		}
		// Parameters available?
		String qs = composeQueryString(params);
		// A null or empty query string leaves the URL without '?'.
		if(StringUtil.isNotEmpty(qs)) {
			url = PathUtil.removeTrailingSep(url,'/')+"?"+qs;
		}
		return url;
	}
	private static String composeQueryString(Map<String,Object> qs) throws JsonException {
		// Returns null for a null or empty map. Entries with empty keys are dropped. Parameter
		// order follows the map's iteration order.
		if(qs!=null && !qs.isEmpty()) {
			StringBuilder b = new StringBuilder();
			for(Map.Entry<String,Object> e: qs.entrySet()) {
				String key = e.getKey();
				if(StringUtil.isEmpty(key)) {
					continue;
				}
				Object value = e.getValue();
				if(value!=null) {
					// Arrays and collections repeat the key once per element. For example,
					// tag=["x","y"] gives "tag=x&tag=y".
					if(value instanceof Object[]) {
						for(Object v : (Object[])value) {
							emitParameter(b, key, v);
						}
					} else if(value instanceof Collection<?>) {
						for(Object v : (Collection<?>)value) {
							emitParameter(b, key, v);
						}
					} else {
						emitParameter(b, key, value);
					}
				} else {
					// A null value still emits the key, with no '=' after it.
					emitParameter(b, key, null);
				}
			}
			return b.toString();
		}
		return null;
	}
	
	private static void emitParameter(StringBuilder b, String key, Object value) throws JsonException {
		// '&' is added only when the buffer already has a parameter, so the first one has no
		// separator.
		if(b.length()>0) {
			b.append('&');
		}
		b.append(UrlUtil.encodeUtf8(key));
		if(value!=null) {
			String s = value.toString();
			// A value whose text is empty emits only the key. For example, flag="" gives "flag",
			// the same result as a null value.
			if(StringUtil.isNotEmpty(s)) {
				b.append('=');
				b.append(UrlUtil.encodeUtf8(s));
			}
		}
	}
	
	
	// Statistics support
	
	/**
	 * Override to check if the method should be profiled.
	 * 
	 * @param method
	 * @param params
	 * @param parts
	 * @return
	 */
	public boolean shouldProfile(Method method, Map<String,Object> params, String... parts) {
		// Default profiles every call. Subclasses can filter by method, params or path.
		return true;
	}
	
	/**
	 * Create a key for the HTTP method
	 * 
	 * @param params
	 * @param parts
	 * @return
	 */
	public String makeProfilerKey(Map<String,Object> params, String... parts) throws JsonException {
		// The default ignores params and parts, so all calls on one client share a single key: the
		// base URL.
		return baseUrl;
	}
	
	// Protected

	protected static boolean isBinaryJson(String contentType) {
		// A substring match, so it accepts "application/jsonb", "application/jsonb-multi" and
		// either type with parameters added.
		return contentType!=null && contentType.contains("application/jsonb");
	}
	protected boolean isError(int code, String url) {
		// Any status outside 200 to 299 is an error. For example, 204 passes, while 199 and 304 do
		// not. The default decides from the code alone.
		return (code<200 || code>299);
	}
	
	// Named binary attachment written after the JSON in binary content
	public interface BinaryAttachment {
		String getName() throws IOException;
		void copyTo(OutputStream os) throws IOException;
	}

}
