/*
 * Default Callback: success returns null and failure passes the throwable to Platform.log.
 */
package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;

public class CallbackImpl<T> implements Callback<T> {

	@Override
	public Object success(T value) {
		return null;
	}

	@Override
	public void failure(Throwable t) {
		Platform.log(t);
	}

}
