/*
 * Platform plugin that adds a RuntimeQueryExtension whenever the platform asks for QueryExtension
 * services; a request for any other service type adds nothing.
 */
package com.pelmerio.commons.query;

import com.pelmerio.commons.json.query.QueryExtension;
import com.pelmerio.commons.platform.impl.PluginImpl;

import java.util.List;

/**
 * Hands on the run-time query operators, such as $name.
 */
public final class PluginRuntimeQuery extends PluginImpl {

	public PluginRuntimeQuery() {
		super("RuntimeQuery");
	}

	@Override
	public void findExtensions(Class<?> serviceType, List<Object> extensions) {
		if(serviceType==QueryExtension.class) {
			extensions.add(new RuntimeQueryExtension());
		}
	}
}
