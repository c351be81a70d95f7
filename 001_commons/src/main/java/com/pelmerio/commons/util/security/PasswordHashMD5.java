/*
 * Hashes a password by appending a salt fixed at construction and passing the result to
 * StringUtil.md5B64, and match recomputes that hash and compares it with the stored string.
 */
package com.pelmerio.commons.util.security;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;

/**
 * Compute a MD5 hash of the password
 */
public class PasswordHashMD5 implements PasswordHash {
    private String salt;
    
    public PasswordHashMD5() {
        this(null);
    }
    
    public PasswordHashMD5(String salt) {
        this.salt = StringUtil.isEmpty(salt) ? "DEFAULT_SALT_PLACEHOLDER" : salt;
    }

    @Override
    public String hash(String password) throws JsonException {
        if(StringUtil.isEmpty(password)) {
            // Null or empty passwords hash to an empty string, so they match only an empty stored
            // hash.
            return "";
        }
        return StringUtil.md5B64(password+salt);
    }

    @Override
    public boolean match(String password, String hashedPassword) throws JsonException {
        return hash(password).equals(hashedPassword);
    }

}
