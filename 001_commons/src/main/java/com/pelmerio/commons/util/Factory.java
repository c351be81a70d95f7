/*
 * Declares one method that produces a new T and may throw InstantiationException.
 */
package com.pelmerio.commons.util;

public interface Factory<T> {

	public T newInstance() throws InstantiationException;
	
}
