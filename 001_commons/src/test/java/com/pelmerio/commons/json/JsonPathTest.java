/*
 * Covers path reads and writes on `JsonObject`, the typed put/get helpers with their copy and wrap
 * rules, and the `JsonNav` navigator with its filters. Path reads accept a leading "$", "@" or
 * nothing. Wildcards and filters yield lists, while `readValue` takes the first match.
 * `putMap`/`putList` and `makeCopy` copy, whereas `wrap` writes through to the given map.
 */
package com.pelmerio.commons.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.json.nav.JsonNav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonPathTest {

	/**
	 * Builds a new document per call, so writes in one test never reach another.
	 */
	private static JsonObject store() throws JsonException {
		return JsonObject.fromJson("{\"store\":{\"name\":\"S\",\"open\":true,\"books\":[{\"t\":\"A\",\"p\":8},"
				+ "{\"t\":\"B\",\"p\":12,\"tags\":[\"x\",\"y\"]},{\"t\":\"C\",\"p\":20}]},\"n\":3}");
	}

	@Test
	public void readsAndWritesJsonPaths() throws Exception {
		JsonObject o = store();
		// A path with no "$" or "@" prefix is read from the root.
		assertEquals("S", o.read("store.name"));
		assertEquals("B", o.read("$.store.books[1].t"));
		// The cast selects the Object overload of assertEquals, so the Double 3.0 is compared by
		// equals.
		assertEquals(3.0, (Object)o.read("@.n"));
		// "$" returns the same instance, not a copy.
		assertSame(o, o.read("$"));
		assertSame(o, o.readValue(""));
		assertEquals(Arrays.asList("A", "B", "C"), o.read("store.books[*].t"));
		// The filter keeps prices 12 and 20, giving B and C.
		assertEquals(Arrays.asList("B", "C"), o.readAsList("$.store.books[?(@.p > 10)].t"));
		// With several matches `readValue` returns the first, "A".
		assertEquals("A", o.readValue("store.books[*].t"));
		// `readAsList` wraps a single result in a list.
		assertEquals(Arrays.asList(8.0), o.readAsList("store.books[0].p"));
		assertNull(o.read("store.missing"));
		// The wildcard matches nothing here, so `readValue` gives null.
		assertNull(o.readValue("store.books[*].missing"));
		// An index past the end gives an empty list rather than an error.
		assertEquals(Collections.emptyList(), o.readAsList("store.books[9]"));
		assertEquals("y", JsonArray.of(o).read("$[0].store.books[1].tags[1]"));

		o.write("store.name", "T");
		// The Integer 9 is stored as given, so it reads back equal to 9, not 9.0.
		o.write("$.store.books[0].p", 9);
		// Writing to a missing key creates it.
		o.write("store.added", JsonArray.of(1));
		// A wildcard write sets the value on each of the three books.
		o.write("store.books[*].seen", true);
		assertEquals("T", o.getObject("store").get("name"));
		assertEquals(9, (Object)o.read("store.books[0].p"));
		assertEquals(JsonArray.of(1), o.getObject("store").get("added"));
		assertEquals(Arrays.asList(true, true, true), o.read("store.books[*].seen"));
	}

	@Test
	public void objectAndArrayHelpers() throws Exception {
		// The *Def putters drop their default values: 0, false and null. So only "l", plus both
		// putDef entries, remain, and 2.5f is stored as 2.5.
		JsonObject o = new JsonObject().putIntDef("i", 0).putLongDef("l", 5).putDoubleDef("d", 0).putBooleanDef("b", false)
				.putStringDef("s", null).putDef("n", 2.5f).putDef("t", false);
		assertEquals(JsonObject.of("l", 5L, "n", 2.5, "t", false), o);
		// The getAs* helpers convert: "12" to 12, "true" to true, and a Date to UTC ISO text with
		// milliseconds.
		JsonObject loose = JsonObject.of("num", "12", "flag", "true", "when", new Date(0));
		assertEquals(12, loose.getAsInt("num"));
		assertTrue(loose.getAsBoolean("flag"));
		assertEquals("1970-01-01T00:00:00.000Z", loose.getAsString("when"));

		Date when = new Date(1234567890123L);
		// A Date is stored as UTC ISO text; 1234567890123 ms gives 2009-02-13T23:31:30.123Z, and
		// `getJavaDate` parses it back.
		o.putJavaDate("when", when, null);
		assertEquals("2009-02-13T23:31:30.123Z", o.get("when"));
		assertEquals(when, o.getJavaDate("when"));

		Map<String,Object> map = new HashMap<>();
		List<Object> list = new ArrayList<>(Arrays.asList(1, 2));
		// Map and list are copied on put, so the later changes to `map` and `list` do not show.
		o.putMap("m", map).putList("li", list);
		map.put("late", 1);
		list.add(3);
		assertTrue(o.getObject("m").isEmpty());
		assertEquals(JsonArray.of(1, 2), o.getArray("li"));

		JsonObject nested = JsonObject.of("inner", JsonObject.of("a", 1), "arr", JsonArray.of(JsonObject.of("b", 2)));
		// The copy is deep: nested objects are new instances, and the later change to "inner"
		// leaves the copy at a=1.
		JsonObject copy = nested.makeCopy();
		assertEquals(nested, copy);
		assertNotSame(nested.getArray("arr").getObject(0), copy.getArray("arr").getObject(0));
		nested.getOrCreateObject("inner").put("a", 9);
		assertEquals(JsonObject.of("a", 1), copy.get("inner"));

		Map<String,Object> raw = new HashMap<>();
		raw.put("l", new ArrayList<>(Arrays.asList("a")));
		// `wrap` uses the given map itself, so both the put and the add on the fetched array show
		// up in `raw`.
		JsonObject wrapped = JsonObject.wrap(raw);
		wrapped.put("k", "v");
		wrapped.getAsArray("l").add("b");
		assertEquals("{\"k\":\"v\",\"l\":[\"a\",\"b\"]}", JsonJavaFactory.SortedFactory.instance.toJson(raw));

		JsonArray a = JsonArray.of("x", JsonArray.of(1));
		// An array copy is deep too; adding 2 to the original's inner array leaves the copy's at
		// [1].
		JsonArray ac = a.makeCopy();
		((JsonArray)a.get(1)).add(2);
		assertEquals("[\"x\",[1]] [\"x\",[1,2]]", ac.toJson()+" "+a.toJson());
	}

	@Test
	public void navigatesAndSelects() throws Exception {
		JsonNav nav = JsonNav.create(store());
		assertEquals("S", nav.get("store", "name").stringValue());
		assertTrue(nav.get("store").getBoolean("open", false));
		assertEquals(3, nav.getInt("n"));
		JsonNav books = nav.get("store", "books");
		assertEquals(3, books.arraySize());
		assertEquals("B", books.get(1).getString("t"));
		// An index past the end yields an empty navigator, not an exception.
		assertTrue(books.get(5).isEmpty());
		// `flatten` turns the array node into its three book objects.
		JsonNav items = books.flatten();
		assertEquals(3, items.size());
		assertEquals(Arrays.asList("A", "B", "C"), items.get("t").items());
		// Only book B has tags, so flattening them gives x and y.
		assertEquals(Arrays.asList("x", "y"), items.get("tags").flatten().items());
		// An end beyond the size is tolerated; slice(1, 9) keeps B and C.
		assertEquals(Arrays.asList("B", "C"), items.slice(1, 9).get("t").items());
		assertEquals(Arrays.asList(8.0, 12.0, 20.0), items.path("p").items());
		assertEquals("[\"A\",\"B\",\"C\"]", items.get("t").toJson(true));

		assertEquals("A", items.selectEq("p", 8.0).getString("t"));
		assertEquals(Arrays.asList("A", "C"), items.selectNe("t", "B").get("t").items());
		assertEquals(Arrays.asList("B", "C"), items.select(new JsonNav.Gt("p", 10.0)).get("t").items());
		// Le with the Integer 12 matches the Double 12.0, so numbers compare by value: 8 and 12
		// pass.
		assertEquals(Arrays.asList("A", "B"), items.select(new JsonNav.Le("p", 12)).get("t").items());
		// Only price 12 is both at least 12 and under 20, so B.
		assertEquals("B", items.select(new JsonNav.And(new JsonNav.Ge("p", 12), new JsonNav.Lt("p", 20))).getString("t"));
		assertEquals(Arrays.asList("A", "C"), items.select(new JsonNav.Or(new JsonNav.Eq("t", "A"), new JsonNav.Eq("t", "C"))).get("t").items());
		assertTrue(items.selectEq("t", "Z").isEmpty());
		// A null property compares the node's own value: 3 > 2 keeps it.
		assertEquals(3, nav.get("n").select(new JsonNav.Gt(null, 2)).intValue());

		List<Object> seen = new ArrayList<>();
		books.forEachValue(v -> seen.add(v.getString("t")));
		assertEquals(Arrays.asList("A", "B", "C"), seen);
	}
}
