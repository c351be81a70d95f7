package com.pelmerio.commons.preferences;

/**
 * Preferences service. 
 *
 */
public interface PreferencesService {

	/**
	 * Bean type. 
	 */
	public static final String BEAN_TYPE = "pelmerio/preferences";

	/**
	 * Default preferences. 
	 */
	public static final String DEFAULT_PREFS = "default";
	
	/**
	 * Return the preferences of an user.
	 * @param userId the user id
	 * @param prefs the name of the preferences
	 * @return the instance of preferences
	 * @throws PreferencesException if an error occurs while reading the preferences
	 */
	Preferences getPreferences(String userId, String prefs) throws PreferencesException;
	
	/**
	 * Deletes the preferences of an user.
	 * @param userId the user id
	 * @param prefs the name of the preferences
	 * @throws PreferencesException if an error occurs while deleting the preferences
	 */
	void deletePreferences(String userId, String prefs) throws PreferencesException;
}
