/*
 * Represents a JSON object as a String-keyed map whose values can be nested JsonObject and
 * JsonArray containers, parsed through JsonJavaFactory.instance and serialized through
 * JsonGenerator. The base class keeps entries in its own HashMap table, while the _Delegate
 * subclasses forward map operations to another map, which gives insertion-ordered, sorted or
 * case-insensitive variants and lets an existing map be wrapped without copying. Typed getters
 * cast the stored value, the getAs methods convert it through JsonUtil, and the typed put...Def
 * setters remove the property rather than store null, zero or false. JSONPath reads and writes are
 * passed to JsonPathFactory with the same factory.
 */
package com.pelmerio.commons.json;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implementation of a JSON Object.
 */
public class JsonObject extends HashMap<String,Object> implements JsonContainer {
	private final static long serialVersionUID = 1L;
	
	/**
	 * Forwards each overridden Map operation to delegate, so reads and writes see and change that
	 * map; the inherited HashMap table is left empty, so any Map operation callers rely on must be
	 * overridden here to reach the delegate.
	 */
	public static class _Delegate extends JsonObject {
		private Map<String,Object> delegate;
		
		protected _Delegate(Map<String,Object> delegate) {
			// Selects the Void constructor, which only sizes the inherited table at zero and runs
			// no init, because the entries live in delegate.
			super((Void)null);
			this.delegate = delegate;
		}
		@Override
		public void clear() {
			delegate.clear();
		}
		@Override
		public boolean containsKey(Object key) {
			return delegate.containsKey(key);
		}
		@Override
		public boolean containsValue(Object value) {
			return delegate.containsValue(value);
		}
		@Override
		public Set<java.util.Map.Entry<String, Object>> entrySet() {
			return delegate.entrySet();
		}
		@Override
		public boolean equals(Object object) {
			return delegate.equals(object);
		}
		@Override
		public Object get(Object key) {
			return delegate.get(key);
		}
		@Override
		public int hashCode() {
			return delegate.hashCode();
		}
		@Override
		public boolean isEmpty() {
			return delegate.isEmpty();
		}
		@Override
		public Set<String> keySet() {
			return delegate.keySet();
		}
		/**
		 * Writes straight to the delegate, without the CHECK_VALUETYPE test that JsonObject.put
		 * applies.
		 */
		@Override
		public Object put(String key, Object value) {
			return delegate.put(key,value);
		}
		@Override
		public void putAll(Map<? extends String, ? extends Object> map) {
			delegate.putAll(map);
		}
		@Override
		public Object remove(Object key) {
			return delegate.remove(key);
		}
		@Override
		public void remove(String property) {
			delegate.remove(property);
		}
		@Override
		public void removeAll() {
			delegate.clear();
		}
		@Override
		public int size() {
			return delegate.size();
		}
		@Override
		public Collection<Object> values() {
			return delegate.values();
		}
	}

	/**
	 * Backed by a LinkedHashMap, so iteration follows the order in which properties were first
	 * put.
	 */
	public static class LinkedMap extends _Delegate {
		public static JsonObject of(Object... values) {
			return new LinkedMap().init(values);
		}
		public LinkedMap() {
			super(new LinkedHashMap<String,Object>());
		}
	}
	/**
	 * Backed by a java.util.TreeMap, so keys iterate sorted, by natural String order or by the
	 * given comparator.
	 */
	public static class TreeMap extends _Delegate {
		public static JsonObject of(Object... values) {
			return new TreeMap().init(values);
		}
		public TreeMap() {
			super(new java.util.TreeMap<String,Object>());
		}
		public TreeMap(Comparator<? super String> comparator) {
			super(new java.util.TreeMap<String,Object>(comparator));
		}
	}
	/**
	 * Keys that differ only in case are one key under String.CASE_INSENSITIVE_ORDER: put("Name",1)
	 * then get("name") returns 1, and a later put("NAME",2) replaces the value but keeps the key
	 * spelling "Name".
	 */
	public static class CaseInsensitive extends TreeMap {
		public static JsonObject of(Object... values) {
			return new CaseInsensitive().init(values);
		}
		public CaseInsensitive() {
			super(String.CASE_INSENSITIVE_ORDER);
		}
	}

