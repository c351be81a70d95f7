/*
 * Answers GET with a JSON object whose apis array holds one entry per service description of every
 * held factory, in factory order. The factory's processApiList hook then adjusts or replaces the
 * object before it is emitted.
 */
package com.pelmerio.commons.services.api;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * List all the available APIs
 */
public class ApiServiceList extends HttpService {
	private ApiServiceFactory factory;
	
	public ApiServiceList(ApiServiceFactory factory) {
		this.factory = factory;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			emitApiList(context);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	private void emitApiList(HttpServiceContext context) {
		if(context.isGet()) {
			JsonObject o = new JsonObject.LinkedMap();
			JsonArray a = new JsonArray();
			o.put("apis",a);
			for (HttpServiceFactory f: factory.getFactories()) {
				// Each factory fills its own fresh list, so descriptions are never carried over
				// between factories.
				List<HttpServiceDescription> descriptions = new ArrayList<HttpServiceDescription>();
				f.getServicesDescriptions(descriptions);
				for (HttpServiceDescription d: descriptions) {
					JsonObject api = new JsonObject.LinkedMap();
					api.put("id",d.getId());
					api.put("title",d.getTitle());
					// The path field carries the description's explorer path, not the request
					// path.
					api.put("path",d.getExplorerPath());
					api.put("description",d.getDescription());
					a.add(api);
				}
			}
			// The hook's return value, not the object built here, is what gets emitted.
			o = factory.processApiList( context, o );
			context.emitJson(o);
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
}
