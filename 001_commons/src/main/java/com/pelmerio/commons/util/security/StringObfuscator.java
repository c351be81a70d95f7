package com.pelmerio.commons.util.security;

public interface StringObfuscator {

    /**
     * Check if a string is obfuscated.
     */
    public boolean isObfuscated(String value);
    
    /**
     * Obfuscate a string.
     */
    public String obfuscate(String value) throws Exception;

    /**
     * Deobfuscate a string.
     */
    public String deobfuscate(String value) throws Exception;
    
}
