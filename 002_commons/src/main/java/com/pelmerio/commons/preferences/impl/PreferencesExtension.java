/*
 * Contract consulted in turn by DefaultPreferencesService: return null or false to let the next
 * extension handle the request.
 */
package com.pelmerio.commons.preferences.impl;

import com.pelmerio.commons.preferences.Preferences;
import com.pelmerio.commons.preferences.PreferencesException;

/**
 * Extension to the Preferences service. 
 *
 */
public interface PreferencesExtension {
	
	Preferences getPreferences(String userId, String prefs) throws PreferencesException;
	boolean deletePreferences(String userId, String prefs) throws PreferencesException;
}
