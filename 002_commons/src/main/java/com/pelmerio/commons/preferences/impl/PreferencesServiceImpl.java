/*
 * Abstract base for preferences services whose getPreferences covariantly returns PreferencesImpl
 * rather than the Preferences interface.
 */
package com.pelmerio.commons.preferences.impl;

import com.pelmerio.commons.preferences.PreferencesException;
import com.pelmerio.commons.preferences.PreferencesService;

/**
 * Class for PreferencesService.
 *
 */
public abstract class PreferencesServiceImpl implements PreferencesService {
	
	@Override
	public abstract PreferencesImpl getPreferences(String user, String prefs) throws PreferencesException;

}
