package com.pelmerio.commons.iterators;

import java.util.Iterator;

/**
 * Iterates another iterator, turning each of its items into the value returned by wrap().
 */
public abstract class IteratorWrapper<T> implements Iterator<T> {
	private Iterator<?> it;

	public IteratorWrapper(Iterator<?> it) {
		this.it = it;
	}

	protected abstract T wrap(Object o);

	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public T next() {
		return wrap(it.next());
	}
}
