/*
 * Debug module titled Script, with page URL script.html, that binds two REST paths: script builds
 * a ScriptRest service and script.html builds a ScriptPage. Each createService call returns a new
 * instance.
 */
package com.pelmerio.commons.services.debug.script;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.debug.DebugModule;
import com.pelmerio.commons.services.rest.RestServiceBinder;

import java.util.List;

/**
 * Debug module for running scripts.
 */
public class ScriptModule extends DebugModule {

	public ScriptModule() {
		super("Script", "script.html");
	}

	@Override
	protected void createServicesBinders(List<RestServiceBinder> binders) {
		binders.add(new DebugModule.NoProfilerServiceBinder("script") {
			@Override
			public HttpService createService(HttpServiceContext context, String[] parts) {
				return new ScriptRest();
			}
		});
		// This path matches the URL passed to the super constructor, which ScriptPage checks when
		// marking its menu entry active.
		binders.add(new DebugModule.NoProfilerServiceBinder("script.html") {
			@Override
			public HttpService createService(HttpServiceContext context, String[] parts) {
				return new ScriptPage();
			}
		});
	}
}
