/*
 * Adds a ResourcesRestFactory at "/lib" next to the resources the host serves under "/site". It
 * checks content type, ETag and Expires headers, HEAD through the method override, the choice
 * between full and minified files, and the 404 or 405 for paths that climb out, reach protected
 * folders or use a wrong method.
 */
package com.pelmerio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.services.AbstractHttpServerContext;
import com.pelmerio.commons.services.resources.ResourcesRestFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest extends HostTestBase {

	@BeforeClass
	public static void mountLib() {
		// The factory gets an empty anonymous server context, the prefix "/lib" and the second
		// argument "/site/lib".
		host.getFactories().add(new ResourcesRestFactory(new AbstractHttpServerContext() {}, "/lib", "/site/lib"));
	}

	@Test
	public void getAndHead() throws Exception {
		// minified=false selects the full file, while without the parameter app.js gives the
		// minified text.
		HttpClient.Request get = client.get().parts("site", "app.js").param("minified", "false");
		assertEquals("var full;\n", get.asText());
		assertEquals("application/javascript", get.getHeaderValue("Content-Type"));
		String eTag = get.getHeaderValue("ETag");
		// The ETag starts with "sr-", and sending it back as If-None-Match gives 304 below.
		assertTrue(eTag, eTag.startsWith("sr-"));
		assertNotNull(get.getHeaderValue("Expires"));
		// HEAD is sent as POST with the override header, and the reply has an empty body but still
		// carries the file's content type.
		HttpClient.Request head = client.post().parts("site", "blob.dat").header("x-http-method-override", "HEAD");
		assertEquals("", head.asText());
		assertEquals("application/octet-stream", head.getHeaderValue("Content-Type"));
		assertEquals(304, error(client.get().parts("site", "app.js").header("If-None-Match", eTag)).getCode());
	}

	@Test
	public void minifiedVariants() throws Exception {
		assertEquals("var min;\n", client.get().parts("site", "app.js").asText());
		// Even when app.min.js is named, minified=0 returns the full file.
		assertEquals("var full;\n", client.get().parts("site", "app.min.js").param("minified", "0").asText());
		assertEquals("var min;\n", client.get().parts("site", "app.min.js").asText());
	}

	@Test
	public void refused() throws Exception {
		// Each refused path gives 404, whether it climbs above the root, leaves a mount with "..",
		// or names WEB-INF, META-INF or PELMERIO-INF.
		assertEquals(404, error(client.get().parts("..", "outside.txt")).getCode());
		assertEquals(404, error(client.get().parts("WEB-INF", "secret.txt")).getCode());
		assertEquals(404, error(client.get().parts("site", "..", "META-INF", "m.txt")).getCode());
		assertEquals(404, error(client.get().parts("PELMERIO-INF", "p.txt")).getCode());
		assertEquals(404, error(client.get().parts("lib", "..", "app.js")).getCode());
		assertEquals(404, error(client.get().parts("site", "none.js")).getCode());
		assertEquals(405, error(client.put().parts("site", "app.js")).getCode());
	}
}
