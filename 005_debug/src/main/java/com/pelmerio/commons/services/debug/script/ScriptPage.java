/*
 * Serves the script debug page by having DebugPage render the script/script.html template. The
 * page supplies its own execution context, which adjusts the per-module JSON objects the parent
 * context builds so that this module's entry is flagged active.
 */
package com.pelmerio.commons.services.debug.script;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.debug.DebugModule;
import com.pelmerio.commons.services.debug.impl.DebugPage;
import com.pelmerio.commons.services.debug.impl.DebugPageContext;
import com.pelmerio.commons.templates.html.HtmlTemplateEngine;

public class ScriptPage extends DebugPage {
	
	/**
	 * Inner class, so each instance belongs to a ScriptPage.
	 */
	public class ScriptExecutionContext extends DebugPageContext {
		public ScriptExecutionContext(HttpServiceContext httpContext) {
			super(httpContext);
		}
		@Override
		protected JsonObject createPage(DebugModule mod) {
			JsonObject o = super.createPage(mod);
			// A null object from the parent is returned unchanged.
			if(o!=null) {
				// Only the module whose URL is script.html gets class active; for example, another
				// module's object is returned as the parent built it.
				if(mod.getUrl().equals("script.html")) {
					o.put("class", "active");
				}
			}
			return o;
		}
	}
	
	public ScriptPage() {
	}

	@Override
	protected HtmlTemplateEngine.ExecutionContext createExecutionContext(HttpServiceContext httpContext) {
		return new ScriptExecutionContext(httpContext);
	}

	@Override
	protected String getHtmlPageName() {
		return "script/script.html";
	}
}
