/*
 * Exercises the JRE HTTP client returned by the platform service against a local `HttpTestServer`.
 * Each test gets a fresh server and client. The tests call the client, then check both the
 * returned value and what the server recorded: path escaping, gzip bodies, method tunnelling,
 * error reporting, binary transfer, authentication headers and TLS trust.
 */
package com.pelmerio.commons.httpclnt.jre;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClient.Authenticator;
import com.pelmerio.commons.httpclnt.HttpClient.Method;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.httpclnt.HttpTestServer;
import com.pelmerio.commons.json.JsonException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JsonUrlHttpClientTest {

	private HttpTestServer srv;
	private HttpClient client;

	@Before
	public void setUp() throws Exception {
		srv = new HttpTestServer(false);
		// The client base URL ends in "/api", so every recorded path starts with it.
		client = Platform.getService(HttpClientService.class).createHttpClient(srv.url());
	}

	@After
	public void tearDown() {
		srv.close();
	}

	@Test
	public void testJsonRequests() throws Exception {
		// On this platform the service is expected to hand out the JRE-based implementation.
		assertTrue(client instanceof JsonUrlHttpClient);
		srv.reply(200, "application/json", "{\"a\":[\"x\",true]}");
		// Each part is escaped as a single path segment, so space becomes "%20" and "/" becomes
		// "%2F", while query values use form encoding with "+" for space.
		HttpClient.Request r = client.get().parts("users", "a b/c").param("q", "v w");
		assertEquals(Arrays.asList("x", true), ((Map<?,?>)r.asJson()).get("a"));
		assertEquals("GET /api/users/a%20b%2Fc?q=v+w", srv.method+" "+srv.uri);
		// The header name is given in mixed case to show the lookup ignores case.
		assertEquals(Collections.singletonList("application/json"), r.getHeaderValues("content-TYPE"));

		// For PUT and PATCH the JSON body is expected gzip-compressed, and PATCH is expected to
		// arrive as POST carrying an x-http-method-override header.
		for(Method m: new Method[] {Method.PUT, Method.PATCH}) {
			srv.reply(200, "application/json", "{\"ok\":\""+m+"\"}");
			Object res = client.request(m).url("items/1").content(new HttpClient.HttpContentJson(Collections.singletonMap("n", "v"))).asJson();
			assertEquals(m.name(), ((Map<?,?>)res).get("ok"));
			// Whitespace is stripped so the check does not depend on how the serializer formats
			// the body.
			assertEquals("{\"n\":\"v\"}", srv.body.replaceAll("\\s", ""));
			assertEquals("gzip", srv.headers.getFirst("Content-Encoding"));
			assertEquals(m==Method.PATCH ? "POST" : m.name(), srv.method);
			assertEquals(m==Method.PATCH ? "PATCH" : null, srv.headers.getFirst("x-http-method-override"));
			assertEquals("/api/items/1", srv.uri);
		}

		client.deleteAsEmpty(new String[] {"items", "1"});
		assertEquals("DELETE /api/items/1", srv.method+" "+srv.uri);
	}

	@Test
	public void testErrors() throws Exception {
		// A charset parameter on the content type must not stop the error body from being parsed
		// as JSON.
		srv.reply(404, "application/json; charset=utf-8", "{\"error\":\"nope\"}");
		try {
			client.getAsJson(new String[] {"x"});
			fail();
		} catch(HttpException e) {
			assertEquals(404, e.getCode());
			// The exception reports the full request URL: base plus the escaped part.
			assertEquals(srv.url()+"/x", e.getUrl());
			assertEquals("nope", ((Map<?,?>)e.getHttpError()).get("error"));
		}
		// A non-JSON error body is expected back as its raw text.
		srv.reply(500, "text/plain", "broken");
		try {
			client.post().parts("x").content(new HttpClient.HttpContentJson("s")).asEmpty();
			fail();
		} catch(HttpException e) {
			assertEquals(500, e.getCode());
			assertEquals("broken", e.getHttpError());
		}
		// A 200 answer with HTML to a JSON request is still expected to throw, carrying code 200
		// and the page text.
		srv.reply(200, "text/html", "<html>login</html>");
		try {
			client.getAsJson(new String[] {"x"});
			fail();
		} catch(HttpException e) {
			assertEquals(200, e.getCode());
			assertEquals("<html>login</html>", e.getHttpError());
		}
	}

	@Test
	public void testBinaryDownloadAndUpload() throws Exception {
		// A fixed seed gives the same 5000 bytes on every run.
		byte[] bytes = new byte[5000];
		new Random(1).nextBytes(bytes);
		srv.contentType = "application/octet-stream";
		srv.reply = bytes;
		srv.replyHeaders.put("ETag", "\"e1\"");
		HttpBinaryData d = client.getAsBinaryData(new String[] {"f"}, Collections.singletonMap("v", "2"));
		assertEquals("application/octet-stream", d.getHeaderMimeType());
		assertEquals("\"e1\"", d.getETag());
		// The test expects no Content-Encoding among the headers the binary data exposes.
		assertNull(d.getHeaders().get("Content-Encoding"));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		d.writeTo(os);
		assertArrayEquals(bytes, os.toByteArray());

		// With a known length and MIME type, the upload is expected uncompressed and labelled with
		// that type.
		client.post().parts("up").content(new HttpClient.HttpContentInputStream(new ByteArrayInputStream(bytes), bytes.length, "image/png")).asEmpty();
		assertArrayEquals(bytes, srv.bodyBytes);
		assertEquals("image/png", srv.headers.getFirst("Content-Type"));
		assertNull(srv.headers.getFirst("Content-Encoding"));
		// Without a length the stream is expected to go out with chunked transfer encoding.
		client.put().parts("up").content(new HttpClient.HttpContentInputStream(new ByteArrayInputStream(bytes))).asEmpty();
		assertArrayEquals(bytes, srv.bodyBytes);
		assertEquals("chunked", srv.headers.getFirst("Transfer-Encoding"));
	}

	@Test
	public void testAuthenticators() throws Exception {
		// Insertion order keeps the expected Cookie header fixed. The empty value of "b" is
		// expected to be left out, giving "a=1;c=3".
		Map<String,String> cookies = new LinkedHashMap<>();
		cookies.put("a", "1");
		cookies.put("b", "");
		cookies.put("c", "3");
		// Each row holds an authenticator, the header to inspect and its expected value; null
		// means the header must be absent.
		Object[][] cases = {
			{new HttpClient.BasicAuthenticator("u", "p"), "Authorization", "Basic dTpw"},
			{new HttpClient.OAuth2Authenticator("tok"), "Authorization", "Bearer tok"},
			{new HttpClient.HeaderAuthenticator().add("X-Key", "k1"), "X-Key", "k1"},
			{new HttpClient.CookiesAuthenticator(cookies), "Cookie", "a=1;c=3"},
			{new HttpClient.AnonymousAuthenticator(), "Authorization", null},
		};
		HttpClientService svc = Platform.getService(HttpClientService.class);
		for(Object[] c: cases) {
			// A new client is built per authenticator against the same server, so only the last
			// request's headers are checked.
			svc.createHttpClient(srv.url(), (Authenticator)c[0]).get().asEmpty();
			assertEquals(c[2], srv.headers.getFirst((String)c[1]));
		}
	}

	@Test
	public void testHttpsTrustAll() throws Exception {
		try(HttpTestServer tls = new HttpTestServer(true)) {
			tls.reply(200, "application/json", "{\"secure\":true}");
			HttpClient c = Platform.getService(HttpClientService.class).createHttpClient(tls.url());
			// A default client must reject the self-signed certificate; the test expects that
			// failure as a JsonException.
			try {
				c.getAsJson(new String[] {"s"});
				fail();
			} catch(JsonException e) {
				// untrusted certificate
			}
			// Trust-all is switched on for the same client instance, which then accepts the
			// certificate.
			c.setTrustAllSSLCertificates(true);
			assertEquals(Boolean.TRUE, ((Map<?,?>)c.getAsJson(new String[] {"s"})).get("secure"));
			assertEquals("GET /api/s", tls.method+" "+tls.uri);
		}
	}
}
