/*
 * Contract for something that supplies a license key as a string.
 */
package com.pelmerio.commons.platform.license;

public interface LicenseService {

	public String getLicenseKey();
	
}
