/*
 * Properties extension parsed from inline properties text on first access, always reporting
 * loading as complete.
 */
package com.pelmerio.commons.platform.properties.impl;

public class TextPropertiesExtension extends AbstractPropertiesExtension {
    
    private String text;
    
    public TextPropertiesExtension(String text) {
        this.text = text;
    }

    @Override
    protected boolean initProperties() {
        addProperties(text);
        return true;
    }

}
