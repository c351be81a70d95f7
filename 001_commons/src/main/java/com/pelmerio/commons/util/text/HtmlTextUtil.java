package com.pelmerio.commons.util.text;

import com.pelmerio.commons.util.StringUtil;

/**
 * Converts between plain text and HTML or XHTML entity-escaped text.
 */
public class HtmlTextUtil {
	
	public static String toXhtml(String msg) { 		
		// Newlines and runs of spaces are left alone; only XHTML entity rules apply.
		return toHTMLContentString( msg, false, true ); 	
	} 	
	
	
	public static String toHTMLContentString(String s, boolean replaceSpaces) {
		return toHTMLString(s, replaceSpaces, false ); 	
	}
	public static String toHTMLContentString(String s, boolean replaceSpaces, boolean isXhtml) {
		return toHTMLString(s, replaceSpaces, isXhtml); 	
	}

	private static boolean isXhtmlEntity(char ch) {
		return ('<' == ch) ||  ('>' == ch) || ('&' == ch) || ('\"' == ch) || ('\'' == ch) ;
	}
	
    private static String toHTMLString(String s, boolean replaceSpaces, boolean isXhtml) {
    	
        if(StringUtil.isEmpty(s)) {
            return "";
        }
        StringBuilder b = null;
        int length = s.length();
        for(int i=0; i<length; i++) {
            char c = s.charAt(i);
            String replaceLabel = null;
            String replaceNumber = null;
            
            if(c == ' ') {
            	// Only the second and later spaces of a run are replaced, since each one checks
            	// the raw previous char. "a   b" gives "a &nbsp;&nbsp;b" in HTML mode and "a
            	// &#160;&#160;b" in XHTML mode. Spaces never reach the c<256 branch, so a lone
            	// space is kept.
            	if(replaceSpaces && i>0 && (s.charAt(i-1) == ' ')) {
            		
            		if (isXhtml) {
            			replaceNumber = "160";
            		}
            		else {
            			replaceLabel = htmlEntities[c];
            		}
            	}
            }
            else if(replaceSpaces && c == '\n') {
                // The continue bypasses the shared append below, so the builder must exist here.
                // "\n\r" and "\r\n" each yield one "<br/>". Without replaceSpaces, line breaks are
                // kept.
                if(b==null) {
                    b = new StringBuilder();
                    b.append(s.toCharArray(), 0, i);
                }
                
                b.append("<br/>");
                
                // Skip next CR character
                if(i+1<length && s.charAt(i+1)=='\r') {
                    i++;
                }
                continue;

            }else if(replaceSpaces && c == '\r') {
                if(b==null) {
                    b = new StringBuilder();
                    b.append(s.toCharArray(), 0, i);
                }
                
                b.append("<br/>");
                
                // Skip next LF character
                if(i+1<length && s.charAt(i+1)=='\n') {
                    i++;
                }
                continue;
                
            }else if(c < 256) {

            	if (isXhtml) {
            		
					// In XHTML mode only markup characters keep named entities. Other table
					// entries become numeric, so 'é' (233) gives "&#233;". Characters with no
					// table entry are kept.
					if (null != htmlEntities[c]) {
						if (isXhtmlEntity(c)) {
							replaceLabel = htmlEntities[c];
						} else {
							replaceNumber = Integer.toString(c);
						}
					}
            		
            	}
            	else {
                    // In HTML mode any table entry is written by name, and a null slot leaves the
                    // char unchanged.
                    replaceLabel = htmlEntities[c];
            	}
                
            }else if(c == 0x20AC && !isXhtml) {
                replaceLabel = "euro";
            }
            
            // Handle supplementary characters
            else if(c>=0xD800 && c<=0xDBFF) {
                if(b==null) {
                    b = new StringBuilder();
                    b.append(s.toCharArray(), 0, i);
                }
                
                // The builder is created before i advances, so the copied prefix stops before the
                // high surrogate and the surrogate is never written raw. A valid pair becomes one
                // decimal entity: U+1F600 gives "&#128512;".
                if(++i<length) {
                    char low = s.charAt(i);
                    if(low>=0xDC00 && low<=0xDFFF) {
                        int codePoint = Character.toCodePoint(c, low);
                        replaceNumber = Integer.toString(codePoint);
                    } else {
                        // A high surrogate not followed by a low one is written as a single '?',
                        // and the unit after it is consumed with it.
                        c = '?';
                    }
                } else {
                    // A high surrogate at the very end of the input also becomes '?'.
                    c = '?';
                }
            }else{
                // Any other char from 256 up, including a lone low surrogate, becomes a decimal
                // entity in both modes.
                replaceNumber = Integer.toString(c);
            }
            
            if( replaceLabel == null && replaceNumber == null ) {
                if( b != null )
                    b.append( c );
            } else {
                // The builder is created on the first change and seeded with the untouched prefix.
                // If nothing changes, the input string itself is returned.
                if( b == null ) {
                    b = new StringBuilder();
                    b.append( s.toCharArray(), 0, i );
                }
                b.append( "&" );
                if( replaceLabel != null )
                    b.append( replaceLabel );
                else {
                    b.append( "#" );
                    b.append( replaceNumber );
                }
                b.append( ";" );
            }
        }
        
        return ( b != null ? b.toString() : s );
    }
    
