/*
 * Writes a POJO, list or map as JSON through a JsonWriter, and separately flattens a POJO into a
 * String-keyed map. Lists and maps are walked here, with a binder chosen per element from that
 * element's runtime class. Other objects become a JSON object whose first entry is pojoObjectType.
 * That entry is followed by each property of the class's SerializationInstruction that the scope
 * admits. Binders receive this serializer inside the ProcessParameter.
 */
package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.binderimpl.MapProcessParameter;
import com.pelmerio.commons.json.binding.binderimpl.ProcessParameter;
import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.commons.model.PojoJsonIntrospector;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stellt den Vertrag für ein serialisierbares Objekt mit den Vererbern bereit
 */
public class JsonPojoSerializer {

	private final PojoJsonIntrospector introspector;

	public JsonPojoSerializer(PojoJsonIntrospector introspector) {
		this.introspector = introspector;
	}

	/**
	 * Serialisiert das Objekt in den JSON Writer
	 * 
	 * @param jsWriter
	 *            Writer in den das Objekt geschrieben wird
	 * @param obj
	 *            Ist das Objekt was serialisiert werden soll
	 * @param scope
	 *            Legt fest aus welcher Sicht (Web,Store) das Objekt serialisiert
	 *            werden soll.
	 * @return immer 1
	 * @throws JsonException
	 *             Potenzielle Fehler
	 */
	@SuppressWarnings("unchecked")
	public int process2JSON(JsonWriter jsWriter, Object obj, SerializeScope scope)
			throws JsonException {
		// List and Map are tested before any instruction lookup, so a POJO that implements List or
		// Map is written as its contents, without pojoObjectType.
		if (obj instanceof List) {
			List<Object> currentList = (List<Object>) obj;
			handleListSerialization(jsWriter, currentList, scope);
			return 1;
		} else if (obj instanceof Map) {
			Map<Object, Object> currentMap = (Map<Object, Object>) obj;
			handleMapSerialization(jsWriter, currentMap, scope);
			return 1;
		} else {
			SerializationInstruction instruction = introspector
					.getSerializationInstruction(obj.getClass());
			// Exceptions in this branch are rethrown as JsonException, as the list and map branches
			// do, so a caller never takes a partly written object for a finished one.
			try {
				jsWriter.startObject();
				jsWriter.outStringProperty(SerializationConstants.POJOTYPE,
						instruction.getPojoObjectType());
				processToJson(jsWriter, instruction, obj, scope);
				jsWriter.endObject();
			} catch (Exception e) {
				throw new JsonException(e);
			}
			return 1;
		}

	}

	@SuppressWarnings("unchecked")
	private void handleListSerialization(JsonWriter jsWriter, List<Object> currentList, SerializeScope scope) throws JsonException {
		// Only IOException from the writer is turned into JsonException here; runtime exceptions
		// from a binder pass through unchanged.
		try {

			// One parameter, holding the whole list as its object, is shared by every element
			// call; the element itself is passed separately.
			ProcessParameter parameter = new ProcessParameter(currentList,
					jsWriter, null, this, null, null,scope);
			jsWriter.startArray();
			// The binder is chosen per element by its runtime class, so one list may mix types. A
			// null element has no class and is written as null.
			for (Object objFromList : currentList) {
				if (objFromList == null) {
					jsWriter.outArrayValue(null);
					continue;
				}
				IJSONBinder<Object> theBinder = (IJSONBinder<Object>) introspector
						.getInstructionBuilderFactory().getJSONBinder(
								objFromList.getClass());
				theBinder.processValue2JSON(parameter, objFromList);
			}
			jsWriter.endArray();
		} catch (IOException ioex) {
			throw new JsonException(ioex);
		}

	}

