/*
 * Yields its one value, null included, on the first next(); done then makes hasNext() false and
 * any later next() throw.
 */
package com.pelmerio.commons.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a single value.
 */
public class SingleValueIterator<T> implements Iterator<T> {
	private T value;
	private boolean done;

	public SingleValueIterator(T value) {
		this.value = value;
	}

	@Override
	public boolean hasNext() {
		return !done;
	}

	@Override
	public T next() {
		if(done) {
			throw new NoSuchElementException();
		}
		done = true;
		return value;
	}
}
