/*
 * Service that hands out Apache-based JSON HTTP clients, a new one per call, built from the given
 * factory, base URL and authenticator.
 */
package com.pelmerio.commons.httpclnt.apache;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonFactory;

public class JsonApacheHttpClientServiceImpl extends HttpClientService {
	@Override
	public HttpClient createHttpClient(JsonFactory factory, String url, HttpClient.Authenticator authenticator) {
		return new JsonApacheHttpClient(factory,url,authenticator);
	}
}
