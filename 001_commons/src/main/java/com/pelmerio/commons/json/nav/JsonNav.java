/*
 * Wraps JSON data held as Java Maps, Lists and plain values in a view with three shapes: no
 * result, one value, or several values. The create factories choose the shape from the size, so an
 * empty list always becomes the shared Empty instance and a one-item list becomes a single value.
 * Navigation calls (get, path, select, slice, flatten) each return a new JsonNav, so calls chain,
 * and on an empty view they return an empty view instead of failing. Typed readers return a value
 * only when there is exactly one item of the matching Java type, and otherwise return a default.
 * Cond subclasses compare a value read through a JsonPath with a constant and can be joined with
 * And/Or to filter items in select.
 */
package com.pelmerio.commons.json.nav;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Navigable JSON result.
 * <p>
 * A navigable result is a synthetic view of a collection of JSON data, usually returned by JSONPath
 * selector expressions.
 * <p>
 * The navigable view lets you access nested data in a JSON tree (JSON objects as Map and JSON arrays as Lists).
 * <p>
 */
public abstract class JsonNav {
	
	/**
	 * Singleton instance of an empty result.
	 */
	private static final Empty EMPTY = new Empty();
	
	/**
	 * Create an empty navigable data.
	 * @return an empty navigable data
	 */
	public static JsonNav create() {
		// Empty keeps no fields, so one instance serves every caller.
		return EMPTY;  
	}
	
	/**
	 * Create a navigable data from a single value.
	 * @param value the single value
	 * @return a navigable data
	 */
	public static JsonNav create(Object value) {
		// The value is wrapped as given, null included; a List passed here stays one item, whereas
		// a List typed as List at the call site picks the create(List) overload and is split into
		// items.
		return new SingleValue(value);  
	}
	
	/**
	 * Create a navigable data from a list of values.
	 * @param list the list of values
	 * @return a navigable data
	 */
	public static JsonNav create(List<?> list) {
		// Example: [] gives EMPTY, ["a"] gives a single value "a", ["a","b"] gives a ListValue
		// that keeps this same list object rather than a copy.
		switch(list.size()) {
		case 0:
			return EMPTY;
		case 1:
			return new SingleValue(list.get(0));
		default:
			return new ListValue(list);
		}  
	}
		
	/**
	 * Protected constructor for the JsonNav implementations.
	 */
	protected JsonNav() {
	}
	
	//
	// General
	//
	
	@Override
	public String toString() {
		// Logs the JsonException and returns its message, so toString never throws.
		try {
			return toJson(false);
		} catch(JsonException ex) {
			Platform.log(ex);
			return ex.getMessage();
		}
	}
	
	/**
	 * Return the JSON representation of the navigated data.
	 * <p>The results are rendered either as a single value, if the
	 * navigation returned a single result, or as a list if it contains several items.</p>
	 * @param compact whether the JSON output should be compact.
	 * @return a JSON string
	 */
	public String toJson(boolean compact) throws JsonException {
		// Example: an empty view renders as "null", a single 5 renders as 5, and the items 1 and 2
		// render as a JSON array.
		List<?> items = items();
		if(items.size()==0) {
			return "null";
		} else if(items.size()==1) {
			return JsonJavaFactory.instance.toJson(items.get(0),compact);
		}
		return JsonJavaFactory.instance.toJson(items,compact);
	}
	
	
	//
	// Navigation
	//
	public abstract JsonNav get(String key) throws JsonException;
	/**
	 * Applies each key to the previous result in order, so get("a","b") equals get("a").get("b");
	 * with no keys this view is returned unchanged.
	 */
	public JsonNav get(String ... keys) throws JsonException {
		JsonNav nav = this;
		for(int i=0; i<keys.length; i++) {
			nav = nav.get(keys[i]);
		}
		return nav;
	}
	public abstract JsonNav get(int index) throws JsonException;
	
	public abstract JsonNav path(JsonPath path) throws JsonException;
	
