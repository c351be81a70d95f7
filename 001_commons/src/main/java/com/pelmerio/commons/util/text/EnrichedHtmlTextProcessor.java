/*
 * Treats '<' and '>' as plugin delimiters, so a small set of HTML tags in user text is re-emitted
 * while all other text is escaped. preprocess first unescapes &amp;, &lt; and &gt;, which lets
 * escaped tags act as delimiters too. The constructor registers plugins for b, i, br, iframe and
 * YouTube. Opening and closing tag plugins share a stack that keeps nesting balanced, and iframe
 * sources must pass isAuthorizedFrame.
 */
package com.pelmerio.commons.util.text;

import com.pelmerio.commons.util.StringUtil;

import java.util.List;
import java.util.Map;

public class EnrichedHtmlTextProcessor extends EnrichedTextProcessor {
	public static final String HTML_DELIMITER_START = "<";
	public static final String HTML_DELIMITER_END = ">";
	
	/**
	 * An opener pushes itself and emits "<tag>". A closer pops entries until it reaches its opener
	 * and closes each one on the way: with "<b><i>x</b>" the stack is [b, i], so "</b>" pops i and
	 * then b and emits "</i></b>".
	 */
	public static class HtmlTagPlugin implements Plugin {
		private String tag;
		private boolean close;

		public HtmlTagPlugin(String tag, boolean close) {
			this.tag = tag;
			this.close = close;
		}
		
		/**
		 * When this returns false, the plugin never touches the stack and yields no closing tag.
		 */
		protected boolean shouldClose() {
			return true;
		}

		@Override
		public String process(EnrichedTextProcessor processor, Map<String, String> args, List<Plugin> stack) {
			if(shouldClose()) {
				if(close) {
					String s = null;
					// With an empty stack, s stays null and the stray closer is escaped as text,
					// so "</b>" becomes "&lt;/b&gt;". If no opener matches, only the closing tags
					// of the popped entries are returned.
					while(!stack.isEmpty()) {
						Plugin p = stack.get(stack.size()-1);
						stack.remove(stack.size()-1);
						if(p instanceof HtmlTagPlugin) {
							HtmlTagPlugin htmlP = (HtmlTagPlugin)p;
							if(matchOpeningPlugin(htmlP)) {
								if(s!=null) {
									return s + closeTag();
								} else {
									return closeTag();
								}
							}
						}
						s = (s==null?"":s) + p.closeTag();
					}
					return s;
				} else {
					stack.add(this);
				}
			}
			// Arguments are dropped, so "<b class=x>" becomes "<b>".
			return HTML_DELIMITER_START + tag + HTML_DELIMITER_END;
			
		}

		private boolean matchOpeningPlugin(HtmlTagPlugin p) {
			if(tag.equals(p.tag)) {
				return true;
			}
			return false;
		}
		
		@Override
		public String closeTag() {
			if(shouldClose()) {
				return "</" + tag + ">";
			}
			return null;
		}
	}
	
	public static class HtmlTagNoClosePlugin extends HtmlTagPlugin {
		public HtmlTagNoClosePlugin(String tag) {
			super(tag, false);
		}
		
		@Override
		protected boolean shouldClose() {
			return false;
		}
	}

	/**
	 * Returns an empty string, so "</br>" and "</iframe>" vanish instead of being escaped;
	 * IFramePlugin already writes its own closing tag.
	 */
	public static class HtmlIgnorePlugin implements Plugin {
		@Override
		public String process(EnrichedTextProcessor processor, Map<String, String> args, List<Plugin> stack) {
			return "";
		}

		@Override
		public String closeTag() {
			return null;
		}
	}

