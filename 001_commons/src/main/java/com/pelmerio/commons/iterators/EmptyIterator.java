package com.pelmerio.commons.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator with no items. It is stateless, so a single shared instance serves every type.
 */
public final class EmptyIterator<T> implements Iterator<T> {
	private static final EmptyIterator<Object> instance = new EmptyIterator<Object>();

	@SuppressWarnings("unchecked")
	public static <T> EmptyIterator<T> getInstance() {
		return (EmptyIterator<T>)instance;
	}

	private EmptyIterator() {
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public T next() {
		throw new NoSuchElementException();
	}
}
