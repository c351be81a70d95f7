package com.pelmerio.commons.platform;

/**
 * A service or an extension that releases its resources when the platform extensions are destroyed.
 */
public interface DisposableExtension {

	public void dispose();
}
