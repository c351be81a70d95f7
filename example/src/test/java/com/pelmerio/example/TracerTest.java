/*
 * Installs an HttpTracerServiceImpl as the managed bean of type HttpTracerService.BEAN_TYPE,
 * through Beans, and checks the text trace written for requests to "/traced". The trace has a
 * summary line, request and response headers and content, optional response details, and the exact
 * body whether it is read as a stream or through a reader. install() builds a fresh tracer for
 * each test and publishes it in the static field, and uninstall() clears it so the bean lookup
 * gives null again. traced() clears the output, arms a latch that the overridden trace() counts
 * down, and waits for it, so the test doesn't read the trace before it is written.
 */
package com.pelmerio.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.platform.beans.ManagedBeansExtension;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.services.HttpTracerService;
import com.pelmerio.commons.services.impl.HttpTracerServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TracerTest extends HostTestBase {

	/**
	 * Volatile because the test thread writes it while the host's request threads read it.
	 */
	static volatile HttpTracerService tracer;

	/**
	 * Hands on {@link #tracer} as the managed bean of type pelmerio/httptracer while a test sets it.
	 */
	public static class Beans extends PluginImpl {
		public Beans() {
			super("TracerTest");
		}
		@Override
		public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
			if(serviceClass!=ManagedBeansExtension.class) {
				return;
			}
			extensions.add(new ManagedBeansExtension() {
				@Override
				public BeanFactory getFactory(String type, String name) {
					// Answers only the tracer bean type and only while a tracer is installed,
					// returning that same object under any name.
					return tracer==null || !type.equals(HttpTracerService.BEAN_TYPE) ? null : new BeanFactory() {
						public int getScope() { return 1; }
						public String getName() { return name; }
						public String[] getAliases() { return null; }
						public String getClassName() { return null; }
						public Object createInstance(ClassLoader cl, Class<?> c) { return tracer; }
					};
				}
				@Override
				public void enumerate(Set<String> list, String type, boolean aliases) {
				}
				@Override
				public JsonObject getDefinition(String type, String name) {
					return null;
				}
			});
		}
	}

	/**
	 * JUnit creates a new instance for each test, so each install() hands the tracer this test's
	 * own buffer.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Volatile because the latch is replaced on the test thread and counted down on whichever
	 * thread writes the trace.
	 */
	private volatile CountDownLatch printed;

	@BeforeClass
	public static void mountTraced() {
		mount("/traced", (ctx, pathInfo) -> {
			StringBuilder b = new StringBuilder();
			// "/reader" reads the body through the reader and other paths through the input
			// stream, so both ways of capturing the body get exercised.
			if(pathInfo.equals("/reader")) {
				Reader r = ctx.getReader();
				for(int c; (c=r.read())>=0;) b.append((char)c);
			} else {
				InputStream is = ctx.getInputStream();
				for(int c; (c=is.read())>=0;) b.append((char)c);
			}
			// X-Len is the number of characters read, for example 5 for "hello".
			ctx.setResponseHeader("X-Len", Integer.toString(b.length()));
			ctx.emitText("got "+b);
		});
	}

	@Before
	public void install() {
		HttpTracerServiceImpl.Tracer t = new HttpTracerServiceImpl.Tracer();
		t.setEnabled(true);
		// Requests to other URIs, such as GET /api, still get the one summary line but no
		// sections.
		t.setUri("/traced*");
		t.setRequestHeaders(true);
		t.setRequestContent(64);
		t.setResponseHeaders(true);
		t.setResponseContent(64);
		HttpTracerServiceImpl svc = new HttpTracerServiceImpl() {
			@Override
			protected synchronized void trace(TraceContext context) {
				trace(new PrintStream(out, true, StandardCharsets.UTF_8), context);
				printed.countDown();
			}
		};
		svc.setTracers(Collections.singletonList(t));
		svc.setEnabled(true);
		// Published only after it is fully configured, because from then on the bean lookup can
		// return it.
		tracer = svc;
	}

	@After
	public void uninstall() {
		tracer = null;
	}

	private String traced(HttpClient.Request r) throws Exception {
		out.reset();
		printed = new CountDownLatch(1);
		r.asText();
		// Fails the test when no trace arrives within 5 seconds.
		assertTrue(printed.await(5, TimeUnit.SECONDS));
		return out.toString(StandardCharsets.UTF_8);
	}

	private static HttpClient.Request post(String body, String... parts) throws Exception {
		// ISO-8859-1 turns each char into one byte, so "a\0b" is sent as three bytes, one of them
		// zero.
		byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
		return client.post().parts(parts).header("X-Test", "1").content(new HttpClient.HttpContentInputStream(new ByteArrayInputStream(b), b.length, "application/octet-stream"));
	}

	@Test
	public void summaryAndSections() throws Exception {
		String s = traced(post("hello", "traced"));
		assertTrue(s, s.startsWith("** DWO Request: ") && s.contains(", POST, 200, ") && s.contains("ms, /traced\n"));
		// The header line is checked in lower case, so the case of the traced header name doesn't
		// matter.
		assertTrue(s, s.contains("  Requests headers:\n") && s.toLowerCase().contains("    x-test=1\n"));
		assertTrue(s, s.contains("  Request content:\n    hello\n"));
		assertTrue(s, s.contains("  Response headers:\n") && s.contains("    X-Len=5\n"));
		assertTrue(s, s.contains("  Response content:\n    got hello\n"));
		// Without response details the "Request:" and "Response:" blocks are absent.
		assertFalse(s, s.contains("  Request:\n") || s.contains("  Response:\n"));
		s = traced(client.get().parts("api"));
		assertTrue(s, s.matches("\\*\\* DWO Request: [^\n]*, GET, 200, \\d+ms, /api\n"));
	}

	@Test
	public void responseDetailsNameTheContentType() throws Exception {
		((HttpTracerServiceImpl)tracer).getTracers().get(0).setResponseDetails(true);
		String s = traced(post("hi", "traced"));
		assertTrue(s, s.contains("  Response:\n    Status=200\n    Content Type=text/plain"));
	}

	@Test
	public void capturesBodyExactly() throws Exception {
		// The zero byte appears in the traced request content.
		assertTrue(traced(post("a\0b", "traced")).contains("  Request content:\n    a\0b\n"));
		String s = traced(client.put().parts("traced", "reader").content(new HttpClient.HttpContentInputStream(new ByteArrayInputStream("xy".getBytes()), 2, "text/plain")));
		assertTrue(s, s.contains("  Request content:\n    xy\n"));
	}
}
