package com.pelmerio.commons.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

public class SecurityTest {

	@Test
	public void md5HashAndMatch() throws Exception {
		PasswordHash h = new PasswordHashMD5("salt1");
		String hash = h.hash("p\u00e4ss");
		// The expected hash is Base64 of MD5 over the UTF-8 bytes of the password with the salt
		// appended.
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("p\u00e4sssalt1".getBytes("UTF-8"))), hash);
		assertTrue(h.match("p\u00e4ss", hash));
		assertFalse(h.match("pass", hash));
	}

	@Test
	public void aesObfuscateRoundTrip() throws Exception {
		File f = File.createTempFile("obf", ".json");
		// The file is deleted so create starts from nothing; a second create on the same file must
		// read the same key back.
		f.delete();
		try {
			String secret = "s\u00e9cret value";
			String enc = StringObfuscatorAES.create(f).obfuscate(secret);
			assertFalse(enc.contains("cret"));
			StringObfuscatorAES again = StringObfuscatorAES.create(f);
			assertTrue(again.isObfuscated(enc));
			assertEquals(secret, again.deobfuscate(enc));
		} finally {
			f.delete();
		}

		StringObfuscatorAES a = new StringObfuscatorAES("t1", "test key");
		String enc = a.obfuscate("v");
		// Output is prefixed by the id and a colon, and a different key gives different output.
		// Text without the id, or with another id, is refused with IllegalStateException.
		assertTrue(enc.startsWith("t1:"));
		assertFalse(enc.equals(new StringObfuscatorAES("t1", "other key").obfuscate("v")));
		assertFalse(a.isObfuscated("plain"));
		assertThrows(IllegalStateException.class, () -> a.deobfuscate("plain"));
		assertThrows(IllegalStateException.class, () -> a.deobfuscate("t2:" + enc.substring(3)));
	}
}