	/**
	 * Require: an authorized frame source (see isAuthorizedFrame).
	 * 
	 * <p>
	 * Use:
	 * Go to the Google map url, and click on the "Embed map" link.
	 * The html text displayed can be used directly to create the iframe (just copy the values in the html)
	 * </p>
	 * 
	 * Most commonly used parameters:
	 * <ul>
	 * <li>src: https://www.google.com/maps/embed?pb=!1m18!1m12.....</li>
	 * <li>width: size of the iframe</li>
	 * <li>height: size of the iframe</li>
	 * <li>frameborder: If the black border should be displayed</li>
	 * </ul>
	 */
	public static class IFramePlugin implements Plugin {
		@Override
		public String process(EnrichedTextProcessor processor, Map<String, String> args, List<Plugin> stack) {
			if(!(processor instanceof EnrichedHtmlTextProcessor)) {
				return null;
			}
			EnrichedHtmlTextProcessor p = (EnrichedHtmlTextProcessor)processor;
			String src = args.get("src");
			if(src==null || src.length()==0 || !p.isAuthorizedFrame(src)) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			b.append("<iframe");
			// Each value is HTML-escaped inside single quotes, and an empty value leaves a bare
			// attribute name; the order follows the args map's iteration.
			for (Map.Entry<String, String> e: args.entrySet()) {
				if(!isAllowedAttribute(e.getKey())) {
					continue;
				}
				b.append(' ');
				b.append(e.getKey());
				String v = e.getValue();
				if (v!=null && v.length()>0) {
					b.append("='");
					p.appendHtml(b, v);
					b.append("'");
				}
			}
			b.append("></iframe>");
			return b.toString();
		}

		/**
		 * Rejects event-handler names starting with "on" and srcdoc, ignoring case.
		 */
		private static boolean isAllowedAttribute(String name) {
			String n = name.toLowerCase();
			if(n.startsWith("on") || n.equals("srcdoc")) {
				return false;
			}
			// Only the "src" entry validated above may define the frame source
			if(n.equals("src") && !name.equals("src")) {
				return false;
			}
			return true;
		}

		@Override
		public String closeTag() {
			return null;
		}
	}

	/**
	 * Embeds a YouTube video, given its id in the "v" argument.
	 */
	public static class YoutubePlugin implements Plugin {
		@Override
		public String process(EnrichedTextProcessor processor, Map<String, String> args, List<Plugin> stack) {
			// A missing v returns null, so the tag text is escaped; otherwise v is escaped into
			// the embed path.
			String v = args.get("v");
			if(v==null || v.length()==0) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			b.append("<iframe src='//www.youtube.com/embed/");
			processor.appendHtml(b, v);
			b.append("' width='560' height='315' frameborder='0' allowfullscreen></iframe>");
			return b.toString();
		}

		@Override
		public String closeTag() {
			return null;
		}
	}

	
	public EnrichedHtmlTextProcessor() {
		// addPlugin lowercases names, so "YouTube" is found as "youtube".
		addDefaultPlugins();
	}
	
	@Override
	public String getDelimiterStart() {
		return HTML_DELIMITER_START;
	}
	
	@Override
	public String getDelimiterEnd() {
		return HTML_DELIMITER_END;
	}
	
	@Override
	protected String preprocess(String s) {
		// "&amp;" is replaced first, so "&amp;lt;b&gt;" becomes "&lt;b>" and then "<b>".
		s=StringUtil.replace(s,"&amp;","&");
		s=StringUtil.replace(s,"&lt;","<");
		s=StringUtil.replace(s,"&gt;",">");
		return s;
	}
	
	protected void addDefaultPlugins() {
		addPlugin("b", new HtmlTagPlugin("b",false));
		addPlugin("/b", new HtmlTagPlugin("b",true));
		addPlugin("i", new HtmlTagPlugin("i",false));
		addPlugin("/i", new HtmlTagPlugin("i",true));
		addPlugin("br", new HtmlTagNoClosePlugin("br"));
		addPlugin("/br", new HtmlIgnorePlugin());
		addPlugin("iframe", new IFramePlugin());
		addPlugin("/iframe", new HtmlIgnorePlugin());
		addPlugin("YouTube", new YoutubePlugin());
	}
	
	//
	// The following methods can be overridden to affect the HTML filtering
	//
	
	protected boolean isAuthorizedFrame(String src) {
		// Check the protocol first
		if(src.startsWith("http://")) {
			src = src.substring("http://".length());
		}else if(src.startsWith("https://")) {
			src = src.substring("https://".length());
		}else if(src.startsWith("//")) {
			src = src.substring("//".length());
		}else {
			return false;
		}
		if(src.startsWith("maps.google.com/")) {
			return true;
		}
		if(src.startsWith("www.google.com/maps/embed")) {
			return true;
		}
		if(src.startsWith("www.youtube.com/embed")) {
			return true;
		}
		return false;
	}
}
