package com.pelmerio.commons.services.resources;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HTTP service that emits a resource from the application context.
 */
public class ResourcesService extends HttpService {
	
	/**
	 * When set to true, resources are not cached in development mode.
	 */
	public static boolean DISABLE_RESOURCE_CACHE_IN_DEV = true;
	private ResourcesRestFactory	factory;
	private String		path;
	private boolean		redirect;

	public ResourcesService(ResourcesRestFactory factory, String path, boolean redirect) {
		this.factory = factory;
		this.path = path;
		this.redirect = redirect;
	}

	public ResourcesRestFactory getResourcesServiceFactory() {
		return factory;
	}
	
	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			emitResource(context, true);
		} else if(context.isHead()) {
			emitResource(context, false);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	/**
	 * Emit the resource depending on the parameters of the request.
	 * 
	 * @param context the service context
	 * @param content whether the content is requested
	 */
	public void emitResource(HttpServiceContext context, boolean content) {
		Resource res = null;
		// This forwards to the context path plus the resource path. No lookup or headers happen in
		// this branch.
		if(redirect) {
			String loc = PathUtil.concat(context.getRequestContextPath(), path);
			context.sendRedirect(loc);
			return;
		}
			
		// Check if this is minified or not.
		// First try with the minified or unminified name
		// Then try with the path itself
		ResourcesRestFactory.Minified m;
		// The query parameter overrides the factory setting for this request only.
		if(context.hasQueryParameter("minified")) {
			m = context.getQueryParameterBoolean("minified") ? ResourcesRestFactory.Minified.MINIFIED : ResourcesRestFactory.Minified.UNMINIFIED;
		} else {
			m = getResourcesServiceFactory().getMinified();
		}

		// The derived name is tried first, then the path as requested. "a.js" tries "a.min.js",
		// then "a.js".
		if(m==ResourcesRestFactory.Minified.MINIFIED) {
			String minName = getMinifiedName(path);
			if(minName!=null) {
				res = findResource(minName);
			}
			if(res==null) {
				res = findResource(path);
			}
		} else if(m==ResourcesRestFactory.Minified.UNMINIFIED) {
			String unminName = getUnminifiedName(path);
			if(unminName!=null) {
				res = findResource(unminName);
			}
			if(res==null) {
				res = findResource(path);
			}
		}
		
		if(res==null) {
			throw HttpServiceError.errorNotFound(null,"Unknown resource {0}, minified={1}, minified name={2}, unminified name={3}",
				path,
				m,
				getMinifiedName(path),
				getUnminifiedName(path)
			);
		}
		
		String eTag = res.getETag();
		// When the context reports the tag as not modified, nothing below is written: no status,
		// headers or body.
		if(StringUtil.isNotEmpty(eTag) && context.checkNotModifiedETag(eTag)) {
			return;
		}

		// Status and headers are set before the output stream is taken.
		context.setResponseStatus(200);
		emitCacheHeader(context, res);
		context.emitETagHeader(eTag);
		
		String contentType = res.getContentType();
		if(StringUtil.isEmpty(contentType)) {
			contentType = "application/octet-stream";
		}
		context.setContentType(contentType);
		
		// -1 means the length is unknown, so the header is left out.
		long fileLength = res.getLength();
		if(fileLength>=0) {
			context.setContentLength(fileLength);
		}
		
		try {
			InputStream is = res.getResourceContent();
			if(is!=null) {
				try {
					OutputStream os = context.getOutputStream();
					try {
						StreamUtil.copyStream(is,os);
					} finally {
						// Flushing in finally pushes any partial output even when the copy fails;
						// the input is closed after that.
						os.flush();
					}
				} finally {
					StreamUtil.close(is);
				}
			} else {
				// The resource was found, but its stream is null. This error is not an
				// IOException, so it passes the catch below unchanged.
				throw HttpServiceError.errorNotFound(null,"Unable to load resource: {0}", path);
			}
		} catch(IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
	
	protected void emitCacheHeader(HttpServiceContext context, Resource res) {
		// The path argument does not affect the result; only the development flag does.
		if(!shouldCache(res.getRealPath())) {
			// No cache for those resources.
			context.emitNoCacheHeader();
			return;
		}

		// This is our cache header.
		long expireDate = getResourcesExpireDate(res);
		context.emitCacheHeader(null,expireDate);
	}
	
	/**
	 * Return the expiration date of the resource or -1 if there is no expiration time
	 */
	protected final long	getResourcesExpireDate(Resource res) {
		long time = getExpireTime(res);
		if(time>0) {
			// Now is truncated to whole seconds, e.g. 12345 ms gives 12000 ms, to match the second
			// resolution of HTTP dates.
			long now = (System.currentTimeMillis() / 1000)*1000;
			return now + time;
		}
		return -1;
	}

	/**
	 * Return the number of milliseconds to wait before the page expires
	 */
	protected final long getExpireTime(Resource res) {
		// Final, so it is always one day: 86,400,000 ms, which fits in int arithmetic.
		return 24*3600*1000; // 1 day in ms.
	}
	
	/**
	 * Locates a resource file within the application context
	 * <p>
	 * A resource object can be cached 
	 */
	protected Resource findResource(String path) {
		if(shouldCache(path)) {
			// The first check is unlocked and the second is locked, so a path is created only
			// once. The lock is the factory, shared by every service it creates.
			if(!factory.getResourcesMap().containsKey(path)) {
				// Check again with synchronized in case two threads tries to locate the same resource
				synchronized(factory) {
					if(!factory.getResourcesMap().containsKey(path)) {
						Resource r = createResource(path);
						factory.getResourcesMap().put(path,r);
					}
				}
			}
			// May return null, because a missing resource is stored as a null value.
			return factory.getResourcesMap().get(path);
		}
		return createResource(path);
	}
	
	/**
	 * Create the Resource object from the application context.
	 * <p>
	 * Returns <code>null</code> if the resource doesn't exist.
	 * </p>
	 */
	protected Resource createResource(String resourcePath) {
		HttpServerContext applicationContext = factory.getApplicationContext();
		Object resourceObject = applicationContext.findResource(resourcePath);
		// resourceExists receives the found object even when it is null.
		if(!applicationContext.resourceExists(resourceObject)) {
			return null;
		}
		return new Resource(factory,resourceObject, resourcePath);
	}

	/**
	 * Check if this path should be cached.
	 * <p>
	 * Resources are cached, unless the platform is in development mode and
	 * DISABLE_RESOURCE_CACHE_IN_DEV is set.
	 * </p>
	 */
	protected boolean shouldCache(String path) {
		if(DISABLE_RESOURCE_CACHE_IN_DEV && Platform.isDevelopment()) {
			return false;
		}
		return true;
	}
	
	protected String getMinifiedName(String s) {
		// Any name ending in "min.js" counts as already minified and gives null. "app.js" gives
		// "app.min.js"; the substring keeps the dot.
		if(s.endsWith(".js")) {
			if(!s.endsWith("min.js")) {
				return s.substring(0,s.length()-2)+"min.js";
			}
		} else if(s.endsWith(".css")) {
			if(!s.endsWith("min.css")) {
				return s.substring(0,s.length()-3)+"min.css";
			}
		}
		return null;
	}
	
	protected String getUnminifiedName(String s) {
		// "app.min.js" gives "app.js". Names without a ".min" suffix give null.
		if(s.endsWith(".min.js")) {
			return s.substring(0,s.length()-7)+".js";
		} else if(s.endsWith(".min.css")) {
			return s.substring(0,s.length()-8)+".css";
		}
		return null;
	}
}
