package com.pelmerio.commons.util.text;

import com.pelmerio.commons.util.AbstractRuntimeException;

public final class XmlTextUtil {
	/**
	 * Convert a string that has been escaped for XML into a normal string.
	 *
	 * Decodes the &amp;amp;, &amp;apos;, &amp;gt;, &amp;lt;, &amp;quot; entities and decimal or hexadecimal numeric escapes.
	 * Any other entity causes an exception.
	 * @param s The string to un-escape.
	 * @return A string that has had the XML special characters un-escaped.
	 */
	 public static String fromXMLString(String s) {
		StringBuilder b = null;

		int pos = 0;
		// The builder is created as soon as any text or entity is read, so only an empty string is
		// returned unchanged.
		for(int length = s.length();;) {
			int nextEntity = s.indexOf('&',pos);
			if( nextEntity < 0 )
				nextEntity = length;
			
			// Append the text up to there
			if( nextEntity > pos ) {
				if( b==null )
					b = new StringBuilder();
				b.append(s,pos,nextEntity);
				pos = nextEntity;
			}

			if( pos >= length )
				break;
			
			// Decode the entity
			if( b==null )
				b = new StringBuilder();
			pos++;
			// pos is just past '&'. Each name includes its ';', so "&amp" without ';' falls
			// through to the exception.
			if( s.startsWith("amp;", pos) ) {
				b.append('&');
				pos+=4;
			}else if( s.startsWith("apos;", pos) ) {
				b.append('\'');
				pos+=5;
			}else if( s.startsWith("gt;", pos) ) {
				b.append('>');
				pos+=3;
			}else if( s.startsWith("lt;", pos) ) {
				b.append('<');
				pos+=3;
			}else if( s.startsWith("quot;", pos) ) {
				b.append('"');
				pos+=5;
			}else if( s.startsWith("#", pos) ) {
				// Read the int that follows
				pos++;
				// Decimal "&#65;" or hexadecimal "&#x41;" appends 'A'. Digits are read until ';',
				// and any other char is rejected like an unknown entity.
				int radix = 10;
				if( s.startsWith("x", pos) ) {
					radix = 16;
					pos++;
				}
				int val = 0;
				while(true) {
					int ch = s.charAt(pos++);
					if( ch == ';' ) {
						b.appendCodePoint(val);
						break;
					}
					int digit = ch<0x80 ? Character.digit(ch, radix) : -1;
					if( digit<0 ) {
						throw new AbstractRuntimeException(null, "Unknown entity {0}", s);
					}
					val = val*radix+digit;
				}
				
			}else{
				// Any other entity name is rejected rather than copied through.
				throw new AbstractRuntimeException(null, "Unknown entity {0}", s);
			}
		}
		
		return ( b!=null ? b.toString() : s );
	}

	/**
	 * Convert a regular string into a string that
	 * is encoded using XML entities.
	 *
	 * Replace &lt;, &gt;, &amp;, ", and ' characters with the corresponding
	 * named entities.
	 *
	 * @param s The regular string to convert.
	 * @return The string with XML entities, or null if s was null.
	 */
	public static String toXMLString(String s) {
		return toXMLString(s, false);
	}

	/**
	 * Convert a string into a string that is encoded using XML entities.
	 *
	 * <p>Replace &lt;, &gt;, &amp;, ", and ' characters with the corresponding named entities.
	 *
	 * <p>Optionally, non-ASCII characters are replaced with the terminated &#d;
	 * pattern, where d is the character number.
	 *
	 * @param s string to convert.
	 * @param bAscii add numeric entity (&#d;) if the character is not an ascii character
	 * @return The string with XML entities, or null if s was null.
	 */
	public static String toXMLString(String s, boolean bAscii) {
		// simple verification to prevent most bad calls
		if( s==null ) {
		    return null;
		}
		
		StringBuilder b = null;
		int length = s.length();
		for(int i=0; i<length; i++) {
			char c = s.charAt(i);

			switch(c) {
			case '&':
			case '<':
			case '>':
			case '"':
			case '\'':
				// The builder is created on the first escaped char and seeded with the unchanged
				// prefix. If no char needs escaping, s itself is returned.
				if( b==null ) {
					b = new StringBuilder();
					b.append(s, 0, i);
				}
			    if( c == '&' )
			        b.append("&amp;");
			    else if( c == '\'' )
			        b.append("&apos;");
			    else if( c == '>' )
			        b.append("&gt;");
			    else if( c == '<' )
			        b.append("&lt;");
			    else if( c == '"' )
			        b.append("&quot;");
                break;
				
			default:
			    // Only with bAscii: 'é' (233) becomes "&#233;", and a surrogate pair one reference,
			    // "&#128512;". Chars up to 0x7f pass through unchanged.
			    if (bAscii && c>0x7f ) {
					if( b==null ) {
						b = new StringBuilder();
						b.append(s, 0, i);
					}
					int cp = s.codePointAt(i);
					b.append("&#"+Integer.toString(cp)+";");
					i += Character.charCount(cp)-1;
				}else{
					if( b!=null )
						b.append(c);
				}
			}
		}
		
		return ( b!=null ? b.toString() : s );
	}
	 
}
