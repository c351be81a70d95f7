/*
 * Checks the host's API discovery pages under /api: the service information, the list of API ids,
 * and each API's definition with the statuses for an unknown id or format. Before the tests run,
 * an extra factory is registered that describes one API with id "described", so the list and
 * lookups have a second entry next to the built-in "apis". JUnit runs the superclass @BeforeClass
 * first, so the host is already running when it is added.
 */
package com.pelmerio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.impl.AbstractServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApiDiscoveryTest extends HostTestBase {

	/**
	 * Contributes only a description of itself, under the prefix "/described".
	 */
	public static class DescribedFactory extends AbstractServiceFactory {
		public DescribedFactory() {
			super("/described");
		}
		@Override
		public void getServicesDescriptions(List<HttpServiceDescription> list) {
			// The id "described" is the value that list() and definition() look up.
			list.add(new HttpServiceDescription(this, "described", "Described", "A test API", "Described"));
		}
	}

	@BeforeClass
	public static void addDescribed() {
		host.getFactories().add(new DescribedFactory());
	}

	@Test
	public void information() throws Exception {
		JsonObject info = (JsonObject)client.get().parts("api").asJson();
		assertEquals("Pelmerio API service", info.getString("title"));
		assertNotNull(info.getString("version"));
	}

	@Test
	public void list() throws Exception {
		List<Object> ids = new ArrayList<Object>();
		// Each element of the "apis" array is an object, and its "id" field is collected.
		for(Object o: ((JsonObject)client.get().parts("api", "apis").asJson()).getArray("apis")) {
			ids.add(((JsonObject)o).get("id"));
		}
		assertTrue(ids.toString(), ids.contains("apis") && ids.contains("described"));
	}

	@Test
	public void definition() throws Exception {
		JsonObject def = (JsonObject)client.get().parts("api", "apis", "apis").asJson();
		assertEquals("127.0.0.1:"+host.getPort(), def.getString("host"));
		assertEquals(JsonArray.of("http"), def.getArray("schemes"));
		assertTrue(def.getObject("paths").containsKey("/apis/{id}"));
		assertEquals("Described", ((JsonObject)client.get().parts("api", "apis", "described").asJson()).getObject("info").getString("title"));
		// An unknown id gives 404, while "yaml" gives 501 and "xml" gives 400, so the two
		// unsupported formats are refused differently.
		assertEquals(404, error(client.get().parts("api", "apis", "nope")).getCode());
		assertEquals(501, error(client.get().parts("api", "apis", "apis").param("format", "yaml")).getCode());
		assertEquals(400, error(client.get().parts("api", "apis", "apis").param("format", "xml")).getCode());
	}
}
