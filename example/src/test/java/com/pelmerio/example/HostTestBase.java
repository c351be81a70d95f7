/*
 * Shared fixture that starts one ServicesHost per test class and points client at its root.
 * Subclasses add their factories in their own @BeforeClass, which JUnit runs after startHost,
 * either through mount or directly on host.getFactories(). error() turns a request that must fail
 * into its HttpException.
 */
package com.pelmerio.example;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.httpclnt.jre.JsonUrlHttpClientServiceImpl;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.impl.AbstractServiceFactory;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the example host on a free port of 127.0.0.1 and calls it through the library's client.
 */
public abstract class HostTestBase {

	protected interface Handler {
		void handle(HttpServiceContext ctx, String pathInfo) throws IOException;
	}

	/**
	 * Static, so every test of a class shares one host and client, and each class replaces them.
	 */
	protected static ServicesHost host;
	protected static HttpClient client;

	@BeforeClass
	public static void startHost() throws Exception {
		// Port 0 leaves the choice to the system, and getPort reports the port actually bound.
		host = new ServicesHost().start(0);
		client = new JsonUrlHttpClientServiceImpl().createHttpClient("http://127.0.0.1:"+host.getPort()+"/");
	}

	@AfterClass
	public static void stopHost() {
		host.stop();
	}

	/**
	 * Adds a factory at the prefix whose service hands the path after the prefix to the handler.
	 */
	protected static AbstractServiceFactory mount(String prefix, Handler handler) {
		AbstractServiceFactory f = new AbstractServiceFactory(prefix) {
			@Override
			protected HttpService createService(String path, final String pathInfo) {
				// A new service is built for each created service, with the pathInfo of that
				// request captured.
				return new HttpService() {
					@Override
					public void service(HttpServiceContext ctx) {
						try {
							handler.handle(ctx, pathInfo);
						} catch(IOException ex) {
							// service() can't throw checked exceptions, so an IOException from the
							// handler becomes a 500 error.
							throw HttpServiceError.error500(ex);
						}
					}
				};
			}
		};
		host.getFactories().add(f);
		return f;
	}

	/**
	 * Fails the test when the request succeeds, and names the status it got.
	 */
	protected static HttpException error(HttpClient.Request r) throws Exception {
		try {
			r.asText();
		} catch(HttpException ex) {
			return ex;
		}
		throw new AssertionError("no error, status "+r.getResponseCode());
	}
}
