/*
 * Plugs the HttpURLConnection-based JsonUrlHttpClient into the HttpClientService factory, creating
 * a new client on each call with the given JSON factory, base URL and authenticator.
 */
package com.pelmerio.commons.httpclnt.jre;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonFactory;

/**
 * Service implementation.
 */
public class JsonUrlHttpClientServiceImpl extends HttpClientService {
	
	@Override
	public HttpClient createHttpClient(JsonFactory factory, String url,HttpClient.Authenticator authenticator) {
		return new JsonUrlHttpClient(factory,url,authenticator);
	}

}
