package com.pelmerio.commons.util.io.mime;

import java.util.Locale;

/**
 * Reads the parts of a Content-Type header value, such as "text/html; charset=UTF-8".
 */
public class MimeUtil {

	/**
	 * Returns the media type, trimmed and in lower case, without its parameters ("text/html"), or
	 * null for a null header.
	 */
	public static String extractType(String contentType) {
		if(contentType==null) {
			return null;
		}
		int pos = contentType.indexOf(';');
		return (pos>=0 ? contentType.substring(0,pos) : contentType).trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the value of the charset parameter without quotes ("UTF-8"), or null if there is none.
	 */
	public static String extractCharset(String contentType) {
		if(contentType!=null) {
			String[] params = contentType.split(";");
			for(int i=1; i<params.length; i++) {
				int eq = params[i].indexOf('=');
				if(eq>0 && params[i].substring(0,eq).trim().equalsIgnoreCase("charset")) {
					String cs = params[i].substring(eq+1).trim();
					if(cs.length()>=2 && cs.startsWith("\"") && cs.endsWith("\"")) {
						cs = cs.substring(1,cs.length()-1);
					}
					return cs;
				}
			}
		}
		return null;
	}
}
