/*
 * Abstract factory for HttpClient instances. The three convenience overloads fill in
 * JsonJavaFactory.instance as the JSON factory and funnel into the abstract four-argument method;
 * the user/password overload wraps the credentials in a BasicAuthenticator.
 */
package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;

/**
 * HTTP Client extension point.
 */
public abstract class HttpClientService {
	
	public HttpClient createHttpClient(String url) {
		return createHttpClient(JsonJavaFactory.instance, url, null);
	}
	
	public HttpClient createHttpClient(String url,HttpClient.Authenticator authenticator) {
		return createHttpClient(JsonJavaFactory.instance, url, authenticator);
	}

	public HttpClient createHttpClient(String url, String user, String password) {
		return createHttpClient(JsonJavaFactory.instance, url, new HttpClient.BasicAuthenticator(user,password));
	}
	
	/**
	 * Subclasses supply the concrete client; the authenticator can be null, as the one-argument
	 * overload passes.
	 */
	public abstract HttpClient createHttpClient(JsonFactory factory, String url,HttpClient.Authenticator authenticator);

}
