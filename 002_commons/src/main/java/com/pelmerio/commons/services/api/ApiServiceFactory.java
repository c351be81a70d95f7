/*
 * Exposes API discovery over REST under the given path prefix. The root returns fixed service
 * information, /apis lists every description offered by the held factories, and /apis/{id} returns
 * one definition. The factories list is shared with ApiServiceList and ApiService, which read it
 * on each request. The two process methods are hooks those services call on the JSON just before
 * emitting it.
 */
package com.pelmerio.commons.services.api;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.impl.PelmerioHttpServiceDescription;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceFactory;

import java.util.List;

/**
 * RESTful API to access OpenAPI descriptions
 */
public class ApiServiceFactory extends RestServiceFactory {
	private List<HttpServiceFactory> factories;
	
	public ApiServiceFactory( List<HttpServiceFactory> factories, String pathInfo ) {
		super( pathInfo );
		this.factories = factories;
	}
	
	public List<HttpServiceFactory> getFactories() {
		return factories;
	}

	@Override
	public void getServicesDescriptions(List<HttpServiceDescription> list) {
		// The discovery API's own description is appended after whatever the superclass adds.
		super.getServicesDescriptions(list);
		list.add(
			new PelmerioHttpServiceDescription(
				this,
				"apis",
				"API Discovery",
				"Lists the available APIs and the definition files for these APIs",
				"Api",
				"openapi/Api_Discovery.json"
		));
	}
	
	@Override
	protected void createServicesBinders(List<RestServiceBinder> binders) {
		// Root urls
		binders.add(new RestServiceBinder() {
			@Override
			public HttpService createService(HttpServiceContext context, final String[] args) {
				return new ApiInformation();
			}	
		});
		// List all the APIs
		binders.add(new RestServiceBinder("apis") {
			@Override
			public HttpService createService(HttpServiceContext context, String[] parts) {
				return new ApiServiceList(ApiServiceFactory.this);
			}	
		});
		// Get an API definition
		// The format could be a passed as "?format=yaml|json"
		binders.add(new RestServiceBinder("apis",null) {
			@Override
			public HttpService createService(HttpServiceContext context, String[] parts) {
				// The second path element, parts[1], is the API id that ApiService later matches
				// against description ids.
				return new ApiService(ApiServiceFactory.this, parts[1]);
			}	
		});
	}
	
	/**
	 * Returns the list object unchanged; a subclass may alter it or return a replacement, and that
	 * result is what ApiServiceList emits.
	 */
	protected JsonObject processApiList( HttpServiceContext context, JsonObject o ) {
		return o;
	}
	
	protected JsonObject processApiDefinition( HttpServiceContext context, HttpServiceDescription desc, JsonObject o ) {
		return o;
	}
}
