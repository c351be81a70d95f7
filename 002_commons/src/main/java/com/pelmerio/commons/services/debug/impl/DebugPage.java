package com.pelmerio.commons.services.debug.impl;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.templates.html.DefaultHtmlTemplateEngine;
import com.pelmerio.commons.templates.html.HtmlTemplateEngine;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.InputStream;

/**
 * Debug page, rendered on GET from an HTML template.
 * <p>
 * The template is a class path resource named by {@link #getHtmlPageName()}, relative to
 * the debug package: "profiler/profiler.html" is read from
 * "com/pelmerio/commons/services/debug/profiler/profiler.html".
 * </p>
 */
public abstract class DebugPage extends HttpService {
	private static final String PAGES_PATH = "/com/pelmerio/commons/services/debug/";

	public DebugPage() {
	}

	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			InputStream is = getClass().getResourceAsStream(PAGES_PATH+getHtmlPageName());
			if(is==null) {
				throw HttpServiceError.error500("Missing debug page {0}", getHtmlPageName());
			}
			try {
				String source = StreamUtil.readString(is, "UTF-8");
				context.emitHtml(new DefaultHtmlTemplateEngine().execute(createExecutionContext(context), source));
			} catch(Exception ex) {
				throw HttpServiceError.error500(ex);
			} finally {
				StreamUtil.close(is);
			}
		} else {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
	}

	protected abstract HtmlTemplateEngine.ExecutionContext createExecutionContext(HttpServiceContext httpContext);

	protected abstract String getHtmlPageName();
}