	/**
	 * When isNotEmpty rejects the string, EMPTY is returned without compiling anything; otherwise
	 * the compiled path goes to the abstract overload.
	 */
	public final JsonNav path(String path) throws JsonException {
		if(StringUtil.isNotEmpty(path)) {
			return path(JsonPathFactory.get(path));
		}
		return EMPTY;
	}
	
	//
	// List
	//
	public boolean isEmpty() {
		return size()==0;
	}
	public abstract int size();
	public abstract Object item(int index);
	public abstract List<?> items();
	
	//
	// Value
	//
	public abstract boolean isSingleValue();
	public abstract int getType();
	public abstract Object value();
	
	/**
	 * ListValue reports -1 as its type, so every is... check is false for a multi-item view; Empty
	 * reports the null type, so isNull is true when nothing was found.
	 */
	public final boolean isNull() {
		return getType() == 4; // null type
	}
	public final boolean isString() {
		return getType() == 0; // string type
	}
	public final boolean isNumber() {
		return getType() == 1; // number type
	}
	public final boolean isBoolean() {
		return getType() == 2; // boolean type
	}
	public final boolean isObject() {
		return getType() == 5; // object type
	}
	public final boolean isArray() {
		return getType() == 6; // array type
	}
	
	public final String stringValue() throws JsonException {
		return stringValue(null);
	}
	/**
	 * No conversion is done: two string items, or a single Integer 5, both return def.
	 */
	public final String stringValue(String def) throws JsonException {
		if(size()==1) {
			Object v = value();
			if(v instanceof String) {
				return (String)v;
			}
		}
		return def;
	}
	
	/**
	 * A missing key or a non-object value makes get return EMPTY, so the getters return their
	 * default.
	 */
	public final String getString(String prop) throws JsonException {
		return get(prop).stringValue();
	}
	public final String getString(String prop, String def) throws JsonException {
		return get(prop).stringValue(def);
	}

	public final int intValue() throws JsonException {
		return intValue(0);
	}
	/**
	 * Number.intValue narrows: a single 3.9 gives 3 and a Long outside int range wraps; the string
	 * "5" is not parsed and returns def.
	 */
	public final int intValue(int def) throws JsonException {
		if(size()==1) {
			Object v = value();
			if(v instanceof Number) {
				return ((Number)v).intValue();
			}
		}
		return def;
	}
	
	public final int getInt(String prop) throws JsonException {
		return get(prop).intValue();
	}
	public final int getInt(String prop, int def) throws JsonException {
		return get(prop).intValue(def);
	}

	public final long longValue() throws JsonException {
		return longValue(0);
	}
	/**
	 * Same rule as intValue: exactly one item, which must be a Number, otherwise def.
	 */
	public final long longValue(long def) throws JsonException {
		if(size()==1) {
			Object v = value();
			if(v instanceof Number) {
				return ((Number)v).longValue();
			}
		}
		return def;
	}
	
	public final long getLong(String prop) throws JsonException {
		return get(prop).longValue();
	}
	public final long getLong(String prop, long def) throws JsonException {
		return get(prop).longValue(def);
	}
	
	public final double doubleValue() throws JsonException {
		return doubleValue(0);
	}
	/**
	 * Same rule: exactly one Number item, otherwise def.
	 */
	public final double doubleValue(double def) throws JsonException {
		if(size()==1) {
			Object v = value();
			if(v instanceof Number) {
				return ((Number)v).doubleValue();
			}
		}
		return def;
	}
	
	public final double getDouble(String prop) throws JsonException {
		return get(prop).doubleValue();
	}
	public final double getDouble(String prop, double def) throws JsonException {
		return get(prop).doubleValue(def);
	}
	
	public final boolean booleanValue() throws JsonException {
		return booleanValue(false);
	}
	/**
	 * Only a Boolean instance counts; the string "true" returns def.
	 */
	public final boolean booleanValue(boolean def) throws JsonException {
		if(size()==1) {
			Object v = value();
			if(v instanceof Boolean) {
				return (Boolean)v;
			}
		}
		return def;
	}
	
