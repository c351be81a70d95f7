/*
 * Registers the profiler in the debug module list. The path "profiler" is bound to the command
 * service and "profiler.html" to the report page, and each binder builds a new service object for
 * every request it handles.
 */
package com.pelmerio.commons.services.debug.profiler;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.debug.DebugModule;
import com.pelmerio.commons.services.rest.RestServiceBinder;

import java.util.List;

/**
 * Profiler admin module.
 */
public class ProfilerModule extends DebugModule {
	
	/**
	 * Constructor
	 */
	public ProfilerModule() {
		// The page URL given here is the value ProfilerPage compares against when it highlights
		// its own menu entry.
		super("Profiler","profiler.html");
	}

	@Override
	protected void createServicesBinders(List<RestServiceBinder> binders) {		
		binders.add(new NoProfilerServiceBinder("profiler") {
			@Override
			public HttpService createService(HttpServiceContext context, String[] parameters) {
				return new ProfilerCommandRest();
			}
		});
		binders.add(new NoProfilerServiceBinder("profiler.html") {
			@Override
			public HttpService createService(HttpServiceContext context, String[] parameters) {
				return new ProfilerPage();
			}
		});
	}	
}
