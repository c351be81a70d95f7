/*
 * Collects the REST binders for the debug services by letting each DebugModule platform extension
 * add its own to the shared list, in the order the platform returns the extensions.
 */
package com.pelmerio.commons.services.debug;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceFactory;

import java.util.List;

/**
 * RESTful factory serving the services of every {@link DebugModule} platform extension.
 */
public class DebugServiceFactory extends RestServiceFactory {

	public DebugServiceFactory(String pathPrefix) {
		super(pathPrefix);
	}

	@Override
	protected void createServicesBinders(List<RestServiceBinder> binders) {
		for(DebugModule mod: Platform.findExtensions(DebugModule.class)) {
			mod.createServicesBinders(binders);
		}
	}
}