	public final boolean getBoolean(String prop) throws JsonException {
		return get(prop).booleanValue();
	}
	public final boolean getBoolean(String prop, boolean def) throws JsonException {
		return get(prop).booleanValue(def);
	}

	/**
	 * Only a single value of the array type is measured; a ListValue reports -1, so this returns 0
	 * even when size() is several.
	 */
	public final int arraySize() throws JsonException {
		if(isArray()) {
			return ((List<?>)value()).size(); 
		}
		return 0;
	}
	
	public abstract JsonNav flatten();
	/**
	 * Implementations treat start as inclusive and end as exclusive.
	 */
	public abstract JsonNav slice(int start, int end);
	
	//
	// Handler / processor
	//
	public static interface Handler {
		void handle(JsonNav v) throws JsonException;
	}
    public abstract JsonNav forEach(Handler h) throws JsonException;
    
	//
	// Handler / processor
	//
	public static interface Processor<T> {
		T process(JsonNav v) throws JsonException;
	}
    /**
     * A null processor gives null; otherwise the processor receives this whole view once, not each
     * item.
     */
    public <T> T process(Processor<T> p) throws JsonException {
    	if(p!=null) {
    		return p.process(this);
    	}
    	return null;
    }
    
    /**
     * Iterate over all the values, flattening the results.
     * <p>
     * All the collections are flattened and take place in the list
     * </p>
     */
    public JsonNav forEachValue(JsonNav.Handler h) throws JsonException {
    	// Flattening first means a single value holding [1,2] calls the handler with 1 and then 2;
    	// only one level of nesting is unwrapped.
    	return flatten().forEach(h);
    }
    
    
	// 
	// Select
    //
	public static interface Select {
		boolean matches(Object v) throws JsonException;
	}
	
	/**
	 * The path is compiled once in the constructor, and any JsonException from compiling it is
	 * thrown from there.
	 */
	public abstract static class Cond implements Select {
		JsonPath path;
		Object value;
		
		public Cond(String path, Object value) throws JsonException {
			this.path = JsonPathFactory.get(path);
			this.value = value;
		}
		
		@Override
		public boolean matches(Object object) throws JsonException {
			// With no compiled path the object itself is compared.
			if(path!=null) {
				return valueMatches(path.read(object), value);
			} else {
				return valueMatches(object, value);
			}
		}
		protected static boolean equals(Object v1, Object v2) {
			if(v1==null) {
				return v2==null;
			}
			return v1.equals(v2);
		}
		/**
		 * Returns three states: true, false, or null when the values can't be compared. A null
		 * sorts before any non-null value and two nulls give false. Strings compare with
		 * compareTo, Numbers as doubles, so lessThan(2, 10L) is 2.0 < 10.0, true; lessThan("2",
		 * 10) is null.
		 */
		protected static Boolean lessThan(Object v1, Object v2) {
			if(v1==null) {
				if(v2!=null) {
					return true;
				}
				return false;
			}
			if(v2==null) {
				return false;
			}
			if(v1 instanceof String && v2 instanceof String) {
				return ((String)v1).compareTo((String)v2)<0;
			}
			if(v1 instanceof Number && v2 instanceof Number) {
				return ((Number)v1).doubleValue() < ((Number)v2).doubleValue(); 
			}
			return null;
		}
		public abstract boolean valueMatches(Object v1, Object v2) throws JsonException;
	}

	public static class Eq extends Cond {
		public Eq(String path, Object value) throws JsonException {
			super(path,value);
		}
		@Override
		public boolean valueMatches(Object v1, Object v2) throws JsonException {
			return equals(v1, v2);
		}
	}

	public static class Ne extends Cond {
		public Ne(String path, Object value) throws JsonException {
			super(path,value);
		}
		@Override
		public boolean valueMatches(Object v1, Object v2) throws JsonException {
			return !equals(v1, v2);
		}
	}

