/*
 * A handler chosen by HTTP method, receiving the service's path elements when no action is given.
 */
package com.pelmerio.commons.services.binding.rest;

import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;

public interface RestMethod {
	
	public String getMethod();

	public void executeMethod(HttpServiceContext context, String[] pathElements) throws HttpServiceError;
	
}
