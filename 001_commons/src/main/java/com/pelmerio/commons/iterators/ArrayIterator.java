package com.pelmerio.commons.iterators;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the items of any array, primitive arrays included (their items come boxed).
 */
public class ArrayIterator<T> implements Iterator<T> {
	private Object array;
	private int length;
	private int index;

	public ArrayIterator(Object array) {
		this.array = array;
		this.length = Array.getLength(array);
	}

	@Override
	public boolean hasNext() {
		return index<length;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T next() {
		if(index>=length) {
			throw new NoSuchElementException();
		}
		return (T)Array.get(array, index++);
	}
}
