package com.pelmerio.commons.platform;

import java.util.Set;

/**
 * Access to the environment properties.
 */
public interface PropertyService {

	/**
	 * Adds the names of the known properties into the caller's set.
	 */
	public void enumerate(Set<String> keys);

	public String getProperty(String key);

	public String getProperty(String key, String defaultValue);

	public void putProperty(String key, String value);

	/**
	 * Reads "configId.key" first, then "key".
	 */
	public String getConfigProperty(String configId, String key);

	public String getConfigProperty(String configId, String key, String defaultValue);

	public boolean getPropertyBoolean(String key);

	public boolean getPropertyBoolean(String key, boolean defaultValue);

	public int getPropertyInt(String key);

	public int getPropertyInt(String key, int defaultValue);

	public long getPropertyLong(String key);

	public long getPropertyLong(String key, long defaultValue);

	public double getPropertyDouble(String key);

	public double getPropertyDouble(String key, double defaultValue);
}
