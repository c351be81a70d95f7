/*
 * Serves a single API definition as JSON for GET requests. The API id comes from the constructor.
 * findApiDescription scans the factories held by the shared ApiServiceFactory for a description
 * with that id, and createApiDefinition loads that description's definition. processApiDefinition
 * then rewrites host, schemes and basePath to match the current request, and hands the object to
 * the factory's processApiDefinition hook for final changes.
 */
package com.pelmerio.commons.services.api;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Get an API definition 
 */
public class ApiService extends HttpService {
	private ApiServiceFactory factory;
	private String api;
	
	public ApiService(ApiServiceFactory factory, String api) {
		this.factory = factory;
		this.api = api;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			HttpServiceDescription desc = findApiDescription();
			// No factory offered a description with this id, so the request ends as not found
			// before anything is loaded.
			if(desc==null) {
				throw HttpServiceError.errorNotFound();
			}
			try {
				JsonObject apiDef = createApiDefinition( context, desc );
				String format = context.getQueryParameterString("format");
				if(StringUtil.isEmpty(format) || StringUtil.equals(format, "json")) {
					context.emitJson(apiDef);
				} else if(StringUtil.equals(format, "yaml")) {
					// TODO: implement yaml output
					throw HttpServiceError.errorNotImplemented("YAML format is not yet available");
				} else {
					throw HttpServiceError.errorBadRequest("Invalid api description format {0}",format);
				}
			} catch(Exception ex) {
				throw HttpServiceError.error500(ex);
			}
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}
	
	protected HttpServiceDescription findApiDescription() {
		// Factories are searched in list order and each fills a fresh list, so when two describe
		// the same id the first factory's description wins.
		for (HttpServiceFactory f: factory.getFactories()) {
			List<HttpServiceDescription> descriptions = new ArrayList<HttpServiceDescription>();
			f.getServicesDescriptions(descriptions);
			for (HttpServiceDescription d: descriptions) {
				if(StringUtil.equals(api, d.getId())) {
					return d;
				}
			}
		}
		return null;
	}
	
	protected JsonObject createApiDefinition( HttpServiceContext context, HttpServiceDescription desc ) throws JsonException {
		JsonObject o = desc.loadApiDefinition(JsonJavaFactory.LinkedMapFactory.instance);
		return processApiDefinition(context, desc, o);
	}
	
	protected JsonObject processApiDefinition( HttpServiceContext context, HttpServiceDescription desc, JsonObject o ) throws JsonException {
		// Update hostname and schemes
		String host = context.getRequestHost();
		if(StringUtil.isNotEmpty(host)) {
			int port = context.getRequestPort();
			String scheme = context.getRequestScheme();
			// Only a non-default port is appended. For example, http on 8080 with host localhost
			// yields host localhost:8080 and schemes [http], while https on 443 leaves the host
			// alone and schemes unset. A scheme that is neither http nor https never gets a port.
			if( (scheme.equalsIgnoreCase("http") && port!=80) ||
				(scheme.equalsIgnoreCase("https") && port!=443) ) {
				host = host + ':' + port;
				// Non-default port: set the scheme explicitly
				o.put("schemes", JsonArray.of(scheme));
			}
			o.put("host",host);
		}
		String basePath = context.getRequestContextPath();
		// basePath is written only when the request has a non-empty context path; otherwise the
		// loaded definition keeps its own value.
		if(StringUtil.isNotEmpty(basePath)) {
			o.put("basePath",basePath);				
		}
		
		// Call any extension point there
		return factory.processApiDefinition( context, desc, o );
	}
}
