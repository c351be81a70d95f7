package com.pelmerio.commons.util;

public interface Filter<T> {

	/**
	 * Returns true if a particular item is accepted
	 * @param item the item to test
	 */
	boolean accept(T item);
	
}