	/**
	 * Casts the parsed root, so a root that is not a JsonObject makes the cast throw
	 * ClassCastException.
	 */
	public static JsonObject fromJson(String json) throws JsonException {
		return (JsonObject)JsonJavaFactory.instance.fromJson(json);
	}
	public static JsonObject fromJson(Reader json) throws JsonException {
		return (JsonObject)JsonJavaFactory.instance.fromJson(json);
	}
	public static JsonObject fromJson(InputStream json) throws JsonException {
		return (JsonObject)JsonJavaFactory.instance.fromJson(json);
	}

	/**
	 * Wrap a Java Map as a JsonObject.
	 * <p>
	 * This will modify the underlying map.
	 * </p>
	 * 
	 * @param delegate the delegate to the underlying value
	 * @return a new JsonObject that wraps the underlying object
	 */
	public static JsonObject wrap(Map<String,Object> delegate) {
		// The result shares the map, so changes through either one show in the other.
		return new _Delegate(delegate) {
			private static final long serialVersionUID = 1L;
		};
	}
	
	/**
	 * Create a JsonObject from the underlying value if needed.
	 * 
	 * <p>
	 * If the value is a Java Map, it is wrapped in a delegating JsonObject.
	 * </p>
	 * 
	 * @param o the underlying value
	 * @return a JsonObject for the underlying object, or null if it is null
	 */
	@SuppressWarnings("unchecked")
	public static JsonObject asObject(Object o) {
		// Null gives null, a JsonObject is returned as is, any other Map is wrapped without
		// copying, and any other type throws IllegalArgumentException.
		if(o!=null) {
			if(o instanceof JsonObject) {
				return (JsonObject)o;
			}
			if(o instanceof Map<?,?>) {
				return new _Delegate((Map<String,Object>)o);
			}
			throw new IllegalArgumentException("Object cannot be wrapped as a JsonObject");
		}
		return null;
	}

	public static JsonObject of(Object... values) {
		return new JsonObject(values);
	}
	
	/**
	 * Used by _Delegate: the Void argument only picks this constructor, and super(0) makes an
	 * empty inherited table that the delegates leave unused.
	 */
	protected JsonObject(Void x){
		super(0);
	}
	
	/**
	 * Construct an empty JSON object.
	 */
	public JsonObject(){
	}
	
	/**
	 * Construct a JSON object using the provided properties.
	 * @param props The properties
	 */
	public JsonObject(Map<String,Object> props){
		// A null map gives an empty object; otherwise HashMap's copy constructor copies the
		// top-level entries, so later changes to props do not show here.
		super(props!=null?props:Collections.emptyMap());
	}
	
	/**
	 * Construct a JSON object using the provided name/value pairs
	 * @param properties The properties
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public JsonObject(Object... properties){
		init(properties);
	}
	
	/**
	 * Reads the arguments as alternating name and value, turning each name into a String with
	 * String.valueOf; init("a",1,"b",true) puts a=1 and b=true. An odd count makes properties[i+1]
	 * run past the end and throw ArrayIndexOutOfBoundsException, and a null array adds nothing.
	 */
	protected JsonObject init(Object... properties){
		if(properties!=null){
			for(int i=0; i<properties.length; i+=2){
				String name = String.valueOf(properties[i]);
				Object value = properties[i+1];
				put(name, value);
			}
		}
		return this;
	}

	@Override
	public Object put(String key, Object value) {
		// When CHECK_VALUETYPE is set, a value that JsonUtil.isValidValue rejects throws before
		// anything is stored.
		if(JsonJavaFactory.CHECK_VALUETYPE && !JsonUtil.isValidValue(value)) {
			throw new IllegalArgumentException(StringUtil.format("{0}, class {1} is not a valid JSON value for property {2}", value, value.getClass().getName(), key));
		}
		return super.put(key, value);
	}
	
