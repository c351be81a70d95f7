/*
 * Checks extraction templates against one fixed order document. Each template is parsed by
 * ExtractionParser, evaluated with a QueryContext rooted at that document, and compared with
 * expected JSON. Plain strings in a template are paths into the current item. $context, $repeat,
 * $count and $merge change which item is current or how a result is spliced into its parent.
 */
package com.pelmerio.commons.json.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.parser.ExtractionParser;

import org.junit.Test;

public class ExtractionTest {

	private static final String ORDER = "{\"order\":{\"id\":\"o1\",\"customer\":{\"name\":\"Ann\",\"city\":\"Rome\"},"
			+ "\"lines\":[{\"sku\":\"a\",\"qty\":2,\"price\":3},{\"sku\":\"b\",\"qty\":1,\"price\":10}],\"notes\":[{\"text\":\"hi\"}]}}";

	private static Object extract(String template) throws JsonException {
		Object doc = JsonJavaFactory.instance.fromJson(ORDER);
		// The parsed document is both the context root and the evaluated input, so the "$" context
		// and plain paths both start at its top.
		return new ExtractionParser().parse(template).evaluate(new QueryContext(doc), doc);
	}

	private static void assertExtracts(String expected, String template) throws JsonException {
		assertEquals(template, JsonJavaFactory.instance.fromJson(expected), extract(template));
	}

	@Test
	public void buildsDocumentsFromTemplates() throws Exception {
		// Expected output traced: totals are qty times price per line (2*3=6, 1*10=10). "missing"
		// is absent because order.none does not exist. Both $merge and "merge":true splice their
		// object's keys into the parent instead of adding keys "m" or "x".
		assertExtracts("{\"id\":\"o1\",\"who\":{\"n\":\"Ann\",\"c\":\"Rome\"},\"skus\":[\"a\",\"b\"],"
				+ "\"lines\":[{\"s\":\"a\",\"total\":6},{\"s\":\"b\",\"total\":10}],\"count\":2,\"customerName\":\"Ann\",\"city2\":\"Rome\"}",
				"{\"id\":\"order.id\",\"who\":{\"$context\":\"order.customer\",\"as\":{\"n\":\"name\",\"c\":\"city\"}},"
				+ "\"skus\":{\"$repeat\":\"order.lines\",\"as\":\"sku\"},"
				+ "\"lines\":{\"$repeat\":\"order.lines\",\"as\":{\"s\":\"sku\",\"total\":{\"$multiply\":[\"$qty\",\"$price\"]}}},"
				+ "\"count\":{\"$count\":\"order.lines\"},\"missing\":\"order.none\","
				+ "\"m\":{\"$merge\":{\"$context\":\"order.customer\",\"as\":{\"customerName\":\"name\"}}},"
				+ "\"x\":{\"$context\":\"$\",\"as\":{\"city2\":\"order.customer.city\"},\"merge\":true}}");
	}

	@Test
	public void arraysMergesAndSingleItemContexts() throws Exception {
		// In an array, merged $repeat results become separate elements, 5 and null are absent from
		// the result, and $context over the one-element notes array yields that element's object.
		assertExtracts("[\"o1\",\"a\",\"b\",{\"t\":\"hi\"}]",
				"[\"order.id\",{\"$merge\":{\"$repeat\":\"order.lines\",\"as\":\"sku\"}},5,null,{\"$context\":\"order.notes\",\"as\":{\"t\":\"text\"}}]");
		assertExtracts("[[\"a\",\"b\"]]", "[{\"$repeat\":\"order.lines\",\"as\":\"sku\"}]");
		assertNull(new ExtractionParser().parse(""));
		assertNull(new ExtractionParser().parse(null));
	}

	@Test
	public void badTemplatesAreErrors() throws Exception {
		// Each is rejected at parse time: $context without "as", a non-boolean "merge", an unknown
		// operator and truncated JSON.
		for(String t: new String[] {"{\"$context\":\"order\"}", "{\"$repeat\":\"order.lines\",\"as\":\"sku\",\"merge\":\"yes\"}",
				"{\"a\":{\"$bogus\":1}}", "{\"a\":"}) {
			try {
				new ExtractionParser().parse(t);
				fail(t);
			} catch(QueryException ex) {
				// expected
			}
		}
		try {
			extract("{\"a\":{\"$merge\":\"order.lines\"}}");
			fail();
		} catch(QueryException ex) {
			// a merged array cannot go into an object
		}
	}
}
