package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class takes an input string and resolves standard parameters.
 * This replaces parameters, by ${name} by their designated value.
 */
public class ParameterProcessor {
	
	/**
	 * Returning null means the name is unknown; the placeholder is then dropped from the output,
	 * or its default is used if one is given.
	 */
	public static interface ParameterProvider {
		String getParameter(String name);
	}
	
	public static class PropertyProvider implements ParameterProvider {
		public String getParameter(String name) {
			return Platform.getProperty(name);
		}
	}
	public static class MapPropertyProvider implements ParameterProvider {
		private Map<String,String> map;
		public MapPropertyProvider(Map<String,String> map) {
			this.map = map;
		}
		public String getParameter(String name) {
			return map.get(name);
		}
	}
	
	private ParameterProvider paramProvider;
	
	public ParameterProcessor() {
		this(PROPERTY_PROVIDER);
	}
	public ParameterProcessor(ParameterProvider paramProvider) {
		this.paramProvider = paramProvider;
	}

	public String process(String input) {
		return process(paramProvider, input);
	}

	public static final PropertyProvider PROPERTY_PROVIDER = new PropertyProvider();

	// Parameters can have a default value using: ${someParam=1234}
	public static final String		DELIM_START	= "${";
	public static final String		DELIM_END	= "}";

	/**
	 * Non-greedy, so each match ends at the first '}' after "${". Group 1 keeps any "=default"
	 * part, so "${a=1}" yields "a=1".
	 */
	private static final Pattern PARAMETER_PATTERN = Pattern.compile("\\$\\{(.*?)\\}");


	public static List<String> getParameters(String input) {
		Matcher paramsMatcher = PARAMETER_PATTERN.matcher(input);
		ArrayList<String> result = new ArrayList<String>();
		while(paramsMatcher.find()) {
			result.add(paramsMatcher.group(1));
		}
		return result;
	}
	
	public static String processProperties(String input) {
		return process(PROPERTY_PROVIDER,input);
	}
	
	/**
	 * Process a String to replace the various Properties that could be set into it.
	 */
	public static String process(ParameterProvider paramProvider, String input) {
        // If there are no properties, return the input string
        if (StringUtil.isEmpty(input) || input.contains(DELIM_START)==false) {
            return input;
        }

        StringBuilder              out = new StringBuilder(2048);
        int                      start = 0;
        int                        len = input.length();
        while( start < len ) {
	        // Each pass copies the literal text up to the next "${" and then replaces that one
	        // placeholder. Text with no further "${" is copied to the end.
	        int pos = input.indexOf( DELIM_START, start );
	        int end = pos>=0 ? pos : len;
	        
            // Output the string preceding the start delim
	        if(end>start) {
	        	out.append( input.substring(start,end) );
	        	start = end;
	        }
            
            if( pos>=0 ) {
    			// Seek end delim
    			int posEnd = input.indexOf(DELIM_END, pos+DELIM_START.length());
    			// An unclosed "${" fails the whole call, even if earlier placeholders resolved.
    			// The end is the first '}' found, so a default value cannot contain '}'.
    			if(posEnd<0) {
    				throw new IllegalArgumentException(StringUtil.format("Unable to find parameter end delimiter '{0}'",DELIM_END) ); 
    			}
				String parameter = input.substring(pos+DELIM_START.length(), posEnd);
				
				// Now try to fill this in
				String replace = _getParameterValue(paramProvider,parameter);
				// A null value removes the placeholder. Values, including defaults, are trimmed:
				// "${a= x }" gives "x" when a is unknown.
				if(replace!=null) {
					out.append(replace.trim());
				}
				
				// Advance pos
				start = posEnd+DELIM_END.length();
            }
        }
        
        return out.toString();
    }
	
	private static String _getParameterValue(ParameterProvider paramProvider, String parameter) {
		// Only an '=' after at least one character starts a default. "${=x}" looks up the name
		// "=x". "${a=}" falls back to "" when a is unknown.
		int			pos		= parameter.indexOf('=');
		if(pos>0) {
			// Check the provider first, then fall back to the default value
			String param = parameter.substring(0,pos);
			String value = paramProvider.getParameter(param);
			if(value==null) {
				value = parameter.substring(pos+1);
			}
	
			return value;
		}
		return paramProvider.getParameter(parameter);
	}
}
