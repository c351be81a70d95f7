package com.pelmerio.commons.services.resources;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.impl.AbstractServiceFactory;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resource service factory class.
 * <p>
 * A resource service serves resources available in the application context.
 * </p>
 * <p>
 * Resource objects can be stored in this factory so they are not looked up on each request.
 * </p>
 */
public class ResourcesRestFactory extends AbstractServiceFactory {
	/**
	 * Minified resources.
	 */
	public enum Minified {
		/**
		 * Minified resources.
		 * <p>
		 * Minified resources are preceded by 'min.'. For instance 'commons.min.js'.
		 * </p>
		 */
		MINIFIED,

		/**
		 * Unminified resources.
		 */
		UNMINIFIED
	};

	private HttpServerContext	applicationContext;
	private long				creationDate;
	private Minified			minified;
	/**
	 * Plain HashMap, written under synchronized(factory) in ResourcesService. A value may be null:
	 * a path that was not found is stored as null and stays unresolved while this factory lives.
	 */
	private HashMap<String, Resource> resources;
	private String				resourcePath;
	private String				welcomeFile;

	/**
	 * Creates a new Resources RESTful service factory.
	 * <p>
	 * The URL and base resource path is the same.
	 * </p>
	 * @param applicationContext servlet or application context
	 * @param pathPrefix path prefix
	 */
	public ResourcesRestFactory(HttpServerContext applicationContext, String pathPrefix) {
		this(applicationContext, pathPrefix, pathPrefix);
	}
	
	/**
	 * Creates a new Resources RESTful service factory.
	 * <p>
	 * The URL and base resource path can be different.
	 * </p>
	 * @param applicationContext servlet or application context
	 * @param pathPrefix path prefix
	 * @param resourcePath base resource path
	 */
	public ResourcesRestFactory(HttpServerContext applicationContext, String pathPrefix, String resourcePath) {
		super(pathPrefix);

		// The leading '/' keeps the rewritten path absolute, for example "res" + "/a.js" gives
		// "/res/a.js".
		this.resourcePath = PathUtil.addLeadingSep(resourcePath, '/');
		this.applicationContext = applicationContext;
		// Fallback modification date for resources that report none; it is shared by every
		// Resource of this factory.
		this.creationDate = System.currentTimeMillis();
		this.resources = new HashMap<String, Resource>();
		// Development serves unminified files by default. Requests can still choose with the
		// "minified" query parameter.
		if (Platform.isDevelopment()) {
			minified = Minified.UNMINIFIED;
		} else {
			minified = Minified.MINIFIED;
		}
	}
	
	public HttpServerContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * @return the welcomeFile
	 */
	public String getWelcomeFile() {
		return welcomeFile;
	}

	/**
	 * @param welcomeFile the welcomeFile to set
	 */
	public void setWelcomeFile(String welcomeFile) {
		this.welcomeFile = welcomeFile;
	}
	
	public long getCreationDate() {
		return creationDate;
	}

	/**
	 * @return the minified
	 */
	public Minified getMinified() {
		return minified;
	}

	/**
	 * @param minified the minified to set
	 */
	public void setMinified(Minified minified) {
		this.minified = minified;
	}
	
	public String getResourcePath() {
		return resourcePath;
	}
	
	public void setResourcePath(String resourcePath) {
		this.resourcePath = PathUtil.addLeadingSep(resourcePath, '/');
	}
	
	public Map<String,Resource> getResourcesMap() {
		// Returns the live map, not a copy; ResourcesService reads and fills it directly.
		return resources;
	}

	@Override
	protected HttpService createService(String path, String pathInfo) {
		try {
			// Decoding happens before normalization, so an encoded "%2e%2e" is resolved as "..".
			// URLDecoder also turns '+' into a space.
			pathInfo = URLDecoder.decode(pathInfo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw HttpServiceError.errorNotFound(e, "Unable to decode PathInfo {0}", pathInfo);
		}
		
		boolean redirect = false;
		// An empty or root path serves the welcome file. With no welcome file set, no service is
		// created.
		if (StringUtil.isEmpty(pathInfo) || pathInfo.equals("/")) {
			String welcome = getWelcomeFile();
			if (StringUtil.isEmpty(welcome)) {
				return null;
			}
			pathInfo = PathUtil.addLeadingSep(welcome, '/');
		}

		// A path ending in '/' names a folder and yields no service.
		if (pathInfo.endsWith("/")) {
			return null;
		}

		// Rewrite the URL if needed
		String rewritten = rewrite(pathInfo);
		// Normalization runs on the rewritten path, so isValidpath sees the full path.
		// "/res/a/../b.js" becomes "/res/b.js". A ".." that goes above the request path would
		// leave the base resource path, so such a path is refused.
		String normalized = normalizePath(rewritten);
		if(normalized==null || normalizePath(pathInfo)==null || !isValidpath(normalized)) {
			throw HttpServiceError.errorNotFound(null,"Cannot access path {0}", rewritten);
		}
		pathInfo = normalized;
		// redirect is always false here.
		return new ResourcesService(this, pathInfo, redirect);
	}

	/**
	 * Rewrite the path, prefixing it with the base resource path.
	 */
	protected String rewrite(String pathInfo) {
		return PathUtil.concat(resourcePath, pathInfo, '/');
	}

	/**
	 * Resolves '.', '..' and empty segments of a path.
	 * Returns <code>null</code> if the path goes above its root.
	 */
	private static String normalizePath(String path) {
		// Backslashes count as separators. "/a/./b/../c" gives "/a/c", "/../x" gives null, and an
		// empty path gives "/".
		String[] segments = path.replace('\\', '/').split("/");
		List<String> parts = new ArrayList<String>();
		for(String s : segments) {
			if(s.length()==0 || s.equals(".")) {
				continue;
			}
			if(s.equals("..")) {
				if(parts.isEmpty()) {
					return null;
				}
				parts.remove(parts.size()-1);
				continue;
			}
			parts.add(s);
		}
		StringBuilder b = new StringBuilder();
		for(String s : parts) {
			b.append('/').append(s);
		}
		return b.length()>0 ? b.toString() : "/";
	}
	
	/**
	 * Prevent accessing any WEB-INF, META-INF or PELMERIO-INF folders
	 */
	protected boolean isValidpath(String path) {
		// These are case-sensitive prefix checks on the normalized path, so a dot segment cannot
		// reach these folders.
		if(path.startsWith("/WEB-INF/")) {
			return false;
		}
		if(path.startsWith("/META-INF/")) {
			return false;
		}
		if(path.startsWith("/PELMERIO-INF/")) {
			return false;
		}
		return true;
	}

	/**
	 * Locates a content processor to process a specific resource. <code>null</code> is valid.
	 * 
	 * @param resource the resource to process
	 * @return the content processor if any, <code>null</code> otherwise.
	 */
	protected ResourceContentProcessor findProcessor(Resource resource) {
		// By default there is no processor, so content is served unchanged. Overrides are called
		// once per getResourceContent call.
		return null;
	}
}
