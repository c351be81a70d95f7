package com.pelmerio.commons.platform.beans.impl;

import java.net.URL;

/**
 * Bean extension loading the factories from an XML file
 * pointed by a URL.
 */
public class UrlXmlBeanExtension extends AbstractXmlBeanExtension {

	private URL url;
	
	public UrlXmlBeanExtension(URL url) {
		this.url = url;
	}
	
	/**
	 * A null URL or a failed read adds nothing, and success is still reported.
	 */
	@Override
    protected boolean initFactories() {
		addFactoriesFromUrl(url);
		return true;
	}
}
