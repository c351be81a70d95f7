/*
 * Adds properties to this extension from one JNDI entry, for subclasses running on a JRE where
 * javax.naming is available. The looked-up value is passed to the inherited text or URL loader
 * according to its runtime type. A missing naming context or a failed lookup is swallowed, so the
 * properties stay as they were.
 */
package com.pelmerio.commons.platform.properties.impl;

import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.util.StringUtil;

import java.net.URL;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

/**
 * JRE-specific abstract properties. 
 */
public abstract class AbstractJrePropertiesExtension extends AbstractPropertiesExtension {

    /** 
     * Add properties from a JNDI lookup
     */
    public void addPropertiesFromJndi(String path) {
        // An empty path skips the lookup.
        if (StringUtil.isNotEmpty(path)) {
            try {
                InitialContext ics = new InitialContext();
                Object result = ics.lookup(path);
                // The log line is written before the type checks, so it also appears when the
                // value is neither a String nor a URL and nothing is added.
                CommonsLogger.log("Read properties from JNDI path={0}", path);
                if (result instanceof String) {
                    addPropertiesFromText((String)result);
                }
                if (result instanceof URL) {
                    addPropertiesFromUrl((URL)result);
                }
            } catch( NoInitialContextException ignore ) {
                // No JNDI context available, ignored
            } catch( NamingException | IllegalStateException ignore ) {
                // Lookup failed, ignored
            }
        }
    }
}
