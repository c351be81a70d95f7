/*
 * Declares a string-keyed cache holding values of one type: lookup, presence check, store, removal
 * and clearing. It adds lookups that take a factory, a long millis argument, or a task executor
 * and callback for asynchronous delivery.
 */
package com.pelmerio.commons.cache;

import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.Factory;

public interface ICache<T> {

	public T get(String key) throws CacheException;

	public T get(String key, Factory<T> factory) throws CacheException;

	public T get(String key, long millis, Factory<T> factory) throws CacheException;

	public void get(final TaskExecutor<T> executor, final String key, final Callback<T> cb, final Factory<T> factory);

	public boolean contains(String key) throws CacheException;

	public void put(String key, T value) throws CacheException;

	public void remove(String key) throws CacheException;

	public void clear() throws CacheException;
}
