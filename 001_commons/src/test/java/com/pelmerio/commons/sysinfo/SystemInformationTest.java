/*
 * Checks the SystemInformation registry, which keeps entries by class. dump prints enabled entries
 * with their values and children, nested by indentation. toJson and fromJson store and restore
 * persisted entries under their class names.
 */
package com.pelmerio.commons.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.After;
import org.junit.Test;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.sysinfo.impl.InfoEntryImpl;

public class SystemInformationTest {

	public static class AppEntry extends InfoEntryImpl {
		String value = "v1";
		@Override public String getTitle() { return "SysInfoTest App"; }
		@Override public String getValue() { return value; }
		@Override public Iterator<InfoEntry> entries() {
			return Arrays.<InfoEntry>asList(new InfoEntryImpl() {
				@Override public String getTitle() { return "Hidden"; }
				@Override public boolean isEnabled() { return false; }
			}, new InfoEntryImpl() {
				@Override public String getTitle() { return "Child"; }
				@Override public Iterator<String> getValues() { return Arrays.asList("c1", "c2").iterator(); }
			}).iterator();
		}
		@Override public void fromJson(JsonObject o) { value = o.getString("value"); }
		@Override public JsonObject toJson() { return JsonObject.of("value", value); }
	}

	public static class VolatileEntry extends InfoEntryImpl {
		@Override public boolean isPersisted() { return false; }
		@Override public JsonObject toJson() { return JsonObject.of("x", 1); }
	}

	@After
	public void removeEntries() {
		// Removes the test's entries from the registry that get() returns, so they do not remain
		// for later tests.
		SystemInformation.get().getEntries().remove(AppEntry.class);
		SystemInformation.get().getEntries().remove(VolatileEntry.class);
	}

	@Test
	public void entriesDumpAndJson() throws Exception {
		SystemInformation si = SystemInformation.get();
		AppEntry app = new AppEntry();
		si.putEntry(AppEntry.class, app);
		si.putEntry(VolatileEntry.class, new VolatileEntry());

		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// dump prints to System.out, so the stream is swapped for a buffer and restored in
		// finally.
		System.setOut(new PrintStream(bos, true));
		try {
			si.dump();
		} finally {
			System.setOut(out);
		}
		String all = bos.toString();
		String nl = System.lineSeparator();
		// Expected layout: the title, its value indented two spaces, then the enabled child's
		// title at two spaces and its values at four. The disabled Hidden entry is left out.
		assertTrue(all, all.contains(String.join(nl, "SysInfoTest App", "  v1", "  Child", "    c1", "    c2", "")));
		assertFalse(all, all.contains("Hidden"));

		JsonObject json = si.toJson();
		assertEquals("v1", json.getObject(AppEntry.class.getName()).getString("value"));
		// VolatileEntry reports isPersisted false, so it has no key in the JSON.
		assertFalse(json.containsKey(VolatileEntry.class.getName()));
		app.value = "changed";
		// Restoring from the text copy writes "v1" back into the registered app instance.
		si.fromJson(JsonObject.fromJson(json.toJson()));
		assertEquals("v1", app.value);
	}
}
