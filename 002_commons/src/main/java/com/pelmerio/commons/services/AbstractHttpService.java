/*
 * Routes each request to one doXxx hook by testing the context's method predicates in turn, from
 * GET through PUT; each hook throws an unsupported-method error unless a subclass overrides it.
 * HttpServiceError escapes to the caller. Any other exception becomes an error response through
 * emitException, and an IOException raised while writing it is only logged.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.Platform;

import java.io.IOException;

public abstract class AbstractHttpService extends HttpService {

	public AbstractHttpService() {
		
	}
	
	@Override
	public void service(HttpServiceContext context) {
		try {
			if(context.isGet()) {
			    doGet(context);
			} else 
			if(context.isDelete()) {
			    doDelete(context);
			} else 
			if(context.isHead()) {
			    doHead(context);
			} else 
			if(context.isOptions()) {
			    doOptions(context);
			} else 
			if(context.isPost()) {
			    doPost(context);
			} else 
			if(context.isPut()) {
			    doPut(context);
			} else {
				// Any method without a predicate in this chain, PATCH included, ends up as an
				// unsupported-method error.
				throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
			}
		} catch(HttpServiceError ex) {
			// Rethrown before the generic catch so status errors reach the caller instead of being
			// written as a response here.
			throw ex;
		} catch(Exception ex) {
			try {
				context.emitException(ex);
			} catch (IOException e1) {
				Platform.log(e1);
			}
		}
	}
	
	protected void doGet(HttpServiceContext context) throws Exception {
		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	}
	protected void doPost(HttpServiceContext context) throws Exception {
		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	}
	protected void doPut(HttpServiceContext context) throws Exception {
		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	}
	protected void doDelete(HttpServiceContext context) throws Exception {
		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	}
	protected void doOptions(HttpServiceContext context) throws Exception {
		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	}
	protected void doHead(HttpServiceContext context) throws Exception {
		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	}
	
}
