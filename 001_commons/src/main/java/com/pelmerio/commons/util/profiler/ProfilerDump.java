/*
 * Sets up a DumpObject for profiler snapshots. Adapters come unchanged from the default factory,
 * and the filter hides each ProfilerEntry's parent link and any empty list, such as a leaf's
 * children.
 */
package com.pelmerio.commons.util.profiler;

import com.pelmerio.commons.util.print.DumpObject;

import java.util.List;

/**
 * Specific dump object implementation for profiler information
 */
public
class ProfilerDump extends DumpObject {

	public ProfilerDump() {
		setAdapterFactory(new DumpObject.DefaultAdapterFactory() {
			@Override
			public DumpObject.Adapter createAdapter(Object o) {
				return super.createAdapter(o);
			}
		});
		setFilter(new DumpObject.DefaultFilter() {
			@Override
			public boolean acceptProperty(Object instance, Object source,String name, Object value) {
				if(instance instanceof ProfilerAccessor.ProfilerEntry) {
					ProfilerAccessor.ProfilerEntry e = (ProfilerAccessor.ProfilerEntry)instance;
					// The parent link points back up the same tree that the children lists already
					// walk down.
					if(name.equals("parent")) {
						return false;
					}
					if(value instanceof List<?>) {
						if((((List<?>)value)).isEmpty()) {
							return false;
						}
					}
				}
				return super.acceptProperty(instance, source,name,value);
			}
		});
	}
}
