/*
 * Shows each JVM system property as a key=value line, both sides passed through
 * JavaTextUtil.toJavaString, under the title "System Properties"; it is never persisted.
 */
package com.pelmerio.commons.sysinfo.impl;

import com.pelmerio.commons.iterators.IteratorWrapper;
import com.pelmerio.commons.util.text.JavaTextUtil;

import java.util.Iterator;

public class SystemPropertyInfoExtension extends InfoEntryImpl {
	@Override
	public boolean isPersisted() {
		return false;
	}
	
	@Override
	public String getTitle() {
		return "System Properties";
	}
	
	@Override
	public Iterator<String> getValues() {
		// Only keys whose key and value are both strings are listed, and each value is read as its
		// line is produced.
		return new IteratorWrapper<String>(System.getProperties().stringPropertyNames().iterator()) {
			@Override
			protected String wrap(Object o) {
				String key = (String)o;
				String val = System.getProperty(key);
				return JavaTextUtil.toJavaString(key)+"="+JavaTextUtil.toJavaString(val);
			}
		};
	}
}
