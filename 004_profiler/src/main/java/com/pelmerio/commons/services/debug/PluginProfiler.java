/*
 * Plugin named "Debug-Profiler" that adds a ProfilerModule when DebugModule extensions are
 * collected, and nothing for other service types.
 */
package com.pelmerio.commons.services.debug;

import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.services.debug.profiler.ProfilerModule;

import java.util.List;

public final class PluginProfiler extends PluginImpl {
	
	public PluginProfiler() {
		super("Debug-Profiler");
	}
	
	@Override
	public void findExtensions(Class<?> serviceType, List<Object> extensions) {
		if(serviceType==DebugModule.class) {
			extensions.add(new ProfilerModule());
		}
	}
}
