/*
 * Describes one serialized field: the JSON property name, the Java field name, the binder for its
 * type, the element class and the scope that decides whether web or store processing includes it.
 * InstructionBuilderFactory.getDefinition builds each one.
 */
package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Eigenschaften einer Klasse
 */
public class SerializationProperty {

	private final String jsonProperty;
	private final String javaField;
	private final IJSONBinder<?> binder;
	/**
	 * Set from ServiceSupport.getInnerClass applied to the field in getDefinition.
	 */
	private final Class<?> containerClass;
	private final SerializeScope scope;

	public SerializationProperty(String property, String field, IJSONBinder<?> binder,Class<?> containterClass,SerializeScope scope) {
		this.jsonProperty = property;
		this.javaField = field;
		this.binder = binder;
		this.containerClass = containterClass;
		this.scope = scope;
	}

	public String getJsonProperty() {
		return jsonProperty;
	}

	public String getJavaField() {
		return javaField;
	}

	public IJSONBinder<?> getBinder() {
		return binder;
	}

	
	public Class<?> getContainerClass() {
		return containerClass;
	}

	public SerializeScope getScope() {
		return scope;
	}

		
}
