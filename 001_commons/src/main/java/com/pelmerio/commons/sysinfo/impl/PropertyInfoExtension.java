/*
 * Lists each key gathered from the platform property service as a key=value line, both sides
 * passed through JavaTextUtil.toJavaString, under the title "Properties"; it is rebuilt on each
 * call and so never persisted.
 */
package com.pelmerio.commons.sysinfo.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.iterators.IteratorWrapper;
import com.pelmerio.commons.platform.PropertyService;
import com.pelmerio.commons.util.text.JavaTextUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PropertyInfoExtension extends InfoEntryImpl {
	@Override
	public boolean isPersisted() {
		return false;
	}
	
	@Override
	public String getTitle() {
		return "Properties";
	}
	
	@Override
	public Iterator<String> getValues() {
		final PropertyService svc = Platform.getPropertyService();
		// The keys go into a HashSet, so a key listed twice yields one line, and line order is not
		// sorted.
		Set<String> set = new HashSet<String>();
		svc.enumerate(set);
		return new IteratorWrapper<String>(set.iterator()) {
			@Override
			protected String wrap(Object o) {
				String key = (String)o;
				// The value is read as each line is produced, not when the key set is built.
				String val = svc.getProperty(key);
				return JavaTextUtil.toJavaString(key)+"="+JavaTextUtil.toJavaString(val);
			}
		};
	}
}
