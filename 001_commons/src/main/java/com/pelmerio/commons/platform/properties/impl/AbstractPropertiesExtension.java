/*
 * Base for properties extensions that fill an internal Properties object lazily. The first
 * getProperty, getProperties or enumerate call runs the subclass's initProperties under a lock. A
 * true result marks loading done, while false leaves it open so the next access tries again.
 * Subclasses load data through the addProperties family, which takes text, streams, readers,
 * files, class path resources and URLs. Merging is first-come, so a key already present keeps its
 * value and earlier sources win.
 */
package com.pelmerio.commons.platform.properties.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.platform.properties.PropertiesExtension;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.FastStringReader;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class AbstractPropertiesExtension implements PropertiesExtension {

    /**
     * Checked by the accessors before locking and checked again inside _initProperties so loading
     * is not repeated once done.
     */
    private boolean initialized;
    private Properties properties;
    
    protected AbstractPropertiesExtension() {
        this.properties = new Properties();
    }
    
    @Override
    public String getProperty(String name) {
        if(!initialized) {
            _initProperties();
        }
        return properties.getProperty(name);
    }
    public Properties getProperties() {
        if(!initialized) {
            _initProperties();
        }
        return properties;
    }
    
    @Override
    public void enumerate(Set<String> keys) {
        if(!initialized) {
            _initProperties();
        }
        keys.addAll(properties.stringPropertyNames());
    }

    private synchronized void _initProperties() {
        if(!initialized) {
            // A false return leaves the flag clear, so a later access runs initProperties again
            // and can add further values without replacing the values it loaded before.
            initialized = initProperties();
        }
    }

    /**
     * Loads the data, normally through the addProperties methods, and returns whether loading is
     * complete.
     */
    protected abstract boolean initProperties();


    public void addProperties(String text) {
        addProperties(new FastStringReader(text));
        // Only the first 60 characters of the text are logged.
        CommonsLogger.log("Read properties from static text {0}", text.substring(0, Math.min(text.length(), 60)));
    }
    
    public void addProperties(InputStream is) {
        Properties p = new Properties();
        try {
            // If loading fails, nothing from this source is merged, because merging only happens
            // after a full load.
            p.load(is);
            addProperties(p);
        } catch(IOException ex) {
            Platform.log(ex);
        }
    }
    public void addProperties(Reader r) {
        Properties p = new Properties();
        try {
            p.load(r);
            addProperties(p);
        } catch(IOException ex) {
            Platform.log(ex);
        }
    }
    public void addProperties(Properties p) {
        if(p!=null) {
            // Add them only if they are not set
            for(Map.Entry<Object,Object> e: p.entrySet()) {
                // Existing keys are kept, not overwritten, so a later source never replaces a
                // value from an earlier one.
                if(!properties.containsKey(e.getKey())) {
                    properties.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public void addPropertiesFromText(String text) {
        // Picks the source by the text's shape: a known scheme prefix (case-sensitive) means a
        // URL, text without '=' means a file path, and anything else is inline properties.
        // Example: "a=1" is parsed inline, while "conf/app.properties" is read only if that file
        // exists. A path containing '=' is parsed as inline text. All errors in this method are
        // dropped silently.
        if(text.startsWith("http://")  || text.startsWith("https://") || 
           text.startsWith("file://")  || 
           text.startsWith("ftp://")   || text.startsWith("sftp://")  || text.startsWith("scp://")) {
            try {
                URL url = new URL(text);
                addPropertiesFromUrl(url);
            }catch(Exception e) {}          
        }else if(text.indexOf('=')<0) {
            try {
                File f = new File(text);
                if(f.exists()) {
                    addPropertiesFromFile( f );
                }
            }catch(Exception e) {}
        } else {
            try {
                addProperties(text);
            }catch(Exception e) {}
        }
    }

    public void addPropertiesFromFile(File file) {
        if(file!=null && file.exists()) {
            try {
                InputStream is = new FileInputStream(file);
                try {
                    addProperties(is);
                    CommonsLogger.log("Read properties from file {0}", file);
                } finally {
                    StreamUtil.close(is);
                }
            } catch(IOException ex) {
                Platform.log(ex);
            }
        }
    }

    public void addPropertiesFromClasspath(String resourceName) {
        if(StringUtil.isNotEmpty(resourceName)) {
            try {
                if(resourceName.startsWith("/")) {
                    // ClassLoader resource names take no leading slash, so "/app.properties"
                    // becomes "app.properties".
                    resourceName = resourceName.substring(1);
                }
                
                // Every matching resource on the class path is merged in enumeration order, so for
                // duplicate keys the first match wins.
                Enumeration<URL> e = getClass().getClassLoader().getResources(resourceName);
                while( e.hasMoreElements() ) {
                    URL url = e.nextElement();
                    addPropertiesFromUrl(url);
                }

            } catch(IOException ex) {
                Platform.log(ex);
            }
        }
    }

    public void addPropertiesFromUrl(URL url) {
        if(url!=null) {
            try {
                // Opened through the overridable getURLConnection so subclasses can set up the
                // connection before connect.
                URLConnection con = getURLConnection(url);
                con.connect();
                
                InputStream is = con.getInputStream();
                if(is!=null) {
                    try {
                        addProperties(is);
                        CommonsLogger.log("Read properties from url {0}", url);
                    } finally {
                        // Closed in finally so the stream is released even when parsing fails.
                        StreamUtil.close(is);
                    }
                }
            } catch(IOException ex) {
                Platform.log(ex);
            }
        }
    }
    protected URLConnection getURLConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
