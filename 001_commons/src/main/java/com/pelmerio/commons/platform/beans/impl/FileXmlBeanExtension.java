package com.pelmerio.commons.platform.beans.impl;

import java.io.File;

/**
 * Bean extension loading the factories from an XML file.
 */
public class FileXmlBeanExtension extends AbstractXmlBeanExtension {

	private File file;
	
	public FileXmlBeanExtension(File file) {
		this.file = file;
	}
	
	/**
	 * A null or missing file adds nothing, and success is still reported.
	 */
	@Override
    protected boolean initFactories() {
		addFactoriesFromFile(file);
		return true;
	}
}
