/*
 * Growable character buffer that keeps its data in the first count slots of a char array, which
 * ensureFree replaces with a larger copy whenever free space falls short. Appends, reads, copies
 * and in-place range replacement all work directly on that array, and every path that adds
 * characters calls ensureFree before writing.
 */
package com.pelmerio.commons.buffers;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A character buffer that uses an array of characters as a store.
 */
public class CharArrayBuffer extends CharBuffer {

	private static final int INITIAL_CAPACITY = 32768;

	private static final int RESIZE_THRESHOLD = 4096;
	
	private static final int RESIZE_CAPACITY = 32768;
	
	protected char[] buffer = new char[INITIAL_CAPACITY];
	protected int count;
	
	public void ensureFree(int length) {
		if(buffer.length-count<length) {
			// Grows by at least the requested amount, so any request fits: capacity 32768 with
			// count 32000 asking for 5000 gives 65536, while asking for 40000 gives 72768.
			char[] n = new char[buffer.length+Math.max(RESIZE_CAPACITY,length)];
			System.arraycopy(buffer, 0, n, 0, count);
			buffer = n;
		}
	}

	@Override
	public String toString() {
		return new String(buffer,0,count);
	}
	
	@Override
	public int length() {
		return count;
	}
	@Override
	public char charAt(int pos) {
		return buffer[pos];
	}
	@Override
	public void clear() {
		buffer = new char[INITIAL_CAPACITY];
		count = 0;
	}
	@Override
	public void addChar(char c) {
		ensureFree(1);
		buffer[count++] = c;
	}
	
	// Special access
	@Override
	public void addChars(char[] b, int offset, int count) {
		ensureFree(count);
		// The parameter count shadows the field, so this.count marks where the copied chars go.
		System.arraycopy(b, offset, buffer, this.count, count);
		this.count += count;
	}
	@Override
	public Reader getReader() throws IOException {
		return new CharArrayReader(buffer,0,length());
	}
	@Override
	public void copyFrom(Reader r) throws IOException {
		int readBytes;
		// Reads straight into spare capacity and keeps 4096 chars free before each read.
		ensureFree(RESIZE_THRESHOLD);
		while((readBytes = r.read(buffer,count,buffer.length-count))>0) {
			count += readBytes;
			ensureFree(RESIZE_THRESHOLD);
		}
	}
	@Override
	public void copyTo(Writer w) throws IOException {
		w.write(buffer,0,length());
	}

	@Override
	public char[] toCharArray() {
		char[] n = new char[count];
		System.arraycopy(buffer,0,n,0,count);
		return n;
	}

	/**
	 * Returns the start..end subsequence as a string.
	 */
	@Override
	public String substring(int start, int end) {
		return new String(buffer, start, end-start);
	}

	/**
	 * Replaces the range [pos..pos+len[ with the provided sequence.
	 */
	public void replace(int pos, int length, CharSequence seq) {
		int delta = seq.length()-length;
		// A shrinking replacement gives a negative delta, which ensureFree ignores because free
		// space is never negative.
		ensureFree(delta);
		// The tail is shifted before the new chars are written so it is not overwritten: "abcdef"
		// with replace(1,2,"XYZ") moves "def" from index 3 to 4, then writes XYZ at 1, giving
		// "aXYZdef".
		System.arraycopy(buffer, pos+length, buffer, pos+seq.length(), count-pos-length);
		count += delta;
		for(int i=0; i<seq.length(); i++) {
			buffer[pos+i] = seq.charAt(i);
			
		}
	}

	/**
	 * Replaces the range [pos..pos+len[ with the provided characters.
	 */
	public void replace(int pos, int len, char[] replace) {
		int delta = replace.length-len;
		ensureFree(delta);
		System.arraycopy(buffer, pos+len, buffer, pos+replace.length, count-pos-len);
		System.arraycopy(replace, 0, buffer, pos, replace.length);
		count += delta;
	}
}
