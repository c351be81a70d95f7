package com.pelmerio.commons.platform;

import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.util.Version;

import java.util.List;

/**
 * A plug-in contributes extensions and default services to the platform.
 * <p>
 * Plug-in classes are listed in resources named after this interface, for example
 * <code>META-INF/services/com.pelmerio.commons.platform.Plugin</code>.
 * </p>
 */
public interface Plugin {

	public String getName();

	public Version getVersion();

	/**
	 * Returns whether this plug-in should be used by the given loader.
	 */
	public boolean isAvailableInContext(ExtensionLoader loader);

	/**
	 * Adds the extensions of the given type that this plug-in provides.
	 */
	public void findExtensions(Class<?> serviceClass, List<Object> extensions);

	/**
	 * Returns the default implementation of a service, or null if this plug-in has none.
	 */
	public Object findDefaultService(Class<?> serviceClass);
}
