package com.pelmerio.commons.util.security;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.AbstractRuntimeException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Base64Util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a symmetric string obfuscination with AES.
 * This would be a easy to use tool to avoid saving passwords in clear text.
 * 
 * <p>The internal format of the data is "SIG:DATA", a signature followed by the
 * an obfuscated and base64 encoded string.</p>
 */
public class StringObfuscatorAES implements StringObfuscator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private String sig;
    private SecretKeySpec encryptionKey;
    
	/**
	 * The file must hold a JSON object with string fields "sig" and "key". A new file is written
	 * before the object is built, so later calls load the same pair.
	 */
	public static StringObfuscatorAES create(File file) throws IOException, JsonException {
	    if(file.exists()) {
	        FileReader r = new FileReader(file);
	        try {
	            JsonObject o = JsonObject.fromJson(r);
	            return new StringObfuscatorAES(o.getString("sig"), o.getString("key"));
	        } finally {
	            r.close();
	        }
	    } else {
	        // A random number below 999999 written in base 36, at most four characters from 0-9
	        // and a-z; for example 1295 gives "zz". It never contains ':', which the parsing
	        // depends on.
	        String sig = Integer.toString((int) (Math.random() * 999999), 36);
            String key = generateString(64);
            JsonObject o = JsonObject.of("sig", sig, "key", key);
            FileWriter w = new FileWriter(file);
            try {
                w.write(o.toJson());
            } finally {
                w.close();
            }
            return new StringObfuscatorAES(sig, key);
	    }
	}
	
	private static String generateString(int n) {
	    String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz!@#$%^&*()_-[]}{:;.,/"; 
	    StringBuilder sb = new StringBuilder(n);
	    for (int i=0; i<n; i++) {
	        char c = CHARS.charAt(RANDOM.nextInt(CHARS.length()));
	        sb.append(c);
	    }
	    return sb.toString();
	}
        
	public StringObfuscatorAES(String sig, String key) {
		this.sig = sig;
        try {
            // Create the secret key from the aes key string
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // SHA-1 of the UTF-8 key bytes yields 20 bytes, and copyOf keeps the first 16, giving
            // a 128-bit AES key.
            encryptionKey = new SecretKeySpec(Arrays.copyOf(digest.digest(key.getBytes(StringUtil.UTF_8)), 16), "AES");
        } catch (Exception e) {
            throw new AbstractRuntimeException(e, "Error while creating the obfuscation class");
        }
	}

    @Override
    public boolean isObfuscated(String value) {
    	if(StringUtil.isEmpty(value)) {
    		return false;
    	}
    	// Splits at the first ':'; Base64 output has no colon, so a label containing one would
    	// never match.
    	int pos = value.indexOf(':');
    	if(pos<0) {
    		return false;
    	}
    	String sig = value.substring(0,pos);
    	if(!StringUtil.equals(this.sig, sig)) {
    		return false;
    	}
    	return true;
	}

    public String obfuscate(String value) throws Exception {
		if(StringUtil.isEmpty(value)) {
			// Null and empty values pass through unchanged in both directions.
			return value;
		}
        Cipher aes = createCipher(Cipher.ENCRYPT_MODE);
        byte[] bytes = aes.doFinal(value.getBytes(StringUtil.UTF_8));
        return sig + ':' + Base64Util.encodeBase64(bytes);
    }

	public String deobfuscate(String value) throws Exception {
		if(StringUtil.isEmpty(value)) {
			return value;
		}
        Cipher aes = createCipher(Cipher.DECRYPT_MODE);
        int pos = value.indexOf(':');
        if(pos<0) {
			throw new IllegalStateException("The value is not encrypted properly");
        }
        String sig = value.substring(0, pos);
    	if(!StringUtil.equals(this.sig, sig)) {
    		throw new IllegalStateException("The value was not encrypted with the same key");
    	}
        byte[] bytes = Base64Util.decodeBase64(value.substring(pos+1));
        return new String(aes.doFinal(bytes),StringUtil.UTF_8);
	}
	
    private Cipher createCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is 16 zero bytes on every call, so no IV is stored with the data and equal inputs
        // give equal outputs.
        aes.init(mode, encryptionKey, new IvParameterSpec(new byte[16]));
        return aes;
    }
	
}
