package com.pelmerio.commons.services.debug;

import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.RestServiceBinder;

import java.util.List;

/**
 * Debug module, found as a platform extension.
 * <p>
 * A module adds its services to the {@link DebugServiceFactory} and has an entry, a name and a
 * page url, in the navigation of the debug pages.
 * </p>
 */
public abstract class DebugModule {

	/**
	 * Binder whose services are not timed by the profiler.
	 */
	public static abstract class NoProfilerServiceBinder extends RestServiceBinder {
		public NoProfilerServiceBinder(String... signature) {
			super(signature);
		}
		@Override
		public String getProfilerKey(HttpServiceContext context, String[] parts) {
			return null;
		}
	}

	private String name;
	private String url;

	public DebugModule(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	/**
	 * The url of the module page, relative to the debug services root.
	 */
	public String getUrl() {
		return url;
	}

	protected abstract void createServicesBinders(List<RestServiceBinder> binders);
}
