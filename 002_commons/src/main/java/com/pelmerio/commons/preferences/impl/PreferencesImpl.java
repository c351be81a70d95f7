package com.pelmerio.commons.preferences.impl;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.preferences.Preferences;
import com.pelmerio.commons.preferences.PreferencesException;

import java.util.HashMap;
import java.util.Map;

/**
 * Preferences held in memory. A put records the value in both the values and the changes; a null
 * value removes the entry and is recorded as a null change. Subclasses read and write the store in
 * syncPrefs and savePrefs.
 */
public abstract class PreferencesImpl implements Preferences {

	private String user;
	private String prefs;
	private JsonObject values;
	private Map<String,Object> changes;

	public PreferencesImpl(String user, String prefs, JsonObject values) {
		this.user = user;
		this.prefs = prefs;
		setValues(values);
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getPrefs() {
		return prefs;
	}

	public void setValues(JsonObject values) {
		this.values = values!=null ? values : new JsonObject();
	}

	public Map<String,Object> getChanges() {
		return changes;
	}

	public void setChanges(Map<String,Object> changes) {
		this.changes = changes;
	}

	@Override
	public Object get(String name) {
		return values.get(name);
	}

	@Override
	public void put(String name, Object value) {
		if(value!=null) {
			values.put(name, value);
		} else {
			values.remove(name);
		}
		if(changes==null) {
			changes = new HashMap<String,Object>();
		}
		changes.put(name, value);
	}

	@Override
	public void sync() throws PreferencesException {
		syncPrefs();
		changes = null;
	}

	@Override
	public void save() throws PreferencesException {
		savePrefs();
		changes = null;
	}

	protected abstract void syncPrefs() throws PreferencesException;

	protected abstract void savePrefs() throws PreferencesException;
}