	@Override
	public JsonObject makeCopy() {
		// Always builds a plain HashMap-backed JsonObject, so a copy of a LinkedMap, TreeMap or
		// CaseInsensitive loses its ordering or case handling.
		JsonObject o = new JsonObject();
		o.copyFrom(this);
		return o;
	}
	
	public JsonObject copyFrom(JsonObject from) {
		// Clears first, so copying an object into itself leaves it empty; nested JsonObject and
		// JsonArray values are copied in depth, and every other value is shared.
		clear();
		for(Entry<String,Object> e: from.entrySet()) {
			Object v = e.getValue();
			// Copy containers
			if(v instanceof JsonObject) {
				v = ((JsonObject)v).makeCopy();
			} else if(v instanceof JsonArray) {
				v = ((JsonArray)v).makeCopy();
			}
			put(e.getKey(), v);
		}
		return this;
	}

	@Override
	public String toString(){
		// An empty object prints in compact form, and any other object prints in the non-compact
		// form.
		boolean compact = shouldCompactString(this);
		return toString(compact);
	}
	
	public String toString(boolean compact){
		try{
			return toJson(compact);
		}catch(Exception ex){
			// Serialization failures are logged and turned into an empty string, so toString does
			// not throw from toJson.
			Platform.log(ex);
			return "";
		}
	}
	
