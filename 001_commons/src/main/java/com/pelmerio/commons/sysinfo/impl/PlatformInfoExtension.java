package com.pelmerio.commons.sysinfo.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Built from the running platform on each call, so it is never persisted. It gives one value,
 * "Version=" followed by the Pelmerio version.
 */
public class PlatformInfoExtension extends InfoEntryImpl {
	@Override
	public boolean isPersisted() {
		return false;
	}
	
	@Override
	public String getTitle() {
		return "Pelmerio Runtime";
	}
	
	@Override
	public Iterator<String> getValues() {
		List<String> list = new ArrayList<String>();
		list.add(StringUtil.format("Version={0}", Platform.getPelmerioVersion()));
		return list.iterator();
	}
}
