/*
 * Holds, in final fields, how one class is serialized: its class name, a builder factory name, the
 * pojoObjectType written as the first JSON or map entry, and the property list. The serializer and
 * deserializer walk that list in order. The list is stored as given, not copied. Instances come
 * only from buildInstruction, since the constructor is private.
 */
package com.pelmerio.commons.json.binding;

import java.util.List;

/**
 * Serialisierungsanweisungen für die Klassen
 */
public class SerializationInstruction {

	private final String className;
	private final String builderFactory;
	private final String pojoObjectType;
	private final List<SerializationProperty> properties;

	public static SerializationInstruction buildInstruction(String name,String factory, List<SerializationProperty> properties,String pojoObjectType) {
		return new SerializationInstruction(name,factory, properties,pojoObjectType);
	}

	private SerializationInstruction(String className,String builderFactory, List<SerializationProperty> properties,String pojoObjectType) {
		this.className = className;
		this.builderFactory = builderFactory;
		this.properties = properties;
		this.pojoObjectType = pojoObjectType;
	}

	public List<SerializationProperty> getProperties() {
		return properties;
	}

	public String getClassName() {
		return className;
	}

	public String getBuilderFactory() {
		return builderFactory;
	}

	public String getPojoObjectType() {
		return pojoObjectType;
	}

}
