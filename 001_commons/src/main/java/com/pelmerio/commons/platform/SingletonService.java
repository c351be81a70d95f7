package com.pelmerio.commons.platform;

import com.pelmerio.commons.util.Factory;

/**
 * Holds the platform wide singleton values, by key.
 */
public interface SingletonService {

	public Object get(String key);

	/**
	 * Stores a value; a null value removes the key.
	 */
	public void put(String key, Object value);

	/**
	 * Returns the value of the key, created with the factory if it does not exist yet.
	 */
	public Object add(String key, Factory<?> factory) throws InstantiationException;
}
