/*
 * Loads bean factories from a JNDI path, by default java:/comp/env/pelmerio-beans.
 */
package com.pelmerio.commons.platform.beans.impl;

public class JndiXmlBeanExtension extends AbstractJreXmlBeanExtension {

	public static final String DEFAULT_JNDIPATH = "java:/comp/env/pelmerio-beans";

	private String jndiPath;
	
    public JndiXmlBeanExtension() {
		this(DEFAULT_JNDIPATH);
	}
	
	public JndiXmlBeanExtension(String jndiPath) {
		this.jndiPath = jndiPath;
	}
	
	@Override
	protected boolean initFactories() {
		addFactoriesFromJndi(jndiPath);
		return true;
	}

}
