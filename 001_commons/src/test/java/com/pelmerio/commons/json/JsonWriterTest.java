package com.pelmerio.commons.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelmerio.commons.json.JsonJavaFactory.SortedFactory;
import com.pelmerio.commons.json.jsonsmart.JSONParserStream;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.json.serialization.JsonWriterText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class JsonWriterTest {

	@Test
	public void writesCompactAndPretty() throws Exception {
		JsonObject o = JsonObject.LinkedMap.of("b", 1, "a", JsonArray.of("x", 2.5, null), "c", new JsonObject());
		assertEquals("{\"b\":1,\"a\":[\"x\",2.5,null],\"c\":{}}", o.toJson());
		String pretty = "{\n  \"b\": 1,\n  \"a\": [\n    \"x\",\n    2.5,\n    null\n  ],\n  \"c\": {}\n}";
		assertEquals(pretty, o.toJson(false));
		assertEquals("{\"a\":[\"x\",2.5,null],\"b\":1,\"c\":{}}", SortedFactory.instance.toJson(o));

		StringBuilder b = new StringBuilder("=");
		JsonJavaFactory.instance.toJson(b, JsonArray.of(true), true);
		StringWriter w = new StringWriter();
		JsonJavaFactory.instance.toJson(w, false, true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		JsonJavaFactory.instance.toJson(os, "\u00e9", true);
		assertEquals("=[true] false \"\\u00E9\"", b+" "+w+" "+os.toString("UTF-8"));
	}

	@Test
	public void writesEveryValueKind() throws Exception {
		Object[] values = {"q\"\\/\n\t\u0001", 3.0, -0.25, 1e20, new Date(1234567890123L), new JsonReference("f(1)"),
				new StringBuilder("sb"), new Object[] {1, "x"}};
		assertEquals("[\"q\\\"\\\\/\\n\\t\\u0001\",3,-0.25,1.0E20,\"2009-02-13T23:31:30.123Z\",f(1),\"sb\",[1,\"x\"]]",
				JsonJavaFactory.instance.toJson(values));
		try {
			JsonJavaFactory.instance.toJson(JsonArray.of(new Object()));
			fail();
		} catch(JsonException ex) {
			// no JSON form
		}
	}

	@Test
	public void streamsWithProgressMarkersReadBackThroughProgress() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		JsonWriterText w = JsonWriter.create(os, JsonWriter.OPTION_COMPACT|JsonWriter.OPTION_PARTIALPROGRESS|JsonWriter.OPTION_COMMENTS);
		w.outPartialProgress("start");
		w.startObject();
		w.outStringProperty("name", "\u00e9t\u00e9");
		w.outIntProperty("n", 3);
		w.startProperty("items");
		w.startArray();
		w.outPartialProgress(JsonObject.of("of", 3));
		for(int i=0; i<3; i++) {
			w.outArrayInt(i);
			w.outPartialProgress(i*50);
		}
		w.outArrayObject(JsonObject.of("when", new Date(0)));
		w.endArray();
		w.endProperty();
		w.commentLine("done");
		w.outBooleanProperty("ok", true);
		w.endObject();
		w.close();

		List<Object> progress = new ArrayList<>();
		JSONParserStream p = new JSONParserStream(JsonJavaFactory.instance);
		p.setProgress(progress::add);
		Object doc = p.parse(new InputStreamReader(new ByteArrayInputStream(os.toByteArray()), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("start", JsonObject.of("of", 3.0), 0.0, 50.0, 100.0), progress);
		assertEquals(JsonObject.of("name", "\u00e9t\u00e9", "n", 3.0, "ok", true,
				"items", JsonArray.of(0.0, 1.0, 2.0, JsonObject.of("when", "1970-01-01T00:00:00.000Z"))), doc);

		StringWriter sw = new StringWriter();
		JsonWriterText plain = JsonWriter.create(sw, false);
		plain.startArray();
		plain.outArrayString("a");
		plain.outPartialProgress(1);
		plain.commentLine("c");
		plain.endArray();
		plain.flush();
		assertEquals(JsonArray.of("a"), JsonJavaFactory.instance.fromJson(sw.toString()));
		assertEquals(-1, sw.toString().indexOf("/*"));
	}
}
