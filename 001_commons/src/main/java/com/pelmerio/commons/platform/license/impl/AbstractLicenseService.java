/*
 * Base for license services that read their key from a file; concrete subclasses supply
 * getLicenseKey, typically by passing a file to getLicense.
 */
package com.pelmerio.commons.platform.license.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.platform.license.LicenseService;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractLicenseService implements LicenseService {

	protected AbstractLicenseService() {
	}

	/**
	 * Returns the whole file content trimmed of surrounding whitespace, or null when the file is
	 * null, missing or unreadable; read errors go to the platform log.
	 */
	public String getLicense(File file) {
    	if(file!=null && file.exists()){
    		try{
        		InputStream is = new FileInputStream(file);
        		try{
        			CommonsLogger.log("Read license from file {0}", file);
            		return StreamUtil.readString(is).trim();
        		}finally{
        			StreamUtil.close(is);
        		}
    		}catch(IOException ex){
    			Platform.log(ex);
    		}
    	}
    	return null;
	}

}
