/*
 * Properties extension loaded from one file on first access; a missing or unreadable file leaves
 * it empty but still counts as loaded.
 */
package com.pelmerio.commons.platform.properties.impl;

import java.io.File;

public class FilePropertiesExtension extends AbstractPropertiesExtension {
    
    private File file; 
    
    public FilePropertiesExtension(File file) {
        this.file = file;
    }

    @Override
    protected boolean initProperties() {
        addPropertiesFromFile(file);
        return true;
    }

}
