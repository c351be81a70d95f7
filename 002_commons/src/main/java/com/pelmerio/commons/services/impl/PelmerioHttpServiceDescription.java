/*
 * Describes a service whose API definition is loaded by the superclass and then stamped with a
 * fixed version string under info. The info object is fetched or created first, so this works
 * whether or not the loaded definition has one, and any version it carried is overwritten.
 */
package com.pelmerio.commons.services.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.HttpServiceFactory;

/**
 * Pelmerio implementation.
 */
public class PelmerioHttpServiceDescription extends HttpServiceDescription {

	public PelmerioHttpServiceDescription(HttpServiceFactory factory, String id, String title, String description,
			String explorerPath) {
		super(factory, id, title, description, explorerPath);
	}

	public PelmerioHttpServiceDescription(HttpServiceFactory factory, String id, String title, String description,
			String explorerPath, String path) {
		super(factory, id, title, description, explorerPath, path);
	}
	
	@Override
	public JsonObject loadApiDefinition( JsonJavaFactory javaFactory ) throws JsonException {
		JsonObject o = super.loadApiDefinition(javaFactory);
		JsonObject info = o.getOrCreateObject("info");
		info.put("version","2.6.0");
		return o;
	}

}
