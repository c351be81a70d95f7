/*
 * Accepts profiler commands posted as JSON and applies them to the static Profiler state. The
 * commands enable and disable toggle availability, start begins a run timed by a new
 * high-resolution timer, stop ends the run and reset clears it. Only POST is served, and any other
 * method is rejected.
 */
package com.pelmerio.commons.services.debug.profiler;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.profiler.HighResolutionTimerJava;
import com.pelmerio.commons.util.profiler.Profiler;

/**
 * REST service to handle profile commands.
 */
public class ProfilerCommandRest extends HttpService {

	public ProfilerCommandRest() {
	}
	
	@Override
	public void service(HttpServiceContext context) {
		if(context.isPost()) {
			JsonObject json = (JsonObject)context.getContentAsJson();
			String command = json.getString("command");
			// An empty command changes no profiler state, yet the request still reaches the
			// success text below.
			if(StringUtil.isNotEmpty(command)) {
				if(StringUtil.equals(command, "enable")) {
					Profiler.setAvailable(true);
				} else if(StringUtil.equals(command, "disable")) {
					Profiler.setAvailable(false);
				} else if(StringUtil.equals(command, "start")) {
					Profiler.startProfiler(new HighResolutionTimerJava());
				} else if(StringUtil.equals(command, "stop")) {
					Profiler.stopProfiler();
				} else if(StringUtil.equals(command, "reset")) {
					Profiler.resetProfiler();
				} else {
					// Any other command name is reported as not found, so no success text is
					// written.
					throw HttpServiceError.errorNotFound(null,"Unsupported profiler command {0}",command);
				}
			}
			context.emitText("Command processed!");
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod()); 
		}
	}

}
