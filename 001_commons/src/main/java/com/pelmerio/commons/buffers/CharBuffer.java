package com.pelmerio.commons.buffers;

import com.pelmerio.commons.util.io.FastBufferedReader;
import com.pelmerio.commons.util.io.FastBufferedWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * A memory buffer of characters. This Buffer can be implemented in different way but allows a user
 * to transform a reader into a buffer and to transform a buffer into a writer.
 * 
 * The buffer can also be used as a reader or a writer directly.
 */
public abstract class CharBuffer implements CharSequence {
	
	public CharBuffer() {
	}
	
	/**
	 * Lengths are compared first, so the loop never reads past either buffer.
	 */
	public boolean isEqual(CharBuffer other) {
		int s1 = length();
		int s2 = other.length();
		if(s1==s2) {
			for(int i=0; i<s1; i++) {
				if(charAt(i)!=other.charAt(i)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return new String(toCharArray());
	}

	/* ****************************************************************
	 * Base buffer methods. 
	 * ****************************************************************
	 */
	
	/**
	 * Return the number of characters in the buffer.
	 */
	@Override
	public abstract int length();
	
	/**
	 * Return the character at the given position
	 * @param pos position of the character to return
	 */
	@Override
	abstract public char charAt(int pos);
	
	/**
	 * See {@link CharSequence#subSequence(int, int)}
	 */
	@Override
	public CharSequence subSequence(int start, int end) {
		// end is exclusive; the view reads the buffer live rather than copying it.
		return new SubSequence(start,end);
	}
	
	/**
	 * Implementation of a subsequence
	 */
	private final class SubSequence implements CharSequence {

		/**
		 * start and end are absolute positions in the enclosing buffer.
		 */
		private int start;
		private int end;
		
		SubSequence(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		@Override
		public CharSequence subSequence(int start, int end) {
			// Nested offsets are added: a view on 10..20 asked for 2..5 covers 12..15 of the
			// buffer.
			return new SubSequence(this.start+start,this.start+end);
		}
		
		@Override
		public int length() {
			return end-start;
		}
		
		@Override
		public char charAt(int index) {
			return CharBuffer.this.charAt(start+index);
		}
		
		@Override
		public String toString() {
			// Goes through substring so a subclass's own version is used.
			return CharBuffer.this.substring(start,end);
		}
	}
	/**
	 * Clear the content of the buffer
	 */
	abstract public void clear();
	
	/**
	 * Append a character to this buffer. This method doesn't support Unicode
	 */
	abstract public void addChar(char c);

	/**
	 * Append a series of characters to this buffer.
	 */
	public void addChars(char[] c) {
		addChars(c, 0, c.length);
	}

	/**
	 * Append a series of characters to this buffer.
	 */
	public void addChars(char[] c, int offset, int count) {
		// Each char goes through addChar, so a subclass only has to implement that one;
		// CharArrayBuffer replaces this with a bulk copy.
		for(int i=0; i<count; i++ ) {
			addChar(c[i+offset]);
		}
	}

	/**
	 * Append a series of characters to this buffer.
	 */
	public void addChars(CharSequence src) {
		addChars(src, 0, src.length());
	}

	/**
	 * Append a series of characters to this buffer.
	 */
	public void addChars(CharSequence src, int offset, int count) {
		for(int i=0; i<count; i++ ) {
			addChar(src.charAt(i+offset));
		}
	}

	/**
	 * Returns a reader for the buffer. Multiple readers can be opened at the same time for
	 * the same buffer
	 * @throws IOException
	 */
	public Reader getReader() throws IOException {
		return new InternalReader();
	}

	/**
	 * Returns a writer for the buffer. The data of the writer is gathered into the buffer
	 */
	public Writer getWriter() { 
		return new InternalWriter();
	}
	
	/**
	 * Copy the contents of the Reader to this buffer
	 * @param r the reader
	 * @throws IOException
	 */
	public void copyFrom(Reader r) throws IOException {
		char[] buffer = new char[2048];
		int readChars;
		// A read returning 0 ends the copy just like end of stream.
		while((readChars=r.read(buffer))>0) {
			addChars(buffer,0,readChars);
		}
	}

	/**
	 * Copy the contents of a String to this buffer
	 * @param s the string to copy
	 * @throws IOException
	 */
	public void copyFrom(String s) throws IOException {
		addChars(s);
	}

	/**
	 * Copy the contents of this buffer to the Writer.
	 * @param w the Writer
	 * @throws IOException
	 */
	public void copyTo(Writer w) throws IOException {
		int s = length();
		for(int i=0; i<s; i++) {
			w.write(charAt(i));
		}
	}

	/**
	 * Returns the buffer as a list of characters
	 * @return a list of characters, the size is the length of the buffer
	 */
	public char[] toCharArray() {
		int s = length();
		char[] c = new char[s];
		for(int i=0; i<s; i++) {
			c[i] = charAt(i);
		}
		return c;
	}
	
	/**
	 * Returns a sub part of the buffer
	 * @param beginIndex the begin index, inclusive.
	 * @param endIndex the end index, exclusive
	 */
	public String substring(int beginIndex, int endIndex) {
	    int length = endIndex-beginIndex;
	    char[] c = new char[length];
	    for(int i=0; i<length; i++) {
	        c[i] = charAt(beginIndex+i);
	    }
	    return new String(c);
	}
	
	/**
	 * Copy the contents of the file to this buffer
	 * @param f
	 * @throws IOException
	 */
	public void copyFrom(File f) throws IOException {
		// FileReader decodes with the platform default charset; the encoding overload is needed
		// for anything else.
		Reader r = new FastBufferedReader(new FileReader(f));
		// The reader is closed in finally so a failed copy does not leave the file open.
		try {
			copyFrom(r);
		} finally {
			r.close();
		}
	}

	/**
	 * Copy the contents of the file with an encoding to this buffer
	 * @param f the file
	 * @param encoding encoding
	 * @throws IOException
	 */
	public void copyFrom(File f, String encoding) throws IOException {
		Reader r = new FastBufferedReader(new InputStreamReader(new FileInputStream(f), encoding));
		try {
			copyFrom(r);
		} finally {
			r.close();
		}
	}

	/**
	 * Copy the contents of the Input stream to this buffer
	 * @param is
	 * @throws IOException
	 */
	public void copyFrom(InputStream is) throws IOException {
		// Decodes with the platform default charset. The stream is not closed here; the caller
		// keeps ownership of it.
		Reader r = new FastBufferedReader(new InputStreamReader(is));
		copyFrom(r);
	}

	/**
	 * Copy the contents of the Input stream with an encoding to this buffer
	 * @param is the input stream
	 * @param encoding encoding
	 * @throws IOException
	 */
	public void copyFrom(InputStream is, String encoding) throws IOException {
		// The stream is not closed here; the caller keeps ownership of it.
		Reader r = new FastBufferedReader(new InputStreamReader(is, encoding));
		copyFrom(r);
	}

	/**
	 * Copy the contents of this buffer to the file
	 * @param f
	 * @throws IOException
	 */
	public void copyTo(File f) throws IOException {
		// FileWriter encodes with the platform default charset; the encoding overload is needed
		// for anything else.
		Writer w = new FastBufferedWriter(new FileWriter(f));
		try {
			copyTo(w);
		} finally {
			w.close();
		}
	}

	/**
	 * Copy the contents of this buffer to the file with the given encoding
	 * @param f
	 * @param encoding
	 * @throws IOException
	 */
	public void copyTo(File f, String encoding) throws IOException {
		Writer w = new FastBufferedWriter(new OutputStreamWriter(new FileOutputStream(f),encoding));
		try {
			copyTo(w);
		} finally {
			w.close();
		}
	}

	/**
	 * Implementation of the Reader
	 */
	protected class InternalReader extends Reader {
		/**
		 * Each reader keeps its own position, which is why several can read the same buffer at
		 * once.
		 */
		private int currentPosition;
		public InternalReader() {
		}
		@Override
		public void close() throws IOException {
			// Do nothing, for now
		}
		@Override
		public int read() throws IOException {
			if(currentPosition<length()) {
				// A char is 0 to 65535, so unlike the byte stream no masking is needed to keep it
				// apart from -1.
				return charAt(currentPosition++);
			}
			return -1;
		}
		@Override
		public int read(char[] c, int off, int len) throws IOException {
			int n = Math.min(len, length()-currentPosition);
			if(n<=0) {
				// A zero-length request returns 0 even at the end; only a positive one reports -1.
				return len>0 ? -1 : 0;
			}
			for(int i=0; i<n; i++) {
				c[off+i] = charAt(currentPosition+i);
			}
			currentPosition += n;
			return n;
		}
		@Override
		public long skip(long n) throws IOException {
			long oldpos = currentPosition;
			currentPosition += (int)Math.max(0, Math.min(n, length()-currentPosition));
			return currentPosition-oldpos;
		}
	}

	/**
	 * Implementation of the Writer
	 */
	protected class InternalWriter extends Writer {
		public InternalWriter() {
		}
		@Override
		public void write(int c) throws IOException {
			// The cast keeps the low 16 bits of c, as Writer.write(int) specifies.
			addChar((char)c);
		}
		@Override
		public void write(char[] c, int off, int len) throws IOException {
			addChars(c,off,len);
		}
		@Override
		public void flush() throws IOException {
			// Do nothing, for now
		}
		@Override
		public void close() throws IOException {
			// Do nothing, for now
		}
	}
}
