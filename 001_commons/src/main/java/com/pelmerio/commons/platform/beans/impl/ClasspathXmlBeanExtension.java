package com.pelmerio.commons.platform.beans.impl;

/**
 * Bean extension loading the factories from XML resources on the classpath.
 */
public class ClasspathXmlBeanExtension extends AbstractXmlBeanExtension {

	/**
	 * The leading '/' is removed before lookup, so this finds pelmerio-beans.xml at the classpath
	 * root.
	 */
	public static final String DEFAULT_RESOURCEPATH = "/pelmerio-beans.xml";
	
	private String resourcePath;
	
	public ClasspathXmlBeanExtension() {
		this(DEFAULT_RESOURCEPATH);
	}
	
	public ClasspathXmlBeanExtension(String resourcePath) {
		this.resourcePath = resourcePath;
	}
	
	@Override
    protected boolean initFactories() {
		addFactoriesFromClasspath(resourcePath);
		return true;
	}
}
