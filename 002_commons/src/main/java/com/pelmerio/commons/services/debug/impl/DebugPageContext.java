package com.pelmerio.commons.services.debug.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.debug.DebugModule;
import com.pelmerio.commons.templates.html.HtmlTemplateEngine;
import com.pelmerio.commons.templates.html.HtmlTemplateException;

/**
 * Execution context of the debug pages.
 * <p>
 * Besides the page variables, it gives the navigation as variable "pages": one entry
 * <code>{name,url}</code> per debug module, made by {@link #createPage(DebugModule)}.
 * </p>
 */
public class DebugPageContext extends HtmlTemplateEngine.ExecutionContext {
	private HttpServiceContext httpContext;

	public DebugPageContext(HttpServiceContext httpContext) {
		this.httpContext = httpContext;
	}

	public HttpServiceContext getHttpContext() {
		return httpContext;
	}

	@Override
	protected Object getProperty(Object target, String name) throws HtmlTemplateException {
		if(target==null && name.equals("pages")) {
			JsonArray pages = new JsonArray();
			for(DebugModule mod: Platform.findExtensions(DebugModule.class)) {
				JsonObject o = createPage(mod);
				if(o!=null) {
					pages.add(o);
				}
			}
			return pages;
		}
		return super.getProperty(target, name);
	}

	/**
	 * Creates the navigation entry of a module, or null to leave it out.
	 */
	protected JsonObject createPage(DebugModule mod) {
		JsonObject o = new JsonObject();
		o.put("name", mod.getName());
		o.put("url", mod.getUrl());
		return o;
	}
}
