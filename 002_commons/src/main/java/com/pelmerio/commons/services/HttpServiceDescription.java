package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.InputStream;

/**
 * Metadata about an {@link HttpService}.
 * <p>
 * It contains the factory instance of the service, an Id, a resource path,
 * a title, a description, and a path for the explorer.
 * </p>
 * 
 */
public class HttpServiceDescription {
	private HttpServiceFactory factory;
	private String id;
	private String title;
	private String description;
	private String explorerPath;
	private String path;

	public HttpServiceDescription(HttpServiceFactory factory, String id, String title, String description, String explorerPath) {
	    this(factory, id, title, description, explorerPath, null);
	}
	public HttpServiceDescription(HttpServiceFactory factory, String id, String title, String description, String explorerPath, String path) {
		this.factory = factory;
		this.id = id;
		this.title = title;
		this.description = description;
		this.explorerPath = explorerPath;
		this.path = path;
	}
	public HttpServiceFactory getServiceFactory() {
		return factory;
	}
	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public String getPath() {
		return path;
	}
	public String getExplorerPath() {
		return explorerPath;
	}
	/**
	 * With no path set, the name defaults to the factory's simple class name plus ".json". For
	 * example, a factory class MyFactory looks for "MyFactory.json".
	 */
	public JsonObject loadApiDefinition(JsonJavaFactory javaFactory) throws JsonException {
		String path = getPath();
		if(StringUtil.isEmpty(path)) {
			path = factory.getClass().getSimpleName() + ".json"; //$NON-NLS-1$
		}
		// Now, lookup in the path of the factory
		for(Class<?> c=factory.getClass(); c!=null; c=c.getSuperclass()) {
			InputStream is = null;
			
			// A path containing '/' is resolved by the class loader from the classpath root. A
			// bare name is resolved relative to each class's package.
			if(path.indexOf('/')>=0) {
				// Classes loaded by the bootstrap loader have no class loader
				ClassLoader cl = c.getClassLoader();
				is = cl!=null ? cl.getResourceAsStream(path) : null;
			} else {
				is = c.getResourceAsStream(path);
				
			}
			if(is!=null) {
				try {
					// The resource must hold a JSON object, because the result is cast to
					// JsonObject.
					return (JsonObject)javaFactory.fromJson(is);
				} finally {
					StreamUtil.close(is);
				}
			}
		}
		
		// Reached only when no class in the chain yields the resource. The message names the
		// title, not the id.
		throw new JsonException(null, "Missing description file for service {0}", title);
	}
}
