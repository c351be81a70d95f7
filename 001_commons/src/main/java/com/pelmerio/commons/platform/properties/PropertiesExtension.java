/*
 * Pluggable source of properties that looks up single values and adds its own keys to a set.
 */
package com.pelmerio.commons.platform.properties;

import java.util.Set;

public interface PropertiesExtension {

    public String getProperty(String name);
    
    public void enumerate(Set<String> keys);
    
}