    public static String fromHTML( String s ) {
    	return fromHTML(s, -1);
    }
    public static String fromHTML( String s, int maxChars ) {
        if( StringUtil.isEmpty(s) )
            return "";
        
        int length = s.length();
        // A negative limit means no limit.
        if(maxChars<0) {
        	maxChars = Integer.MAX_VALUE;
        }
        StringBuilder b = new StringBuilder(Math.min(maxChars, length));
        // Starting true drops leading whitespace, and runs of whitespace collapse to one space.
        boolean wasSpace = true;
        int i = 0;
        // Stops once maxChars chars are written. A surrogate pair and the trailing "..." can make
        // the result longer than maxChars.
        while( i<length && b.length()<maxChars ) {
            char c = s.charAt(i++);
            if( c == '<' ) {
                // Skip tag
                int end = s.indexOf(">", i);
                if( end >= 0 ) {
                    
                    // find the tag type
                    int tagEnd = s.indexOf(" ", i);
                    if( tagEnd < 0 || tagEnd > end ) {
                        tagEnd = end;
                    }
                    // A self-closing tag such as "<br/>" is named without its slash
                    if( s.charAt(tagEnd-1)=='/' ) {
                        tagEnd--;
                    }
                    String tag = s.substring(i, tagEnd);
                    boolean newline = tag.equalsIgnoreCase("p")
                        || tag.equalsIgnoreCase("br")
                        || tag.equalsIgnoreCase("h1")
                        || tag.equalsIgnoreCase("h2")
                        || tag.equalsIgnoreCase("h3")
                        || tag.equalsIgnoreCase("h4")
                        || tag.equalsIgnoreCase("div");
                    if(newline) {
                        if(b.length()>0) {
                            // A pending space is turned into the newline. Consecutive block tags
                            // collapse into one newline because the last char is already '\n'.
                            if(wasSpace) {
                                b.setCharAt(b.length()-1, '\n');
                            }else {
                                b.append('\n');
                            }
                        }
                        wasSpace = true;
                    }
                    
                    i = end + 1;
                }else{
                    // A '<' with no closing '>' ends parsing, and "..." is appended for the unread
                    // rest.
                    break;
                }
            }else if( c == '&' ) {
                // Parse entity. An '&' that starts no reference name, as in "A & B; C", is kept
                // as text.
                int end = s.indexOf(";", i);
                String ent = s.substring(i, end >= 0 ? end : length);
                if( !ent.matches("#?[0-9A-Za-z]+") ) {
                    b.append(c);
                    wasSpace = false;
                }else if( end >= 0 ) {
                    int ch = readHtmlEntity(ent);
                    // Unknown or malformed entities are dropped but still count as text for
                    // spacing.
                    if( ch >= 0 ) {
                        if(Character.isSupplementaryCodePoint(ch)) {
                            b.append( Character.toChars(ch) );
                        } else {
                            b.append( (char) ch );
                        }
                    }
                    i = end+1;
                    wasSpace = false;
                }else{
                    // A reference cut off by the end of the input ends parsing, and "..." is
                    // appended.
                    break;
                }
            }else{
                if(isSpace(c)) {
                    if(!wasSpace) {
                        b.append(' ');
                    }
                    wasSpace = true;
                }else{
                    b.append(c);
                    wasSpace = false;
                }
            }
        }
        // Removes the trailing space or newline left by final whitespace or a final block tag.
        if(wasSpace && b.length()>0) {
            b.deleteCharAt(b.length()-1);
        }
        if(i<length) {
        	b.append("...");
        }
        return b.toString();
    }
    
    public static boolean isSpace(char c) {
        return c==' ' || c=='\t' || c=='\n' || c=='\r';
    }
    
