package com.pelmerio.commons.services;

/**
 * Matcher for {@link HttpService}.
 * <p>
 * The method {@link HttpServiceFactory#match(String)} returns
 * include in its result an {@link HttpServiceMatcher}. 
 * </p>
 * @see HttpServiceFactory
 * @see HttpService
 * 
 */
public class HttpServiceMatcher {
	private HttpServiceFactory factory;
	private String path;
	/**
	 * Number of leading characters of path consumed by the factory. It must be between 0 and
	 * path.length(), or getPathInfo throws.
	 */
	private int matchLength;
	private HttpService service;
	private HttpServiceFilter filter;
	
	public HttpServiceMatcher(HttpServiceFactory factory, String path, int matchLength, HttpService service) {
		this.factory = factory;
		this.path = path;
		this.matchLength = matchLength;
		this.service = service;
	}
	public HttpServiceMatcher(HttpServiceFactory factory, String path, int matchLength, HttpService service, HttpServiceFilter filter) {
		this(factory, path, matchLength, service);
		this.filter = filter;
	}
	
	public HttpServiceFactory getFactory() {
		return factory;
	}
	/**
	 * Falls back to the service class name when the service returns an empty key. A null key is
	 * passed on, so the service is not timed.
	 */
	public String getProfilerKey(HttpServiceContext context) {
		String key = service.getProfilerKey(context);
		if(key!=null && key.isEmpty()) {
			return service.getClass().getName();
		}
		return key;
	}

	@Override
	public String toString() {
		return getPathInfo();
	}
	/**
	 * HttpServiceFactories compares this value to pick the longest match.
	 */
	public int matchLengh() {
		return matchLength;
	}
	public String getPathInfo() {
		// For example, path "/api/docs" with matchLength 4 gives "/docs".
		return path.substring(matchLength);
	}
	public HttpService getService() {
		return service;
	}
	public HttpServiceFilter getServiceFilter() {
		return filter;
	}
	
	/**
	 * Order: factory authorization, then service authorization, then the filter and the service.
	 * An authorization failure stops before preService runs.
	 */
	public void service(HttpServiceContext context) {
		factory.checkAuthorized(context);
		HttpService service = getService();
		service.checkAuthorized(context);
		
		HttpServiceFilter filter = getServiceFilter();
		if(filter!=null) {
			filter.preService(context, service);
			try {
				service.service(context);
			} finally {
				filter.postService(context, service);
			}
		} else {
			service.service(context);
		}
	}
}
