package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.services.HttpServiceDescription;

import java.util.List;

/**
 * Helper implementation for {@link RestServiceContributor}s.
 */
public abstract class AbstractRestServiceContributor implements RestServiceContributor {

	/**
	 * Contributes no descriptions. Subclasses still have to implement createServicesBinders.
	 */
	@Override
	public void getServicesDescriptions(List<HttpServiceDescription> list) {
		// Nothing by default
	}

}
