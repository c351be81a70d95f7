/*
 * Reads a fixed string from a moving position with no buffer or resources, so close does nothing
 * and ready is always true.
 */
package com.pelmerio.commons.util.io;

import java.io.Reader;

/**
 * An unsynchronized reader over a String.
 */
public class FastStringReader extends Reader {

	private String s;
	private int pos;

	public FastStringReader(String s) {
		this.s = s;
	}

	@Override
	public int read() {
		return pos<s.length() ? s.charAt(pos++) : -1;
	}

	@Override
	public int read(char[] c, int off, int len) {
		if(len==0) {
			return 0;
		}
		int n = Math.min(len, s.length()-pos);
		if(n<=0) {
			return -1;
		}
		s.getChars(pos, pos+n, c, off);
		pos += n;
		return n;
	}

	@Override
	public long skip(long n) {
		// Clamped to the characters left and to 0 for a negative n, so pos never passes the
		// string's end.
		int k = (int)Math.max(0, Math.min(n, s.length()-pos));
		pos += k;
		return k;
	}

	@Override
	public boolean ready() {
		return true;
	}

	@Override
	public void close() {
	}
}
