package com.pelmerio.commons.buffers;

/**
 * This CharParser provide a simple framework to read in a CharSequence
 */
public class CharParser {
	/**
	 * The sequence is read in place, never copied; ptr is the read position and may be set
	 * anywhere through ptr(int).
	 */
	private CharSequence buffer;
	private int ptr;
	
	public CharParser() {
	}
	public CharParser(CharSequence buffer) {
		this.buffer = buffer;
	}
	
	public CharSequence getBuffer() {
		return buffer;
	}
	
	public char charAt(int pos) {
		return buffer.charAt(pos);
	}
	
	public int length() {
		return buffer.length();
	}

	public boolean eof() {
		return ptr>=length();
	}
	
	public int ptr() {
		return ptr;
	}
	public void ptr(int ptr) {
		this.ptr = ptr;
	}
	
	public int available() {
		return length()-ptr;
	}
	
	/**
	 * Examine a character on the stream. This does not affect the reading
	 * position.
	 * @return the next character or -1 if no data is available.
	 */
	public int getChar() {
		// Chars are 0 to 65535, so -1 can never be mistaken for data.
		return (ptr<length()) ? charAt(ptr) : -1;
	}

	/**
	 * Returns the previous character.
	 * @return the previous character or -1 if no data is available
	 */
	public int getPrevChar() {
		if(ptr>0) {
			return charAt(ptr-1);
		}
		return -1;
	}

	/**
	 * Returns the character n positions before the previous one.
	 * @return the character or -1 if no data is available
	 */
	public int getPrevChar(int n) {
		// n counts back from the previous char: with ptr 5, n 0 gives position 4 and n 2 gives
		// position 2.
		if(ptr>n) {
			return charAt(ptr-(n+1));
		}
		return -1;
	}

	/**
	 * Returns the character at the given offset from the current position, or -1 if out of range.
	 */
	public int getChar(int n) {
		// n may be negative to look behind; both bounds are checked.
		int p = ptr+n;
		return 0<=p && p<length() ? (int)charAt(p) : -1;
	}

	/**
	 * Read a character from the stream. This advances the reading
	 * position.
	 * @return the next character or -1 if no data is available.
	 */
	public int readChar() {
		int c = -1;
		if(ptr<length()) {
			c = charAt(ptr++);
		}
		return c;
	}

	/**
	 * Skip one character in the stream
	 * @return the number of character skipped.
	 */
	public int skip() {
		if(ptr<length()) {
			ptr++;
			return 1;
		}
		return 0;
	}

	/**
	 * Skip n characters in the stream.
	 * @param n the number of characters to skip
	 * @return the number of character really skipped.
	 */
	public int skip(int n) {
		int oldPtr = ptr;
		// Clamped at the end, so the return value can be less than n.
		ptr = Math.min(ptr+n,length());
		return ptr-oldPtr;
	}

	/**
	 * Returns the next characters in the stream without consuming them.
	 *
	 * @param maxChars the maximum number of characters to read
	 * @return a String containing at most maxChars characters, starting with the next one in the stream
	 */
	public String getStringAhead(int maxChars) {
		StringBuilder b = new StringBuilder(maxChars);
		return getStringAhead(b,maxChars).toString();
	}

	/**
	 * Adds the next characters in the stream to the string builder, without consuming them.
	 *
	 * @param b target String Builder
	 * @param maxChars the maximum number of characters to read
	 * @return the target String Builder
	 */
	public StringBuilder getStringAhead(StringBuilder b, int maxChars) {
		// Clamped to what is left, so near the end fewer than maxChars are added; ptr never moves.
		int n = Math.min(maxChars, available());
		for(int i=0; i<n; i++) {
			b.append(charAt(ptr+i));
		}
		return b;
	}

	/**
	 * Test if the next character is the desired one
	 */
	public boolean startsWith(char c) {
		// Unlike the sequence version there is no end check; the caller must make sure ptr is
		// before the end.
		return charAt(ptr)==c;
	}

	/**
	 * Test if the next character is the desired one, in a case insensitive way
	 */
	public boolean startsWithIgnoreCase(char c) {
		return Character.toLowerCase(charAt(ptr))==Character.toLowerCase(c);
	}

