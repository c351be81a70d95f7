/*
 * Round-trips annotated POJOs, plain maps and lists through the JSON serializers and deserializer.
 * `Person` carries one `@Serialize` field per supported kind: primitives, Date, enum, collections,
 * a nested POJO and the date/time range types. A store-scoped field shows that `SerializeScope`
 * decides which fields are written and read. Results are compared as parsed objects, where numbers
 * come back as Double, and the tests cover conversion of whole numbers to Long elements, null
 * elements inside collections, and writer I/O failure.
 */
package com.pelmerio.commons.json.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.model.PojoJsonIntrospector;
import com.pelmerio.commons.serialize.annotations.Serialize;
import com.pelmerio.commons.serialize.annotations.SerializeObject;
import com.pelmerio.commons.serialize.annotations.SerializeScope;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class PojoBindingTest {

	/**
	 * Enum values are written by name, for example "GREEN".
	 */
	public enum Color { RED, GREEN }

	/**
	 * The type name is written under the POJOTYPE key, which appears as "pojoObjectType" in the
	 * output.
	 */
	@SerializeObject(pojoObjectType = "address")
	public static class Address {
		@Serialize private String city;
		public Address() {}
		Address(String city) { this.city = city; }
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
	}

	/**
	 * The tests show keys still carry the "m_" prefix (for example "m_age"), unless a field sets
	 * its own name. `unid` comes from PojoBaseImpl and is written as "unid".
	 */
	@SerializeObject(pojoObjectType = "person", javaFieldPrefix = "m_")
	public static class Person extends PojoBaseImpl {
		/**
		 * Written and read under "fullName" instead of the field name.
		 */
		@Serialize(name = "fullName") private String m_name;
		@Serialize private int m_age;
		@Serialize private boolean m_active;
		@Serialize private double m_score;
		@Serialize private Date m_born;
		@Serialize private Color m_color;
		@Serialize private List<Integer> m_counts;
		@Serialize private Map<String,Object> m_props;
		@Serialize private Set<Integer> m_labels;
		/**
		 * The Long collections are left unset by `person()` and are only filled by
		 * `longElementsAreReadAsLongs`.
		 */
		@Serialize private Set<Long> m_ids;
		@Serialize private List<Long> m_idList;
		@Serialize private Address m_address;
		@Serialize private List<Address> m_history;
		@Serialize private DateOnly m_day;
		@Serialize private TimeOnly m_time;
		@Serialize private DateRange m_period;
		@Serialize private DateOnlyRange m_days;
		@Serialize private TimeOnlyRange m_hours;
		/**
		 * Store-only: left out of WEB output but read when deserializing with STORE or BOTH.
		 */
		@Serialize(scope = SerializeScope.STORE) private String m_secret;

		public String getName() { return m_name; }
		public void setName(String v) { m_name = v; }
		public int getAge() { return m_age; }
		public void setAge(int v) { m_age = v; }
		public boolean isActive() { return m_active; }
		public void setActive(boolean v) { m_active = v; }
		public double getScore() { return m_score; }
		public void setScore(double v) { m_score = v; }
		public Date getBorn() { return m_born; }
		public void setBorn(Date v) { m_born = v; }
		public Color getColor() { return m_color; }
		public void setColor(Color v) { m_color = v; }
		public List<Integer> getCounts() { return m_counts; }
		public void setCounts(List<Integer> v) { m_counts = v; }
		public Map<String,Object> getProps() { return m_props; }
		public void setProps(Map<String,Object> v) { m_props = v; }
		public Set<Integer> getLabels() { return m_labels; }
		public void setLabels(Set<Integer> v) { m_labels = v; }
		public Set<Long> getIds() { return m_ids; }
		public void setIds(Set<Long> v) { m_ids = v; }
		public List<Long> getIdList() { return m_idList; }
		public void setIdList(List<Long> v) { m_idList = v; }
		public Address getAddress() { return m_address; }
		public void setAddress(Address v) { m_address = v; }
		public List<Address> getHistory() { return m_history; }
		public void setHistory(List<Address> v) { m_history = v; }
		public DateOnly getDay() { return m_day; }
		public void setDay(DateOnly v) { m_day = v; }
		public TimeOnly getTime() { return m_time; }
		public void setTime(TimeOnly v) { m_time = v; }
		public DateRange getPeriod() { return m_period; }
		public void setPeriod(DateRange v) { m_period = v; }
		public DateOnlyRange getDays() { return m_days; }
		public void setDays(DateOnlyRange v) { m_days = v; }
		public TimeOnlyRange getHours() { return m_hours; }
		public void setHours(TimeOnlyRange v) { m_hours = v; }
		public String getSecret() { return m_secret; }
		public void setSecret(String v) { m_secret = v; }
	}

	/**
	 * 1234567890123 ms, written as "2009-02-13T23:31:30.123Z".
	 */
	private static final Date BORN = new Date(1234567890123L);

	/**
	 * Returns a new, fully populated instance on each call, so a test can compare a read-back
	 * object with a separate fresh one.
	 */
	private static Person person() {
		Person p = new Person();
		p.setUnid("u1");
		p.setName("Ann");
		p.setAge(41);
		p.setActive(true);
		p.setScore(2.5);
		p.setBorn(BORN);
		p.setColor(Color.GREEN);
		p.setCounts(Arrays.asList(3, 4));
		p.setProps(Collections.singletonMap("k", "v"));
		p.setLabels(new HashSet<>(Arrays.asList(100, 5)));
		p.setAddress(new Address("Rome"));
		p.setHistory(Arrays.asList(new Address("Oslo"), new Address("Lima")));
		// A leap day, written as "2024-02-29".
		p.setDay(new DateOnly(2024, 2, 29));
		p.setTime(new TimeOnly(13, 5, 7, 250));
		// A range with no end; the bare-map test shows a missing start written as a leading "/".
		p.setPeriod(new DateRange(BORN, null));
		p.setDays(new DateOnlyRange(new DateOnly(2024, 1, 1), new DateOnly(2024, 1, 31)));
		p.setHours(new TimeOnlyRange(new TimeOnly(8, 0, 0, 0), new TimeOnly(17, 30, 0, 0)));
		p.setSecret("s");
		return p;
	}

	@Test
	public void pojoToJsonAndBack() throws Exception {
		PojoJsonIntrospector introspector = new PojoJsonIntrospector();
		// Builds a JsonObject in memory with both scopes, so the store-only secret is included.
		JsonObject json = new JsonObjectPojoSerializer(introspector).process2JSON(person(), SerializeScope.BOTH);
		assertEquals("person", json.get(SerializationConstants.POJOTYPE));
		assertEquals("u1", json.get("unid"));
		assertEquals("Ann", json.get("fullName"));
		// Numbers in the built object are Double, so the int 41 appears as 41.0.
		assertEquals(41.0, json.get("m_age"));
		assertEquals("2009-02-13T23:31:30.123Z", json.get("m_born"));
		assertEquals("GREEN", json.get("m_color"));
		assertEquals(JsonArray.of(3.0, 4.0), json.get("m_counts"));
		assertEquals(JsonObject.of("k", "v"), json.get("m_props"));
		assertEquals(JsonObject.of(SerializationConstants.POJOTYPE, "address", "city", "Rome"), json.get("m_address"));
		assertEquals("2024-02-29", json.get("m_day"));
		// A date-only range is written as "start/end".
		assertEquals("2024-01-01/2024-01-31", json.get("m_days"));

		Person back = new Person();
		// Fills the existing instance rather than creating one.
		new JsonPojoDeserializer(introspector).processJson2Object(json, back, SerializeScope.BOTH);
		Person p = person();
		// Comparing one list against another reports every mismatched value in a single failure
		// message.
		assertEquals(Arrays.asList("u1", "Ann", 41, true, 2.5, BORN, Color.GREEN, p.getCounts(), p.getProps(), p.getLabels(),
				"Rome", "Lima", p.getDay(), p.getTime(), p.getPeriod(), p.getDays(), p.getHours(), "s"),
				Arrays.asList(back.getUnid(), back.getName(), back.getAge(), back.isActive(), back.getScore(), back.getBorn(), back.getColor(),
				back.getCounts(), back.getProps(), back.getLabels(), back.getAddress().getCity(), back.getHistory().get(1).getCity(),
				back.getDay(), back.getTime(), back.getPeriod(), back.getDays(), back.getHours(), back.getSecret()));
	}

	@Test
	public void scopesDecideTheFields() throws Exception {
		PojoJsonIntrospector introspector = new PojoJsonIntrospector();
		StringWriter w = new StringWriter();
		// Streams to a writer in WEB scope; `unid` is still written but the store-only secret is
		// not.
		new JsonPojoSerializer(introspector).process2JSON(JsonWriter.create(w, false), person(), SerializeScope.WEB);
		JsonObject web = JsonObject.fromJson(w.toString());
		assertEquals("u1", web.get("unid"));
		assertFalse(web.containsKey("m_secret"));

		Person store = new Person();
		// STORE scope reads the secret, and "fullName" maps back onto the name field.
		new JsonPojoDeserializer(introspector).processJson2Object(JsonObject.of("unid", "u9", "m_secret", "t", "fullName", "Bo"), store, SerializeScope.STORE);
		assertEquals(Arrays.asList("u9", "t", "Bo"), Arrays.asList(store.getUnid(), store.getSecret(), store.getName()));

		// The map form includes the store-only field, writes the enum by name and turns nested
		// POJOs into maps.
		Map<String,Object> map = new JsonPojoSerializer(introspector).buildMapFromBusinessObject(person());
		assertEquals("u1", map.get("unid"));
		assertEquals("s", map.get("m_secret"));
		assertEquals("GREEN", map.get("m_color"));
		assertEquals("Lima", ((Map<?,?>)((List<?>)map.get("m_history")).get(1)).get("city"));
	}

	@Test
	public void bareMapsAndListsOfValues() throws Exception {
		PojoJsonIntrospector introspector = new PojoJsonIntrospector();
		Map<String,Object> map = new LinkedHashMap<>();
		map.put("list", Arrays.asList("a", 1));
		map.put("set", Collections.singleton("s"));
		map.put("when", BORN);
		map.put("day", new DateOnly(2024, 2, 29));
		map.put("time", new TimeOnly(1, 2, 3, 4));
		map.put("period", new DateRange(null, BORN));
		map.put("nested", Collections.singletonMap("n", true));
		map.put("addr", new Address("Rome"));
		map.put("none", null);
		map.put("last", 2.5);
		StringWriter w = new StringWriter();
		// The null entry "none" is expected to be left out. The set becomes an array, dates become
		// ISO text and the nested Address gets its type key. The check parses both sides, so key
		// order and spacing do not matter.
		new JsonPojoSerializer(introspector).process2JSON(JsonWriter.create(w, false), map, SerializeScope.BOTH);
		assertEquals(JsonJavaFactory.instance.fromJson("{\"list\":[\"a\",1],\"set\":[\"s\"],\"when\":\"2009-02-13T23:31:30.123Z\",\"day\":\"2024-02-29\","
				+ "\"time\":\"01:02:03.004\",\"period\":\"/2009-02-13T23:31:30.123Z\",\"nested\":{\"n\":true},"
				+ "\"addr\":{\"pojoObjectType\":\"address\",\"city\":\"Rome\"},\"last\":2.5}"), JsonJavaFactory.instance.fromJson(w.toString()));
		w = new StringWriter();
		new JsonPojoSerializer(introspector).process2JSON(JsonWriter.create(w, true), Arrays.asList(new Address("A"), new Address("B")), SerializeScope.BOTH);
		assertEquals(JsonJavaFactory.instance.fromJson("[{\"pojoObjectType\":\"address\",\"city\":\"A\"},{\"pojoObjectType\":\"address\",\"city\":\"B\"}]"),
				JsonJavaFactory.instance.fromJson(w.toString()));
	}

	@Test
	public void longElementsAreReadAsLongs() throws Exception {
		Person back = new Person();
		// Whole numbers parsed from JSON become Long elements, following the declared element type
		// of each field.
		new JsonPojoDeserializer(new PojoJsonIntrospector()).processJson2Object(JsonObject.fromJson("{\"m_ids\":[3,4],\"m_idList\":[3,4]}"), back, SerializeScope.BOTH);
		assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(3L, 4L)), Arrays.asList(3L, 4L)), Arrays.asList(back.getIds(), back.getIdList()));
	}

	@Test
	public void nullElementsAreWrittenAsNull() throws Exception {
		PojoJsonIntrospector introspector = new PojoJsonIntrospector();
		Person p = person();
		// After the round trip, index 1 holds Lima, so the null between Oslo and Lima takes no
		// slot in the rebuilt list. The label set, null included, comes back equal.
		p.setHistory(Arrays.asList(new Address("Oslo"), null, new Address("Lima")));
		p.setLabels(new HashSet<>(Arrays.asList(5, null)));
		StringWriter w = new StringWriter();
		new JsonPojoSerializer(introspector).process2JSON(JsonWriter.create(w, true), p, SerializeScope.BOTH);
		Person back = new Person();
		new JsonPojoDeserializer(introspector).processJson2Object(JsonObject.fromJson(w.toString()), back, SerializeScope.BOTH);
		assertEquals(Arrays.asList("Lima", p.getLabels()), Arrays.asList(back.getHistory().get(1).getCity(), back.getLabels()));

		Map<String,Object> map = new LinkedHashMap<>();
		map.put("list", Arrays.asList("a", null));
		map.put("set", Collections.singleton(null));
		map.put("nested", Collections.singletonMap("n", Arrays.asList(null, 1)));
		w = new StringWriter();
		// Inside bare maps and lists, null elements are written as JSON null. The 1 reads back as
		// 1.0.
		new JsonPojoSerializer(introspector).process2JSON(JsonWriter.create(w, true), map, SerializeScope.BOTH);
		assertEquals(JsonObject.of("list", JsonArray.of("a", null), "set", JsonArray.of((Object)null), "nested", JsonObject.of("n", JsonArray.of(null, 1.0))),
				JsonObject.fromJson(w.toString()));
		w = new StringWriter();
		new JsonPojoSerializer(introspector).process2JSON(JsonWriter.create(w, true), Arrays.asList(null, "b"), SerializeScope.BOTH);
		// The exact text compare shows this writer adds no whitespace.
		assertEquals("[null,\"b\"]", w.toString());
	}

	@Test(expected = JsonException.class)
	public void writerFailureIsThrown() throws Exception {
		// Every write throws, simulating a full disk.
		Writer full = new Writer() {
			@Override public void write(char[] b, int off, int len) throws IOException { throw new IOException("disk full"); }
			@Override public void flush() {}
			@Override public void close() {}
		};
		// The IOException from the writer is expected to surface as a JsonException.
		new JsonPojoSerializer(new PojoJsonIntrospector()).process2JSON(JsonWriter.create(full, true), new Address("Rome"), SerializeScope.BOTH);
	}
}
