package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.services.HttpServiceDescription;

import java.util.List;

/**
 * Interface implemented by classes that add new REST services.
 * 
 * @see RestServiceExtension
 * @see AbstractRestServiceContributor Base class for the handlers
 */
public interface RestServiceContributor {
	/**
	 * Creates the service binder of one HTTP Rest Service Factory.
	 * 
	 * @param factory the factory list the binder
	 * @param serviceBinders a pre-populated list of binders
	 */
	void createServicesBinders(RestServiceFactory factory, List<RestServiceBinder> serviceBinders);
	
	/**
	 * Lists the service descriptions.
	 * 
	 * @param list the list of descriptions
	 */
	void getServicesDescriptions(List<HttpServiceDescription> list);
}
