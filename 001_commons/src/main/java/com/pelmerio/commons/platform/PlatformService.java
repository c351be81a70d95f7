package com.pelmerio.commons.platform;

/**
 * Describes the platform the code runs on.
 */
public interface PlatformService {

	public String getName();

	/**
	 * Returns the platform type, a combination of the Platform.PLATFORM_XXX flags.
	 */
	public int getType();

	public boolean isDevelopment();
}
