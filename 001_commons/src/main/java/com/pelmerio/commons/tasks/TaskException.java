/*
 * Carries a failure raised while a task runs; Task.from wraps any checked exception other than
 * TaskException through the one-argument constructor.
 */
package com.pelmerio.commons.tasks;

import com.pelmerio.commons.util.AbstractException;

public class TaskException extends AbstractException {	
	private static final long serialVersionUID = 1L;
	
	public TaskException(Throwable nextException) {
		super(nextException);
	}

	public TaskException(
			Throwable nextException,
			String msg,
			Object... parameters) {
		super(nextException, msg, parameters);
	}
}
