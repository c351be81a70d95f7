/*
 * Resolves properties in three layers, first the locally put values, then the registered
 * extensions in list order, then JVM system properties, and the first non-null answer wins. The
 * typed getters go through getProperty and fall back to their default when the value is empty or
 * fails to parse. Config lookups first try the key prefixed with a config id and a dot. Extensions
 * are fetched from the platform again on every lookup and enumeration rather than kept here.
 */
package com.pelmerio.commons.platform.properties;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.PropertyService;
import com.pelmerio.commons.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PropertyServiceImpl implements PropertyService {

    /**
     * Local overrides that shadow extensions and system properties; a key mapped to null counts as
     * absent, so lookup falls through.
     */
    private HashMap<String,String> properties = new HashMap<String,String>();
    
    public PropertyServiceImpl() {
    }
    
    /**
     * Protected so subclasses can supply another extension list.
     */
    protected List<PropertiesExtension> getExtensions() {
        return Platform.findExtensions(PropertiesExtension.class);
    }
    
    @Override
    public void enumerate(Set<String> keys) {
        // Add from the hashtable
        keys.addAll(properties.keySet());
        // Scans the extension
        List<PropertiesExtension> ext = getExtensions();
        for(int i=0,sz=ext.size(); i<sz; i++) {
            PropertiesExtension e = ext.get(i);
            e.enumerate(keys);
        }
    }

    @Override
    public String getProperty(String key) {
        String s = properties.get(key);
        // Each later layer is asked only after a null; an empty string is a real answer and stops
        // the search.
        if(s==null) {
            s = getExtensionProperty(key);
        }
        if(s==null) {
            s = getSystemProperty(key);
        }
        return s;        
    }

    
    protected String getExtensionProperty(String key) {
        List<PropertiesExtension> ext = getExtensions();
        // Extensions are tried in list order, so an earlier one hides the same key in a later one.
        for(int i=0,sz=ext.size(); i<sz; i++) {
            PropertiesExtension e = ext.get(i);
            String value = e.getProperty(key);
            if(value!=null) {
                return value;
            }
        }
        return null;
    }
    protected String getSystemProperty(String key) {
        try {
            // A null or empty key, or a read the JVM denies, throws here; all such errors are
            // reported as null.
            return System.getProperty(key);
        } catch(Exception ex) {
            // Ignore
        }
        return null;
    }
    
    @Override
    public String getProperty(String key, String defaultValue) {
        String v = getProperty(key);
        return (v!=null) ? v : defaultValue;
    }

    @Override
    public void putProperty(String key, String value) {
        properties.put(key,value);
    }
    
    @Override
    public String getConfigProperty(String configId, String key) {
        return getConfigProperty(configId, key, null);
    }

    @Override
    public String getConfigProperty(String configId, String key, String defaultValue) {
        // If there is a config id, we first check configId.key
        if(StringUtil.isNotEmpty(configId)) {
            // Example: configId "db" and key "url" first looks up "db.url"; unlike plain
            // getProperty, an empty value there is skipped and "url" is tried.
            String v = getProperty(configId + "." + key);
            if(StringUtil.isNotEmpty(v)) {
                return v;
            }
        }
        // Otherwise, we fall back on the key
        return getProperty(key, defaultValue);
    }    

    @Override
    public boolean getPropertyBoolean(String key) {
        return getPropertyBoolean(key, false);
    }

    @Override
    public boolean getPropertyBoolean(String key, boolean defaultValue) {
        String v = getProperty( key );
        if(StringUtil.isNotEmpty(v)) {
            // Only the exact lowercase words count, so "TRUE" or "yes" yield the default.
            if(v.equals("true")) {
                return true;
            } else if(v.equals("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    @Override
    public int getPropertyInt(String key) {
        return getPropertyInt(key,0);
    }

    @Override
    public int getPropertyInt(String key, int defaultValue) {
        String v = getProperty(key);
        if(StringUtil.isNotEmpty(v)) {
            try {
                // Non-numeric or out-of-range text such as "3000000000" is swallowed and yields
                // the default.
                return Integer.parseInt(v);
            } catch(Exception e) {
            }
        }
        return defaultValue;
    }

    @Override
    public long getPropertyLong(String key) {
        return getPropertyLong(key,0l);
    }

    @Override
    public long getPropertyLong(String key, long defaultValue) {
        String v = getProperty(key);
        if(StringUtil.isNotEmpty(v)) {
            try {
                // Unparseable or out-of-range text yields the default.
                return Long.parseLong(v);
            } catch(Exception e) {
            }
        }
        return defaultValue;
    }

    @Override
    public double getPropertyDouble(String key) {
        return getPropertyDouble(key,0d);
    }

    @Override
    public double getPropertyDouble(String key, double defaultValue) {
        String v = getProperty(key);
        if(StringUtil.isNotEmpty(v)) {
            // Double.parseDouble also accepts forms like "1e3" and "NaN"; any other bad text
            // yields the default.
            try {
                return Double.parseDouble(v);
            } catch(Exception e) {
            }
        }
        return defaultValue;
    }    

}
