package com.pelmerio.commons.platform.beans.impl;

/**
 * Bean extension loading the factories from a String
 * holding an XML block.
 */
public class TextXmlBeanExtension extends AbstractXmlBeanExtension {

	private String text;
	
	public TextXmlBeanExtension(String text) {
		this.text = text;
	}
	
	/**
	 * Null or empty text adds nothing, and success is still reported.
	 */
	@Override
    protected boolean initFactories() {
		addFactories(text);
		return true;
	}
}
