/*
 * Growable byte buffer that keeps its data in the first count slots of an array; every write first
 * calls ensureFree, which swaps in a larger copy when space runs short. Streams, copies and byte
 * arrays are all served straight from that array and its count, not byte by byte.
 */
package com.pelmerio.commons.buffers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A buffer that works on top of a byte array.
 */
public class ByteArrayBuffer extends ByteBuffer {

	private static final int INITIAL_CAPACITY = 32768;

	private static final int RESIZE_THRESHOLD = 4096;
	
	private static final int RESIZE_CAPACITY = 32768;
	
	protected byte[] buffer;
	protected int count;
	
	public ByteArrayBuffer() {
		this(INITIAL_CAPACITY);
	}
	public ByteArrayBuffer(int size) {
		buffer = new byte[size];
	}
	public void ensureFree(int bytes) {
		if(buffer.length-count<bytes) {
			// Grows by a fixed 32768 bytes whatever was asked, so a call is satisfied only when
			// the request is at most the free space plus 32768; the callers here ask for 1 or
			// 4096.
			byte[] n = new byte[buffer.length+RESIZE_CAPACITY];
			System.arraycopy(buffer, 0, n, 0, count);
			buffer = n;
		}
	}
	@Override
	public int length() {
		return count;
	}
	@Override
	public byte byteAt(int pos) {
		return buffer[pos];
	}
	@Override
	public void clear() {
		buffer = new byte[INITIAL_CAPACITY];
		count = 0;
	}
	@Override
	public void append(byte b) {
		ensureFree(1);
		buffer[count++] = b;
	}
	
	// Special access
	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(buffer,0,length());
	}
	@Override
	public void copyFrom(InputStream is) throws IOException {
		int readBytes;
		// Reads straight into the spare capacity; at least 4096 bytes are kept free before each
		// read.
		ensureFree(RESIZE_THRESHOLD);
		while((readBytes = is.read(buffer,count,buffer.length-count))>0) {
			count += readBytes;
			ensureFree(RESIZE_THRESHOLD);
		}
	}
	@Override
	public void copyTo(OutputStream os) throws IOException {
		os.write(buffer,0,length());
	}

	@Override
	public byte[] toByteArray() {
		byte[] n = new byte[count];
		System.arraycopy(buffer,0,n,0,count);
		return n;
	}
}
