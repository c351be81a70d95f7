/*
 * A properties extension whose initialization reads a single JNDI entry, by default
 * DEFAULT_JNDIPATH, through the inherited lookup.
 */
package com.pelmerio.commons.platform.properties.impl;

/**
 * Properties read from a JNDI entry.
 */
public class JndiPropertiesExtension extends AbstractJrePropertiesExtension {

    public static final String DEFAULT_JNDIPATH = "java:/comp/env/pelmerio-properties";
    
    private String jndiPath;

    public JndiPropertiesExtension() {
    	this(DEFAULT_JNDIPATH);
    }

    public JndiPropertiesExtension(String jndiPath) {
    	this.jndiPath = jndiPath;
    }
    
    @Override
    protected boolean initProperties() {
        //
        // Now read properties from JNDI
        //
        addPropertiesFromJndi(jndiPath);
        // Returns true even when the lookup found nothing or failed, because the inherited method
        // swallows those errors.
        return true;
    }
    
}
