/*
 * Represents JSON values as plain Java objects: null for JSON null, any CharSequence for strings,
 * Number, Boolean, any Map for objects, a List or Java array for arrays, Date for dates and
 * JsonReference for code. JsonGenerator and JsonParser receive this factory and call back into its
 * type tests, accessors and creators, so changing a mapping here changes both reading and writing.
 * The nested subclasses each override only one method: either the Map class built for new objects
 * or the order in which property names are iterated. ObjectFactory and ArrayFactory build empty
 * containers, or containers parsed from text through the shared default instance.
 */
package com.pelmerio.commons.json;

import com.pelmerio.commons.iterators.ArrayIterator;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.Factory;
import com.pelmerio.commons.util.QuickSort;
import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class JsonJavaFactory implements JsonFactory {
	
    public static boolean CHECK_VALUETYPE = false;

    /**
     * SortedFactory.
     * <p>
     * This Json Factory returns the properties of an object sorted by name.
     * </p>
     */
	public static class SortedFactory extends JsonJavaFactory {
		/**
		 * Shared instance; the class holds no fields, so one object can serve every caller.
		 */
		public static final SortedFactory instance = new SortedFactory(); 
		public SortedFactory() {
		}
		@Override
		public Iterator<String> iterateObjectProperties(Object object) throws JsonException {
			// Sort the properties
			List<String> names = new ArrayList<String>();
			// Names come from the base Map key set, so a non-Map argument still fails with
			// IllegalArgumentException before any sorting happens.
			for(Iterator<String> it=super.iterateObjectProperties(object); it.hasNext();) {
				names.add(it.next());
			}
			// Use a quick sort
			QuickSort<String> sort = new QuickSort.JavaList<String>(names);
			// The copied list is sorted in place through the QuickSort list adapter while the map
			// itself is left untouched, so only the order callers see changes, for example keys
			// inserted as "b","a" are returned as "a","b".
			sort.sort();
			// The iterator runs over the copy, so removing through it does not remove keys from
			// the underlying map.
			return names.iterator();
		}
	}
    
    /**
     * LinkedMapFactory.
     * <p>
     * This Json Factory is used to generate the Json objects as {@link JsonObject.LinkedMap}
     * </p>
     */
	public static class LinkedMapFactory extends JsonJavaFactory {
		public static final LinkedMapFactory instance = new LinkedMapFactory(); 
		public LinkedMapFactory() {
		}
		
		@Override
		public Object createObject() throws JsonException {
			// Only object creation differs from the base factory; reads and writes still go
			// through the generic Map handling, so any Map subtype works with the rest of the
			// methods.
			return new JsonObject.LinkedMap();
		}
	}

    /**
     * TreeMapFactory.
     * <p>
     * This Json Factory is used to generate the Json objects as {@link JsonObject.TreeMap}
     * </p>
     */
	public static class TreeMapFactory extends JsonJavaFactory {
		public static final TreeMapFactory instance = new TreeMapFactory(); 
		public TreeMapFactory() {
		}
		
		@Override
		public Object createObject() throws JsonException {
			return new JsonObject.TreeMap();
		}
	}
    
    /**
     * CaseInsensitive Factory
     * <p>
     * This Json Factory is used to generate the Json objects as {@link JsonObject.CaseInsensitive} by default
     * </p>
     */
	public static class CaseInsensitiveFactory extends JsonJavaFactory {
		public static final CaseInsensitiveFactory instance = new CaseInsensitiveFactory(); 
		public CaseInsensitiveFactory() {
		}
		@Override
		public Object createObject() throws JsonException {
			return new JsonObject.CaseInsensitive();
		}
	}
	
	/**
	 * Default instance, also used by ObjectFactory and ArrayFactory to parse their content.
	 */
	public static final JsonJavaFactory instance = new JsonJavaFactory(); 
	
    /**
     * Factory creating a JsonObject, parsed from the content when it is not empty.
     */
	public static class ObjectFactory implements Factory<JsonObject> {
		private String content;
		public ObjectFactory(String content) {
			this.content = content;
		}
		@Override
		public JsonObject newInstance() throws InstantiationException {
			// Null or empty content skips parsing and yields a fresh empty JsonObject.
			if(StringUtil.isNotEmpty(content)) {
				try {
					// The parsed root is cast to JsonObject, so the content must hold a JSON
					// object at its top level; syntax errors arrive as JsonException and are
					// wrapped below.
					return (JsonObject)JsonJavaFactory.instance.fromJson(content);
				} catch(JsonException ex) {
					// InstantiationException has no constructor taking a cause, so initCause
					// attaches the parse error to keep it visible to the caller.
					InstantiationException e = new InstantiationException();
					e.initCause(ex);
					throw e;
				}
			}
			return new JsonObject();
		}
	}
	/**
	 * Built with null content, so each newInstance call returns a new, independent empty
	 * JsonObject.
	 */
	public static Factory<JsonObject> objectFactory = new ObjectFactory(null);
	
    /**
     * Factory creating a JsonArray, parsed from the content when it is not empty.
     */
	public static class ArrayFactory implements Factory<JsonArray> {
		private String content;
		public ArrayFactory(String content) {
			this.content = content;
		}
		@Override
		public JsonArray newInstance() throws InstantiationException {
			// Same rule as ObjectFactory: empty content gives a new JsonArray and anything else
			// must parse to an array at the top level.
			if(StringUtil.isNotEmpty(content)) {
				try {
					return (JsonArray)JsonJavaFactory.instance.fromJson(content);
				} catch(JsonException ex) {
					InstantiationException e = new InstantiationException();
					e.initCause(ex);
					throw e;
				}
			}
			return new JsonArray();
		}
	}
	public static Factory<JsonArray> arrayFactory = new ArrayFactory(null);
	
    public JsonJavaFactory() {
    }
	
    @Override
	public boolean supportFeature(int feature) {
		// Feature 2 gates date handling and feature 1 gates code references (see isDate and
		// isJavaScriptCode); both answer true here, so those checks fall through to their
		// instanceof tests unless a subclass overrides this method.
		if(feature==2) {
			return true;
		}
		if(feature==1) {
			return true;
		}
		return false;
	}
	
    @Override
	public boolean isValidValue(Object value) throws JsonException {
		// A value is valid when it matches any one of the supported kinds; null passes through
		// isNull, while a Character fails every test even though javaToJsonPrimitive converts it
		// to a String.
		return isNull(value) || isUndefined(value) ||
				isBoolean(value) || isNumber(value) || isString(value) ||
				isObject(value) || isArray(value) ||
				isJavaScriptCode(value);
	}
    
    @Override
	public boolean isNull(Object value) throws JsonException {
		return value==null;
	}
	
    @Override
	public boolean isUndefined(Object value) {
		// This doesn't exist in Java
		return false;
	}

    @Override
	public Object createNull() throws JsonException {
		return null;
	}

    @Override
	public Object createUndefined() throws JsonException {
		// Throwing rather than returning null keeps null reserved for JSON null, so undefined can
		// never silently turn into null.
		throw new JsonException(null,"Undefined does not exist in Java");
	}

    //
    // String
    //
    
    @Override
    public boolean isString(Object value) throws JsonException {
        return value instanceof CharSequence;
    }
    
    @Override
    public String getString(Object value) throws JsonException {
    	// Precondition: isString returned true; any other value gives a ClassCastException.
    	return ((CharSequence)value).toString();
    }
    
    @Override
    public CharSequence getCharSequence(Object value) throws JsonException {
    	return (CharSequence)value;
    }
    
    @Override
    public Object createString(String value) throws JsonException {
    	return value;
    }

    //
    // Number
    //
    
    @Override
    public boolean isNumber(Object value) throws JsonException {
        return value instanceof Number;
    }
    
    @Override
    public double getNumber(Object value) throws JsonException {
    	return ((Number)value).doubleValue();
    }

    @Override
    public Object createNumber(double value) throws JsonException {
    	// The double is autoboxed to Double, so numbers created here are always Double, for
    	// example 3 is stored as 3.0.
    	return value;
    }

    //
    // Boolean
    //
    
    @Override
    public boolean isBoolean(Object value) throws JsonException {
        return value instanceof Boolean;
    }
    
    @Override
    public boolean getBoolean(Object value) throws JsonException {
    	return (Boolean)value;
    }
    
    @Override
    public Object createBoolean(boolean value) throws JsonException {
    	return value;
    }

    //
    // Object
    //
    
    @Override
	public boolean isObject(Object value) throws JsonException {
		// Any Map counts as a JSON object; the casts below treat its keys as Strings.
		return value instanceof Map;
	}
    
    @Override
	public int getPropertyCount(Object value) throws JsonException {
    	return ((Map<?,?>)value).size();
	}

    @Override
    @SuppressWarnings("unchecked")
	public Iterator<String> iterateObjectProperties(Object object) throws JsonException {
		// A non-Map argument raises IllegalArgumentException naming its class, or "null", rather
		// than a JsonException.
		if(object instanceof Map) {
			Map<String,Object> map = (Map<String,Object>)object;
			return map.keySet().iterator();
		} else {
			throw new IllegalArgumentException(StringUtil.format("Invalid Json object, class: {0}", (object!=null?object.getClass().toString():"null")));
		}
	}

    @Override
    @SuppressWarnings("unchecked")
	public boolean hasProperty(Object parent, String propertyName) throws JsonException {
		if(parent instanceof Map) {
			Map<String,Object> map = (Map<String,Object>)parent;
			return map.containsKey(propertyName);
		} else {
			throw new IllegalArgumentException(StringUtil.format("Invalid Json object, class: {0}", (parent!=null?parent.getClass().toString():"null")));
		}
	}
    
    @Override
	public Object getProperty(Object parent, String propertyName) throws JsonException {
    	if(parent instanceof Map) {
			return ((Map<?,?>)parent).get(propertyName);
    	} else {
			throw new IllegalArgumentException(StringUtil.format("Invalid Json object, class: {0}", (parent!=null?parent.getClass().toString():"null")));
    	}
	}
    
    @Override
    @SuppressWarnings("unchecked")
	public void setProperty(Object parent, String propertyName, Object value) throws JsonException {
    	if(parent instanceof Map) {
    		((Map<String,Object>)parent).put(propertyName,value);
    	} else {
			throw new IllegalArgumentException(StringUtil.format("Invalid Json object, class: {0}", (parent!=null?parent.getClass().toString():"null")));
    	}
	}
    
    @Override
    @SuppressWarnings("unchecked")
	public void removeProperty(Object parent, String propertyName) throws JsonException {
    	((Map<String,Object>)parent).remove(propertyName);
	}
    
    @Override
    @SuppressWarnings("unchecked")
	public void removeAllProperties(Object value) throws JsonException {
    	((Map<String,Object>)value).clear();
	}
    
    @Override
    @SuppressWarnings("unchecked")
	public Iterator<Object> iterateObjectValues(Object object) throws JsonException {
        // Values are returned in the map's own iteration order, which matches
        // iterateObjectProperties for the same map.
        return ((Map<?,Object>)object).values().iterator();
	}
    
    @Override
	public Object createObject() throws JsonException {
    	return new JsonObject();
    }

    //
    // Array
    //
    
    @Override
    public boolean isArray(Object value) throws JsonException {
    	// Null is JSON null, never an array.
    	if(value==null) {
    		return false;
    	}
    	if(value instanceof List<?>) {
    		return true;
    	}
		// Any Java array type reports true, in addition to every List.
		if(value.getClass().isArray()) {
			return true;
		}
    	return false;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public int getArrayCount(Object value) throws JsonException {
    	if(value instanceof List) {
        	return ((List<Object>)value).size();
        } else {
        	// Anything that is not a List is treated as Object[].
        	return ((Object[])value).length;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getArrayItem(Object value, int index) throws JsonException {
    	if(value instanceof List) {
        	return ((List<Object>)value).get(index);
        } else {
        	return ((Object[])value)[index];
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addArrayItem(Object parent, Object value) throws JsonException {
        if(parent instanceof List) {
            ((List<Object>)parent).add(value);
        } else {
	    	// Java arrays have a fixed length, so appending is only possible on a List.
	    	throw new JsonException(null,"Cannot add an item to class {0}",parent.getClass());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addAllArrayItems(Object parent, Object value) throws JsonException {
    	// The parent must be a List; a value that is neither a Collection nor an Object[] adds
    	// nothing and raises no error.
    	List<Object> l = (List<Object>)parent;
    	if(value instanceof Collection) {
        	l.addAll((Collection)value);
    	} else if(value instanceof Object[]) {
    		Object[] a = (Object[])value;
        	for(int i=0; i<a.length; i++) {
        		l.add(a[i]);
        	}
    	}
    }
    
    @Override
    @SuppressWarnings("unchecked")
	public void setArrayItem(Object parent, int index, Object value) throws JsonException {
        if(parent instanceof List) {
        	List<Object> l = (List<Object>)parent;
        	// Writing past the end pads the list with nulls first: with size 2 and index 5, nulls
        	// go to positions 2, 3 and 4, then the value goes to 5. When index equals size, the
        	// value is simply appended.
        	if(l.size()<=index) {
        		// Pad the list with nulls up to the index
        		for(int i=l.size(); i<index; i++) {
        			l.add(null);
        		}
        		l.add(value);
        	} else {
        		l.set(index, value);
        	}
        } else {
        	((Object[])parent)[index] = value;
        }
	}
    
    @Override
    @SuppressWarnings("unchecked")
	public void removeArrayItem(Object parent, int index) throws JsonException {
    	((List<Object>)parent).remove(index);
	}

    @Override
    @SuppressWarnings("unchecked")
	public void removeArrayAll(Object array) throws JsonException {
    	((List<Object>)array).clear();
	}
    
    @Override
    @SuppressWarnings("unchecked")
	public Iterator<Object> iterateArrayValues(Object array) throws JsonException {
    	if(array instanceof List) {
	        return ((List<Object>)array).iterator();
    	} else {
 	        // Non-List arrays are walked through ArrayIterator.
 	        return new ArrayIterator<Object>(array);
    	}
	}

    @Override
	public Object createArray() throws JsonException {
    	return new JsonArray();
    }

    //
    // Date
    //
    
	@Override
	public boolean isDate(Object value) throws JsonException {
        // When a subclass disables feature 2, Date values are no longer recognised and getDate
        // returns null.
        if(supportFeature(2)) {
    		return value instanceof Date;
        }
		return false;
	}

	@Override
	public Date getDate(Object value) throws JsonException {
        if(supportFeature(2)) {
        	return (Date)value;
        }
		return null;
	}
	
	@Override
	public Object createDate(Date value) throws JsonException {
		return value;
	}

	//
    // JavaScriptCode
    //

    @Override
	public boolean isJavaScriptCode(Object value) throws JsonException {
        // Recognised only while feature 1 is supported; otherwise a JsonReference fails
        // isValidValue.
        if(supportFeature(1)) {
            return value instanceof JsonReference;
        }
		return false;
	}

    @Override
	public String getJavaScriptCode(Object value) throws JsonException {
        if(supportFeature(1)) {
        	return ((JsonReference)value).getRef();
        }
		return null;
	}
	
    @Override
	public Object createJavaScriptCode(String code) throws JsonException {
    	// The code string is wrapped in a JsonReference, and getJavaScriptCode reads it back
    	// through getRef.
    	return new JsonReference(code);
	}
    
    
    //
    // JSON serialization
    //
    
    @Override
    public String toJson(Object value) throws JsonException {
    	// The single-argument form always produces compact output.
    	return toJson(value,true);
    }
    
    @Override
    public String toJson(Object value, boolean compact) throws JsonException {
        try {
            // The generator walks the value by calling back into this factory, so subclass
            // overrides such as sorted property order shape the text; checked IOException is
            // rethrown as JsonException.
            return JsonGenerator.toJson(this, value, compact);
        } catch(IOException ex) {
        	throw new JsonException(ex);
        }
    }
    
    @Override
    public void toJson(Writer w, Object value, boolean compact) throws JsonException {
        try {
            JsonGenerator.toJson(this,w, value, compact);
        } catch(IOException ex) {
        	throw new JsonException(ex);
        }
    }

    @Override
    public void toJson(OutputStream os, Object value, boolean compact) throws JsonException {
        try {
            JsonGenerator.toJson(this,os, value, compact);
        } catch(IOException ex) {
        	throw new JsonException(ex);
        }
    }
    
    @Override
    public void toJson(StringBuilder b, Object value, boolean compact) throws JsonException {
        try {
            JsonGenerator.toJson(this,b, value, compact);
        } catch(IOException ex) {
        	throw new JsonException(ex);
        }
    }
    
    //
    // JSON deserialization
    //
    
    @Override
    public Object fromJson(String json) throws JsonException {
        return JsonParser.fromJson(this,json);
    }
    
    @Override
    public Object fromJson(Reader r) throws JsonException {
        return JsonParser.fromJson(this,r);
    }
    
    @Override
    public Object fromJson(InputStream is) throws JsonException {
    	// Streams without an explicit encoding are read as UTF-8.
    	return fromJson(is,StringUtil.UTF_8);
    }

    @Override
    public Object fromJson(InputStream is, Charset encoding) throws JsonException {
    	// The reader is built around the caller's stream and is not closed here.
    	return fromJson(new InputStreamReader(is,encoding));
    }
    
    @Override
    public Object fromJson(InputStream is, String encoding) throws JsonException {
    	try {
    		// An unknown charset name raises UnsupportedEncodingException, which is rethrown as
    		// JsonException.
    		return fromJson(new InputStreamReader(is,encoding));
    	} catch(UnsupportedEncodingException ex) {
    		throw new JsonException(ex);
    	}
    }

    //
    // JSON values conversion
    //
    
    @Override
    public Object javaToJsonPrimitive(Object o) throws JsonException {
    	// Without a zone, dates are formatted in GMT.
    	return javaToJsonPrimitive(o,DateTimeISO8601.TIMEZONE_GMT);
    }
    
    @Override
    public Object javaToJsonPrimitive(Object o, TimeZone tz) throws JsonException {
    	if(o==null) {
    		return null;
    	}
    	if(o instanceof String) {
    		return o;
    	}
		if(o instanceof Number) {
			return o;
		}
		if(o instanceof Boolean) {
			return o;
		}
		if(o instanceof Date) {
			// A Date becomes a String through JsonUtil.dateToString in the given zone, so the JSON
			// side keeps no Date objects.
			return JsonUtil.dateToString((Date)o, tz);
		}
		if(o instanceof Character) {
			// A Character becomes a one-character String.
			return o.toString();
		}
    	// Anything else, including Maps, Lists and arrays, is rejected because only single
    	// primitive values are converted here.
    	throw new JsonException(null,"Unknown JSON primitive class {0}",o.getClass());
    }
    
    @Override
    public Object jsonPrimitiveToJava(Object o) throws JsonException {
    	// Delegates with a null zone.
    	return jsonPrimitiveToJava(o,null);
    }
    
    @Override
    public Object jsonPrimitiveToJava(Object o, TimeZone tz) throws JsonException {
    	if(o==null) {
    		return null;
    	}
    	if(o instanceof String) {
    		String s = (String)o;
    		 // Every string is first tried as a date: text that JsonUtil.asDate recognises comes
    		 // back as a Date, and any other text comes back unchanged as a String.
    		 Date dt = JsonUtil.asDate(s);
   			if(dt!=null) {
   				return dt;
   			}
    		return s;
    	}
		if(o instanceof Number) {
			return o;
		}
		if(o instanceof Boolean) {
			return o;
		}
    	// Any other class, such as a Character or an already built Date, is rejected.
    	throw new JsonException(null,"Cannot convert Java primitive class {0} to JSON",o.getClass());
    }
}
