package com.pelmerio.commons.sysinfo;

import com.pelmerio.commons.json.JsonObject;

import java.util.Iterator;

/**
 * This class represents a single entry in the system information.
 * <p>
 * Its display value can be set using various different fields, but it can ultimately be converted to a
 *  multi-valued iterator of strings. By default, this makes a single-valued iterator of 'getValue()'.
 * </p>
 */
public interface InfoEntry {
	/**
	 * Retrieve the entry title.
	 * @return the title
	 */
	String getTitle();

	/**
	 * Retrieve multiple values for the entry.
	 * <p>
	 * By default, this build a one-entry iterator with {@code getValue()}.
	 * </p>
	 * @return an {@link Iterator} of {@link String}s
	 */
	Iterator<String> getValues();
	
	/**
	 * Check whether or not this info entry should be persisted through
	 * {@link SystemInformation#fromJson(JsonObject)} and {@link SystemInformation#toJson()}.
	 */
	boolean isPersisted();
	
	/**
	 * Whether or not this entry and its sub-entries should even be shown.
	 * <p>
	 * This is convenient for prefetch-type libraries, to avoid having useless nodes
	 * dynamically created and then dismissed right away.
	 * </p>
	 * @return {@code true} if this entry should be shown
	 */
	boolean isEnabled();

	/**
	 * Retrieves an iterator of child entries, or {@code null} if none.
	 */
	Iterator<InfoEntry> entries();

	/**
	 * Initialize this entry according to a loaded JSON object.
	 */
	void fromJson(JsonObject object);
	
	/**
	 * Serialize this entry to a JSON object.
	 */
	JsonObject toJson();
}
