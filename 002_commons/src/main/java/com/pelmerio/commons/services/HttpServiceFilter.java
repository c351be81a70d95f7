/*
 * Hooks around a service call; postService runs even when the service throws.
 */
package com.pelmerio.commons.services;

public interface HttpServiceFilter {
	public void preService(HttpServiceContext context, HttpService service);
	public void postService(HttpServiceContext context, HttpService service);

}
