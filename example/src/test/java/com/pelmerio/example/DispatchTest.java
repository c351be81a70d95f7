/*
 * Mounts an echo handler and a guarded handler, then checks prefix matching, the method-override
 * header (honoured on POST but not on GET) and refusal by a factory's constraints.
 */
package com.pelmerio.example;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DispatchTest extends HostTestBase {

	@BeforeClass
	public static void mountEcho() {
		// Echoes the method and the path after the prefix, so "/api/echo/x" gives "GET /x" and
		// "/api/echo" gives "GET ".
		mount("/api/echo", (ctx, pathInfo) -> ctx.emitText(ctx.getMethod()+" "+pathInfo));
		// The constraint is false for DELETE, and the host answers that with 403.
		mount("/guarded", (ctx, pathInfo) -> ctx.emitText("in")).setConstraints((method, user) -> !method.equals("DELETE"));
	}

	@Test
	public void longestMatchWins() throws Exception {
		assertEquals("GET /x", client.get().parts("api", "echo", "x").asText());
		// "/api/echoes" is not served by the "/api/echo" prefix and gives 404.
		assertEquals(404, error(client.get().parts("api", "echoes")).getCode());
	}

	@Test
	public void noMatchIsBadRequest() throws Exception {
		// The bare root matches no factory and gives 400.
		assertEquals(400, error(client.get()).getCode());
	}

	@Test
	public void methodOverride() throws Exception {
		assertEquals("DELETE ", client.post().parts("api", "echo").header("x-http-method-override", "DELETE").asText());
		assertEquals("GET ", client.get().parts("api", "echo").header("x-http-method-override", "DELETE").asText());
	}

	@Test
	public void constraintsRefuse() throws Exception {
		assertEquals("in", client.get().parts("guarded").asText());
		assertEquals(403, error(client.delete().parts("guarded")).getCode());
	}
}
