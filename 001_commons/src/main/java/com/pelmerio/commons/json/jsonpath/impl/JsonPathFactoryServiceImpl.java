/*
 * Compiles JSONPath strings with Jayway JsonPath and evaluates them on any JSON model reachable
 * through a JsonFactory. createJsonPath reuses compiled paths from Jayway's cache and wraps each
 * one in a JsonPathImpl with its simple steps. Every read or write builds a Configuration whose
 * FactoryJsonProvider sends each value access to the factory of that call. A JsonException raised
 * by the factory crosses Jayway inside an unchecked JsonPathException and is unwrapped on the way
 * out, so callers get the factory's own error.
 */
package com.pelmerio.commons.json.jsonpath.impl;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.JsonPathException;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.spi.cache.Cache;
import com.jayway.jsonpath.spi.cache.CacheProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.jsonpath.JsonPathFactoryService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default JSONPath service: paths are compiled and evaluated by Jayway JsonPath, working on the
 * values through the JsonFactory given to each call. An empty path means the whole document.
 */
public class JsonPathFactoryServiceImpl implements JsonPathFactoryService {

	private static final Object[] NO_PARTS = new Object[0];
	/**
	 * Each match is one step at the current offset. Group 1 is a dotted name without dots,
	 * brackets, wildcards, filter or quote characters. Group 2 is an index of at most nine digits,
	 * which always fits an int. Groups 3 and 4 are a single- or double-quoted name with no
	 * backslash or comma, so escapes and multi-name selections do not match.
	 */
	private static final Pattern STEP = Pattern.compile("\\.([^.\\[\\]()*?@$'\"\\s]+)|\\[(\\d{1,9})\\]|\\['([^'\\\\,]*)'\\]|\\[\"([^\"\\\\,]*)\"\\]");

	@Override
	public JsonPath createJsonPath(String path) throws JsonException {
		// The path must not be null; JsonPathFactory.get returns null before calling here. An
		// empty path is compiled as the root, but getPath still returns the empty string.
		String p = path.isEmpty() ? "$" : path;
		try {
			Cache cache = CacheProvider.getCache();
			// The cache is keyed by the compiled text, so equal paths share one compiled instance
			// and only the wrapper is new on each call.
			com.jayway.jsonpath.JsonPath compiled = cache.get(p);
			if(compiled==null) {
				compiled = com.jayway.jsonpath.JsonPath.compile(p);
				cache.put(p, compiled);
			}
			return new JsonPathImpl(path, compiled, simpleParts(path));
		} catch(JsonPathException ex) {
			throw new JsonException(ex, "Invalid JSON path {0}", path);
		}
	}

	/**
	 * Splits "a.b[0]", "$.a['b']" or "@.a" into its steps; any other form gives no steps.
	 */
	static Object[] simpleParts(String path) {
		// Dropping a leading root or current marker, or prefixing a dot to a bare path, makes
		// every step start with a dot or a bracket. Example: "a.b[0]" becomes ".a.b[0]" and splits
		// into "a", "b", 0. "$" leaves nothing and gives no steps; "" becomes ".", which matches
		// nothing.
		String s = path.startsWith("$") || path.startsWith("@") ? path.substring(1) : "."+path;
		List<Object> parts = new ArrayList<Object>();
		Matcher m = STEP.matcher(s);
		for(int pos=0; pos<s.length(); pos=m.end()) {
			m.region(pos, s.length());
			// Any unmatched text, such as "[*]", ".." or a filter, makes the whole path
			// non-simple; the steps found before it are not returned.
			if(!m.lookingAt()) {
				return NO_PARTS;
			}
			if(m.group(2)!=null) {
				parts.add(Integer.valueOf(m.group(2)));
			} else {
				parts.add(m.group(1)!=null ? m.group(1) : m.group(3)!=null ? m.group(3) : m.group(4));
			}
		}
		return parts.toArray();
	}

