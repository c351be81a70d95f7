/*
 * An action chosen by the action query parameter, runnable only for the HTTP methods it lists.
 */
package com.pelmerio.commons.services.binding.rest;

import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;

public interface RestAction {

	public String getActionName();
	
	public String[] getSupportedMethods();

	public void executeAction(HttpServiceContext context) throws HttpServiceError;
	
}
