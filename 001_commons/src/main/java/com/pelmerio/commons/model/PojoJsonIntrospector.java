/*
 * Turns a class annotated with SerializeObject into a SerializationInstruction and caches it per
 * class. On the first request for a class, it walks the class and its superclasses and asks the
 * shared InstructionBuilderFactory for a property definition of each Serialize field. The ordered
 * list then goes to SerializationInstruction.buildInstruction. The builder factory receives this
 * introspector when it is constructed.
 */
package com.pelmerio.commons.model;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.InstructionBuilderFactory;
import com.pelmerio.commons.json.binding.SerializationInstruction;
import com.pelmerio.commons.json.binding.SerializationProperty;
import com.pelmerio.commons.serialize.annotations.Serialize;
import com.pelmerio.commons.serialize.annotations.SerializeObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds and caches the serialization instruction of each class annotated with
 * {@link SerializeObject}: one property per {@link Serialize} field that has a binder, the fields
 * of the superclasses first.
 */
public class PojoJsonIntrospector {

	private final InstructionBuilderFactory instructionBuilderFactory = new InstructionBuilderFactory(this);
	private final Map<Class<?>, SerializationInstruction> instructions = new ConcurrentHashMap<Class<?>, SerializationInstruction>();

	public InstructionBuilderFactory getInstructionBuilderFactory() {
		return instructionBuilderFactory;
	}

	/**
	 * True when the class itself is annotated with {@link SerializeObject}.
	 */
	public boolean hasSerializationInstruction(Class<?> cl) {
		return cl!=null && cl.isAnnotationPresent(SerializeObject.class);
	}

	public SerializationInstruction getSerializationInstruction(Class<?> cl) throws JsonException {
		// Built instructions stay for the lifetime of the introspector. An unannotated class
		// throws on every request, because nothing is stored for it.
		SerializationInstruction instruction = instructions.get(cl);
		if(instruction==null) {
			instruction = buildInstruction(cl);
			instructions.put(cl, instruction);
		}
		return instruction;
	}

	private SerializationInstruction buildInstruction(Class<?> cl) throws JsonException {
		SerializeObject serializeObject = cl.getAnnotation(SerializeObject.class);
		if(serializeObject==null) {
			throw new JsonException(null, "Class {0} is not annotated with @SerializeObject", cl.getName());
		}
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		// The hierarchy is collected from the root down, with Object excluded. For C extends B
		// extends A the order is A, B, C, so inherited fields come first.
		for(Class<?> c=cl; c!=null && c!=Object.class; c=c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		List<SerializationProperty> properties = new ArrayList<SerializationProperty>();
		for(Class<?> c: hierarchy) {
			SerializeObject declaring = c.getAnnotation(SerializeObject.class);
			for(Field field: c.getDeclaredFields()) {
				Serialize serialize = field.getAnnotation(Serialize.class);
				if(serialize!=null) {
					// A superclass without its own SerializeObject annotation uses the annotation
					// of the requested class for its fields.
					SerializationProperty property = instructionBuilderFactory.getDefinition(field, serialize, declaring!=null ? declaring : serializeObject);
					// A null definition leaves the field out of the instruction.
					if(property!=null) {
						properties.add(property);
					}
				}
			}
		}
		return SerializationInstruction.buildInstruction(cl.getName(), instructionBuilderFactory.getClass().getName(), properties, serializeObject.pojoObjectType());
	}
}
