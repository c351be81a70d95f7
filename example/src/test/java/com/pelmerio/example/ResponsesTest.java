/*
 * Mounts one handler at "/resp" whose path picks a kind of response: JSON with status and ETag,
 * JSON with a cache header, text, relayed binary, a not-found error, or an unexpected exception.
 * The tests check the status, headers and body each one produces, including pretty and binary JSON
 * and the JSON body of errors. The last test sends an invalid description format through the API
 * page and checks its 400 message.
 */
package com.pelmerio.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.httpclnt.jre.JsonUrlHttpClientServiceImpl;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResponsesTest extends HostTestBase {

	/**
	 * Six bytes that include one above 0x7F and a zero, so the relay is compared byte for byte.
	 */
	private static final byte[] PNG = {(byte)0x89, 'P', 'N', 'G', 0, 1};

	@BeforeClass
	public static void mountResponses() {
		mount("/resp", (ctx, pathInfo) -> {
			switch(pathInfo) {
			// The status 201 and the quoted ETag are passed explicitly and come back unchanged.
			case "/json": ctx.emitJsonStatusETag(201, JsonObject.of("a", JsonArray.of(1, 2)), "\"e1\""); break;
			case "/cached": ctx.emitCacheHeader("max-age=60", null); ctx.emitJson(JsonObject.of("b", true)); break;
			case "/text": ctx.emitText("héllo"); break;
			case "/binary":
				Map<String,String> h = new HashMap<String,String>();
				h.put("Content-Type", "image/png");
				h.put("ETag", "\"b1\"");
				h.put("X-Origin", "relay");
				// The header map goes with the stream, so the content type, the ETag and an
				// arbitrary header such as X-Origin all reach the client.
				ctx.emitBinary(new HttpBinaryData(new ByteArrayInputStream(PNG), h));
				break;
			// "{0}" is filled with "x", which gives the message "No item x".
			case "/missing": throw HttpServiceError.errorNotFound(null, "No item {0}", "x");
			// Any other path, such as "/crash", throws a plain exception, which is answered with
			// 500 and the message "boom".
			default: throw new IllegalStateException("boom");
			}
		});
	}

	@Test
	public void json() throws Exception {
		HttpClient.Request r = client.get().parts("resp", "json");
		assertEquals("{\"a\":[1,2]}", r.asText());
		assertEquals(201, r.getResponseCode());
		assertEquals("application/json; charset=UTF-8", r.getHeaderValue("Content-Type"));
		assertEquals("\"e1\"", r.getHeaderValue("ETag"));
		assertEquals("no-cache", r.getHeaderValue("Cache-Control"));
		assertEquals("no-cache", r.getHeaderValue("Pragma"));
		// ".pretty" with an empty value adds line breaks, and once whitespace is stripped the text
		// equals the compact form.
		String pretty = client.get().parts("resp", "json").param(".pretty", "").asText();
		assertTrue(pretty, pretty.contains("\n"));
		assertEquals("{\"a\":[1,2]}", pretty.replaceAll("\\s", ""));
		// A separate client is used so that setJsonBinary does not change the shared one.
		HttpClient binary = new JsonUrlHttpClientServiceImpl().createHttpClient(client.getBaseUrl());
		binary.setJsonBinary(true);
		HttpClient.Request b = binary.get().parts("resp", "json");
		// The decoded binary JSON, written back as text, must equal the compact text form.
		assertEquals("{\"a\":[1,2]}", JsonJavaFactory.instance.toJson(b.asJson()));
		assertEquals("application/jsonb", b.getHeaderValue("Content-Type"));
		HttpClient.Request c = client.get().parts("resp", "cached");
		c.asJson();
		assertEquals("max-age=60", c.getHeaderValue("Cache-Control"));
		assertNull(c.getHeaderValue("Pragma"));
	}

	@Test
	public void text() throws Exception {
		HttpClient.Request t = client.get().parts("resp", "text");
		assertEquals("héllo", t.asText());
		// The "é" comes back intact, and the content type carries no charset.
		assertEquals("text/plain", t.getHeaderValue("Content-Type"));
	}

	@Test
	public void binaryRelay() throws Exception {
		HttpBinaryData d = client.get().parts("resp", "binary").asBinary();
		assertEquals("image/png", d.getHeaderMimeType());
		assertEquals("\"b1\"", d.getETag());
		assertEquals("relay", d.getHeaders().get("X-Origin"));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		d.writeTo(os);
		assertArrayEquals(PNG, os.toByteArray());
		assertEquals(304, error(client.get().parts("resp", "binary").header("If-None-Match", "\"b1\"")).getCode());
	}

	@Test
	public void errors() throws Exception {
		HttpException e = error(client.get().parts("resp", "missing"));
		assertEquals(404, e.getCode());
		// The error body is JSON that carries the status, the message, and the request's method
		// and URI.
		JsonObject body = (JsonObject)e.getHttpError();
		assertEquals(404, body.getInt("status"));
		assertEquals("No item x", body.getString("message"));
		assertEquals("GET", body.getObject("request").getString("method"));
		assertEquals("/resp/missing", body.getObject("request").getString("uri"));
		e = error(client.get().parts("resp", "crash"));
		assertEquals(500, e.getCode());
		assertEquals("boom", ((JsonObject)e.getHttpError()).getString("message"));
	}

	@Test
	public void errorHeaderOnOneLine() throws Exception {
		HttpException e = error(client.get().parts("api", "apis", "apis").param("format", "a\rb"));
		assertEquals(400, e.getCode());
		// The invalid value reaches the JSON message unchanged, carriage return included.
		assertEquals("Bad request, Invalid api description format a\rb", ((JsonObject)e.getHttpError()).getString("message"));
	}
}