	public static class Lt extends Cond {
		public Lt(String path, Object value) throws JsonException {
			super(path,value);
		}
		@Override
		public boolean valueMatches(Object v1, Object v2) throws JsonException {
			// Values that can't be compared count as no match.
			Boolean b = lessThan(v1, v2);
			return b!=null && b;
		}
	}

	public static class Ge extends Cond {
		public Ge(String path, Object value) throws JsonException {
			super(path,value);
		}
		@Override
		public boolean valueMatches(Object v1, Object v2) throws JsonException {
			// Greater-or-equal is "not less than", with incomparable values again not matching.
			// Example: v1 null and v2 3 gives lessThan true, so false.
			Boolean b = lessThan(v1, v2);
			return b!=null && !b;
		}
	}
	
	public static class Le extends Cond {
		public Le(String path, Object value) throws JsonException {
			super(path,value);
		}
		@Override
		public boolean valueMatches(Object v1, Object v2) throws JsonException {
			// The arguments are swapped: v1 <= v2 holds exactly when v2 < v1 is false. Example: 3
			// and 3 give lessThan false, so true.
			Boolean b = lessThan(v2, v1);
			return b!=null && !b;
		}
	}

	public static class Gt extends Cond {
		public Gt(String path, Object value) throws JsonException {
			super(path,value);
		}
		@Override
		public boolean valueMatches(Object v1, Object v2) throws JsonException {
			// v1 > v2 is tested as v2 < v1.
			Boolean b = lessThan(v2, v1);
			return b!=null && b;
		}
	}
	
	public static class And implements Select {
		Select c1,c2;
		public And(Select c1, Select c2) throws JsonException {
			this.c1=c1;
			this.c2=c2;
		}
		public boolean matches(Object v) throws JsonException {
			// Short-circuits: c2 is not evaluated once c1 fails.
			return c1.matches(v) && c2.matches(v);
		}
	}

	public static class Or implements Select {
		Select c1,c2;
		public Or(Select c1, Select c2) throws JsonException {
			this.c1=c1;
			this.c2=c2;
		}
		public boolean matches(Object v) throws JsonException {
			// Short-circuits: c2 is not evaluated once c1 matches.
			return c1.matches(v) || c2.matches(v);
		}
	}
	
    public abstract JsonNav select(Select select) throws JsonException;

    /**
     * The path string is compiled again on every call through the Cond constructor.
     */
    public final JsonNav selectEq(String path, Object value) throws JsonException {
    	return select(new Eq(path,value));
    }
    public final JsonNav selectNe(String path, Object value) throws JsonException {
    	return select(new Ne(path,value));
    }

	
	//
	// Implementations
	//
	
	private static final class Empty extends JsonNav {
	
		@Override
		public boolean isSingleValue() {
			return false;
		}

		@Override
		public int size() {
			return 0;
		}
		
		@Override
		public Object item(int index) {
			return null;
		}
		
		@Override
		public List<Object> items() {
			return Collections.emptyList();
		}
		
		@Override
		public int getType() {
			return 4; // null type
		}
	
		@Override
		public Object value() {
			return null;
		}
	
		@Override
		public JsonNav flatten() {
			return this;
		}
	
		@Override
		public JsonNav slice(int start, int end) {
			return this;
		}

		@Override
		public JsonNav get(String name) throws JsonException {
			return this;
		}
		@Override
		public JsonNav get(int idx) throws JsonException {
			return this;
		}
		
		@Override
		public JsonNav path(JsonPath path) throws JsonException {
			return this;
		}
	
		@Override
		public JsonNav forEach(Handler h) throws JsonException {
			return this;
		}
		
		@Override
		public JsonNav select(Select select) throws JsonException {
			// Returns EMPTY, which is this same instance.
			return EMPTY;
		}
	} // Empty
	
	private static final class SingleValue extends JsonNav {
		private Object value;
	
		private SingleValue(Object value) {
			this.value = value;
		}
		
