/*
 * Unchecked exception with no cause; ThreadLockManager throws it when a lock wait times out.
 */
package com.pelmerio.commons.concurrent;

import com.pelmerio.commons.util.AbstractRuntimeException;

public class ThreadLockException extends AbstractRuntimeException {

	public ThreadLockException(String msg) {
		super(null,msg);
	}

}