	private static final class JsonPathImpl extends JsonPath {
		/**
		 * Sentinel for a path that does not resolve, kept apart from a match whose value is JSON
		 * null.
		 */
		private static final Object MISSING = new Object();

		private final String path;
		private final com.jayway.jsonpath.JsonPath compiled;
		private final Object[] simpleParts;

		JsonPathImpl(String path, com.jayway.jsonpath.JsonPath compiled, Object[] simpleParts) {
			this.path = path;
			this.compiled = compiled;
			this.simpleParts = simpleParts;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public Object[] getSimpleParts() {
			return simpleParts;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T read(JsonFactory factory, Object document) throws JsonException {
			Object r = evaluate(factory, document);
			if(r==MISSING) {
				// An absent definite path reads as null. An absent indefinite path reads as a new
				// empty factory array, so it still yields an array.
				return compiled.isDefinite() ? null : (T)factory.createArray();
			}
			return (T)r;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T readValue(JsonFactory factory, Object document) throws JsonException {
			Object r = evaluate(factory, document);
			if(r==MISSING) {
				return null;
			}
			if(!compiled.isDefinite()) {
				// An indefinite result is a factory array of matches. The first match is returned,
				// or null when the array is empty.
				return factory.getArrayCount(r)>0 ? (T)factory.getArrayItem(r, 0) : null;
			}
			return (T)r;
		}

		@Override
		public List<?> readAsList(JsonFactory factory, Object document) throws JsonException {
			Object r = evaluate(factory, document);
			// A definite match is wrapped in a one-item array, and a miss gives an empty array.
			// Both casts need the factory's arrays to implement List.
			if(compiled.isDefinite() || r==MISSING) {
				Object list = factory.createArray();
				if(r!=MISSING) {
					factory.addArrayItem(list, r);
				}
				return (List<?>)list;
			}
			return (List<?>)r;
		}

		@Override
		public void write(JsonFactory factory, Object document, Object value) throws JsonException {
			try {
				// With DEFAULT_PATH_LEAF_TO_NULL, Jayway keeps a missing last property as a null
				// match. That lets set reach it and create it through setProperty.
				compiled.set(document, value, configuration(factory, Option.DEFAULT_PATH_LEAF_TO_NULL));
			} catch(JsonPathException ex) {
				throw toJsonException(ex);
			}
		}

		private Object evaluate(JsonFactory factory, Object document) throws JsonException {
			// A null document never reaches Jayway; it counts as a path that does not resolve.
			if(document==null) {
				return MISSING;
			}
			try {
				return compiled.read(document, configuration(factory));
			} catch(PathNotFoundException ex) {
				return MISSING;
			} catch(JsonPathException ex) {
				throw toJsonException(ex);
			}
		}

		private JsonException toJsonException(JsonPathException ex) {
			// A JsonException wrapped by call or by parse is returned unchanged instead of being
			// wrapped a second time.
			if(ex.getCause() instanceof JsonException) {
				return (JsonException)ex.getCause();
			}
			return new JsonException(ex, "Error evaluating JSON path {0}", path);
		}
	}

	private static Configuration configuration(JsonFactory factory, Option... options) {
		return Configuration.builder().jsonProvider(new FactoryJsonProvider(factory)).options(options).build();
	}

	private interface FactoryCall<T> {
		T call() throws JsonException;
	}

	/**
	 * JsonProvider methods cannot throw checked exceptions, so a factory JsonException is carried
	 * as the cause of a JsonPathException. Unchecked exceptions thrown inside the lambda pass
	 * through unchanged.
	 */
	private static <T> T call(FactoryCall<T> c) {
		try {
			return c.call();
		} catch(JsonException ex) {
			throw new JsonPathException(ex);
		}
	}

	/**
	 * Jayway provider that reads, creates and changes values through a JsonFactory.
	 */
	private static final class FactoryJsonProvider implements JsonProvider {
		private final JsonFactory factory;

		FactoryJsonProvider(JsonFactory factory) {
			this.factory = factory;
		}

		@Override
		public Object parse(String json) {
			try {
				return factory.fromJson(json);
			} catch(JsonException ex) {
				throw new InvalidJsonException(ex);
			}
		}

		@Override
		public Object parse(InputStream jsonStream, String charset) {
			try {
				return factory.fromJson(jsonStream, charset);
			} catch(JsonException ex) {
				throw new InvalidJsonException(ex);
			}
		}

		@Override
		public String toJson(Object obj) {
			return call(() -> factory.toJson(obj));
		}

		@Override
		public Object createArray() {
			return call(() -> factory.createArray());
		}

		@Override
		public Object createMap() {
			return call(() -> factory.createObject());
		}

		@Override
		public boolean isArray(Object obj) {
			return call(() -> factory.isArray(obj));
		}

		@Override
		public boolean isMap(Object obj) {
			return call(() -> factory.isObject(obj));
		}

		@Override
		public int length(Object obj) {
			return call(() -> {
				if(factory.isArray(obj)) {
					return factory.getArrayCount(obj);
				}
				if(factory.isObject(obj)) {
					return factory.getPropertyCount(obj);
				}
				if(factory.isString(obj)) {
					return factory.getString(obj).length();
				}
				throw new JsonPathException("length operation cannot be applied to " + (obj!=null ? obj.getClass().getName() : "null"));
			});
		}

		@Override
		public Iterable<?> toIterable(Object obj) {
			return call(() -> {
				if(!factory.isArray(obj)) {
					throw new JsonPathException("Cannot iterate over " + (obj!=null ? obj.getClass().getName() : "null"));
				}
				List<Object> l = new ArrayList<Object>();
				for(Iterator<Object> it=factory.iterateArrayValues(obj); it.hasNext(); ) {
					l.add(it.next());
				}
				return l;
			});
		}

		@Override
		public Collection<String> getPropertyKeys(Object obj) {
			return call(() -> {
				if(!factory.isObject(obj)) {
					throw new UnsupportedOperationException();
				}
				List<String> keys = new ArrayList<String>();
				for(Iterator<String> it=factory.iterateObjectProperties(obj); it.hasNext(); ) {
					keys.add(it.next());
				}
				return keys;
			});
		}

		@Override
		public Object getArrayIndex(Object obj, int idx) {
			return call(() -> factory.getArrayItem(obj, idx));
		}

		@Override
		public Object getArrayIndex(Object obj, int idx, boolean unwrap) {
			return getArrayIndex(obj, idx);
		}

		@Override
		public void setArrayIndex(Object array, int idx, Object newValue) {
			call(() -> {
				factory.setArrayItem(array, idx, newValue);
				return null;
			});
		}

		@Override
		public Object getMapValue(Object obj, String key) {
			// Jayway's UNDEFINED marks an absent key, which Jayway tells apart from a property
			// that holds null.
			return call(() -> factory.hasProperty(obj, key) ? factory.getProperty(obj, key) : UNDEFINED);
		}

		@Override
		public void setProperty(Object obj, Object key, Object value) {
			call(() -> {
				if(!factory.isObject(obj)) {
					throw new JsonPathException("setProperty operation cannot be used with " + (obj!=null ? obj.getClass().getName() : "null"));
				}
				factory.setProperty(obj, key.toString(), value);
				return null;
			});
		}

		@Override
		public void removeProperty(Object obj, Object key) {
			call(() -> {
				if(factory.isObject(obj)) {
					factory.removeProperty(obj, key.toString());
				} else {
					// On an array the key is an index, given either as an Integer or as its
					// decimal text such as "2".
					factory.removeArrayItem(obj, key instanceof Integer ? (Integer)key : Integer.parseInt(key.toString()));
				}
				return null;
			});
		}

		@Override
		public Object unwrap(Object obj) {
			return obj;
		}
	}
}
