/*
 * Static helpers that never modify an input array: add and remove build new arrays, though some
 * paths return an argument itself. The overloads taking a String split a separator-delimited
 * string, edit its array form and join it back. Lookups compare through StringUtil.equals or
 * equalsIgnoreCase.
 */
package com.pelmerio.commons.util;

import java.util.Collection;

public class StringArray {
	public static final String[] EMPTY_ARRAY = new String[0];
	public static final String[] EMPTY_STRING = new String[] {""};

	public static boolean isEmpty(String[] array) {
		return array==null || array.length==0;
	}
	
	public static boolean isNotEmpty(String[] array) {
		return array!=null && array.length>0;
	}

	/**
	 * Always allocates a new array; a null or empty input yields a single-element array holding v.
	 */
	public static String[] add(String[] array, String v) {
		if(array!=null && array.length>0) {
			String[] s = new String[array.length+1];
			System.arraycopy(array, 0, s, 0, array.length);
			s[array.length] = v;
			return s;
		}
		return new String[]{v};
	}
	
	/**
	 * When either side is null or empty the other argument is returned as is, so the caller may
	 * get back the very array object passed in.
	 */
	public static String[] add(String[] array, String[] v) {
		if(v==null || v.length==0) {
			return array;
		}
		if(array!=null && array.length>0) {
			String[] s = new String[array.length+v.length];
			System.arraycopy(array, 0, s, 0, array.length);
			System.arraycopy(v, 0, s, array.length, v.length);		
			return s;
		}
		return v;
	}
	
	/**
	 * An index out of range, including -1 from a failed lookup, returns the array unchanged;
	 * removing index 1 from [a,b,c] copies a, then c.
	 */
	public static String[] remove(String[] array, int idx) {
		if(array!=null && idx>=0 && idx<array.length) {
			String[] s = new String[array.length-1];
			System.arraycopy(array, 0, s, 0, idx);
			System.arraycopy(array, idx+1, s, idx, array.length-idx-1);
			return s;
		}
		return array;
	}
	
	public static String[] remove(String[] array, String v) {
		return remove(array,indexOf(array,v));
	}
	
	/**
	 * Returns null, not an empty array, for null or empty input.
	 */
	public static String[] clone(String[] array) {
		if(array!=null && array.length>0) {
			String[] s = new String[array.length];
			System.arraycopy(array, 0, s, 0, array.length);
			return s;
		}
		return null;
	}
	
	/**
	 * Appends value even when it is already present; set below adds it only when absent.
	 */
	public static String add(String array, String value, char separator) {
		String[] v = StringUtil.splitString(array,separator);
        v = StringArray.add(v, value);
        return StringArray.join(v, separator);
	}
	/**
	 * When the value is already present the original string is returned untouched rather than
	 * rejoined.
	 */
	public static String set(String array, String value, char separator) {
		String[] v = StringUtil.splitString(array,separator);
        int idx = StringArray.indexOf(v, value);
        if(idx>=0) {
        	return array;
        }
        v = StringArray.add(v, value);
        return StringArray.join(v, separator);
	}
	/**
	 * Only the first occurrence is removed; an absent value returns the original string.
	 */
	public static String remove(String array, String value, char separator) {
		String[] v = StringUtil.splitString(array,separator);
        int idx = StringArray.indexOf(v, value);
        if(idx<0) {
        	return array;
        }
        v = StringArray.remove(v, idx);
        return StringArray.join(v, separator);
	}
	
	
	public static int indexOf(String[] array, String value) {
		if(array!=null) {
			int len = array.length;
			for(int i=0; i<len; i++) {
				if(StringUtil.equals(array[i],value)) {
					return i;
				}
			}
		}
		return -1;
	}
	public static int indexOfIgnoreCase(String[] array, String value) {
		if(array!=null) {
			int len = array.length;
			for(int i=0; i<len; i++) {
				if(StringUtil.equalsIgnoreCase(array[i],value)) {
					return i;
				}
			}
		}
		return -1;
	}
	public static boolean contains(String[] array, String value) {
		return indexOf(array,value)>=0;
	}	
	public static boolean containsIgnoreCase(String[] array, String value) {
		return indexOfIgnoreCase(array,value)>=0;
	}	

	/**
	 * Null arguments are skipped; every other argument contributes its toString.
	 */
	public static String concat(Object... strings) {
        StringBuilder b = new StringBuilder();
        for (int i=0; i<strings.length; i++) {
            Object o=strings[i];
            if(o!=null) {
                b.append(StringUtil.nonNull(o.toString()));
            }
        }
        return b.toString();
    }
	
    public static String join(String[] array, char separator) {
    	return join(array,separator,false);
	}
	public static String join(String[] array, char separator, boolean trim) {
		return join(array,separator,0,-1,trim);
	}
	public static String join(String[] array, char separator, int first) {
		return join(array,separator,first,-1,false);
	}
	public static String join(String[] array, char separator, int first, int length) {
		return join(array,separator,first,length,false);
	}
	/**
	 * A negative length means up to the end; count = min(length, array.length-first), so 5
	 * elements with first 2 join elements 2..4. A single element is returned as is, without
	 * separator; a null array gives null.
	 */
	public static String join(String[] array, char separator, int first, int length, boolean trim) {
		if(array!=null) {
			if(length<0) {
				length = array.length;
			}
			int count = Math.min(length, array.length-first);
			if(count==0) {
				return "";
			}
			if(count==1) {
				return trim ? StringUtil.trim(array[first]) : array[first];
			}
			StringBuilder b = new StringBuilder();
			for(int i=first; i<(first+count); i++) {
				if(i>first) {
					b.append(separator);
				}
				b.append(trim ? StringUtil.trim(array[i]) : array[i]);
			}
			return b.toString();
		}
		return null;
	}
	
    /**
     * A null or empty collection yields the shared StringUtil.EMPTY_STRING_ARRAY; otherwise the
     * new array is sized exactly to the collection.
     */
    public static String[] toStringArray (Collection<String> strings) {
        if ( null == strings || strings.size() == 0) {
            return StringUtil.EMPTY_STRING_ARRAY;
        }
        return strings.toArray(new String[strings.size()]);
    }
}
