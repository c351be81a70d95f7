package com.pelmerio.commons.services.info;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;

/**
 * Service answering GET with a JSON object describing the service: its title and, when
 * showVersion is set, the Pelmerio version.
 */
public abstract class AbstractInformationService extends HttpService {
	private String title;
	private boolean showVersion;

	public AbstractInformationService(String title, boolean showVersion) {
		this.title = title;
		this.showVersion = showVersion;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			JsonObject o = new JsonObject.LinkedMap();
			o.put("title", title);
			if(showVersion) {
				o.put("version", Platform.getPelmerioVersion().toString());
			}
			context.emitJson(o);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
}
