/*
 * Mounts a RestServiceFactory at "/rest" whose contributor adds three binders, and checks how path
 * segments choose a binder and reach its service. The three binders cover "items" alone, "items"
 * followed by any one segment, and "lists" followed by one segment served by Lists. In Lists, GET
 * is a method, while "Rename" is an action picked with the action parameter. binders() checks
 * segment decoding, ":name" parameter substitution and 404 for unmatched paths. actions() checks
 * that a wrong method, an unknown action or an unsupported verb each give 500.
 */
package com.pelmerio.example;

import static org.junit.Assert.assertEquals;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.binding.rest.AbstractActionRestServiceImpl;
import com.pelmerio.commons.services.binding.rest.AbstractRestMethod;
import com.pelmerio.commons.services.binding.rest.RestAction;
import com.pelmerio.commons.services.rest.AbstractRestServiceContributor;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceContributor;
import com.pelmerio.commons.services.rest.RestServiceFactory;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RestBindersTest extends HostTestBase {

	/**
	 * Wraps fixed text as a service that emits it on every call.
	 */
	static HttpService text(String s) {
		return new HttpService() {
			@Override
			public void service(HttpServiceContext ctx) {
				ctx.emitText(s);
			}
		};
	}

	/**
	 * Receives the list segment as its id, and actions() expects path[0] to be that segment, so
	 * GET on "/rest/lists/7" gives "list 7".
	 */
	static class Lists extends AbstractActionRestServiceImpl {
		Lists(String id) {
			super(id);
		}
		@Override
		public void registerRestActionsAndMethods() {
			addMethod(new AbstractRestMethod("GET") {
				@Override
				public void executeMethod(HttpServiceContext ctx, String[] path) {
					ctx.emitText("list "+path[0]);
				}
			});
			// actions() selects it with action=rename on a POST, even though the name and method
			// here are written in another case.
			addAction(new RestAction() {
				@Override
				public String getActionName() {
					return "Rename";
				}
				@Override
				public String[] getSupportedMethods() {
					return new String[] {"post"};
				}
				@Override
				public void executeAction(HttpServiceContext ctx) {
					ctx.emitText("renamed to "+ctx.getQueryParameterString("to"));
				}
			});
		}
	}

	@BeforeClass
	public static void addFactory() {
		host.getFactories().add(new RestServiceFactory("/rest") {
			@Override
			protected RestServiceContributor getDefaultServiceContributor() {
				return new AbstractRestServiceContributor() {
					@Override
					public void createServicesBinders(RestServiceFactory factory, List<RestServiceBinder> binders) {
						// A binder with only "items" matches that single segment.
						binders.add(new RestServiceBinder("items") {
							@Override
							public HttpService createService(HttpServiceContext ctx, String[] parts) {
								return text("all");
							}
						});
						// null stands for any one segment, and parts[1] holds its value.
						binders.add(new RestServiceBinder("items", null) {
							@Override
							public HttpService createService(HttpServiceContext ctx, String[] parts) {
								return text("item "+parts[1]);
							}
						});
						binders.add(new RestServiceBinder("lists", null) {
							@Override
							public HttpService createService(HttpServiceContext ctx, String[] parts) {
								// A new Lists is built for each created service, carrying that
								// request's segment.
								return new Lists(parts[1]);
							}
						});
					}
				};
			}
		});
	}

	@Test
	public void binders() throws Exception {
		assertEquals("all", client.get().parts("rest", "items").asText());
		// The client encodes the segment and the service receives it decoded, slash and space
		// included, as one value.
		assertEquals("item a+b/c d", client.get().parts("rest", "items", "a+b/c d").asText());
		// A ":id" segment is replaced by the id parameter, so "42" reaches parts[1].
		assertEquals("item 42", client.get().parts("rest", "items", ":id").param("id", "42").asText());
		// Two segments after "items" match no binder and give 404.
		assertEquals(404, error(client.get().parts("rest", "items", "a", "b")).getCode());
		assertEquals(404, error(client.get().parts("rest", "other")).getCode());
	}

	@Test
	public void actions() throws Exception {
		assertEquals("list 7", client.get().parts("rest", "lists", "7").asText());
		assertEquals("renamed to z", client.post().parts("rest", "lists", "7").param("action", "rename").param("to", "z").asText());
		// Rename lists only "post", so a GET with that action gives 500.
		assertEquals(500, error(client.get().parts("rest", "lists", "7").param("action", "rename")).getCode());
		assertEquals(500, error(client.post().parts("rest", "lists", "7").param("action", "drop")).getCode());
		// Lists has no DELETE method, so DELETE gives 500.
		assertEquals(500, error(client.delete().parts("rest", "lists", "7")).getCode());
	}
}
