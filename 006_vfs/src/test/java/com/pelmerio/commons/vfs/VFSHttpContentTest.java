/*
 * Starts the JDK HttpServer on loopback with an "/up" handler. The handler echoes the request
 * method, Content-Type and body as plain text. The test posts two disk files through the library's
 * HTTP client, wrapping each in VFSHttpContent, and checks the Content-Type that reaches the
 * server: once derived from the file and once given explicitly.
 */
package com.pelmerio.commons.vfs;

import static org.junit.Assert.assertEquals;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.jre.JsonUrlHttpClientServiceImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSHttpContentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	@Before
	public void start() throws Exception {
		// Port 0 takes a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] r = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			// The echo length is known up front, so the response is sent with a fixed length.
			x.sendResponseHeaders(200, r.length);
			x.getResponseBody().write(r);
			x.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void uploadVFSFile() throws Exception {
		VFSJavaFile vfs = new VFSJavaFile(tmp.getRoot());
		vfs.getFile("data.csv").setContents("a,b\n1,2\n");
		vfs.getFile("data.json").setContents("{}");
		HttpClient client = new JsonUrlHttpClientServiceImpl().createHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		String[] up = {"up"};
		// The .csv file goes out as text/csv. For the .json file, the type passed to the
		// constructor is what the server sees.
		assertEquals("POST text/csv a,b\n1,2\n", client.postAsText(up, null, new VFSHttpContent(vfs.getFile("data.csv"))));
		assertEquals("POST text/x-custom {}", client.postAsText(up, null, new VFSHttpContent(vfs.getFile("data.json"), "text/x-custom")));
	}
}
