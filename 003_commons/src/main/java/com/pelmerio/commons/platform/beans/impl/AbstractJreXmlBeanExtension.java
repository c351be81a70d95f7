/*
 * Adds XML bean factories from a value bound in JNDI, for JRE setups that provide a naming
 * context.
 */
package com.pelmerio.commons.platform.beans.impl;

import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.util.StringUtil;

import java.net.URL;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

public abstract class AbstractJreXmlBeanExtension extends AbstractXmlBeanExtension {
    
	public void addFactoriesFromJndi(String path) {
		if(StringUtil.isNotEmpty(path)){
			try {
				InitialContext ctx = new InitialContext();
				// A String is read as factory text and a URL as a location to load; other types
				// are logged but ignored, and naming errors, including no initial context, are
				// swallowed.
				Object value = ctx.lookup(path);
				CommonsLogger.log("Read properties from JNDI path={0}",new Object[]{path});
				if(value instanceof String) {
					addFactoriesFromText((String)value);
				}
				if(value instanceof URL) {
					addFactoriesFromUrl((URL)value);
				}
			} catch ( NoInitialContextException e ) {
			} catch (NamingException e) {
			}
		}
	}

}
