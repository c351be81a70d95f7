package com.pelmerio.commons.sysinfo;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.iterators.SingleValueIterator;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pelmerio system information.
 * <p>
 * This class can either be extended, or the {@link InfoEntry} implementation can be used
 * directly by setting them in the dictionary with {@link #getEntries()}.
 * </p>
 */
public class SystemInformation {
	/**
	 * Retrieve the system information singleton.
	 * @return the system information service
	 */
	public static SystemInformation get() {
		return Platform.getService(SystemInformation.class);
	}

	/**
	 * Keyed by entry class, so each class holds at most one entry. The class name is also the JSON
	 * property name, so renaming a class leaves its persisted data unread.
	 */
	private Map<Class<? extends InfoEntry>,InfoEntry> entries = new HashMap<Class<? extends InfoEntry>,InfoEntry>();

	/**
	 * Retrieves a map of dictionary entries.
	 * @return the underlying dictionary entries
	 */
	public Map<Class<? extends InfoEntry>,InfoEntry> getEntries() {
		return entries;
	}

	/**
	 * Retrieves a dictionary entry by class.
	 * @param key the key of the entry to retrieve
	 * @return the raw value as stored in the dictionary
	 */
	@SuppressWarnings("unchecked")
	public <T extends InfoEntry> T getEntry(Class<T> key) {
		return (T)entries.get(key);
	}
	/**
	 * The key is not checked against the entry's type. getEntry casts without checking, so a
	 * mismatched key fails with ClassCastException at the caller's assignment.
	 */
	public <T extends InfoEntry> void putEntry(Class<T> key,InfoEntry e) {
		entries.put(key, e);
	}

	public Iterator<InfoEntry> entries() {
		return entries.values().iterator();
	}

	/**
	 * Save the state of the system information, if applicable.
	 */
	public void save() {
	}

	public void fromJson(JsonObject object) {
		// Only persisted entries are read. An entry with no matching property keeps its current
		// state. object must not be null.
		for(Map.Entry<Class<? extends InfoEntry>,InfoEntry> e: entries.entrySet()) {
			if(e.getValue().isPersisted()) {
				Class<? extends InfoEntry> c = e.getKey();
				JsonObject val = object.getObject(c.getName());
				if(val!=null) {
					e.getValue().fromJson(val);
				}
			}
		}
	}

	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		for(Map.Entry<Class<? extends InfoEntry>,InfoEntry> e: entries.entrySet()) {
			if(e.getValue().isPersisted()) {
				Class<? extends InfoEntry> c = e.getKey();
				Object val = e.getValue().toJson();
				// Entries whose toJson returns null, as InfoEntryImpl does by default, are left
				// out of the result.
				if(val!=null) {
					o.put(c.getName(), val);
				}
			}
		}
		return o;
	}
	
	public String dumpToString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos, false, StringUtil.UTF_8);
		dump(ps, entries(), 0);
		ps.flush();
		ps.close();
		try {
			// UTF-8 is a charset every Java platform must support, so this exception is not
			// expected.
			return baos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	public void dump() {
		dump(Platform.getOutputStream(), entries(), 0);
	}
	public <T extends InfoEntry> void dump(Class<T> entryClass) {
		InfoEntry entry = getEntry(entryClass);
		dump(entry);
	}
	public static void dump(InfoEntry e) {
		if(e!=null) {
			dump(Platform.getOutputStream(), new SingleValueIterator<InfoEntry>(e), 0);
		}
	}
	/**
	 * Each level indents two spaces, and values sit one level deeper than their title. For
	 * example, a child at level 1 prints "  Title" then "    value". A disabled entry skips its
	 * values and its whole subtree. Null iterators count as empty.
	 */
	private static void dump(PrintStream ps, Iterator<InfoEntry> entries, int level) {
		if(entries!=null) {
			for(;entries.hasNext();) {
				InfoEntry e = entries.next();
				if(e.isEnabled()) {
					ps.println(StringUtil.format("{0}{1}", StringUtil.repeat("  ", level), e.getTitle()));
					Iterator<String> val = e.getValues();
					if(val!=null) {
						for(;val.hasNext();) {
							String s = val.next();
							ps.println(StringUtil.format("{0}{1}", StringUtil.repeat("  ", level+1), s));
						}
					}
					dump(ps, e.entries(), level+1);
				}
			}
		}
	}
}
