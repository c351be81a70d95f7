/*
 * Source of services: match maps a path to a matcher, whose service call runs checkAuthorized
 * first.
 */
package com.pelmerio.commons.services;

import java.util.List;

public interface HttpServiceFactory {
	public String getPathPrefix();
	public void checkAuthorized(HttpServiceContext context);
	public HttpServiceFilter getFilter();
	public HttpServiceMatcher match(String pathInfo);
	public void getServicesDescriptions(List<HttpServiceDescription> descriptions);
}
