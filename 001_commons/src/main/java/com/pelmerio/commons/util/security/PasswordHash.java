package com.pelmerio.commons.util.security;

import com.pelmerio.commons.json.JsonException;

public interface PasswordHash {
	
    public static final String BEAN_TYPE = "pelmerio/password-hash";
    
    /**
     * Hash a password and return a safe string. 
     *  
     * @param password
     * @return
     * @throws JsonException
     */
    public String hash(String password) throws JsonException;
    
    /**
     * Check that the given password match the given hash
     * 
     * @param password
     * @param hash
     * @return
     * @throws JsonException
     */
    public boolean match(String password, String hash) throws JsonException;
}
