package com.pelmerio.commons.services.resources;

import java.io.InputStream;

/**
 * Process a resource as an InputStream to alter it's content.
 */
public interface ResourceContentProcessor {
	/**
	 * Process an InputStream and return another one.
	 */
	InputStream process(InputStream is);
}
