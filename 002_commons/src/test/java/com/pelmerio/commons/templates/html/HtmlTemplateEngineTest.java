/*
 * Tests the default HTML template engine through a subclass whose loadPage returns a fixed header.
 * It covers include, if/else, foreach, json output, missing property paths and the reported
 * positions of unclosed directives.
 */
package com.pelmerio.commons.templates.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;

import org.junit.Test;

public class HtmlTemplateEngineTest {

	private static final DefaultHtmlTemplateEngine ENGINE = new DefaultHtmlTemplateEngine() {
		@Override
		public String loadPage(String pageName) {
			// Every include resolves to this header, whatever the page name.
			return "<h1><#= ${title} #></h1>";
		}
	};

	private static HtmlTemplateEngine.ExecutionContext context() {
		HtmlTemplateEngine.ExecutionContext ctx = new HtmlTemplateEngine.ExecutionContext();
		ctx.push("title", "T");
		ctx.push("show", true);
		ctx.push("items", JsonArray.of(JsonObject.of("n", 1), JsonObject.of("n", 2)));
		ctx.push("obj", JsonObject.of("a", JsonArray.of("x")));
		return ctx;
	}

	@Test
	public void directives() throws Exception {
		String page = "<#include header#>\n"
			+"<#if ${show}#>yes<#else#>no<#endif#>|<#if false#>yes<#else#>no<#endif#>\n"
			+"<#foreach i in ${items}#>[<#= ${i.n} #>]<#endfor#>\n"
			+"<#json ${obj}#>";
		// The limit of 4 keeps any newlines that the json directive emits inside the last element.
		String[] out = ENGINE.execute(context(), page).split("\n", 4);
		assertEquals("<h1>T</h1>", out[0]);
		assertEquals("yes|no", out[1]);
		assertEquals("[1][2]", out[2]);
		assertEquals("{\"a\":[\"x\"]}", out[3].replaceAll("\\s", ""));
	}

	@Test
	public void missingPathGivesNothing() throws Exception {
		// A path through an undefined variable renders as empty text instead of failing.
		assertEquals("[]", ENGINE.execute(context(), "[<#= ${none.title} #>]"));
	}

	@Test
	public void unclosedDirectives() {
		HtmlTemplateException ex = assertThrows(HtmlTemplateException.class, () -> ENGINE.compile("a\n  <#if ${show}#>b"));
		assertTrue(ex.getMessage(), ex.getMessage().contains("line 2, col 3"));
		ex = assertThrows(HtmlTemplateException.class, () -> ENGINE.compile("ab\nc <#= ${title}"));
		assertTrue(ex.getMessage(), ex.getMessage().contains("line 2, col 3"));
	}
}
