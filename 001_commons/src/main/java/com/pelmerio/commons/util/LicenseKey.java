/*
 * Holds two public string constants, a license type and a key, in an abstract class.
 */
package com.pelmerio.commons.util;

/**
 * Default license key constants.
 */
public abstract class LicenseKey {

	public static final String DEFAULT_TYPE = "enterprise";

	public static final String DEFAULT_KEY = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";
	
}
