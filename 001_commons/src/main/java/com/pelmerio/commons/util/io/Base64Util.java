/*
 * Converts between Base64 text and bytes by handing each call to MigBase64, accepting byte arrays,
 * byte sequences, strings and whole input streams; every encode passes false as the second
 * argument of encodeToString.
 */
package com.pelmerio.commons.util.io;

import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.buffers.ByteSequence;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.base64_libs.MigBase64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Base64Util { 
    public static String encodeBase64(byte[] b) {
    	return MigBase64.encodeToString(b,false);
    }
    public static String encodeBase64(ByteSequence b) {
    	return MigBase64.encodeToString(b,false);
    }
    public static String encodeBase64(String s) {
    	// Strings are encoded from their UTF-8 bytes, matching the UTF-8 decoding in
    	// decodeBase64String.
    	return MigBase64.encodeToString(s.getBytes(StringUtil.UTF_8),false);
    }
    public static String encodeBase64(String s,String enc) throws UnsupportedEncodingException {
    	return MigBase64.encodeToString(s.getBytes(enc),false);
    }
    public static String encodeBase64(InputStream is) throws IOException {
    	// Reads the whole stream into a block buffer before encoding, so memory grows with the
    	// stream length.
    	ByteBuffer bf = new ByteBlockBuffer();
    	bf.copyFrom(is);
    	return MigBase64.encodeToString(bf,false);
    }
    public static byte[] decodeBase64(String s) {
    	return MigBase64.decode(s);
    }
    public static String decodeBase64String(String s) {
    	return new String(MigBase64.decode(s),StringUtil.UTF_8);
    }
}