	@SuppressWarnings("unchecked")
	private void handleMapSerialization(JsonWriter jsWriter,
			Map<Object, Object> currentMap, SerializeScope scope)
			throws JsonException {
		try {
			ProcessParameter parameter = new ProcessParameter(currentMap,
					jsWriter, null, this, null, null,scope);
			jsWriter.startObject();
			for (Object key : currentMap.keySet()) {
				Object objFromMap = currentMap.get(key);
				// A null value drops the whole entry, key included, whereas a null list element is
				// still written as null.
				if (objFromMap != null) {
					IJSONBinder<Object> theBinder = (IJSONBinder<Object>) introspector
							.getInstructionBuilderFactory().getJSONBinder(
									objFromMap.getClass());
					// Keys become text by string concatenation: key 5 gives "5", and a null key
					// gives "null".
					jsWriter.startProperty("" + key);
					// The binder runs between startProperty and endProperty, so it supplies the
					// value of the property just opened.
					theBinder.processSingelValue2JSON(parameter, objFromMap);
					jsWriter.endProperty();
				}
			}
			jsWriter.endObject();
		} catch (IOException ioex) {
			throw new JsonException(ioex);
		}
	}

	private void processToJson(JsonWriter jsWriter,
			SerializationInstruction instruction, Object obj,
			SerializeScope scope) {
		// The base parameter is built once per object and handed to each binder through
		// withNewProperty(property).
		ProcessParameter parameter = new ProcessParameter(obj, jsWriter, null,
				this, null, null,scope);
		for (SerializationProperty property : instruction.getProperties()) {
			// BOTH passes every property whatever its own scope; WEB and STORE keep only
			// properties whose scope reports useForWeb or useForStore.
			switch (scope) {
			case BOTH:
				property.getBinder().process2JSON(
						parameter.withNewProperty(property));
				break;
			case WEB:
				if (property.getScope().useForWeb()) {
					property.getBinder().process2JSON(
							parameter.withNewProperty(property));
				}
				break;
			case STORE:
				if (property.getScope().useForStore()) {
					property.getBinder().process2JSON(
							parameter.withNewProperty(property));
				}
				break;
			}
		}
	}

	/**
	 * The map receives pojoObjectType first, then each admitted property through the binder's
	 * processPojo2Map, with the same scope filtering as processToJson. Unlike process2JSON, a List
	 * or Map argument gets no special case here and is looked up as a class.
	 */
	public void procesPojo2Map(Map<String, Object> map, Object pojo,
			SerializeScope scope) throws JsonException {
		SerializationInstruction instruction = introspector
				.getSerializationInstruction(pojo.getClass());
		map.put(SerializationConstants.POJOTYPE,
				instruction.getPojoObjectType());
		MapProcessParameter parameter = new MapProcessParameter(pojo, map,
				null, this, null, null,scope);
		for (SerializationProperty property : instruction.getProperties()) {
			switch (scope) {
			case BOTH:
				property.getBinder().processPojo2Map(
						parameter.withNewProperty(property));
				break;
			case WEB:
				if (property.getScope().useForWeb()) {
					property.getBinder().processPojo2Map(
							parameter.withNewProperty(property));
				}
				break;
			case STORE:
				if (property.getScope().useForStore()) {
					property.getBinder().processPojo2Map(
							parameter.withNewProperty(property));
				}
				break;
			}
		}
	}

	public Map<String, Object> buildMapFromBusinessObject(Object businessObject)
			throws JsonException {
		Map<String, Object> map = new HashMap<String, Object>();
		// Maps built here always use STORE scope, so only properties whose scope reports
		// useForStore are copied.
		procesPojo2Map(map, businessObject, SerializeScope.STORE);
		return map;
	}

	public List<Map<String, Object>> buildListOfMapsFromListOfPojo(
			List<?> listValues) {
		List<Map<String, Object>> listOfObjectMaps = new ArrayList<Map<String, Object>>();
		// An element that fails with JsonException is logged and skipped, so the result can be
		// shorter than the input. For example, three POJOs with one failure give two maps, and
		// positions no longer line up.
		for (Object singleValue : listValues) {
			try {
				Map<String, Object> objectAsMap = buildMapFromBusinessObject(singleValue);
				listOfObjectMaps.add(objectAsMap);
			} catch (JsonException e) {				
				Platform.log(e);
			}
		}
		return listOfObjectMaps;
	}

	public PojoJsonIntrospector getIntrospector() {
		return introspector;
	}

	public InstructionBuilderFactory getInstructionBuilderFactory() {
		return introspector.getInstructionBuilderFactory();
	}

}
