/*
 * Checks JSON parsing through `JsonJavaFactory` and its variants, which differ in the map type
 * they build. It covers key order, key case, character sets and empty input. It also checks the
 * character positions reported by syntax errors, comment and escape handling, and the callback
 * form that delivers top-level entries to a list. Parsed numbers come back as `Double`.
 */
package com.pelmerio.commons.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmerio.commons.json.JsonJavaFactory.CaseInsensitiveFactory;
import com.pelmerio.commons.json.JsonJavaFactory.LinkedMapFactory;
import com.pelmerio.commons.json.JsonJavaFactory.SortedFactory;
import com.pelmerio.commons.json.JsonJavaFactory.TreeMapFactory;
import com.pelmerio.commons.json.jsonsmart.ParseException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JsonParserTest {

	/**
	 * Keys appear in the order b, a, C, with one upper-case key and one non-ASCII character, so
	 * order, case and charset handling each show.
	 */
	private static final String JSON = "{\"b\":1,\"a\":[true,null,\"x\u00e9\"],\"C\":{\"d\":-2.5e1}}";

	@Test
	public void parsesTextFromEverySourceWithEachFactory() throws Exception {
		JsonObject o = (JsonObject)JsonJavaFactory.instance.fromJson(JSON);
		// All numbers parse to Double, so 1 compares equal only to 1.0.
		assertEquals(Double.valueOf(1), o.get("b"));
		assertTrue(o.get("a") instanceof JsonArray);
		assertEquals(Arrays.asList(true, null, "x\u00e9"), o.get("a"));
		assertEquals(-25.0, o.getObject("C").get("d"));
		// Map equality ignores key order, so the sorted result equals the default one.
		assertEquals(o, SortedFactory.instance.fromJson(JSON));

		JsonObject linked = (JsonObject)LinkedMapFactory.instance.fromJson(new StringReader(JSON));
		assertTrue(linked instanceof JsonObject.LinkedMap);
		assertEquals(Arrays.asList("b", "a", "C"), new ArrayList<>(linked.keySet()));

		JsonObject tree = (JsonObject)TreeMapFactory.instance.fromJson(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)));
		assertTrue(tree instanceof JsonObject.TreeMap);
		// Natural string order puts upper-case "C" before lower-case "a" and "b".
		assertEquals(Arrays.asList("C", "a", "b"), new ArrayList<>(tree.keySet()));
		assertEquals(o, tree);

		// The bytes are ISO-8859-1 and that charset name is passed, so the accented character
		// decodes correctly. Key lookups then ignore case.
		JsonObject ci = (JsonObject)CaseInsensitiveFactory.instance.fromJson(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1");
		assertEquals(Double.valueOf(1), ci.get("B"));
		assertEquals(-25.0, ci.getObject("c").get("D"));
		assertEquals("x\u00e9", ci.getArray("A").get(2));

		// Empty text yields null rather than an error.
		assertNull(JsonJavaFactory.instance.fromJson(""));
	}

	@Test
	public void syntaxErrorReportsItsPosition() throws Exception {
		// Positions are 0-based character indexes. The stray "}" is at index 7, "tru}" fails at
		// its "}" (index 8), and "[1,\n2" fails at its end (index 5).
		assertErrorAt("{\"a\":1,}", 7);
		assertErrorAt("{\"a\":tru}", 8);
		assertErrorAt("[1,\n2", 5);
		assertErrorAt("[1] x", 4);
		assertErrorAt("{\"a\" 1}", 5);
		assertErrorAt("[\"\\q\"]", 3);
		// An unclosed comment is reported at its start, index 1.
		assertErrorAt(" /* open", 1);
		// 5000 blanks put "x" at index 5001, showing positions keep counting through long
		// whitespace runs.
		assertErrorAt("[" + new String(new char[5000]).replace('\0', ' ') + "x]", 5001);
	}

	/**
	 * Only ParseException is caught; any other JsonException escapes and fails the test.
	 */
	private static void assertErrorAt(String json, int position) throws JsonException {
		try {
			JsonJavaFactory.instance.fromJson(json);
			fail("No error for "+json);
		} catch(ParseException ex) {
			assertEquals(json, position, ex.getPosition());
		}
	}

	@Test
	public void valueFormsCommentsAndEntryCallback() throws Exception {
		Object v = JsonJavaFactory.instance.fromJson("/* lead */ [\"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u0041\", 1e2, -0.5, 0, false, {}, [], {\"k\":[{}]}] /* end */");
		assertEquals(Arrays.asList("\"\\/\b\f\n\r\tA", 100.0, -0.5, 0.0, false, new JsonObject(), new JsonArray(),
				JsonObject.of("k", JsonArray.of(new JsonObject()))), v);

		List<Object> entries = new ArrayList<>();
		// With a list passed in, each element of a top-level array is added to it in order.
		JsonParser.fromJson(JsonJavaFactory.instance, new StringReader("[{\"a\":1} /*x*/, 2, [3]]"), entries);
		assertEquals(Arrays.asList(JsonObject.of("a", 1.0), 2.0, JsonArray.of(3.0)), entries);

		entries.clear();
		// A top-level object is added as one entry.
		JsonParser.fromJson(JsonJavaFactory.instance, new StringReader("{\"a\":1}"), entries);
		assertEquals(Arrays.asList(JsonObject.of("a", 1.0)), entries);
	}
}
