package com.pelmerio.commons.preferences.http;

import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.preferences.Preferences;
import com.pelmerio.commons.preferences.PreferencesException;
import com.pelmerio.commons.preferences.PreferencesService;
import com.pelmerio.commons.preferences.impl.PreferencesExtension;

import java.util.List;

/**
 * Hands on two preferences extensions: one that always defers, then one that delegates to
 * {@link #target} while a test sets it.
 */
public class PreferencesTestPlugin extends PluginImpl {

	static volatile PreferencesService target;

	public PreferencesTestPlugin() {
		super("PreferencesTest");
	}

	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		if(serviceClass==PreferencesExtension.class) {
			extensions.add(new PreferencesExtension() {
				@Override
				public Preferences getPreferences(String userId, String prefs) {
					return null;
				}
				@Override
				public boolean deletePreferences(String userId, String prefs) {
					return false;
				}
			});
			extensions.add(new PreferencesExtension() {
				@Override
				public Preferences getPreferences(String userId, String prefs) throws PreferencesException {
					return target!=null ? target.getPreferences(userId, prefs) : null;
				}
				@Override
				public boolean deletePreferences(String userId, String prefs) throws PreferencesException {
					if(target==null) {
						return false;
					}
					target.deletePreferences(userId, prefs);
					return true;
				}
			});
		}
	}
}
