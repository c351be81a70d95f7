package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.impl.AbstractServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for RESTful service factories.
 */
public abstract class RestServiceFactory extends AbstractServiceFactory {

	private volatile List<RestServiceBinder> serviceBinders;

	public RestServiceFactory(String pathPrefix) {
		super(pathPrefix);
	}
	
	/**
	 * Get the service binders for that factory.
	 * <p>
	 * The binders are computed depending on the available implementations. This happens after
	 * the <code>init()</code> method is invoked.
	 * </p>
	 * 
	 * @return a list of service binders, never <code>null</code>.
	 */
	public List<RestServiceBinder> getServiceBinders() {
		// init() runs outside the lock, so it can run more than once when first calls overlap; the
		// binders themselves are built once.
		if(serviceBinders==null) {
			init();
			createServicesBinders();
		}
		return serviceBinders;
	}
	
	protected void init() {
		
	}
	
	private synchronized void createServicesBinders() {
		if(serviceBinders==null) {
			List<RestServiceBinder> binders = new ArrayList<RestServiceBinder>();
			createServicesBinders(binders);
			// The field is assigned only once the list is complete, so other callers never see a
			// partly built list.
			serviceBinders = binders;
		}
	}
	
	/**
	 * Creates the list of service binders.
	 * <p>
	 * Use this method to customize the way the binders are set-up.
	 * </p>
	 * @param binders
	 */
	protected void createServicesBinders(List<RestServiceBinder> binders) {
		List<RestServiceContributor> contributors = new ArrayList<RestServiceContributor>();
		findContributors(contributors);
		// Contributor order sets binder order; the dispatcher keeps the earliest binder on a score
		// tie.
		for(int i=0; i<contributors.size(); i++) {
			RestServiceContributor contrib = contributors.get(i);
			contrib.createServicesBinders(this,binders);
		}
	}
	
	/**
	 * List the service descriptions of all the declared contributors. 
	 */
	@Override
	public void getServicesDescriptions(List<HttpServiceDescription> list) {
		// Contributors are looked up again on each call, asking every extension for a contributor
		// anew.
		List<RestServiceContributor> contributors = new ArrayList<RestServiceContributor>();
		findContributors(contributors);
		for(int i=0; i<contributors.size(); i++) {
			RestServiceContributor contrib = contributors.get(i);
			contrib.getServicesDescriptions(list);
		}
	}

	/**
	 * Found the service contributors for the service factory.
	 * <p>
	 * This method can be overridden to return the custom contributors or to modify
	 * the behavior of the normal process.
	 * </p>
	 * @param contributors a list of RestServiceContributor
	 */
	protected void findContributors(List<RestServiceContributor> contributors) {
		// Get the default service contributor, if any
		RestServiceContributor def = getDefaultServiceContributor();
		// The default contributor is added first, ahead of all extensions.
		if(def!=null) {
			contributors.add(def);
		}
		
		// Get the defaults extensions.
		List<RestServiceExtension> extensions = getRestServiceExtensions();
		// With no extensions, only the default contributor, if any, is used.
		if(!extensions.isEmpty()) {
			for(int i=0; i<extensions.size(); i++) {
				RestServiceContributor contrib = extensions.get(i).getServiceContributor(this);
				if(contrib!=null) {
					contributors.add(contrib);
				}
			}
			return;
		}
	}
	
	/**
	 * Returns a service contributor that is managed by the RestServiceFactory itself.
	 * <p>
	 * This contributor is used unless it is null.
	 * </p>
	 * @return the contributor, or <code>null</code> by default
	 */
	protected RestServiceContributor getDefaultServiceContributor() {
		return null;
	}
	
	/**
	 * Returns the list of RestServiceExtension objects to ask for a contributor.
	 * <p>
	 * This implementation returns the <code>RestServiceExtension</code> extensions found by the Platform,
	 * but it can be modified.
	 * </p>
	 * @return a list of declared <code>RestServiceExtension</code> objects
	 */
	protected List<RestServiceExtension> getRestServiceExtensions() {
		return Platform.findExtensions(RestServiceExtension.class);
	}

	@Override
	protected HttpService createService(String path, String pathInfo) {
		// A new dispatcher is made per request; binders are built on the first request.
		return new RestServiceDispatcher(pathInfo,getServiceBinders());
	}
}
