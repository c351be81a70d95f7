package com.pelmerio.commons.platform.beans;

import com.pelmerio.commons.json.JsonObject;

import java.util.Set;

/**
 * A source of managed bean definitions.
 */
public interface ManagedBeansExtension {

	/**
	 * Creates the instances of one bean definition.
	 */
	public interface BeanFactory {
		/**
		 * 0: global, 1: none, 2: application, 3: session, 4: request.
		 */
		public int getScope();

		public String getName();

		public String[] getAliases();

		public String getClassName();

		/**
		 * Creates a new instance, of defaultClass when the definition has no class name.
		 */
		public Object createInstance(ClassLoader classloader, Class<?> defaultClass) throws InstantiationException;
	}

	/**
	 * Returns the factory of the bean matching the type and the name or an alias, or null.
	 */
	public BeanFactory getFactory(String type, String name);

	public void enumerate(Set<String> names, String type, boolean aliases);

	public JsonObject getDefinition(String type, String name);
}
