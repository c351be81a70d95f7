/*
 * Exercises the Apache-based JSON HTTP client against a local test server. It covers path and
 * query encoding, JSON bodies for each writing method, deletes, empty replies, read timeouts,
 * error replies, binary transfer with a bearer token, and TLS with and without trusting all
 * certificates. Each test gets a fresh server and a client from the platform HTTP client service.
 * The server records the last request's method, uri, headers and body for the asserts.
 */
package com.pelmerio.commons.httpclnt.apache;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClient.Method;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.httpclnt.HttpTestServer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.content.InputStreamContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JsonApacheHttpClientTest {

	private HttpTestServer srv;
	private HttpClient client;

	@Before
	public void setUp() throws Exception {
		// false selects a plain HTTP server; testHttpsTrustAll passes true for TLS.
		srv = new HttpTestServer(false);
		client = Platform.getService(HttpClientService.class).createHttpClient(srv.url());
	}

	@After
	public void tearDown() {
		srv.close();
	}

	@Test
	public void testJsonRequests() throws Exception {
		assertTrue(client instanceof JsonApacheHttpClient);
		srv.reply(200, "application/json", "{\"a\":[\"x\",true]}");
		// parts encodes each segment, so the slash in "a b/c" becomes %2F and stays inside one
		// segment, while param encodes spaces as +.
		HttpClient.Request r = client.get().parts("users", "a b/c").param("q", "v w");
		assertEquals(Arrays.asList("x", true), ((Map<?,?>)r.asJson()).get("a"));
		// The recorded uris show that the server url ends in /api.
		assertEquals("GET /api/users/a%20b%2Fc?q=v+w", srv.method+" "+srv.uri);

		for(Method m: new Method[] {Method.POST, Method.PUT, Method.PATCH}) {
			srv.reply(200, "application/json", "{\"ok\":\""+m+"\"}");
			Object res = client.request(m).url("items/1").content(new HttpClient.HttpContentJson(Collections.singletonMap("n", "v"))).asJson();
			assertEquals(m.name(), ((Map<?,?>)res).get("ok"));
			assertEquals("{\"n\":\"v\"}", srv.body.replaceAll("\\s", ""));
			// JSON request bodies are sent gzip-encoded; the server records the decoded body,
			// which is compared with whitespace removed.
			assertEquals("gzip", srv.headers.getFirst("Content-Encoding"));
			assertEquals(m.name()+" /api/items/1", srv.method+" "+srv.uri);
		}

		srv.reply(200, "application/json", "{\"deleted\":true}");
		assertEquals(Boolean.TRUE, ((Map<?,?>)client.deleteAsJson(new String[] {"items", "1"})).get("deleted"));
		assertEquals("DELETE /api/items/1", srv.method+" "+srv.uri);

		// A reply with no body: null, and the connection goes back to the pool.
		srv.reply(204, null, "");
		// The error test notes that 51 calls are one more than the pool holds for a route, so this
		// loop would block if a 204 reply kept its connection.
		for(int i=0; i<51; i++) {
			assertNull(client.getAsJson(new String[] {"empty"}));
		}
	}

	@Test(timeout=10000)
	public void testReadTimeout() throws Exception {
		// The server takes the connection and never answers.
		try(ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			HttpClient c = Platform.getService(HttpClientService.class).createHttpClient("http://127.0.0.1:"+stalled.getLocalPort()+"/");
			// The 500 ms set through setConnectionTimeout also bounds the read, and the failure
			// surfaces as JsonException rather than HttpException.
			c.setConnectionTimeout(500);
			try {
				c.getAsJson(new String[] {"slow"});
				fail();
			} catch(JsonException e) {
				// read timed out
			}
		}
	}

	@Test(timeout=60000)
	public void testErrors() throws Exception {
		srv.reply(404, "application/json; charset=utf-8", "{\"error\":\"nope\"}");
		try {
			client.getAsJson(new String[] {"x"});
			fail();
		} catch(HttpException e) {
			assertEquals(404, e.getCode());
			// The exception carries the full request url, and a JSON error body is parsed into a
			// map.
			assertEquals(srv.url()+"/x", e.getUrl());
			assertEquals("nope", ((Map<?,?>)e.getHttpError()).get("error"));
		}
		srv.reply(500, "text/plain", "broken");
		try {
			client.deleteAsEmpty(new String[] {"x"});
			fail();
		} catch(HttpException e) {
			assertEquals(500, e.getCode());
			// A non-JSON error body is kept as its text.
			assertEquals("broken", e.getHttpError());
		}
		// One more than the pool holds for a route: each error reply must give its connection back.
		srv.reply(404, null, "not here");
		for(int i=0; i<51; i++) {
			try {
				client.getAsJson(new String[] {"x"});
				fail();
			} catch(HttpException e) {
				assertEquals("not here", e.getHttpError());
			}
		}
		// A 200 reply with an HTML body still fails a JSON read; it is reported as HttpException
		// with code 200 and a url that includes the query.
		srv.reply(200, "text/html", "<html>login</html>");
		try {
			client.getAsJson(new String[] {"x"}, Collections.singletonMap("p", "1"));
			fail();
		} catch(HttpException e) {
			assertEquals(200, e.getCode());
			assertEquals(srv.url()+"/x?p=1", e.getUrl());
		}
	}

	@Test
	public void testBinaryAndAuthenticator() throws Exception {
		byte[] bytes = new byte[5000];
		new Random(1).nextBytes(bytes);
		srv.contentType = "application/octet-stream";
		srv.reply = bytes;
		HttpClient c = Platform.getService(HttpClientService.class).createHttpClient(srv.url(), new HttpClient.OAuth2Authenticator("tok"));
		HttpBinaryData d = c.get().parts("f").asBinary();
		assertEquals("Bearer tok", srv.headers.getFirst("Authorization"));
		assertEquals("application/octet-stream", d.getHeaderMimeType());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		d.writeTo(os);
		assertArrayEquals(bytes, os.toByteArray());

		// Binary uploads keep their own content type and are not gzip-encoded, unlike the JSON
		// bodies above.
		c.putAsEmpty(new String[] {"up"}, null, new HttpClient.HttpContentBinary(new InputStreamContent(new ByteArrayInputStream(bytes), bytes.length, "image/png")));
		assertArrayEquals(bytes, srv.bodyBytes);
		assertEquals("image/png", srv.headers.getFirst("Content-Type"));
		assertNull(srv.headers.getFirst("Content-Encoding"));
	}

	@Test
	public void testHttpsTrustAll() throws Exception {
		try(HttpTestServer tls = new HttpTestServer(true)) {
			tls.reply(200, "application/json", "{\"secure\":true}");
			HttpClient c = Platform.getService(HttpClientService.class).createHttpClient(tls.url());
			// Without trust-all, the test server's certificate is rejected, and the failure
			// surfaces as JsonException.
			try {
				c.getAsJson(new String[] {"s"});
				fail();
			} catch(JsonException e) {
				// untrusted certificate
			}
			c = Platform.getService(HttpClientService.class).createHttpClient(tls.url());
			c.setTrustAllSSLCertificates(true);
			assertEquals(Boolean.TRUE, ((Map<?,?>)c.getAsJson(new String[] {"s"})).get("secure"));
		}
	}
}
