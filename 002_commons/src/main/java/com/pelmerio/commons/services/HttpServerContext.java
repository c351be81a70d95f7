package com.pelmerio.commons.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Server-wide context shared by requests. Resource handles from findResource are opaque and are
 * only passed back to the resource* methods.
 */
public interface HttpServerContext {
	
	/**
	 * Retrieve a server property.
	 * <p>
	 * @param key the property name
	 * @return the property value
	 */
    public abstract String getProperty(String key);
	public abstract Object getApplicationAttribute(String key);
	public abstract Map<String, Object> getApplicationAttributes();

	public abstract Object findResource(String resourceName);
	public abstract long resourceLastModDate(Object resource);
	public abstract boolean resourceExists(Object resource);
	public abstract InputStream resourceInputStream(Object resource) throws IOException;

}
