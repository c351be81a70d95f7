package com.pelmerio.commons.buffers;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.FastBufferedInputStream;
import com.pelmerio.commons.util.io.FastBufferedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A memory buffer of bytes. This Buffer can be implemented in different way, but allows a user
 * to transform an input stream into a buffer, and to transform a buffer into an output stream.
 * 
 * The buffer can also be used as an input stream or an output stream directly.
 */
public abstract class ByteBuffer implements ByteSequence, Closeable {

	public ByteBuffer() {
	}
	
	/**
	 * Lengths are compared first, so the loop never reads past either buffer.
	 */
	public boolean isEqual(ByteBuffer other) {
		int s1 = length();
		int s2 = other.length();
		if(s1==s2) {
			for(int i=0; i<s1; i++) {
				if(byteAt(i)!=other.byteAt(i)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public ByteSequence subSequence(int off, int end) {
		// end is exclusive; the view reads this buffer live, so later changes show up in it.
		return new SubSequence(this,off,end-off);
	}
	
	/**
	 * Positions are relative to seq, and nesting chains the offsets:
	 * subSequence(10,20).subSequence(2,5) reads bytes 12 to 14 of the buffer.
	 */
	private static class SubSequence implements ByteSequence {
		private ByteSequence seq;
		private int off;
		private int len;
		
		SubSequence(ByteSequence seq, int off, int len) {
			this.seq = seq;
			this.off = off;
			this.len = len;
		}
		
		@Override
		public ByteSequence subSequence(int off, int end) {
			return new SubSequence(this,off,end-off);
		}
		@Override
		public int length() {
			return len;
		}
		@Override
		public byte byteAt(int pos) {
			return seq.byteAt(off+pos);
		}
	}

	/**
	 * Byte-by-byte copy through byteAt; the array-backed subclasses override it.
	 */
	public byte[] toByteArray() {
		int s = length();
		byte[] b = new byte[s];
		for(int i=0; i<s; i++) {
			b[i] = byteAt(i);
		}
		return b;
	}

	/* ****************************************************************
	 * Base buffer methods. 
	 * ****************************************************************
	 */
	
	/**
	 * Default implementation does nothing.
	 */
	@Override
	public void close() throws IOException {
	}
	
	/**
	 * Clear the content of the buffer
	 */
	public abstract void clear();
	
	/**
	 * Append a byte to this buffer.
	 */
	public abstract void append(byte b);

	/**
	 * Append a series of bytes to this buffer.
	 */
	public void append(byte[] b) {
		append(b,0,b.length);
	}

	/**
	 * Append a range of bytes to this buffer.
	 */
	public void append(byte[] b, int offset, int count) {
		// Each byte goes through append(byte), so a subclass only has to implement that one.
		for(int i=0; i<count; i++) {
			append(b[offset+i]);
		}
	}

	/**
	 * Returns an input stream for the buffer. Multiple streams can be opened at the same time for
	 * the same buffer
	 */
	public InputStream getInputStream() {
		return new InternalInputStream();
	}

	/**
	 * Returns an output stream for the buffer. The data of the stream is gathered into the buffer
	 */
	public OutputStream getOutputStream() { 
		return new InternalOutputStream();
	}
	
	/**
	 * Copy the contents of the InputStream to this buffer
	 * @param is the input stream
	 * @throws IOException
	 */
	public void copyFrom(InputStream is) throws IOException {
		byte[] buffer = new byte[2048];
		int readBytes;
		// A read returning 0 ends the copy just like end of stream.
		while((readBytes=is.read(buffer))>0) {
			append(buffer,0,readBytes);
		}
	}

	/**
	 * Copy the contents of the InputStream to this buffer
	 * @param is the input stream
	 * @param maxRead the maximum number of bytes to copy
	 * @throws IOException
	 */
	public void copyFrom(InputStream is, int maxRead) throws IOException {
		byte[] buffer = new byte[2048];
		while(maxRead>0) {
			int toRead = Math.min(maxRead, buffer.length);
			int read = is.read(buffer,0,toRead);
			if(read<0) {
				break;
			}
			append(buffer,0,read);
			maxRead -= read;
		}
	}

	/**
	 * Copy the contents of the file to this buffer
	 * @param f
	 * @throws IOException
	 */
	public void copyFrom(File f) throws IOException {
		// The stream is closed in finally so a failed copy does not leave the file open.
		InputStream is = FastBufferedInputStream.get(new FileInputStream(f));
		try {
			copyFrom(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Copy the content of a binary data to this buffer.
	 */
	public void copyFrom(HttpBinaryData bd) throws IOException {
		Content ct = bd.getContent();
		// Goes through getOutputStream, so the content is appended after what the buffer already
		// holds.
		ct.copyTo(getOutputStream());
	}
	
	/**
	 * Copy the contents of this buffer to the Output Stream.
	 * @param os the output stream
	 * @throws IOException
	 */
	public void copyTo(OutputStream os) throws IOException {
		int s = length();
		for(int i=0;i<s; i++) {
			os.write(byteAt(i));
		}
	}

	public void copyFrom(String str, String encoding) throws IOException {
		// A null encoding falls back to the file.encoding system property.
		if(encoding==null) {
			encoding = System.getProperty("file.encoding");
		}
		byte[] b = str.getBytes(encoding);
		InputStream is = new ByteArrayInputStream(b);
		try {
			copyFrom(is);
		} finally {
			is.close();
		}
	}

	public String toString(String encoding) throws IOException {
		byte[] b = toByteArray();
		// An empty encoding decodes with the platform default charset.
		if(StringUtil.isEmpty(encoding)) {
			return new String(b,0,b.length);
		}
		return new String(b,0,b.length,encoding);
	}
	
	/**
	 * Copy the contents of this buffer to the file
	 * @param f
	 * @throws IOException
	 */
	public void copyTo(File f) throws IOException {
		OutputStream os = new FastBufferedOutputStream(new FileOutputStream(f));
		try {
			copyTo(os);
		} finally {
			os.close();
		}
	}

	/**
	 * Implementation of the Input stream
	 */
	protected class InternalInputStream extends InputStream {
		/**
		 * Each stream keeps its own position, which is why several can read the same buffer at
		 * once.
		 */
		private int currentPosition;
		public InternalInputStream() {
		}
		@Override
		public void close() throws IOException {
			// Do nothing, for now
		}
		@Override
		public int read() throws IOException {
			if(currentPosition<length()) {
				// Masking keeps bytes 0x80 to 0xFF positive; byte 0xFF would otherwise come back
				// as -1 and read as end of stream.
				return byteAt(currentPosition++) & 0xFF;
			}
			return -1;
		}
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = Math.min(len, length()-currentPosition);
			if(n<=0) {
				// A zero-length request returns 0 even at the end, as InputStream requires; only a
				// positive one reports -1.
				return len>0 ? -1 : 0;
			}
			for(int i=0; i<n; i++) {
				b[off+i] = byteAt(currentPosition+i);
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
		@Override
		public int available() throws IOException {
			return length()-currentPosition;
		}
	}

	/**
	 * Implementation of the Output stream
	 */
	protected class InternalOutputStream extends OutputStream {
		public InternalOutputStream() {
		}
		@Override
		public void write(int b) throws IOException {
			// The cast keeps only the low 8 bits of b, as OutputStream.write(int) specifies.
			append((byte)b);
		}
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			append(b,off,len);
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