		@Override
		public int size() {
			return 1;
		}

		@Override
		public Object item(int index) {
			// Only index 0 holds the value; any other index gives null.
			return index==0 ? value : null;
		}

		@Override
		public List<Object> items() {
			return Collections.singletonList(value);
		}
		
		@Override
		public Object value() {
			return value;
		}
		
		@Override
		public boolean isSingleValue() {
			return true;
		}

		@Override
		public int getType() {
			return JsonUtil.getValueType(value);
		}

		@Override
		public JsonNav flatten() {
			// A list value is split into its elements through create(List), so [x] becomes a
			// single x and [] becomes EMPTY.
			if(value instanceof List) {
				return JsonNav.create((List<?>)value);
			}
			return this;
		}

		@Override
		public JsonNav slice(int start, int end) {
			// Only the exact range [0,1) keeps the value; slice(0,5) gives EMPTY, unlike
			// ListValue, which clamps end.
			if(start==0 && end==1) {
				return this;
			} else {
				return JsonNav.EMPTY;
			}
		}

		@Override
		public JsonNav get(String key) throws JsonException {
			if(value instanceof Map) {
				Map<?,?> map = (Map<?,?>)value;
				// containsKey separates a missing key (EMPTY) from a key mapped to null, which
				// gives a one-item view holding null.
				if(map.containsKey(key)) {
					return JsonNav.create(map.get(key));
				}
			}
			return JsonNav.EMPTY;
		}
		@Override
		public JsonNav get(int idx) throws JsonException {
			if(value instanceof List) {
				List<?> list = (List<?>)value;
				// An index outside the list, negative included, gives EMPTY.
				if(idx>=0 && idx<list.size()) {
					return JsonNav.create(list.get(idx));
				}
			}
			return JsonNav.EMPTY;
		}
		
		@Override
		public JsonNav path(JsonPath path) throws JsonException {
			// pathObject returns null for a null value or path, and create(Object) wraps that as a
			// one-item view, not EMPTY.
			return JsonNav.create(pathObject(value, path));
		}

		@Override
		public JsonNav forEach(Handler h) throws JsonException {
			if(h!=null) {
				// The handler receives this view itself.
				h.handle(this);
			}
			return this;
		}
		
		@Override
		public JsonNav select(Select select) throws JsonException {
			// The raw value is tested, not the wrapper; a null select matches nothing.
			if(select!=null && select.matches(value)) {
				return this;
			}
			return EMPTY;
		}
	} // SingleValue
	
	
	
	private static final class ListValue extends JsonNav {
            /**
             * Shares the list given to create; later changes to that list show through this view.
             */
            private List<?> values;

                        private ListValue(List<?> values) {
                this.values = values;
            }
        
		@Override
		public int size() {
			return values.size();
		}
		
		@Override
		public Object item(int index) {
			// Out-of-range indexes return null, which can't be told apart from a stored null.
			return (index>=0 && index<values.size()) ? values.get(index) : null;
		}
		
		@Override
		public List<?> items() {
			return values;
		}

		@Override
		public Object value() {
			// The value of a multi-item view is the whole list.
			return values;
		}
		
		@Override
		public boolean isSingleValue() {
			return false;
		}

		@Override
		public int getType() {
			return -1;
		}

		@Override
		public JsonNav flatten() {
			// Unwraps one level: [[1,2],3] gives [1,2,3], and [[1]] collapses to a single 1
			// through create.
			List<Object> r = new ArrayList<Object>();
			for(int i=0,sz=values.size(); i<sz; i++) {
				Object value = values.get(i);
				if(value instanceof List) {
					r.addAll(((List<?>)value));
				} else {
					r.add(value);
				}
			}
			return JsonNav.create(r);
		}
		
