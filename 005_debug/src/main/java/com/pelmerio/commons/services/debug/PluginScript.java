/*
 * Plugin named Debug-Script that adds a script module to the debug service.
 */
package com.pelmerio.commons.services.debug;

import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.services.debug.script.ScriptModule;

import java.util.List;

public final class PluginScript extends PluginImpl {
	
	public PluginScript() {
		super("Debug-Script");
	}
	
	@Override
	public void findExtensions(Class<?> serviceType, List<Object> extensions) {
		// Only a request for exactly DebugModule, compared by class identity, adds a ScriptModule;
		// other service types add nothing.
		if(serviceType==DebugModule.class) {
			extensions.add(new ScriptModule());
		}
	}
}
