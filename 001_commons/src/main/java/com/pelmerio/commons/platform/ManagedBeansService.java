package com.pelmerio.commons.platform;

import com.pelmerio.commons.json.JsonObject;

/**
 * Access to the managed beans, identified by a type and a name.
 */
public interface ManagedBeansService {

	/**
	 * Names tried, in order, when a bean is requested without a name.
	 */
	public static final String[] DEFAULT_BEAN_NAMES = {"default"};

	/**
	 * Decides which cached beans are disposed by {@link ManagedBeansService#cleanup(Cleanup)}.
	 */
	public interface Cleanup {
		public boolean shouldDispose(int scope, String type, Object bean);
	}

	public void cleanup(Cleanup cleanup);

	public String[] getDefaultBeanNames();

	public void setDefaultBeanNames(String[] names);

	/**
	 * Returns the bean, or throws IllegalStateException if it does not exist.
	 */
	public Object get(String type, String name);

	/**
	 * Returns the bean with the first name that exists, or throws IllegalStateException if none does.
	 */
	public Object get(String type, String[] names);

	/**
	 * Returns the bean, or null if it does not exist.
	 */
	public Object getUnchecked(String type, String name);

	public Object getUnchecked(String type, String[] names);

	/**
	 * Returns the names of the beans of a type, with their aliases if requested.
	 */
	public String[] enumerate(String type, boolean aliases);

	/**
	 * Returns the definition of a bean as JSON, or null if it does not exist.
	 */
	public JsonObject getDefinition(String type, String name);
}