		@Override
		public JsonNav slice(int start, int end) {
			// Example with [a,b,c]: slice(1,5) clamps end to 3 and gives [b,c]; slice(1,2) gives a
			// single b; slice(3,4) gives EMPTY.
			if(start<values.size() && end>start) {
				if(end==start+1) {
					return JsonNav.create(values.get(start));
				} else {
					List<Object> r = new ArrayList<Object>();
					int max = Math.min(end,values.size());
					for(int i=start; i<max; i++) {
						r.add(values.get(i));
					}
					return JsonNav.create(r);
				}
			} else {
				return JsonNav.EMPTY;
			}
		}

		@Override
		public JsonNav get(String name) throws JsonException {
			// Gathers the key from every Map item and skips other items and maps without it:
			// [{a:1},{b:2},{a:3}] with "a" gives [1,3]. The result list is made only on the first
			// hit, so no hits return EMPTY.
			int sz = values.size();
			if(sz>0) {
				List<Object> r = null;
				for(int i=0; i<sz; i++) {
					Object o = values.get(i); 
					if(o instanceof Map) {
						Map<?,?> m = (Map<?,?>)o;
						if(m.containsKey(name)) {
							if(r==null) {
								r = new ArrayList<Object>();
							}
							r.add(m.get(name));
						}
					}
				}
				return r!=null ? JsonNav.create(r) : JsonNav.EMPTY;
			} else {
				return JsonNav.EMPTY;
			}
		}
		@Override
		public JsonNav get(int idx) throws JsonException {
			// Same gathering as get(String), applied to List items: [[1,2],[3],"x"] with index 1
			// gives a single 2.
			int sz = values.size();
			if(sz>0) {
				List<Object> r = null;
				for(int i=0; i<sz; i++) {
					Object o = values.get(i); 
					if(o instanceof List) {
						List<?> l = (List<?>)o;
						if(idx>=0 && idx<l.size()) {
							if(r==null) {
								r = new ArrayList<Object>();
							}
							r.add(l.get(idx));
						}
					}
				}
				return r!=null ? JsonNav.create(r) : JsonNav.EMPTY;
			} else {
				return JsonNav.EMPTY;
			}
		}
		
		@Override
		public JsonNav path(JsonPath path) throws JsonException {
			// Results from all items are joined in item order.
			return JsonNav.create(JsonNav.pathList(values, path));
		}

		@Override
		public JsonNav forEach(Handler h) throws JsonException {
			if(h!=null) {
				// Each item is wrapped through create(Object), so a List item arrives as one value
				// and is not split.
				for(int i=0,sz=values.size(); i<sz; i++) {
					h.handle(JsonNav.create(values.get(i)));
				}
			}
			return this;
		}
		
		@Override
		public JsonNav select(Select select) throws JsonException {
			if(select!=null) {
				// Matches keep their order, and create collapses zero matches to EMPTY and one
				// match to a single value.
				List<Object> resultList = new ArrayList<Object>();
				for(int i=0,sz=values.size(); i<sz; i++) {
					if(select.matches(values.get(i))) {
						resultList.add(values.get(i));
					}
				}
				return JsonNav.create(resultList);
			}
			return EMPTY;
		}
		
	} // ListValue
	
	/**
	 * Each item is read with readAsList and the results are concatenated; one item returns its
	 * list directly with no copy. A null path or no items give an empty list.
	 */
	private static List<?> pathList(List<?> values, JsonPath path) throws JsonException {
		if(path!=null && !values.isEmpty()) {
			if(values.size()==1) {
				return path.readAsList(JsonJavaFactory.instance, values.get(0));
			}
			List<Object> result = new ArrayList<Object>();
			for(int i=0,sz=values.size(); i<sz; i++) {
				result.addAll(path.readAsList(JsonJavaFactory.instance, values.get(i)));
			}
			return result;
		}
		return Collections.emptyList();
	}
	
	private static Object pathObject(Object value, JsonPath path) throws JsonException {
		// A null path or value gives null instead of reading.
		if(path!=null && value!=null) {
			return path.readValue(JsonJavaFactory.instance, value);
		}
		return null;
	}
}
