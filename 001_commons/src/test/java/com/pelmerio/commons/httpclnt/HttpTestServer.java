/*
 * Runs a loopback HTTP or HTTPS server for client tests. It records the last request it handled
 * and answers with the reply the test has set. A test sets `reply`, `status`, `contentType` or
 * `replyHeaders` before calling the server, then reads `method`, `uri`, `body`, `bodyBytes` and
 * `headers` once the client call has returned. In HTTPS mode it serves with a one-day EC key pair
 * that keytool generates into a temporary PKCS12 file. That file is deleted as soon as the key is
 * loaded.
 */
package com.pelmerio.commons.httpclnt;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test server on 127.0.0.1 (HTTPS with a self-signed certificate made by keytool): keeps the last
 * request, body unzipped, and answers with the reply set by the test, gzipped when asked for.
 */
public class HttpTestServer implements Closeable {
	/**
	 * These request fields are written on the server's dispatch thread and read on the test
	 * thread, so they are volatile to make each value visible after the client call returns.
	 */
	public volatile String method, uri, body;
	public volatile Headers headers;
	public volatile byte[] bodyBytes;
	public int status = 200;
	public String contentType = "application/json";
	public byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
	public Map<String,String> replyHeaders = new HashMap<>();
	private final HttpServer server;

	/**
	 * With true the server speaks TLS using a freshly generated self-signed key, and keytool must
	 * be runnable from the current JRE.
	 */
	public HttpTestServer(boolean https) throws Exception {
		// Port 0 lets the OS pick a free port; `url()` reads back the port actually bound.
		InetSocketAddress a = new InetSocketAddress("127.0.0.1", 0);
		server = https ? HttpsServer.create(a, 0) : HttpServer.create(a, 0);
		if(https) {
			((HttpsServer)server).setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		}
		// A single root context receives every path, so any URL the client builds reaches
		// `handle`.
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		// Appends "/api", which is why tests expect recorded paths such as "/api/items/1".
		return (server instanceof HttpsServer ? "https" : "http")+"://127.0.0.1:"+server.getAddress().getPort()+"/api";
	}

	public void reply(int status, String contentType, String text) {
		this.status = status;
		this.contentType = contentType;
		this.reply = text.getBytes(StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange x) throws IOException {
		headers = x.getRequestHeaders();
		InputStream in = x.getRequestBody();
		// Only the exact value "gzip" is unwrapped; any other encoding is recorded as raw bytes.
		if("gzip".equals(headers.getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		bodyBytes = in.readAllBytes();
		body = new String(bodyBytes, StandardCharsets.UTF_8);
		// Raw path and raw query keep their percent-encoding, so tests can check how the client
		// escaped them, for example "%2F" and "+".
		uri = x.getRequestURI().getRawPath()+(x.getRequestURI().getRawQuery()!=null ? "?"+x.getRequestURI().getRawQuery() : "");
		method = x.getRequestMethod();
		// The reply bytes are read once here, so the gzip branch compresses the same array that is
		// then sent.
		byte[] b = reply;
		// Uses a substring match, so an Accept-Encoding of "gzip, deflate" also gets a compressed
		// reply.
		if(headers.getFirst("Accept-Encoding")!=null && headers.getFirst("Accept-Encoding").contains("gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Closing the gzip stream writes its trailer; `toByteArray` must come after this block
			// or the body would be truncated.
			try(GZIPOutputStream gos = new GZIPOutputStream(bos)) {
				gos.write(b);
			}
			b = bos.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		if(contentType!=null) {
			x.getResponseHeaders().set("Content-Type", contentType);
		}
		// Extra headers are applied after Content-Type, so an entry with that name replaces it.
		replyHeaders.forEach(x.getResponseHeaders()::set);
		// Sends a fixed length; an empty reply gives 0, which this JDK API treats as a chunked
		// response.
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private static SSLContext selfSigned() throws Exception {
		// Only the unique temp name is wanted; the file is deleted at once so keytool creates the
		// keystore itself.
		File ks = File.createTempFile("tls", ".p12");
		ks.delete();
		char[] pw = "secret".toCharArray();
		try {
			// Uses the keytool of the running JRE and makes an EC key valid for one day; inheritIO
			// shows its output in the test log.
			Process p = new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool", "-genkeypair", "-alias", "t",
					"-keyalg", "EC", "-dname", "CN=test", "-validity", "1", "-storetype", "PKCS12",
					"-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
			if(p.waitFor()!=0) {
				throw new IllegalStateException("keytool failed");
			}
			KeyStore k = KeyStore.getInstance("PKCS12");
			try(InputStream in = new FileInputStream(ks)) {
				k.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(k, pw);
			SSLContext c = SSLContext.getInstance("TLS");
			// A server only needs key managers; null trust managers and random source select the
			// defaults.
			c.init(kmf.getKeyManagers(), null, null);
			return c;
		} finally {
			// Runs even when keytool or loading fails, so no keystore file is left behind.
			ks.delete();
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}
}
