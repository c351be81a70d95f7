/*
 * Starts its own host and checks the /debug script page, whose HTML marks the Script tab active
 * and offers a textarea. POSTing script text to /debug/script runs it and returns the printed
 * lines, then an "=" line with the result. A syntax error gives 500, and GET on the script
 * endpoint gives 405.
 */
package com.pelmerio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.httpclnt.HttpException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptPagesTest {

	private static ServicesHost host;
	private static HttpClient debug;

	@BeforeClass
	public static void start() throws Exception {
		host = new ServicesHost().start(0);
		debug = Platform.getService(HttpClientService.class).createHttpClient("http://127.0.0.1:"+host.getPort()+"/debug/");
	}

	@AfterClass
	public static void stop() {
		host.stop();
	}

	private static HttpClient.Request script(String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		// The body is plain text, and its length is the UTF-8 byte count.
		return debug.post().parts("script").content(new HttpClient.HttpContentInputStream(new ByteArrayInputStream(b), b.length, "text/plain"));
	}

	/**
	 * Returns the status whether or not the request succeeded.
	 */
	private static int status(HttpClient.Request r) throws Exception {
		try {
			r.asText();
			return r.getResponseCode();
		} catch(HttpException ex) {
			return ex.getCode();
		}
	}

	@Test
	public void page() throws Exception {
		String page = debug.get().parts("script.html").asText();
		assertTrue(page, page.contains("<li class=\"active\"><a href=\"script.html\">Script</a></li>"));
		assertTrue(page, page.contains("<li class=\"\"><a href=\"profiler.html\">Profiler</a></li>"));
		assertTrue(page, page.contains("<textarea"));
	}

	@Test
	public void run() throws Exception {
		assertEquals("=3", script("1+2").asText().trim());
		// Each print becomes one line with its arguments separated by spaces, then a blank line
		// comes before "=ok".
		assertEquals("a 1\nb\n\n=ok\n", script("print('a', 1);\nprint('b');\n'ok'").asText());
		// A declaration returns only a newline, with no "=" line, and Java classes such as
		// java.lang.Math can be reached from the script.
		assertEquals("\n", script("var x = java.lang.Math.max(3, 7)").asText());
	}

	@Test
	public void errors() throws Exception {
		// The incomplete expression "1+" fails to compile and gives 500.
		assertEquals(500, status(script("1+")));
		assertEquals(405, status(debug.get().parts("script")));
	}
}
