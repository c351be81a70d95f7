package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.binderimpl.ProcessParameter;
import com.pelmerio.commons.model.PojoJsonIntrospector;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Stellt den Vertrag für ein serialisierbares Objekt mit den Vererbern bereit
 */
public class JsonPojoDeserializer {

	private final PojoJsonIntrospector introspector;

	
	
	
	
	public JsonPojoDeserializer(PojoJsonIntrospector pojoJsonIntrospector) {
		this.introspector = pojoJsonIntrospector;
	}

	/**
	 * Überträgt die Werte einer JSON Datenstruktur in das Objekt
	 * 
	 * @param json
	 *            JSON Datenstruktur mit den Werten
	 * @param objectToBuild
	 *            Ist das Objekt das befüllt werden soll
	 * @param scope
	 *            Legt fest aus welcher Sicht (Web,Store) das Objekt befüllt
	 *            werden soll.
	 * @return immer 1
	 * @throws JsonException
	 *             Potenzielle Fehler
	 */
	
	public int processJson2Object(JsonObject json,Object objectToBuild,SerializeScope scope) throws JsonException {
		// The instruction is chosen by the runtime class of objectToBuild, so a subclass uses its
		// own instruction. A null objectToBuild throws NullPointerException here.
		SerializationInstruction instruction = introspector.getSerializationInstruction(objectToBuild.getClass());
		processToObject(json,instruction, objectToBuild,scope);
		return 1;
	}

	private void processToObject(JsonObject json,SerializationInstruction instruction, Object obj,SerializeScope scope) {
		// Every binder call gets this parameter bound to the current property through
		// withNewProperty.
		ProcessParameter parameter = new ProcessParameter(obj, null,null,null,json,this,scope);
		for (SerializationProperty property : instruction.getProperties()) {
			// BOTH applies every property whatever its own scope. WEB and STORE apply only
			// properties whose scope reports useForWeb or useForStore. Properties are processed in
			// instruction list order.
			switch (scope) {
			case BOTH:
				property.getBinder().processJSON2Object(parameter.withNewProperty(property));
				break;
			case WEB:
				if (property.getScope().useForWeb()) {
					property.getBinder().processJSON2Object(parameter.withNewProperty(property));
				}
				break;
			case STORE:
				if (property.getScope().useForStore()) {
					property.getBinder().processJSON2Object(parameter.withNewProperty(property));
				}
				break;
			}
		}
	}

	/**
	 * Gibt den Introspektor wieder
	 * 
	 * @return Introspektor
	 */
	public PojoJsonIntrospector getIntrospector() {
		return introspector;
		
	}

	public InstructionBuilderFactory getInstructionBuilderFactory() {
		return introspector.getInstructionBuilderFactory();
	}

	
}
