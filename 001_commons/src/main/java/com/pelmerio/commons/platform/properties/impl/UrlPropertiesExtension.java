/*
 * Properties extension fetched from one URL on first access; a failed fetch still counts as
 * loaded, so it is never retried.
 */
package com.pelmerio.commons.platform.properties.impl;

import java.net.URL;

public class UrlPropertiesExtension extends AbstractPropertiesExtension {
    
    private URL url; 
    
    public UrlPropertiesExtension(URL url) {
        this.url = url;
    }

    @Override
    protected boolean initProperties() {
        addPropertiesFromUrl(url);
        return true;
    }

}
