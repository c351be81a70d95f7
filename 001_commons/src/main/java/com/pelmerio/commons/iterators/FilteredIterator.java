package com.pelmerio.commons.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates only the items of another iterator that accept() lets through. The next accepted item
 * is looked up ahead, when hasNext() or next() is called.
 */
public abstract class FilteredIterator<T> implements Iterator<T> {
	private Iterator<T> it;
	private T next;
	private boolean hasNext;

	public FilteredIterator(Iterator<T> it) {
		this.it = it;
	}

	protected abstract boolean accept(Object item);

	@Override
	public boolean hasNext() {
		while(!hasNext && it.hasNext()) {
			T item = it.next();
			if(accept(item)) {
				next = item;
				hasNext = true;
			}
		}
		return hasNext;
	}

	@Override
	public T next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		T item = next;
		next = null;
		hasNext = false;
		return item;
	}
}
