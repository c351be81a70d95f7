/*
 * Gives filters empty preService and postService hooks, so a subclass overrides only the callback
 * it needs around a service call.
 */
package com.pelmerio.commons.services.impl;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFilter;

/**
 * AbstractServiceFilter implementation.
 */
public abstract class AbstractServiceFilter implements HttpServiceFilter {
	
	/**
	 * Constructor
	 */
	protected AbstractServiceFilter() {
	}

	@Override
	public void preService( HttpServiceContext context, HttpService service ) {
	}
	
	@Override
	public void postService( HttpServiceContext context, HttpService service ) {
	}
}
