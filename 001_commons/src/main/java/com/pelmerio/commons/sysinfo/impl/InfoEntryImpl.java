package com.pelmerio.commons.sysinfo.impl;

import com.pelmerio.commons.iterators.SingleValueIterator;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.sysinfo.InfoEntry;
import com.pelmerio.commons.sysinfo.SystemInformation;

import java.util.Iterator;

/**
 * Simple class for implementing an info entry.
 * <p>
 * When extending this class, the following elements can be overridden:
 * <ul>
 * 	<li>From the {@link InfoEntry} interface:</li>
 *  <li><code>String getTitle()</code>: the title of the entry</li>
 *  <li><code>boolean isPersisted()</code>: whether this entry should be persisted into the configuration (default: true),
 *   which requires the other methods ({@link #fromJson(JsonObject)} and {@link #toJson()} to also be overriden.</li>
 *   <li><code>boolean isEnabled()</code>: whether this entry and its sub-entries should be shown or not</li>
 *   <li><code>Iterator<String> getValues()</code>: string values for the entry, built from the
 *   single value provided by {@link #getValue()} by default</li>
 * 	<li><code>Iterator<InfoEntry> entries()</code>: child info entries, or <code>null</code> if none (default)</li>
 * 	<li><code>void fromJson(JsonObject object)</code>: deserializes the entry and its child entries from persisted
 *    data</li>
 * 	<li><code>JsonObject toJson()</code>: serializes the entry for persistence</li>
 * 
 *  <li>From the {@link InfoEntryImpl} types:</li>
 *  <li><code>String getValue()</code>: a simple single-value representation for the entry (null by default)</li>
 * </ul>
 */
public class InfoEntryImpl implements InfoEntry {
	@Override
	public String getTitle() {
		// The empty default still prints a blank title line in dump.
		return "";
	}

	@Override
	public Iterator<String> getValues() {
		// A null value gives a null iterator, not an empty one. Callers such as dump must handle
		// null.
		String v = getValue();
		if(v!=null) {
			return new SingleValueIterator<String>(v);
		}
		return null;
	}
	
	public String getValue() {
		return null;
	}

	@Override
	public boolean isPersisted() {
		// Persisted by default, but toJson returns null, so nothing is written until toJson is
		// overridden too.
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public Iterator<InfoEntry> entries() {
		return null;
	}

	@Override
	public void fromJson(JsonObject object) {
		// To be overridden
	}

	@Override
	public JsonObject toJson() {
		return null;
	}

	/**
	 * Method to be called when the value of this entry has been modified.
	 */
	public void save() {
		// Goes through the singleton, so it saves whatever SystemInformation subclass the platform
		// provides. The base save does nothing.
		SystemInformation.get().save();
	}
}
