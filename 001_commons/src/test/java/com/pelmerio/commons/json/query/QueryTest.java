/*
 * Exercises QueryParser over the ALICE document. Each query is parsed, then evaluated with a
 * QueryContext carrying PARAMS, which supplies the parameter minAge and a fixed clock. Matching
 * queries yield Booleans, while function operators such as $sum or $concat yield the computed
 * value itself.
 */
package com.pelmerio.commons.json.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.factories.QueryParametersImpl;
import com.pelmerio.commons.json.query.parser.QueryParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QueryTest {

	private static final String ALICE = "{\"name\":\"Alice\",\"alias\":\"Alice\",\"age\":30,\"tags\":[\"a\",\"b\"],\"scores\":[1,2,3.5],"
			+ "\"addr\":{\"city\":\"Paris\"},\"born\":\"1990-05-17T12:00:00.000Z\",\"note\":\"Hello World\"}";

	/**
	 * Overriding now() pins the clock, so $now and $today give the exact values asserted in
	 * functionsComputeValues.
	 */
	private static final QueryParametersImpl PARAMS = new QueryParametersImpl() {
		@Override
		protected long now() {
			return 1234567890123L;
		}
	};
	static {
		try {
			// Queries reference this as "$$minAge". put may throw the checked JsonException, which
			// a static initializer must wrap.
			PARAMS.put("minAge", 21);
		} catch(JsonException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Object eval(String query, String doc) throws JsonException {
		Object d = JsonJavaFactory.instance.fromJson(doc);
		return new QueryParser().parse(query).evaluate(new QueryContext(d, PARAMS), d);
	}

	private static void assertMatches(boolean expected, String query) throws JsonException {
		assertEquals(query, expected, eval(query, ALICE));
	}

	@Test
	public void filtersDocuments() throws Exception {
		List<?> docs = (List<?>)JsonJavaFactory.instance.fromJson("[" + ALICE + ",{\"name\":\"Bob\",\"age\":17},{\"name\":\"Carl\",\"age\":45,\"addr\":{\"city\":\"Lyon\"}}]");
		// Traced: age must be at least minAge 21, and either the city is Lyon or tags holds "b".
		// Alice (30, tags b) and Carl (45, Lyon) pass; Bob (17) fails on age.
		Query q = new QueryParser().parse(JsonObject.of("age", JsonObject.of("$gte", "$$minAge"), "$or", JsonArray.of(
				JsonObject.of("addr.city", "Lyon"), JsonObject.of("tags", JsonObject.of("$all", JsonArray.of("b"))))));
		List<Object> names = new ArrayList<>();
		for(Object d: docs) {
			if(q.evaluateBoolean(new QueryContext(d, PARAMS), d)) {
				names.add(((JsonObject)d).get("name"));
			}
		}
		assertEquals(Arrays.asList("Alice", "Carl"), names);
		// An empty query text matches anything, even a null document.
		assertTrue(new QueryParser().parse("").evaluateBoolean(new QueryContext(), null));
	}

	@Test
	public void comparisonAndLogicalOperators() throws Exception {
		// Field keys accept dotted paths and array indexes such as tags[1]. The $type pair tests
		// the root "$".
		assertMatches(true, "{\"name\":\"Alice\",\"addr.city\":\"Paris\",\"tags[1]\":\"b\",\"$type\":[\"$\",3]}");
		assertMatches(false, "{\"name\":\"alice\"}");
		assertMatches(true, "{\"name\":{\"$eq_i\":\"alice\"}}");
		assertMatches(true, "{\"age\":{\"$gt\":18,\"$lt\":65,\"$ne\":31}}");
		assertMatches(false, "{\"age\":{\"$gte\":31}}");
		assertMatches(true, "{\"age\":{\"$lte\":30.0}}");
		assertMatches(true, "{\"name\":{\"$in\":[\"Bob\",\"Alice\"]},\"age\":{\"$nin\":[1,2]}}");
		assertMatches(false, "{\"tags\":{\"$all\":[\"a\",\"c\"]}}");
		assertMatches(true, "{\"note\":{\"$contains\":\"o W\",\"$startsWith\":\"Hell\",\"$endsWith_i\":\"WORLD\"}}");
		// In $like, * matches a run and ? one character: A, then "li", then c, then "e" for ?.
		assertMatches(true, "{\"name\":{\"$like\":\"A*c?\",\"$regex\":\"^Al.*\"}}");
		assertMatches(true, "{\"missing\":{\"$exists\":false},\"addr\":{\"$exists\":true,\"$type\":3},\"tags\":{\"$type\":4}}");
		assertMatches(true, "{\"$or\":[{\"name\":\"Bob\"},{\"age\":30}]}");
		assertMatches(false, "{\"$and\":[{\"name\":\"Alice\"},{\"age\":31}]}");
		assertMatches(true, "{\"$nor\":[{\"name\":\"Bob\"},{\"age\":31}]}");
		assertMatches(false, "{\"$not\":{\"name\":\"Alice\"}}");
		// In expression form, "$name", "$.alias" and "@.addr.city" all resolve to fields. $literal
		// keeps "$name" as plain text, so the third comparison fails.
		assertMatches(true, "{\"$eq\":[\"$name\",\"$.alias\"]}");
		assertMatches(true, "{\"$eq\":[\"@.addr.city\",\"Paris\"]}");
		assertMatches(false, "{\"$eq\":[\"$name\",{\"$literal\":\"$name\"}]}");
		assertMatches(true, "{\"$gt\":[{\"$sum\":\"scores\"},6]}");
		assertMatches(true, "{\"$lt\":[\"$born\",{\"$now\":true}]}");
	}

	@Test
	public void functionsComputeValues() throws Exception {
		// Numeric results come back as Double even from int inputs, as 35.0 and the $count of 3.0
		// show.
		assertEquals(6.5, eval("{\"$sum\":\"scores\"}", ALICE));
		assertEquals(6.5/3, eval("{\"$avg\":\"scores\"}", ALICE));
		assertEquals(1.0, eval("{\"$min\":\"scores\"}", ALICE));
		assertEquals(3.5, eval("{\"$max\":\"scores\"}", ALICE));
		assertEquals(3.0, eval("{\"$count\":\"scores\"}", ALICE));
		assertEquals(35.0, eval("{\"$add\":[\"$age\",5]}", ALICE));
		assertEquals(20.0, eval("{\"$subtract\":[\"$age\",10]}", ALICE));
		assertEquals(60.0, eval("{\"$multiply\":[2,\"$.age\"]}", ALICE));
		assertEquals(7.5, eval("{\"$divide\":[\"$age\",4]}", ALICE));
		assertEquals("Alice Paris", eval("{\"$concat\":[\"$name\",\" \",\"$addr.city\"]}", ALICE));
		// $substr takes a start and a length: from index 6 of "Hello World", 5 characters give
		// "World".
		assertEquals("World", eval("{\"$substr\":[\"$note\",6,5]}", ALICE));
		assertEquals("ALICE", eval("{\"$toUpper\":\"$name\"}", ALICE));
		assertEquals("hello world", eval("{\"$lowerCase\":\"$note\"}", ALICE));
		// $abstract cuts to the given total length including the three dots (5 letters plus "..."
		// is 8). Text of exactly the limit, 11 here, is returned whole.
		assertEquals("Hello...", eval("{\"$abstract\":[\"$note\",8]}", ALICE));
		assertEquals("Hello World", eval("{\"$abstract\":[\"$note\",11]}", ALICE));
		assertEquals("Paris", eval("{\"$path\":\"addr.city\"}", ALICE));
		assertEquals("$x", eval("{\"$literal\":\"$x\"}", ALICE));
		assertEquals("1990-05-17", eval("{\"$dateToString\":[\"$born\",\"yyyy-MM-dd\"]}", ALICE));
		assertEquals("2009-02-13T23:31:30.123Z", eval("{\"$now\":true}", ALICE));
		// $today false yields a millisecond count and true yields a day string, both fixed by the
		// clock in PARAMS.
		assertEquals(1234483200000L, eval("{\"$today\":false}", ALICE));
		assertEquals("2009-02-13", eval("{\"$today\":true}", ALICE));
	}

	@Test
	public void badQueriesAreErrors() throws Exception {
		// All five fail while parsing, not while evaluating. For the $bogus ones, the cause's
		// message must name the operator.
		for(String q: new String[] {"{\"$bogus\":1}", "{\"name\":{\"$bogus\":1}}", "{\"$and\":{\"a\":1}}", "{\"$sum\":5}", "{\"a\":"}) {
			try {
				new QueryParser().parse(q);
				fail(q);
			} catch(QueryException ex) {
				assertTrue(q, !q.contains("$bogus") || ex.getCause().getMessage().startsWith("Invalid operator $bogus"));
			}
		}
		try {
			// An unknown $type code passes parsing and only fails when evaluated.
			eval("{\"age\":{\"$type\":9}}", ALICE);
			fail();
		} catch(QueryException ex) {
			// expected
		}
		assertEquals(false, eval("{\"name\":\"Alice\"}", "{}"));
	}
}