	/**
	 * Test if the next characters are the desired sequence
	 */
	public boolean startsWith(CharSequence s) {
		int length = s.length();
		// Checked first so charAt is never asked past the end.
		if(ptr+length>length()) {
			return false;
		}
		for(int i=0; i<length; i++) {
			if(charAt(ptr+i)!=s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Test if the next characters are the desired sequence, in a case insensitive way
	 */
	public boolean startsWithIgnoreCase(CharSequence s) {
		int length = s.length();
		if(ptr+length>length()) {
			return false;
		}
		for(int i=0; i<length; i++) {
			if(Character.toLowerCase(charAt(ptr+i))!=Character.toLowerCase(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Test for an expected character. If the character can be found on the stream
	 * it is removed from it.
	 * @param c the character to match
	 * @return true if the character is found, false otherwise.
	 */
	public boolean match(char c) {
		// Relies on startsWith(char), so ptr must be before the end here too.
		if(startsWith(c)) {
			ptr++;
			return true;
		}
		return false;
	}

	/**
	 * Test for an expected character in a case insensitive way. If the character can be found on the stream
	 * it is removed from it.
	 * @param c the character to match
	 * @return true if the character is found, false otherwise.
	 */
	public boolean matchIgnoreCase(char c) {
		if(startsWithIgnoreCase(c)) {
			ptr++;
			return true;
		}
		return false;
	}

	/**
	 * Test for an expected string. If the string can be found on the stream
	 * it is removed from it.
	 * @param s the string to match
	 * @return true if the string is found, false otherwise.
	 */
	public boolean match(CharSequence s) {
		if(startsWith(s)) {
			ptr+= s.length();
			return true;
		}
		return false;
	}

	/**
	 * Test for an expected string in a case insensitive way. If the string can be found on the stream
	 * it is removed from it.
	 * @param s the string to match
	 * @return true if the string is found, false otherwise.
	 */
	public boolean matchIgnoreCase(CharSequence s) {
		if(startsWithIgnoreCase(s)) {
			ptr+=s.length();
			return true;
		}
		return false;
	}

	/**
	 * Skip blank characters in the stream.
	 * @return true if some blank characters have been read
	 */
	public boolean skipBlanks() {
		int oldPtr = ptr;
		while(true) {
			int c = getChar();
			if(!isSpace((char)c)) {
				break;
			}
			ptr++;
		}
		return ptr>oldPtr;
	}

	/**
	 * Skip up to the next end of line
	 */
	public boolean skipUptoEOL() {
		int oldPtr = ptr;
		while(true) {
			int c = getChar();
			// Stops before the end-of-line char, leaving it for skipBlanks.
			if(c<0 || isEOL((char)c)) {
				break;
			}
			ptr++;
		}
		return ptr>oldPtr;
	}

	/**
	 * Skip a C-style single line comment
	 * @return true if some characters have been skipped
	 */
	public boolean skipSingleLineComment() {
		if(match("//")) {
			skipUptoEOL();
			return true;
		}
		return false;
	}

	/**
	 * Skip a C-style multiple line comment
	 * @return true if some characters have been skipped
	 */
	public boolean skipMultipleLineComment() {
		if(match("/*")) {
			skipUpto("*/");
			// skip clamps at the end, so an unterminated comment just runs to the end of the data.
			skip(2);
			return true;
		}
		return false;
	}

	/**
	 * Skip blank and comments in the stream.
	 * @return true if some characters have been consumed, false otherwise.
	 */
	public boolean skipBlanksAndComments() {
		boolean result = false;
		// Repeats until nothing matches, so blanks and comments in any order are all consumed.
		while(skipBlanks() || skipSingleLineComment() || skipMultipleLineComment() ) {
			result = true;
		}
		return result;
	}

	public void skipUpto(char c) {
		while(true) {
			int cc = getChar();
			if(cc<0 || cc==c) {
				break;
			}
			ptr++;
		}
	}
	public void skipUpto(CharSequence s) {
		// s must not be empty. Checking the first char avoids a full startsWith at every position;
		// ptr is left at the start of s, which is not consumed.
		int firstChar = s.charAt(0);
		while(true) {
			int cc = getChar();
			if(cc<0 || (cc==firstChar && startsWith(s))) {
				break;
			}
			ptr++;
		}
	}
	
	/**
	 * Stops before c or at the end; c is neither returned nor consumed.
	 */
	public String upto(char c) {
		StringBuilder b = new StringBuilder();
		while(true) {
			int cc = getChar();
			if(cc<0 || cc==c) {
				break;
			}
			b.append((char)cc);
			ptr++;
		}
		return b.toString();
	}

	/**
	 * Unlike skipUpto, c itself is consumed.
	 */
	public void skipAfter(char c) {
		while(true) {
			int cc = getChar();
			if(cc<0) {
				break;
			}
			ptr++;
			if(cc==c) {
				break;
			}
		}
	}

	/**
	 * Like upto, but c is included in the result and consumed.
	 */
	public String after(char c) {
		StringBuilder b = new StringBuilder();
		while(true) {
			int cc = getChar();
			if(cc<0) {
				break;
			}
			b.append((char)cc);
			ptr++;
			if(cc==c) {
				break;
			}
		}
		return b.toString();
	}

	/**
	 * Read a String that contains escaped characters.
	 * 
	 * @return the characters from the current position up to the delimiting character or the end of the data
	 */
	public String readStringWithEscape(char sep) {
		// Stops at sep or at the end of data; the delimiter is left unconsumed.
		StringBuilder b = new StringBuilder();
		while(true) {
			int cc = getChar();
			if(cc<0 || cc==sep) {
				break;
			}
			b.append((char)cc);
			if(cc=='\\') {
				ptr++;
				cc = getChar();
				if(cc<0) {
					break;
				}
				b.append((char)cc);
			}
			ptr++;
		}
		return b.toString();
	}

	/**
	 * Return true if the character is a space character (blank space, tabulation, end of line)
	 */
	public boolean isSpace(char c) {
		// Only these four chars count as blanks, not every char Character.isWhitespace accepts.
		return c==' ' || c=='\t' || c=='\n' || c=='\r';
	}

	/**
	 * Return true if the character is the end of line character
	 */
	public boolean isEOL(char c) {
		return c=='\n' || c=='\r';
	}
}
