/*
 * Round-trips values through JsonBinarySerializer and JsonBinaryDeserializer, reading them back in
 * the order they were written into one stream. Progress records reach a callback during reading
 * instead of readJson. Raw byte streams can sit between JSON values, and the deserializer
 * constructor reads and checks a header carrying a version.
 */
package com.pelmerio.commons.json.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.io.FastBufferedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class JsonBinaryTest {

	@Test
	public void roundTripsEveryValueKindIncludingDates() throws Exception {
		Date when = new Date(1234567890123L);
		StringBuilder longText = new StringBuilder();
		// Three hundred repeats of two non-ASCII characters and a counter make a long multi-byte
		// string.
		for(int i=0; i<300; i++) {
			longText.append("\u00e9\u20ac").append(i);
		}
		JsonObject doc = JsonObject.of("s", "text", "empty", "", "zero", 0, "one", 1, "minus", -1, "big", 123456789012.75,
				"neg", -42, "yes", true, "no", false, "nothing", null, "long", longText.toString(), "when", when,
				"list", JsonArray.of(1, "x", JsonObject.of("s", "again", "when", when), new JsonArray()), "obj", new JsonObject());

		JsonBinarySerializer ser = new JsonBinarySerializer();
		ser.writeJson(doc);
		ser.writeJson(new Object[] {"s", when});
		JsonBinaryDeserializer des = new JsonBinaryDeserializer(JsonJavaFactory.instance, FastBufferedInputStream.get(new ByteArrayInputStream(ser.getBytes())));
		JsonObject back = (JsonObject)des.readJson();

		// The expected value is the document's own JSON text parsed again, so a date must come
		// back as its text form. asDate then recovers the exact milliseconds.
		assertEquals(JsonJavaFactory.instance.fromJson(doc.toJson()), back);
		assertEquals(when, JsonUtil.asDate(back.get("when")));
		// The second value, written as an Object array, reads back as a list with the Date turned
		// into its ISO text.
		assertEquals(Arrays.asList("s", "2009-02-13T23:31:30.123Z"), des.readJson());
	}

	@Test
	public void progressVersionsAndRawStreams() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Version 300 is written into the header, and getVersion must report it right after
		// construction.
		JsonBinarySerializer ser = new JsonBinarySerializer(JsonJavaFactory.instance, os, 300, true);
		ser.writePartialProgress(JsonObject.of("done", 50));
		ser.writeJson(JsonArray.of("a"));
		byte[] raw = new byte[20000];
		for(int i=0; i<raw.length; i++) {
			raw[i] = (byte)i;
		}
		ser.writeInputStream(new ByteArrayInputStream(raw));
		ser.writeJson("end");
		byte[] bytes = os.toByteArray();

		List<Object> progress = new ArrayList<>();
		JsonBinaryDeserializer des = new JsonBinaryDeserializer(JsonJavaFactory.instance, new ByteArrayInputStream(bytes), progress::add, 300);
		assertEquals(300, des.getVersion());
		assertEquals(JsonArray.of("a"), des.readJson());
		// The progress record was written first but reaches the callback, not readJson; 50 comes
		// back as 50.0.
		assertEquals(Arrays.asList(JsonObject.of("done", 50.0)), progress);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Raw bytes must be read at the point they were written, between the array and "end".
		des.readInputStream(copy);
		assertArrayEquals(raw, copy.toByteArray());
		assertEquals("end", des.readJson());

		// A required minimum of 301 exceeds the stored 300, so construction fails with a message
		// naming the version. This check must run before the header bytes are altered below.
		assertRejected(bytes, 301);
		bytes[0] = 0x1f;
		bytes[1] = (byte)0x8b;
		// With the first two bytes overwritten, the constructor must fail with a message
		// mentioning GZIP.
		assertRejected(bytes, 0);
	}

	private static void assertRejected(byte[] bytes, int minVersion) throws Exception {
		try {
			new JsonBinaryDeserializer(JsonJavaFactory.instance, FastBufferedInputStream.get(new ByteArrayInputStream(bytes)), null, minVersion);
			fail();
		} catch(IOException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(minVersion>0 ? "version" : "GZIP"));
		}
	}
}
