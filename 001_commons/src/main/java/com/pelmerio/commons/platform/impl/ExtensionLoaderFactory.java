package com.pelmerio.commons.platform.impl;

/**
 * Platform API Factory
 */
public interface ExtensionLoaderFactory {
	/**
	 * Supplies the ExtensionLoader callers should use.
	 */
	ExtensionLoader get();
}
