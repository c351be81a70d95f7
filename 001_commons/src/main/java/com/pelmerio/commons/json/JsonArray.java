/*
 * A JSON array that is itself a raw ArrayList, so plain List code can read and change it directly.
 * toJson and the JSON Path methods all work through JsonJavaFactory.instance: text output goes
 * through JsonGenerator, and each path string is looked up with JsonPathFactory.get and then
 * applied to this array. The _Delegate subclass instead forwards its List operations to a list it
 * wraps, so the same JSON methods can run over an existing list without copying it.
 */
package com.pelmerio.commons.json;

import com.pelmerio.commons.json.jsonpath.JsonPathFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Implementation of a JSON Array.
 * <p>
 * The list is raw, so that a JsonArray can be returned where a list of a given item type is
 * expected.
 * </p>
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class JsonArray extends ArrayList implements JsonContainer {
	private final static long serialVersionUID = 1L;

	/**
	 * Items live only in the delegate list. The inherited ArrayList storage stays empty.
	 */
	public static class _Delegate extends JsonArray {
		private static final long serialVersionUID = 1L;
		/**
		 * The wrapped list itself. The overridden methods forward to it, so a change made through
		 * this array shows in that list and the reverse.
		 */
		private List<Object> delegate;

		/**
		 * Keeps the reference it is given; nothing is copied.
		 */
		protected _Delegate(List<Object> delegate) {
			this.delegate = delegate;
		}
		@Override
		public int size() {
			return delegate.size();
		}
		@Override
		public boolean isEmpty() {
			return delegate.isEmpty();
		}
		@Override
		public boolean contains(Object o) {
			return delegate.contains(o);
		}
		@Override
		public boolean containsAll(Collection c) {
			return delegate.containsAll(c);
		}
		@Override
		public int indexOf(Object o) {
			return delegate.indexOf(o);
		}
		@Override
		public int lastIndexOf(Object o) {
			return delegate.lastIndexOf(o);
		}
		@Override
		public Object[] toArray() {
			return delegate.toArray();
		}
		@Override
		public Object[] toArray(Object[] a) {
			return delegate.toArray(a);
		}
		@Override
		public Object get(int index) {
			return delegate.get(index);
		}
		@Override
		public Object set(int index, Object element) {
			return delegate.set(index, element);
		}
		@Override
		public boolean add(Object e) {
			return delegate.add(e);
		}
		@Override
		public void add(int index, Object element) {
			delegate.add(index, element);
		}
		@Override
		public Object remove(int index) {
			return delegate.remove(index);
		}
		@Override
		public boolean remove(Object o) {
			return delegate.remove(o);
		}
		@Override
		public void clear() {
			delegate.clear();
		}
		@Override
		public boolean addAll(Collection c) {
			return delegate.addAll(c);
		}
		@Override
		public boolean addAll(int index, Collection c) {
			return delegate.addAll(index, c);
		}
		@Override
		public boolean removeAll(Collection c) {
			return delegate.removeAll(c);
		}
		@Override
		public boolean retainAll(Collection c) {
			return delegate.retainAll(c);
		}
		@Override
		public boolean removeIf(Predicate filter) {
			return delegate.removeIf(filter);
		}
		@Override
		public void replaceAll(UnaryOperator operator) {
			delegate.replaceAll(operator);
		}
		@Override
		public void sort(Comparator c) {
			delegate.sort(c);
		}
		@Override
		public void forEach(Consumer action) {
			delegate.forEach(action);
		}
		@Override
		public Iterator iterator() {
			return delegate.iterator();
		}
		@Override
		public ListIterator listIterator() {
			return delegate.listIterator();
		}
		@Override
		public ListIterator listIterator(int index) {
			return delegate.listIterator(index);
		}
		@Override
		public Spliterator spliterator() {
			return delegate.spliterator();
		}
		@Override
		public List subList(int fromIndex, int toIndex) {
			return delegate.subList(fromIndex, toIndex);
		}
		/**
		 * Compares the wrapped list with o, so a _Delegate equals any List holding the same items
		 * in the same order, and hashCode stays consistent with that.
		 */
		@Override
		public boolean equals(Object o) {
			return delegate.equals(o);
		}
		@Override
		public int hashCode() {
			return delegate.hashCode();
		}
	}

	// Always takes the Object... constructor, so of(someList) gives a one-item array whose item is
	// the list, not an array of the list's items.
	public static JsonArray of(Object... values) {
		return new JsonArray(values);
	}

	/**
	 * Construct an empty JSON array.
	 */
	public JsonArray() {
	}

	/**
	 * Construct a JSON array holding the items of a collection (a shallow copy).
	 * @param items the items, or null for an empty array
	 */
	public JsonArray(Collection items) {
		super(items!=null ? items : Collections.emptyList());
	}

	/**
	 * Construct a JSON array holding the given values.
	 * @param values the values
	 */
	public JsonArray(Object... values) {
		// values is null only when a null Object[] is passed, and then the array starts empty;
		// otherwise each element is added in order, and a nested array stays a single item.
		super(values!=null ? values.length : 0);
		if(values!=null) {
			Collections.addAll(this, values);
		}
	}

	// Appends and returns this array for chaining, e.g. new JsonArray().put(1).put("a") holds [1,
	// "a"].
	public JsonArray put(Object value) {
		add(value);
		return this;
	}

	// Only casts: an item that is not a JsonObject throws ClassCastException, and a bad index
	// throws what get throws.
	public JsonObject getObject(int index) {
		return (JsonObject)get(index);
	}

	// The copy is always a plain JsonArray, so copying a _Delegate gives an array that no longer
	// shares the wrapped list.
	@Override
	public JsonArray makeCopy() {
		// Nested objects and arrays are copied deeply; other values are shared.
		JsonArray a = new JsonArray();
		for(Object v: this) {
			if(v instanceof JsonObject) {
				v = ((JsonObject)v).makeCopy();
			} else if(v instanceof JsonArray) {
				v = ((JsonArray)v).makeCopy();
			}
			a.add(v);
		}
		return a;
	}

	@Override
	public String toJson() throws IOException, JsonException {
		return toJson(true);
	}

	@Override
	public String toJson(boolean compact) throws IOException, JsonException {
		// An item that none of the factory's checks accepts makes JsonGenerator throw a
		// JsonException naming its class.
		return JsonGenerator.toJson(JsonJavaFactory.instance, this, compact);
	}

	// ====================================================
	// JSON Path support
	// ====================================================

	@Override
	public <T> T read(String jsonPath) throws JsonException {
		// The result type T is not checked here, so asking for the wrong type fails only where the
		// caller assigns the result.
		return JsonPathFactory.get(jsonPath).read(JsonJavaFactory.instance, this);
	}

	@Override
	public <T> T readValue(String jsonPath) throws JsonException {
		return JsonPathFactory.get(jsonPath).readValue(JsonJavaFactory.instance, this);
	}

	@Override
	public List<?> readAsList(String jsonPath) throws JsonException {
		return JsonPathFactory.get(jsonPath).readAsList(JsonJavaFactory.instance, this);
	}

	@Override
	public void write(String jsonPath, Object value) throws JsonException {
		// The write is applied to this array itself, not to a copy.
		JsonPathFactory.get(jsonPath).write(JsonJavaFactory.instance, this, value);
	}
}
