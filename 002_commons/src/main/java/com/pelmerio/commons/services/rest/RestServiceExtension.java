package com.pelmerio.commons.services.rest;

/**
 * Service extension that is asked by a RestServiceFactory.
 * <p>
 * Implement this class and register it as a platform extension.
 * </p>
 */
public abstract class RestServiceExtension {

	/**
	 * Create an RestServiceContributor.
	 * <p>
	 * This method is called by the RestServiceFactory to create a RestServiceContributor.
	 * If <code>null</code> is returned, nothing is registered.
	 * </p>
	 * 
	 * @param factory The <code>RestServiceFactory</code> that will request a <code>RestServiceContributor</code>
	 * @return the contributor, or <code>null</code>.
	 */
	public abstract RestServiceContributor getServiceContributor(RestServiceFactory factory);

}
