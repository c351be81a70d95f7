/*
 * Delegates to the PreferencesExtension implementations that Platform finds, asking each in list
 * order. getPreferences returns the first non-null result, or null when none answers;
 * deletePreferences stops at the first extension that returns true.
 */
package com.pelmerio.commons.preferences.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.preferences.PreferencesException;
import com.pelmerio.commons.preferences.PreferencesService;

import java.util.List;

/**
 * Default class for PreferencesService.
 *
 */
public class DefaultPreferencesService implements PreferencesService {

	@Override
	public PreferencesImpl getPreferences(String userId, String prefs) throws PreferencesException {
		List<PreferencesExtension> ext = Platform.findExtensions(PreferencesExtension.class);
		for(int i=0; i<ext.size(); i++) {
			// An extension's non-null result must be a PreferencesImpl, or this cast throws
			// ClassCastException.
			PreferencesImpl p = (PreferencesImpl)ext.get(i).getPreferences(userId, prefs);
			if(p!=null) {
				return p;
			}
		}
		return null;
	}

	@Override
	public void deletePreferences(String userId, String prefs) throws PreferencesException {
		List<PreferencesExtension> ext = Platform.findExtensions(PreferencesExtension.class);
		for(int i=0; i<ext.size(); i++) {
			if(ext.get(i).deletePreferences(userId, prefs)) {
				return;
			}
		}
	}

}
