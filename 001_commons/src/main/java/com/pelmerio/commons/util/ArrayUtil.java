/*
 * Null-tolerant helpers for object arrays. add, remove and clone build new arrays through
 * reflection with the source array's runtime component type, so a String[] stays a String[].
 */
package com.pelmerio.commons.util;

import java.lang.reflect.Array;

public class ArrayUtil {
	public static final Object[] EMPTY_ARRAY = {};

	public static <T> boolean isEmpty(T[] array) {
		return array==null || array.length==0;
	}
	
	public static <T> boolean isNotEmpty(T[] array) {
		return !isEmpty(array);
	}
	
	/**
	 * Uses ObjectUtil.equals and returns the first matching index; a null array gives -1.
	 */
	public static int indexOf(Object[] array, Object value) {
		if(array!=null) {
			int len = array.length;
			for(int i=0; i<len; i++) {
				if(ObjectUtil.equals(array[i],value)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public static boolean contains(Object[] array, Object value) {
		return indexOf(array,value)>=0;
	}

	public static <T> T[] add(T[] array, T v) {
		if(array==null) {
			throw new IllegalArgumentException("Initial array cannot be null");
		}
		Class<?> c = array.getClass().getComponentType();
	    if(array.length>0) {
		    @SuppressWarnings("unchecked")
			T[] s = (T[]) Array.newInstance(c, array.length+1);
		    System.arraycopy(array, 0, s, 0, array.length);
		    s[array.length] = v;
		    return s;
	    } else {
		    @SuppressWarnings("unchecked")
			T[] s = (T[]) Array.newInstance(c, 1);
		    s[0] = v;
		    return s;
	    }
	}

	public static <T> T[] remove(T[] array, int idx) {
		// A null array or an out-of-range index returns the same array, not a copy. For example,
		// removing index 1 from {a,b,c} copies a, then c, giving {a,c}.
		if(array!=null && idx>=0 && idx<array.length) {
			Class<?> c = array.getClass().getComponentType();
			@SuppressWarnings("unchecked")
			T[] s = (T[]) Array.newInstance(c, array.length-1);
		    System.arraycopy(array, 0, s, 0, idx);
		    System.arraycopy(array, idx+1, s, idx, array.length-idx-1);
		    return s;
		} else {
			return array;
		}
	}
	
	public static <T> T[] clone(T[] array) {
		// An empty or null array returns null rather than an empty array.
		if(array!=null && array.length>0) {
			Class<?> c = array.getClass().getComponentType();
			@SuppressWarnings("unchecked")
			T[] s = (T[]) Array.newInstance(c, array.length);
		    System.arraycopy(array, 0, s, 0, array.length);
		    return s;
		} else {
			return null;
		}
	}
}
