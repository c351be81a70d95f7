package com.pelmerio.commons.preferences;

/**
 * The named preferences of a user: values read from the store, with the changes not saved yet.
 */
public interface Preferences {

	String getUser();

	String getPrefs();

	Object get(String name);

	/**
	 * A null value removes the entry.
	 */
	void put(String name, Object value);

	/**
	 * Reloads the values from the store, dropping the pending changes.
	 */
	void sync() throws PreferencesException;

	/**
	 * Writes the pending changes to the store.
	 */
	void save() throws PreferencesException;
}
