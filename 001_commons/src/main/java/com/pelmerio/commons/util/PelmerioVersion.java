/*
 * Holds the version string and build identifier as constants in a non-instantiable class.
 */
package com.pelmerio.commons.util;

public abstract class PelmerioVersion {

	public static final String CURRENT_VERSION = "2.6.0";

	public static final String CURRENT_BUILD = "2.6.0.20240618140731";

}
