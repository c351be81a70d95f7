/*
 * Builds generated text in a StringBuilder, prefixing each line that has text with four spaces per
 * indent level. Indentation is deferred: nl() sets a flag, and the next non-newline text writes
 * the indent first, so a line uses the level in force when its first text arrives. The String
 * append splits on '\n' and calls nl() at each break, while the formatted append indents once and
 * writes the formatted result whole. The CharSequence methods and toString read this same buffer,
 * which the caller may supply and then shares.
 */
package com.pelmerio.commons.util.text;

import com.pelmerio.commons.util.StringUtil;

/**
 * simple component to facilitate code generation 
 * Append can be used until end of line
 * with {@link #emit(String)} or {@link #nl()} are then used to advance line
 * 
 */
public class TextBuilder implements CharSequence {

	// boolean to know if next char encountered should be ident
	private boolean shouldIndent;

	// counter to know how much indent should be applied
	private int indentLevel;

	
	
	/**
	 * Also returned by getStringBuilder(); text written there directly gets no indentation.
	 */
	private StringBuilder b;
	
	public TextBuilder() {
		this( new StringBuilder(128));
	}
	public TextBuilder(StringBuilder b) {
		this.b = b;
		shouldIndent = true;
	}
	/**
	 * Clears the buffer, including a caller-supplied one, and returns to level zero with the next
	 * text indented.
	 */
	public void reset() {
		b.setLength(0);
		shouldIndent = true;
		indentLevel = 0;
	}
	public StringBuilder getStringBuilder() {
	    return b;
	}
	public boolean isEmpty() {
	    return b.length()==0;
	}

	public TextBuilder append(char c ) {
		if( c == '\n' ) {
			nl();
		}else{
			if( shouldIndent ) {
				indent();
				shouldIndent=false;
			}
			b.append(c);
		}
		return this;
	}
	public TextBuilder emit(String text ) {
		append(text);
		nl();
		return this;
	}
	public TextBuilder emit(String text, Object ... params ) {
		append(text,params);
		nl();
		return this;
	}
	/**
	 * At level 1, "a\n\nb" gives "    a\n\n    b": the empty middle line gets no indent, since
	 * only non-empty segments call indent(). A trailing '\n' leaves shouldIndent set for the next
	 * call.
	 */
	public TextBuilder append(String text ) {
        int start=0;
        while(true) {
            int end=text.indexOf('\n',start);
            if( end < 0 ) {
                // Print remaining_text
                if( start < text.length() ) {
                    if( shouldIndent ) {
                        indent();
                        shouldIndent=false;
                    }
                    if( start==0 )
                        b.append(text);
                    else
                        b.append(text,start,text.length());
                }
                break;
            }else{
                // Print text up to end
                if( start < end ) {
                    if( shouldIndent ) {
                        indent();
                        shouldIndent=false;
                    }
                    b.append(text, start, end);
                }
                start=end+1;
                nl();
            }
        }
            
		return this;
	}
	/**
	 * Newlines inside the formatted result do not set shouldIndent, so the lines after them are
	 * not indented.
	 */
	public TextBuilder append(String fmt, Object ... params ) {
	    if( shouldIndent ) {
	        indent();
	        shouldIndent=false;
	    }
	    b.append(StringUtil.format(fmt,params));	    
        return this;
    }
	
	public TextBuilder nl() {
		//emit newline
		b.append('\n');
		//make sure to indent next emit 
		shouldIndent=true;
		return this;
	}

	public TextBuilder incIndent() {
		indentLevel++;
		return this;
	}
	public TextBuilder incIndent(int l) {
        indentLevel+=l;
        return this;
    }
	public TextBuilder decIndent() {
		indentLevel--;
		return this;
	}
	public TextBuilder decIndent(int l) {
        indentLevel-=l;
        return this;
    }
	public int getIndent() {
		return indentLevel;
	}
	public void setIndent(int indentLevel) {
		this.indentLevel = indentLevel;
	}
	/**
	 * A level of zero or below writes nothing.
	 */
	protected void indent() {
		if( indentLevel > 0  )
			for(int i = 0; i < indentLevel ; i++ )
				b.append("    ");
	}

	@Override
	public int length() {
		return b.length();
	}
	@Override
	public char charAt(int index) {
		return b.charAt(index);
	}
	@Override
	public CharSequence subSequence(int start, int end) {
		return b.subSequence(start, end);
	}
	
	@Override
	public String toString() {
	    return b.toString();
	}
	
}
