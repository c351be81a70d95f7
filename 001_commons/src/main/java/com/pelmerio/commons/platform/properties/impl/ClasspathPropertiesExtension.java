package com.pelmerio.commons.platform.properties.impl;

/**
 * By default loads every pelmerio.properties resource on the class path. It reports initialization
 * as complete even when nothing was found.
 */
public class ClasspathPropertiesExtension extends AbstractPropertiesExtension {

    public static final String DEFAULT_RESOURCEPATH = "/pelmerio.properties";
    
    private String resourcePath; 
    
    public ClasspathPropertiesExtension() {
        this(DEFAULT_RESOURCEPATH);
    }
    public ClasspathPropertiesExtension(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    @Override
    protected boolean initProperties() {
        addPropertiesFromClasspath(resourcePath);
        return true;
    }

}
