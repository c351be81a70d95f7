/*
 * Resolves resource names to class-loader URLs under PELMERIO_RESOURCES and keeps a mutable
 * attribute map that getApplicationAttributes hands out directly. findResource is the entry point.
 * With a cache configured, it serves hits from the MRUCache. On a miss, or with no cache, it calls
 * the overridable _findResource and stores only non-null results. Lookups stay uncached until
 * setCacheSize gets a positive size.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.cache.CacheException;
import com.pelmerio.commons.cache.MRUCache;
import com.pelmerio.commons.util.PathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of the {@link HttpServerContext} interface.
 */
public abstract class AbstractHttpServerContext implements HttpServerContext {
	// This is the link to the resources found in the JAR
	public static final String PELMERIO_RESOURCES = "PELMERIO-INF/resources/";
	
	/**
	 * Fixed at true, so every instance serves resources packed under PELMERIO_RESOURCES unless a
	 * subclass overrides supportsPelmerioResources.
	 */
	private static final boolean DEFAULT_SUPPORT_PELMERIO_RESOURCES = true;
	
	private Map<String,Object> attributes;
	private MRUCache<Object> cache;
	
	public AbstractHttpServerContext() {
		attributes = new HashMap<String,Object>();
	}
	
	/**
	 * A positive size replaces any existing cache with a new empty one, dropping earlier entries;
	 * zero or a negative size turns caching off.
	 */
	public void setCacheSize(int totalElements) {
		if(totalElements>0) {
			cache = new MRUCache<Object>(totalElements);
		} else {
			cache = null;
		}
	}
	
	public boolean supportsPelmerioResources() {
		return DEFAULT_SUPPORT_PELMERIO_RESOURCES;
	}
	
	
	@Override
	public final Object findResource(String resourceName) {
		if(cache!=null) {
			try {
				Object r = cache.get(resourceName);
				if(r==null) {
					r = _findResource(resourceName);
					// Null results are never cached, so a name that does not resolve reaches the
					// class loader on every call.
					if(r!=null) {
						cache.put(resourceName, r);
					}
				}
				return r;
			} catch (CacheException ex) {
				// A cache failure is logged and the lookup is repeated without the cache, so an
				// exception from put repeats the class-loader search.
				Platform.log(ex);
			}
		}
		return _findResource(resourceName);
	}
	
	protected Object _findResource(String resourceName) {
		if(supportsPelmerioResources()) {
			// The name is resolved under PELMERIO_RESOURCES, joined with '/'.
			String resName = PathUtil.concat(PELMERIO_RESOURCES,resourceName,'/');
			return findClassLoaderResource(resName);
		}
		return null;
	}
	
	
	
	//
	// Application & Platform 
	//

	@Override
	public String getProperty(String name) {
		return Platform.getProperty(name);
	}

	@Override
	public Object getApplicationAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public Map<String, Object> getApplicationAttributes() {
		return attributes;
	}

	
	
	//
	// Resource handling
	//
	@Override
	public long resourceLastModDate(Object resource) {
		return 0L;
	}
	
	@Override
	public boolean resourceExists(Object resource) {
		// Any non-null object counts as existing; no further check is made.
		if(resource!=null) {
			return true;
		}
		return false;
	}
	
	@Override
	public InputStream resourceInputStream(Object resource) throws IOException {
		if(resource!=null) {
			// The cast expects the URL kind of object that the default lookup returns.
			URL url = (URL)resource;
			return url.openStream();
		}
		return null;
	}

	protected URL findClassLoaderResource(String name) {
		return getResourceClassLoader().getResource(name);
	}
	protected ClassLoader getResourceClassLoader() {
		// Uses the loader of the concrete runtime class, so a subclass loaded by another loader
		// searches that loader.
		return getClass().getClassLoader();
	}
	
}
