/*
 * Bundles what a binder needs for one property in either direction. Serializing reads obj and
 * writes through writer and serializer; deserializing reads json and fills obj through
 * deserializer. All fields are final, so a change of property means a new instance.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.JsonPojoDeserializer;
import com.pelmerio.commons.json.binding.JsonPojoSerializer;
import com.pelmerio.commons.json.binding.SerializationProperty;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

public class ProcessParameter {

	public final Object obj;
	public final JsonWriter writer;
	public final SerializationProperty property;
	public final JsonPojoSerializer serializer;
	public final JsonObject json;
	public final JsonPojoDeserializer deserializer;

	public final SerializeScope scope;

	public ProcessParameter(
			final Object obj, 
			final JsonWriter writer, 
			final SerializationProperty property,
			final JsonPojoSerializer serializer, 
			final JsonObject json,
			final JsonPojoDeserializer deserializer, 
			final SerializeScope scope) {

		this.obj = obj;
		this.writer = writer;
		this.property=property;
		this.serializer=serializer;
		this.json=json;
		this.deserializer=deserializer;
		this.scope = scope;
	}
	
	public ProcessParameter withNewProperty(SerializationProperty newProperty) {
		// The copy shares the same writer, so output for successive properties continues in one
		// JSON stream.
		return new ProcessParameter(obj, writer, newProperty, serializer, json, deserializer, scope);
	}

}
