/*
 * Carries everything a binder needs to turn one property of an object into an entry of a target
 * map. It mirrors ProcessParameter, with targetMap in place of a writer.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.JsonPojoDeserializer;
import com.pelmerio.commons.json.binding.JsonPojoSerializer;
import com.pelmerio.commons.json.binding.SerializationProperty;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

import java.util.Map;

public class MapProcessParameter {

	public final Object obj;
	public final Map<String, Object> targetMap;
	public final SerializationProperty property;
	public final JsonPojoSerializer serializer;
	public final JsonObject json;
	public final JsonPojoDeserializer deserializer;

	public final SerializeScope scope;

	public MapProcessParameter(
			final Object obj, 
			final Map<String, Object> targetMap, 
			final SerializationProperty property,
			final JsonPojoSerializer serializer, 
			final JsonObject json,
			final JsonPojoDeserializer deserializer, 
			final SerializeScope scope) {

		this.obj = obj;
		this.targetMap = targetMap;
		this.property=property;
		this.serializer=serializer;
		this.json=json;
		this.deserializer=deserializer;
		this.scope = scope;
	}
	
	/**
	 * Returns a copy that differs only in property. The target map is shared, so the entries
	 * written for each property end up in the same map.
	 */
	public MapProcessParameter withNewProperty(SerializationProperty newProperty) {
		return new MapProcessParameter(obj, targetMap, newProperty, serializer, json, deserializer, scope);
	}
	
}
