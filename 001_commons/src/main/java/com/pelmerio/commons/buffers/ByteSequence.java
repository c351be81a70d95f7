/*
 * Indexed read-only access to bytes, with end-exclusive ranges.
 */
package com.pelmerio.commons.buffers;

public interface ByteSequence {
	int length();
	byte byteAt(int index);
	ByteSequence subSequence(int start, int end);
}
