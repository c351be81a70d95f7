/*
 * Dispatches an HTTP request to one of two registries filled by subclasses. A non-empty action
 * query parameter selects a RestAction, which runs only if the request method is among its
 * supported methods. Otherwise the HTTP method itself selects a RestMethod, which also receives
 * the path elements given at construction. Any HttpServiceError raised during dispatch is written
 * to the response instead of propagating.
 */
package com.pelmerio.commons.services.binding.rest;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This implementation can be used as superclass for REST-Services, that support several actions, e.g.
 * "/lists/{id}?action=delete"
 * 
 */
public abstract class AbstractActionRestServiceImpl extends HttpService {
	
	private final String[] pathElements;
	private final Map<String, RestAction> actionMapping = new HashMap<String, RestAction>();
	private final Map<String, RestMethod> methodMapping = new HashMap<String, RestMethod>();
	
	public AbstractActionRestServiceImpl() {
		super();
		// Registration runs from the constructor, before pathElements is assigned and before any
		// subclass field initializers, so an implementation sees pathElements and its own fields
		// unset at this point.
		registerRestActionsAndMethods();
		pathElements = new String[0];
	}
	
	public AbstractActionRestServiceImpl(final String... pathElements) {
		super();
		registerRestActionsAndMethods();
		this.pathElements = pathElements;
	}
	
	public abstract void registerRestActionsAndMethods();

	
	@Override
	public void service(HttpServiceContext context) {
		 
		String action = context.getQueryParameterString("action");
		try {
			if( StringUtil.isNotEmpty(action) ) {
				handleRegisteredActions(context,action);
			} else {
				handleRestMethods(context);
			}
		} catch (HttpServiceError httpError) {
			try {
				context.emitException(httpError);
			} catch (IOException e) {
				Platform.log(e);
			}
		}
	}


	private void handleRestMethods(HttpServiceContext context) {
		if( methodMapping.isEmpty() ){
			throw HttpServiceError.error(500, "No action submitted and no REST-only methods defined.");
		}
		// Keys are lower-cased on both registration and lookup, so a method registered as GET
		// matches a request method of get or Get.
		if( !methodMapping.containsKey(context.getMethod().toLowerCase()) ){
			throw HttpServiceError.error(500,"No REST-only method defined for executed method {}",context.getMethod());
		}
		RestMethod method = methodMapping.get(context.getMethod().toLowerCase());
		method.executeMethod(context, pathElements);
	}


	private void handleRegisteredActions(HttpServiceContext context, String action) throws HttpServiceError {
		if( ! actionMapping.containsKey(action.toLowerCase()) ){
			throw HttpServiceError.error(500,"{} is not supported!",action);
		}
		RestAction restAction = actionMapping.get(action.toLowerCase());
		if( restAction == null ){
			throw HttpServiceError.error(500,"Could not access Action for {}.",action);
		}
		if( restAction.getSupportedMethods() == null ){
			throw HttpServiceError.error(500,"No supported methods defined");
		}
		// Supported methods are compared case-insensitively with the request method, so an action
		// listing only POST rejects a GET request with an error.
		if( ! contains(restAction.getSupportedMethods(), context.getMethod()) ){
			throw HttpServiceError.error(500,"{} is not available for method {}", action, context.getMethod());
		}
		restAction.executeAction(context);
	}

	private boolean contains(String[] supportedMethods, String method) {
		for( String supported : supportedMethods ){
			if( method.equalsIgnoreCase(supported) ){ 
				return true; 
			}
		}
		return false;
	}

	/**
	 * Registering a second action with the same name, ignoring case, replaces the first.
	 */
	protected void addAction(RestAction restAction) {
		actionMapping.put(restAction.getActionName().toLowerCase(), restAction);
	}

	protected void addMethod(RestMethod restMethod) {
		methodMapping.put(restMethod.getMethod().toLowerCase(),restMethod);
	}

}
