/*
 * Describes the running JRE: a type bit set combining the JRE flag with at most one operating
 * system flag, and a development flag, both fixed at construction.
 */
package com.pelmerio.commons.platform.jre;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.PlatformService;
import com.pelmerio.commons.platform.PropertyService;

import java.lang.management.ManagementFactory;

/**
 * Java JRE implementation of the {@link PlatformService}
 */
public class PlatformJreServiceImpl implements PlatformService {
	private boolean development;
	private int type = Platform.PLATFORM_JRE; // Jre type
	
	public PlatformJreServiceImpl() {
		// Set the operating system flag
		String osName = System.getProperty("os.name").toLowerCase();
		// Checks run in order, so the first substring found in the lowercased os.name picks the OS
		// flag; no match leaves only PLATFORM_JRE.
		if(osName.contains("win")) {
			type |= Platform.PLATFORM_WINDOWS;
		} else if(osName.contains("nux")) {
			type |= Platform.PLATFORM_LINUX;
		} else if(osName.contains("mac") || osName.contains("darwin")) {
			type |= Platform.PLATFORM_OSX;
		}
		development = findIsDevelopment();
	}

	protected boolean findIsDevelopment() {
		// A PropertyService must already be available when this object is constructed.
		PropertyService s = Platform.getService(PropertyService.class);
		boolean isdev = s.getPropertyBoolean("com.pelmerio.development");
		if(!isdev) {
			// If in debug mode, set development to true
			try {
			    // A JVM started with a JDWP debug agent counts as development; any failure reading
			    // its arguments leaves the flag false.
			    boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("jdwp")>=0;
			    isdev = isDebug;
			} catch(Throwable t) { }
		}
		return isdev;
	}
	
	public String getName() {
		return "JRE";
	}
	
	public int getType() {
		return type;
	}
	public boolean isDevelopment() {
		return development;
	}
}
