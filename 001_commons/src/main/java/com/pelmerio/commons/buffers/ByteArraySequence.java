/*
 * Read-only window of len bytes of an array, starting at off; the array is shared, not copied.
 */
package com.pelmerio.commons.buffers;

public class ByteArraySequence implements ByteSequence {
	private byte[] bytes;
	private int off;
	private int len;
	public ByteArraySequence(byte[] bytes, int off, int len) {
		super();
		this.bytes = bytes;
		this.off = off;
		this.len = len;
	}
	public ByteArraySequence(byte[] bytes) {
		super();
		this.bytes = bytes;
		this.len = bytes.length;
	}
	@Override
	public byte byteAt(int pos) {
		return bytes[off+pos];
	}
	@Override
	public int length() {
		return len;
	}
	@Override
	public ByteArraySequence subSequence(int pos, int end) {
		// Offsets are relative to this window: off 10 with subSequence(2,5) gives off 12, length
		// 3.
		return new ByteArraySequence(bytes,pos+off,end-pos);
	}
}
