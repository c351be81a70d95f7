/*
 * Base for RestMethod implementations that keeps the HTTP method name given at construction.
 */
package com.pelmerio.commons.services.binding.rest;

public abstract class AbstractRestMethod extends AbstractRestExecution implements RestMethod {
	
	private final String method;
	
	public AbstractRestMethod(String method) {
		this.method = method;
	}

	@Override
	public String getMethod() {
		return method;
	}
	
}
