package com.pelmerio.commons.util;

/**
 * Receives the outcome of an operation: success with its result, failure with the error.
 */
public interface Callback<T> {
	
	/**
	 * Method called when the operation is successful.
	 * @param value Data returned by the operation
	 */
	Object success(T value);
	
	/**
	 * Method called in case of failure.
	 */
	void failure(Throwable t);
	
}
