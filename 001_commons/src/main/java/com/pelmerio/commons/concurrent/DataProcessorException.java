/*
 * Checked exception for task processing failures; both constructors wrap a cause, and the second
 * also hands a message and its parameters to AbstractException.
 */
package com.pelmerio.commons.concurrent;

import com.pelmerio.commons.util.AbstractException;

/**
 * Exception from data processing.
 * 
 */
public class DataProcessorException extends AbstractException {
	private static final long serialVersionUID = 1L;
	
	public DataProcessorException(Throwable nextException) {
		super(nextException);
	}
	
	public DataProcessorException(Throwable nextException, String msg, Object... parameters) {
		super(nextException,msg,parameters);
	}

}
