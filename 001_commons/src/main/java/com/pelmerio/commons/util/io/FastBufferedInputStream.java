package com.pelmerio.commons.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * An unsynchronized buffered input stream. Besides the plain reads, it can look ahead into its
 * buffer to match a signature and decode a string straight from the buffered bytes.
 */
public class FastBufferedInputStream extends InputStream {

	private static final int BUFFER_SIZE = 8192;

	private InputStream is;
	/**
	 * The unread bytes are buffer[pos] to buffer[count-1].
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int pos;
	private int count;

	/**
	 * Returns the stream itself if it is already a FastBufferedInputStream, else wraps it.
	 */
	public static FastBufferedInputStream get(InputStream is) {
		return is instanceof FastBufferedInputStream ? (FastBufferedInputStream)is : new FastBufferedInputStream(is);
	}

	public FastBufferedInputStream(InputStream is) {
		this.is = is;
	}

	/**
	 * Reads until at least n bytes are buffered or the stream ends, and returns the number of bytes
	 * buffered.
	 */
	private int fill(int n) throws IOException {
		if(count-pos<n) {
			byte[] b = n>buffer.length ? new byte[n] : buffer;
			System.arraycopy(buffer, pos, b, 0, count-pos);
			buffer = b;
			count -= pos;
			pos = 0;
			int r;
			while(count<n && (r=is.read(buffer,count,buffer.length-count))>0) {
				count += r;
			}
		}
		return count-pos;
	}

	@Override
	public int read() throws IOException {
		if(pos<count || fill(1)>0) {
			return buffer[pos++] & 0xFF;
		}
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(len==0) {
			return 0;
		}
		if(pos>=count) {
			// A read as large as the buffer goes straight to the stream
			if(len>=buffer.length) {
				return is.read(b, off, len);
			}
			if(fill(1)==0) {
				return -1;
			}
		}
		int n = Math.min(len, count-pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		if(n<=0) {
			return 0;
		}
		if(pos<count) {
			int k = (int)Math.min(n, count-pos);
			pos += k;
			return k;
		}
		return is.skip(n);
	}

	@Override
	public int available() throws IOException {
		return count-pos + is.available();
	}

	@Override
	public void close() throws IOException {
		is.close();
	}

	/**
	 * Checks whether the next bytes are sig. They are consumed only when they match.
	 */
	public boolean matchSignature(byte[] sig) throws IOException {
		if(fill(sig.length)<sig.length) {
			return false;
		}
		for(int i=0; i<sig.length; i++) {
			if(buffer[pos+i]!=sig[i]) {
				return false;
			}
		}
		pos += sig.length;
		return true;
	}

	/**
	 * Reads exactly len bytes and decodes them with cs.
	 */
	public String readStringFromBytes(int len, Charset cs) throws IOException {
		if(len<=buffer.length) {
			if(fill(len)<len) {
				throw new EOFException("No more bytes in stream!");
			}
			String s = new String(buffer, pos, len, cs);
			pos += len;
			return s;
		}
		byte[] b = new byte[len];
		for(int n=0; n<len; ) {
			int r = read(b, n, len-n);
			if(r<0) {
				throw new EOFException("No more bytes in stream!");
			}
			n += r;
		}
		return new String(b, cs);
	}
}
