/*
 * Abstract base for a Plugin that holds its name and supplies do-nothing defaults: version 1.0.0,
 * always available, no extensions and no default service. Subclasses override only what they
 * contribute. The bean-lookup helpers ask Platform for the default bean names, then fetch a
 * managed bean of the given type under those names, logging when none is found.
 */
package com.pelmerio.commons.platform.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.Plugin;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.Version;

import java.util.List;

/**
 * Plugin implementation.
 */
public abstract class PluginImpl implements Plugin {
	
	private String name;

	protected PluginImpl(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Version getVersion() {
		return new Version(1,0,0);
	}

	/**
	 * ExtensionLoader skips unavailable plugins when collecting extensions and does not register
	 * them from service files, so returning true includes this plugin everywhere.
	 */
	@Override
	public boolean isAvailableInContext(ExtensionLoader loader) {
		return true;
	}

	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		// Nothing
	}

	/**
	 * Returning null lets ExtensionLoader try the next plugin and then its own built-in defaults.
	 */
	@Override
	public Object findDefaultService(Class<?> serviceClass) {
		return null;
	}
	

	////////////////////////////////////////////////////////////////////////////
	// Managed bean lookup
	////////////////////////////////////////////////////////////////////////////

	protected Object findServiceAsBean(String beanType) {
		return findServiceAsBean(beanType,true);
	}
	protected Object findServiceAsBean(String beanType, boolean showError) {
		String[] beanNames = Platform.getManagedBeansService().getDefaultBeanNames();
		Object svc = Platform.getManagedBeanUnchecked(beanType, beanNames);
		// A missing bean is logged only when asked for; the null still goes back to the caller.
		if(showError && svc==null) {
			Platform.log("Platform service is not able to find a corresponding managed bean, {0}, {1}",beanType,StringUtil.toString(beanNames));
		}
		return svc;
	}
}
