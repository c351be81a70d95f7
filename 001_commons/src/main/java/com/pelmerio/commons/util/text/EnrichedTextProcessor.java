package com.pelmerio.commons.util.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A processor is able to transform a text in into another format, using plugins.
 * Plugin are inserted via delimiters inside a text: <code>[[plugin-name arg1="value" arg2="value"]]</code>
 * For examples, <code>[[b]] content [[/b]]</code>
 *  
 */
public class EnrichedTextProcessor {

	public static final String DEFAULT_DELIMITER_START = "[[";
	public static final String DEFAULT_DELIMITER_END = "]]";
	
	public interface Plugin {
		String process(EnrichedTextProcessor processor, Map<String,String> args, List<Plugin> stack);
		String closeTag();
	}
	
	private Map<String,Plugin>	plugins;
	
	public EnrichedTextProcessor() {
		this.plugins = new HashMap<String,Plugin>();
	}

	public String getDelimiterStart() {
		return DEFAULT_DELIMITER_START;
	}
	
	public String getDelimiterEnd() {
		return DEFAULT_DELIMITER_END;
	}
	
	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}
	
	public void addPlugin(String name, Plugin plugin) {
		plugins.put(name.toLowerCase(), plugin);
	}
	
	/**
	 * Append a HTML escaped version of a string to a builder.
	 */
    public void appendHtml(StringBuilder b, String s) {
    	final int len = s.length();
    	for(int j=0; j<len; j++) {
    		char c = s.charAt(j);
    		switch(c) {
    		case '&':
    			b.append("&amp;");
    			break;
    		case '<':
    			b.append("&lt;");
    			break;
    		case '>':
    			b.append("&gt;");
    			break;
    		case '"':
    			b.append("&quot;");
    			break;
    		case '\'':
    			b.append("&apos;");
    			break;
    		default:
    			if(c>127) {
    				// A surrogate pair is one character and gets one reference: U+1F600 gives "&#128512;"
    				int cp = s.codePointAt(j);
    				b.append("&#"+Integer.toString(cp)+";");
    				j += Character.charCount(cp)-1;
    			}else {
    				b.append(c);
    			}
    			break;
    		}
    	}
    }
	
	/**
	 * Convert a string to a HTML safe string.
	 */
	public String toSafeHtml(String source) {
    	List<Plugin> pluginStack = new ArrayList<Plugin>();
    	String s = _toSafeHtml(pluginStack, preprocess(source));
    	if(!pluginStack.isEmpty()) {
    		for(int i=pluginStack.size()-1; i>=0; i--) {
    			Plugin p = pluginStack.get(i);
    			s = s + p.closeTag();
    		}
    	}
    	// Convert the linefeeds to line breaks
    	s = s.replace("\n", "<br>");
    	// Return the new string
    	return s;
	}

	/**
	 * Convert a string to a HTML safe string, processing the plugins.
	 */
	protected String _toSafeHtml(List<Plugin> pluginStack, String source) {
		final String DELIMITER_START = this.getDelimiterStart();
		final String DELIMITER_END = this.getDelimiterEnd();
		StringBuilder b = new StringBuilder(source.length()+256);
    	int ptr = 0;
    	while(true) {
	    	// Find a tag start and the tag end
    		int start = source.indexOf(DELIMITER_START, ptr);
    		if(start<0) {
    			appendHtml(b,source.substring(ptr));
    			break;
    		}
    		int end = source.indexOf(DELIMITER_END, start+DELIMITER_START.length());
    		if(end<0) {
    			// No closing delimiter: escape the remaining part
    			appendHtml(b,source.substring(ptr));
    			break;
    		}
    		// Append the beginning of the string
    		appendHtml(b,source.substring(ptr,start));
    		String content = source.substring(start+DELIMITER_START.length(),end);
    		String processed = process(pluginStack,content);
    		ptr = end + DELIMITER_END.length();
    		if(processed!=null) {
    			b.append(processed);
    		}else {
    			appendHtml(b,source.substring(start,ptr));
    		}
    	}
    	// And return
    	return b.toString();
	}

	/**
	 * This callback allows a low-level pre-processing of the text
	 * BEFORE the search within plugins.
	 * @param s the source
	 * @return the processed input string
	 */
	protected String preprocess(String s) {
		return s;
	}

	// Parse the plugin name and its arguments, then run the plugin
	protected String process(List<Plugin> pluginStack, String s) {
		int ptr = 0;
		final int length = s.length();
		// Plugin Name
		int pStart = ptr;
		if(ptr>=length || (!Character.isJavaIdentifierStart(s.charAt(ptr)) && s.charAt(ptr)!='/')) {
			return null;
		}
		ptr++;
		while(ptr<length && Character.isJavaIdentifierPart(s.charAt(ptr))) {
			ptr++;
		}
		String pluginName = s.substring(pStart,ptr).toLowerCase();
		Plugin p = this.getPlugin(pluginName);
		if(p!=null) {
			Map<String,String> args = createArgsMap();
			readArgs(args, s.substring(ptr));
			return p.process(this,args,pluginStack);
		}else {
			return null;
		}
	}

	protected Map<String,String> createArgsMap() {
		return new HashMap<String,String>();
	}
	
	private static void readArgs(Map<String,String> args, String s) {
		int length = s.length();
		int ptr = 0;
		while(ptr<length) {
			// Skip space
			while(ptr<length && isBlank(s.charAt(ptr))) {
				ptr++;
			}
			// Get the identifier
			int pStart = ptr;
			if(ptr>=length || (!Character.isJavaIdentifierStart(s.charAt(ptr)))) {
				return;
			}
			ptr++;
			while(ptr<length && Character.isJavaIdentifierPart(s.charAt(ptr))) {
				ptr++;
			}
			String pName = s.substring(pStart,ptr);
			
			// Skip space
			while(ptr<length && isBlank(s.charAt(ptr))) {
				ptr++;
			}
			// Expect either the '=' and the param value, or the end of string
			if(ptr>=length || s.charAt(ptr)!='=') {
				args.put(pName,"");
				continue;
			}
			ptr++;
			while(ptr<length && isBlank(s.charAt(ptr))) {
				ptr++;
			}
			if(ptr>=length) {
				return;
			}
			
			// Read the parameter value
    		char term = ' ';
    		char c = s.charAt(ptr);
    		if(c=='\'' || c=='"') {
    			term = c;
    			ptr++;
    		}
			StringBuilder b = new StringBuilder(s.length());
    		while(ptr<length && s.charAt(ptr)!=term) {
    			char ch = s.charAt(ptr++);
    			// If "\" is found quote the special characters
    			if(ch=='\\' && term!=' ' && ptr<length) {
    				ch = s.charAt(ptr++);
    			}
    			b.append(ch);
    		}
    		// Skip the terminating character
    		ptr++;
    		// Add the new param
    		args.put(pName,b.toString());
		}
	}
	
    private static boolean isBlank(char c) {
    	return c==' ' || c=='\t' || c=='\n' || c=='\r';
    }
}
