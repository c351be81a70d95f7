package com.pelmerio.commons.buffers;

/**
 * A wrapper to allow using an existing byte[] with the ByteBuffer API. Writes may not work as
 * expected.
 */
public class WrappedByteArrayBuffer extends ByteArrayBuffer {

	/**
	 * The whole array counts as content and is used without copying.
	 */
	public WrappedByteArrayBuffer(byte[] buffer) {
		this.buffer = buffer;
		count = buffer.length;
	}
	
	@Override
	public void append(byte b) {
		// append(byte[]) and the stream writers funnel into this method, so they throw for any
		// non-empty input too.
		throw new UnsupportedOperationException("This class does not mutate the underlying array length");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("This class does not mutate the underlying array length");
	}

	@Override
	public void ensureFree(int bytes) {
		// Throws instead of growing, so the wrapped array is never replaced.
		if(buffer.length-count<bytes) {
			throw new UnsupportedOperationException("The desired size is larger than the underlying array");
		}
	}
	
	@Override
	public byte[] toByteArray() {
		// Returns the wrapped array itself, not a copy; changes to it show in this buffer.
		return buffer;
	}
}
