package com.pelmerio.commons.util.io.base64_libs;

import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.buffers.ByteSequence;

import java.util.Base64;

/**
 * Base64 encoding and decoding, done by java.util.Base64.
 */
public class MigBase64 {

	/**
	 * With lineSep, a "\r\n" is put after every 76 characters, except at the end.
	 */
	public static String encodeToString(byte[] b, boolean lineSep) {
		return (lineSep ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(b);
	}

	public static String encodeToString(ByteSequence seq, boolean lineSep) {
		byte[] b;
		if(seq instanceof ByteBuffer) {
			b = ((ByteBuffer)seq).toByteArray();
		} else {
			b = new byte[seq.length()];
			for(int i=0; i<b.length; i++) {
				b[i] = seq.byteAt(i);
			}
		}
		return encodeToString(b, lineSep);
	}

	/**
	 * Characters outside the Base64 alphabet, such as line separators, are ignored. Wrong padding
	 * throws IllegalArgumentException.
	 */
	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