    public static int readHtmlEntity( String ent ) {
    	if( ent.startsWith("#") ) {
    	    boolean hexa = false;
    	    // Hex needs 'x' or 'X' right after '#': "#x41" and "#65" both give 65.
    	    if( ent.length() > 1 ) {
    	        hexa = (ent.charAt(1)=='x' || ent.charAt(1)=='X');
    	    }
    	    
    	    // Read number
    	    boolean num = true;
    	    for( int k=(hexa ? 2 : 1); k<ent.length(); k++ ) {
    	        char ch = ent.charAt(k);
    	        boolean ok = false;
    	        if( ch >= '0' && ch <= '9' ) {
    	            ok = true;
    	        }else if( hexa && (ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F') ) {
    	            ok = true;
    	        }
    	        if( !ok ) {
    	            num = false;
    	            break;
    	        }
    	    }
    	    
    	    if( num ) {
        	    // Decode the number
        	    try{
        	        if( hexa )
        	            return Integer.parseInt(ent.substring(2), 16);
        	        else
        	            return Integer.parseInt(ent.substring(1));
        	    }catch( NumberFormatException e ) {
        	        // Ignore
        	    }
    	    }
    	}else{
    	    // Search entity
    	    if(ent.equals("euro")) {
    	        // The euro sign lies outside the 256-slot table, so it is matched by name first.
    	        return 0x20AC;
    	    }
    		for( int k=0; k<htmlEntities.length; k++ ) {
    		    String htmlEntity = htmlEntities[k];
    			// The first match wins, so "nbsp" resolves to index 32 and "&nbsp;" decodes to a
    			// plain space, not 160. Names compare case-sensitively, so "Agrave" and "agrave"
    			// differ.
    			if( htmlEntity != null && ent.equals( htmlEntity ) )
    				return k;
    		}
    	}
    	return -1;
    }
    
    private static String[] htmlEntities = null;
    static {
        // The table is indexed by char code 0-255, and a null slot means no named entity. Slot 32
        // maps to nbsp so that repeated spaces become non-breaking in HTML mode.
        htmlEntities = new String[256];
        htmlEntities[32] = "nbsp";
    	htmlEntities[34] = "quot";
    	htmlEntities[38] = "amp";
    	htmlEntities[60] = "lt";
    	htmlEntities[62] = "gt";
    	htmlEntities[160] = "nbsp";     // non-breaking space
    	htmlEntities[161] = "iexcl";    // inverted exclamation mark
    	htmlEntities[162] = "cent";     // cent
    	htmlEntities[163] = "pound";    // pound
    	htmlEntities[164] = "curren";   // currency
    	htmlEntities[165] = "yen";      // yen
    	htmlEntities[166] = "brvbar";   // broken vertical bar
    	htmlEntities[167] = "sect";     // section
    	htmlEntities[168] = "uml";      // spacing diaeresis
    	htmlEntities[169] = "copy";     // copyright sign
    	htmlEntities[170] = "ordf";     // feminine ordinal indicator
    	htmlEntities[171] = "laquo";    // angle quotation mark (left)
    	htmlEntities[172] = "not";      // negation sign
    	htmlEntities[173] = "shy";      // soft hyphen
    	htmlEntities[174] = "reg";      // registered trade mark sign
    	htmlEntities[175] = "macr";     // spacing macron
    	htmlEntities[176] = "deg";      // degree sign
    	htmlEntities[177] = "plusmn";   // plus-or-minus sign
    	htmlEntities[178] = "sup2";     // superscript two
    	htmlEntities[179] = "sup3";     // superscript three
    	htmlEntities[180] = "acute";    // spacing acute
    	htmlEntities[181] = "micro";    // micro sign
    	htmlEntities[182] = "para";     // pilcrow (paragraph sign)
    	htmlEntities[183] = "middot";   // middle dot
    	htmlEntities[184] = "cedil";    // spacing cedilla
    	htmlEntities[185] = "sup1";     // superscript one
    	htmlEntities[186] = "ordm";     // masculine ordinal indicator
    	htmlEntities[187] = "raquo";    // angle quotation mark (right)
    	htmlEntities[188] = "frac14";   // fraction one-quarter
    	htmlEntities[189] = "frac12";   // fraction one-half
    	htmlEntities[190] = "frac34";   // fraction three-quarters
    	htmlEntities[191] = "iquest";   // inverted question mark
    	htmlEntities[192] = "Agrave";   // capital a, grave accent
    	htmlEntities[193] = "Aacute";   // capital a, acute accent
    	htmlEntities[194] = "Acirc";    // capital a, circumflex accent
    	htmlEntities[195] = "Atilde";   // capital a, tilde
    	htmlEntities[196] = "Auml";     // capital a, umlaut mark
    	htmlEntities[197] = "Aring";    // capital a, ring
    	htmlEntities[198] = "AElig";    // capital ae
    	htmlEntities[199] = "Ccedil";   // capital c, cedilla
    	htmlEntities[200] = "Egrave";   // capital e, grave accent
    	htmlEntities[201] = "Eacute";   // capital e, acute accent
    	htmlEntities[202] = "Ecirc";    // capital e, circumflex accent
    	htmlEntities[203] = "Euml";     // capital e, umlaut mark
    	htmlEntities[204] = "Igrave";   // capital i, grave accent
    	htmlEntities[205] = "Iacute";   // capital i, acute accent
    	htmlEntities[206] = "Icirc";    // capital i, circumflex accent
    	htmlEntities[207] = "Iuml";     // capital i, umlaut mark
    	htmlEntities[208] = "ETH";      // capital Eth, Icelandic
    	htmlEntities[209] = "Ntilde";   // capital n, tilde
    	htmlEntities[210] = "Ograve";   // capital o, grave accent
    	htmlEntities[211] = "Oacute";   // capital o, acute accent
    	htmlEntities[212] = "Ocirc";    // capital o, circumflex accent
    	htmlEntities[213] = "Otilde";   // capital o, tilde
    	htmlEntities[214] = "Ouml";     // capital o, umlaut mark
    	htmlEntities[215] = "times";    // multiply sign
    	htmlEntities[216] = "Oslash";   // capital o, slash
    	htmlEntities[217] = "Ugrave";   // capital u, grave accent
    	htmlEntities[218] = "Uacute";   // capital u, acute accent
    	htmlEntities[219] = "Ucirc";    // capital u, circumflex accent
    	htmlEntities[220] = "Uuml";     // capital u, umlaut mark
    	htmlEntities[221] = "Yacute";   // capital y, acute accent
    	htmlEntities[222] = "THORN";    // capital THORN, Icelandic
    	htmlEntities[223] = "szlig";    // small sharp s, German
    	htmlEntities[224] = "agrave";   // small a, grave accent
    	htmlEntities[225] = "aacute";   // small a, acute accent
    	htmlEntities[226] = "acirc";    // small a, circumflex accent
    	htmlEntities[227] = "atilde";   // small a, tilde
    	htmlEntities[228] = "auml";     // small a, umlaut mark
    	htmlEntities[229] = "aring";    // small a, ring
    	htmlEntities[230] = "aelig";    // small ae
    	htmlEntities[231] = "ccedil";   // small c, cedilla
    	htmlEntities[232] = "egrave";   // small e, grave accent
    	htmlEntities[233] = "eacute";   // small e, acute accent
    	htmlEntities[234] = "ecirc";    // small e, circumflex accent
    	htmlEntities[235] = "euml";     // small e, umlaut mark
    	htmlEntities[236] = "igrave";   // small i, grave accent
    	htmlEntities[237] = "iacute";   // small i, acute accent
    	htmlEntities[238] = "icirc";    // small i, circumflex accent
    	htmlEntities[239] = "iuml";     // small i, umlaut mark
    	htmlEntities[240] = "eth";      // small eth, Icelandic
    	htmlEntities[241] = "ntilde";   // small n, tilde
    	htmlEntities[242] = "ograve";   // small o, grave accent
    	htmlEntities[243] = "oacute";   // small o, acute accent
    	htmlEntities[244] = "ocirc";    // small o, circumflex accent
    	htmlEntities[245] = "otilde";   // small o, tilde
    	htmlEntities[246] = "ouml";     // small o, umlaut mark
    	htmlEntities[247] = "divide";   // divide sign
    	htmlEntities[248] = "oslash";   // small o, slash
    	htmlEntities[249] = "ugrave";   // small u, grave accent
    	htmlEntities[250] = "uacute";   // small u, acute accent
    	htmlEntities[251] = "ucirc";    // small u, circumflex accent
    	htmlEntities[252] = "uuml";     // small u, umlaut mark
    	htmlEntities[253] = "yacute";   // small y, acute accent
    	htmlEntities[254] = "thorn";    // small thorn, Icelandic
    	htmlEntities[255] = "yuml";     // small y, umlaut mark
    }
    
}