	private static boolean shouldCompactString(@SuppressWarnings("rawtypes") Map map) {
		if(map.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public String toJson() throws IOException, JsonException {
		return toJson(true);
	}
	
	@Override
	public String toJson(boolean compact) throws IOException, JsonException {
		return JsonGenerator.toJson(JsonJavaFactory.instance, this, compact);
	}
	
	/**
	 * A property that is missing or holds null gives def.
	 */
	public Object get(String property, Object def) {
		Object o = get(property);
		if(o!=null) {
			return o;
		}
		return def;
	}
	public String getString(String property){
		return getString(property,null);
	}
	public String getString(String property, String def){
		Object o = get(property);
		if(o!=null) {
			// The value must be a CharSequence; any other type throws ClassCastException instead
			// of being converted, unlike getAsString.
			return ((CharSequence)o).toString();
		}
		return def;
	}
	public CharSequence getCharSequence(String property){
		return getString(property,null);
	}
	public CharSequence getCharSequence(String property, CharSequence def){
		Object o = get(property);
		if(o!=null) {
			return (CharSequence)o;
		}
		return def;
	}
	public int getInt(String property){
		return getInt(property,0);
	}
	public int getInt(String property, int def){
		Object o = get(property);
		if(o!=null) {
			// intValue narrows the Number, so 3.9 gives 3 and a Long above Integer.MAX_VALUE keeps
			// only its low 32 bits.
			return ((Number)o).intValue();
		}
		return def;
	}
	public long getLong(String property){
		return getLong(property,0);
	}
	public long getLong(String property, long def){
		Object o = get(property);
		if(o!=null) {
			return ((Number)o).longValue();
		}
		return def;
	}
	public double getDouble(String property){
		return getDouble(property,0);
	}
	public double getDouble(String property, double def){
		Object o = get(property);
		if(o!=null) {
			return ((Number)o).doubleValue();
		}
		return def;
	}
	public boolean getBoolean(String property){
		return getBoolean(property,false);
	}
	public boolean getBoolean(String property, boolean def){
		Object o = get(property);
		if(o!=null) {
			// Only a Boolean is accepted; a string such as "true" throws ClassCastException.
			return (Boolean)o;
		}
		return def;
	}
	public JsonContainer getContainer(String property){
		return (JsonContainer)get(property);
	}
	public JsonObject getObject(String property){
		return (JsonObject)get(property);
	}
	/**
	 * Stores a new empty JsonObject when the property is missing or null, so later changes to the
	 * result show in this object; an existing value of another type throws ClassCastException.
	 */
	public JsonObject getOrCreateObject(String property){
		Object o = get(property);
		if(o==null) {
			o = new JsonObject();
			put(property,o);
		}
		return (JsonObject)o;
	}
	public JsonArray getArray(String property){
		return (JsonArray)get(property);
	}
	public JsonArray getOrCreateArray(String property){
		Object o = get(property);
		if(o==null) {
			o = new JsonArray();
			put(property,o);
		}
		return (JsonArray)o;
	}
	public void remove(String property){
		super.remove(property);
	}
	public void removeAll(){
		super.clear();
	}
	
	/**
	 * Picks a setter by runtime type: an Integer or Long of 0, or another Number equal to 0.0,
	 * removes the property, and other Number types are stored as double. A Boolean goes through
	 * putBoolean and is stored even when false, other values go to put, and null removes the
	 * property: putDef("n",0) removes n, while putDef("f",false) stores false.
	 */
	public JsonObject putDef(String property, Object value) {
		if(value!=null) {
			if(value instanceof Number) {
				if(value instanceof Integer) {
					putIntDef(property, (Integer)value);
				} else if(value instanceof Long) {
					putLongDef(property, (Long)value);
				} else {
					putDoubleDef(property, ((Number)value).doubleValue());
				}
			} else if(value instanceof Boolean) {
				putBoolean(property, (Boolean)value);
			} else {
				put(property, value);
			}
		} else {
			remove(property);
		}
		return this;
	}

	public JsonObject putString(String property, String value){
		put(property,value);
		return this;
	}
	public JsonObject putCharSequence(String property, CharSequence value){
		put(property,value);
		return this;
	}
	public JsonObject putStringDef(String property, String value){
		if(value!=null) {
			put(property,value);
		} else {
			remove(property);
		}
		return this;
	}
	public JsonObject putCharSequenceDef(String property, CharSequence value){
		if(value!=null) {
			put(property,value);
		} else {
			remove(property);
		}
		return this;
	}
	
	public JsonObject putInt(String property, int value){
		put(property,value);
		return this;
	}
	public JsonObject putIntDef(String property, int value){
		if(value!=0) {
			put(property,value);
		} else {
			remove(property);
		}
		return this;
	}
	
	public JsonObject putLong(String property, long value){
		put(property,value);
		return this;
	}
	public JsonObject putLongDef(String property, long value){
		if(value!=0) {
			put(property,value);
		} else {
			remove(property);
		}
		return this;
	}
	
	public JsonObject putDouble(String property, double value){
		put(property,value);
		return this;
	}
	public JsonObject putDoubleDef(String property, double value){
		// Negative zero compares equal to 0 and removes the property, while NaN compares unequal
		// and is stored.
		if(value!=0) {
			put(property,value);
		} else {
			remove(property);
		}
		return this;
	}
	
	public JsonObject putBoolean(String property, boolean value){
		put(property,value);
		return this;
	}
	public JsonObject putBooleanDef(String property, boolean value){
		if(value) {
			put(property,value);
		} else {
			remove(property);
		}
		return this;
	}

	public JsonObject putObject(String property, JsonObject value){
		put(property,value);
		return this;
	}
	public JsonObject putObjectDef(String property, JsonObject value){
		if(value!=null) {
			put(property,value);
		} else {
			remove(property);
		}
		return this;
	}

	/**
	 * A JsonObject is stored as is, any other map is copied into a new JsonObject at the top level
	 * only, and null removes the property.
	 */
	public JsonObject putMap(String property, Map<String,Object> value){
		if(value instanceof JsonObject) {
			put(property, value);
		} else if(value!=null) {
			put(property, new JsonObject(value));
		} else {
			remove(property);
		}
		return this;
	}

	public JsonObject putArray(String property, JsonArray value){
		put(property,value);
		return this;
	}
	/**
	 * A JsonArray is stored as is, any other list is passed to the JsonArray constructor, and null
	 * removes the property.
	 */
	public JsonObject putList(String property, List<Object> value){
		if(value instanceof JsonArray) {
			put(property, value);
		} else if(value!=null) {
			put(property, new JsonArray(value));
		} else {
			remove(property);
		}
		return this;
	}
	
	/**
	 * Unlike the typed getters, the getAs methods pass the raw value to JsonUtil for conversion
	 * instead of casting it.
	 */
	public String getAsString(String property){
		return JsonUtil.asString(get(property));
	}
	public double getAsDouble(String property){
		return JsonUtil.asNumber(get(property));
	}
	public int getAsInt(String property){
		return JsonUtil.asInt(get(property));
	}
	public long getAsLong(String property){
		return JsonUtil.asLong(get(property));
	}
	public boolean getAsBoolean(String property){
		return JsonUtil.asBoolean(get(property));
	}

	@SuppressWarnings("unchecked")
	public JsonObject getAsObject(String property){
		Object v = get(property);
		if(v instanceof JsonObject) {
			return (JsonObject)v;
		}
		if(v instanceof Map<?,?>) {
			// A plain Map is wrapped, not copied, so writes through the result change the map held
			// here; a value of any other type gives null.
			return new _Delegate((Map<String,Object>)v);
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	public Map<String,Object> getAsMap(String property){
		Object v = get(property);
		if(v instanceof Map<?,?>) {
			return (Map<String,Object>)v;
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	public JsonArray getAsArray(String property){
		Object v = get(property);
		if(v instanceof JsonArray) {
			return (JsonArray)v;
		}
		if(v instanceof List<?>) {
			// A plain List is wrapped in JsonArray._Delegate; a value of any other type gives
			// null.
			return new JsonArray._Delegate((List<Object>)v);
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	public List<Object> getAsList(String property){
		Object v = get(property);
		if(v instanceof List<?>) {
			return (List<Object>)v;
		}
		return null;
	}
	
	/**
	 * A stored Date is returned as is; any other non-null value must be a String and is parsed by
	 * JsonUtil.stringToDate, which is declared to throw ParseException.
	 */
	public Date getJavaDate(String property) throws ParseException {
		Object o = get(property);
		if(o instanceof Date) {
			return (Date)o;
		}
		if(o!=null) {
			return JsonUtil.stringToDate((String)o);
		}
		return null;
	}

	public JsonObject putJavaDate(String property, Date value, TimeZone tz){
		// Stores the date as a string formatted for tz; a null date leaves any existing value in
		// place instead of removing it.
		if(value!=null) {
			put(property,JsonUtil.dateToString(value, tz));
		}
		return this;
	}
	
	// ====================================================
	// JSON Path support
	// ====================================================

	/**
	 * Evaluate a JSONPath path on that container and return the result.
	 * 
	 * @param jsonPath the jsonPath to evaluate
	 * @return return the result of the query
	 * @throws JsonException
	 */
	@Override
	public <T> T read(String jsonPath) throws JsonException {
		// Each JSONPath method fetches the path through JsonPathFactory.get and evaluates it
		// against this object with JsonJavaFactory.instance.
		return JsonPathFactory.get(jsonPath).read(JsonJavaFactory.instance, this);
	}
	
	/**
	 * Evaluate a JSONPath path on that container and return the resulting value.
	 * 
	 * @param jsonPath the jsonPath to evaluate
	 * @return return the result of the query
	 * @throws JsonException
	 */
	@Override
	public <T> T readValue(String jsonPath) throws JsonException {
		return JsonPathFactory.get(jsonPath).readValue(JsonJavaFactory.instance, this);
	}

	/**
	 * Evaluate a JSONPath path on that container and return a list of JSON objects
	 * that match.
	 * 
	 * @param jsonPath the jsonPath to evaluate
	 * @return return the result of the query
	 * @throws JsonException
	 */
	@Override
	public List<?> readAsList(String jsonPath) throws JsonException {
		return JsonPathFactory.get(jsonPath).readAsList(JsonJavaFactory.instance, this);
	}

	/**
	 * Write a value at a JSONPath location.
	 * 
	 * @param jsonPath the json path
	 * @param value the value to write
	 */
	@Override
	public void write(String jsonPath, Object value) throws JsonException {
		JsonPathFactory.get(jsonPath).write(JsonJavaFactory.instance, this, value);
	}


}
