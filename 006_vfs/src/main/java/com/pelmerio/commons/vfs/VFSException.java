package com.pelmerio.commons.vfs;

import com.pelmerio.commons.util.AbstractException;

/**
 * Generic exception for VFS implementations. This can wrap other exceptions.
 */
public class VFSException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public VFSException(Throwable nextException) {
		super(nextException);
	}
	
	/**
	 * The message and its parameters are passed to AbstractException as given, along with the
	 * cause.
	 */
	public VFSException(Throwable nextException, String msg, Object...parameters) {
		super(nextException,msg,parameters);
	}
}
