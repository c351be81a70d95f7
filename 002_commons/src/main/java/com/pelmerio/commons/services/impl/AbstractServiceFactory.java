/*
 * Matches request paths against a fixed prefix and, on a match, creates the service and wraps it
 * with this factory and its filter in an HttpServiceMatcher. Subclasses supply services through
 * createService and may supply a filter through createServiceFilter. checkAuthorized applies the
 * optional constraints to the request's method and user.
 */
package com.pelmerio.commons.services.impl;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceConstraints;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.HttpServiceFilter;
import com.pelmerio.commons.services.HttpServiceMatcher;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;

import java.util.List;

/**
 * AbstractServiceFactory implementation.
 *
 * <p>Defines a base implementation based on a path prefix</p>
 */
public abstract class AbstractServiceFactory implements HttpServiceFactory {
	private String pathPrefix;
	private HttpServiceFilter filter;
	private HttpServiceConstraints constraints;
	
	/**
	 * Constructor
	 * 
	 * @param pathPrefix root path prefix
	 */
	protected AbstractServiceFactory( String pathPrefix ) {
		this.pathPrefix = PathUtil.addLeadingSep(PathUtil.removeTrailingSep(pathPrefix,'/'),'/');
		// createServiceFilter is called from this constructor, so an override runs before the
		// subclass's own fields are initialized.
		this.filter = createServiceFilter();
	}
	
	public HttpServiceConstraints getConstraints() {
		return constraints;
	}

	public void setConstraints(HttpServiceConstraints constraints) {
		this.constraints = constraints;
	}

	protected HttpServiceFilter createServiceFilter() {
		return null;
	}

	@Override
	public void getServicesDescriptions(List<HttpServiceDescription> list) {
	}	

	@Override
	public void checkAuthorized( HttpServiceContext context ) {
		// With no constraints set, every request passes.
		if(constraints!=null && !constraints.canAccess(context.getMethod(), context.getUser())) {
			throw HttpServiceError.errorForbidden();
		}
	}

	@Override
	public String getPathPrefix() {
		return pathPrefix;
	}
	
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

	@Override
	public HttpServiceFilter getFilter() {
		return filter;
	}

	public void setFilter(HttpServiceFilter filter) {
		this.filter = filter;
	}

	@Override
	public HttpServiceMatcher match( String path ) {
		// A one-character prefix counts as the root: the whole path serves as both path and
		// service path, and the match starts at offset 0.
		if( pathPrefix.length()==1 ) {
			// ie this would be the root, match any URL
			HttpService svc = createService(path,path);
			if(svc!=null) {
				return new HttpServiceMatcher(this,path,0,svc,getFilter());
			}
		} else if( StringUtil.isNotEmpty(path) ) {
			int matchLength = path.startsWith(pathPrefix) ? pathPrefix.length() : -1;
			// The prefix must end at the end of the path or at a slash. With prefix /api, /api/x
			// gives service path /x, /api gives an empty one, and /apis is rejected because the
			// character at index 4 is s.
			if( matchLength>=0 && (matchLength==path.length() || path.charAt(matchLength)=='/') ) {
				String svcPath = path.substring(pathPrefix.length());
				HttpService svc = createService(path,svcPath);
				if(svc!=null) {
					return new HttpServiceMatcher(this,path,pathPrefix.length(),svc,getFilter());
				}
			}
		}
		
		// Not handled by this factory
		return null;
	}
	
	protected HttpService createService( String path, String pathInfo ) {
		throw HttpServiceError.errorNotImplemented("Service not implemented, {0}",path);
	}
}
