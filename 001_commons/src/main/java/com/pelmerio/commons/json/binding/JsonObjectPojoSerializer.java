/*
 * Builds a JsonObject from a POJO by writing it with a fresh JsonPojoSerializer into an in-memory
 * string, then parsing that text back with JsonObject.fromJson. The result holds exactly what the
 * serializer writes for the given scope, including the leading pojoObjectType entry.
 */
package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.model.PojoJsonIntrospector;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

import java.io.StringWriter;

/**
 * Stellt den Vertrag für ein serialisierbares Objekt mit den Vererbern bereit
 */
public class JsonObjectPojoSerializer {

	private final PojoJsonIntrospector introspector;

	public JsonObjectPojoSerializer(PojoJsonIntrospector introspector) {
		this.introspector = introspector;
	}

	public JsonObject process2JSON(Object obj, SerializeScope scope) throws JsonException {
		JsonPojoSerializer delegate = new JsonPojoSerializer(introspector);
		StringWriter out = new StringWriter();
		JsonWriter outWriter = JsonWriter.create(out, true);
		delegate.process2JSON(outWriter, obj, scope);
		return JsonObject.fromJson(out.toString());
	}

}
