/*
 * Puts three service factories into one HttpServiceFactories and serves them through a single "/"
 * context of the JDK HTTP server. For each request, handle() builds an ExchangeServiceContext and
 * installs a tracer when a tracer bean is managed. It then pushes the context as current,
 * dispatches it by path to the factories and finally closes it, which sends the buffered response.
 */
package com.pelmerio.example;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.services.AbstractHttpServerContext;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpTracerService;
import com.pelmerio.commons.services.api.ApiServiceFactory;
import com.pelmerio.commons.services.debug.DebugServiceFactory;
import com.pelmerio.commons.services.resources.ResourcesRestFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A short host that serves the library's HTTP services on the JDK's HTTP server, on 127.0.0.1:
 * class-path resources at "/", the API discovery at "/api" and the debug modules at "/debug".
 * <pre>java -Dexample.port=8080 -cp ... com.pelmerio.example.ServicesHost</pre>
 */
public class ServicesHost {

	/**
	 * One empty server context shared by every request and by the resources factory.
	 */
	private final HttpServerContext serverContext = new AbstractHttpServerContext() {};
	private final HttpServiceFactories factories = new HttpServiceFactories();
	private HttpServer server;

	public ServicesHost() {
		factories.add(new ResourcesRestFactory(serverContext, "/"));
		factories.add(new ApiServiceFactory(factories.getFactories(), "/api"));
		factories.add(new DebugServiceFactory("/debug"));
	}

	public HttpServiceFactories getFactories() {
		return factories;
	}

	/**
	 * Starts listening on 127.0.0.1; port 0 takes a free port.
	 */
	public ServicesHost start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// One context at "/" receives every path, so all routing is left to the factories.
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		// Valid only after start; server is null before.
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * What a host does for each request.
	 */
	protected void handle(HttpExchange exchange) throws IOException {
		ExchangeServiceContext ctx = new ExchangeServiceContext(serverContext, exchange);
		// Unchecked lookup: null when no tracer bean is managed. It runs before any stream use
		// because the context caches its streams.
		HttpTracerService tracer = Platform.getManagedBeanUnchecked(HttpTracerService.BEAN_TYPE);
		if(tracer!=null) {
			tracer.installTracer(ctx);
		}
		// Paired with pop in finally so a failing request does not leave its context on the stack.
		AbstractHttpServiceContext.push(ctx);
		try {
			factories.service(ctx, ctx.getRequestPath());
		} catch(Throwable t) {
			// Any Throwable, Errors included, is turned into a response through the context.
			ctx.emitException(t);
		} finally {
			AbstractHttpServiceContext.pop();
			// close comes after pop and runs even after an exception, so every exchange gets a
			// response.
			ctx.close();
		}
	}

	public static void main(String[] args) throws IOException {
		// Port from system property example.port, 8080 if unset; 0 takes a free port.
		ServicesHost host = new ServicesHost().start(Integer.getInteger("example.port", 8080));
		System.out.println("Serving on http://127.0.0.1:"+host.getPort()+"/");
	}
}
