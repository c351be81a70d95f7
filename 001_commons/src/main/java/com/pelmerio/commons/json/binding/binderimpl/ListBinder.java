/*
 * Moves List fields between objects and JSON arrays, as a single shared instance. process2JSON
 * writes the field as a named array and hands each element to the binder for the field's declared
 * container class. processSingelValue2JSON writes a bare array into a property the caller opened,
 * choosing a binder per element. processJSON2Object builds a new ArrayList from the JSON array and
 * passes it to the field's setter. processPojo2Map puts the list, or maps built from its objects,
 * into a target map. Failures are logged and swallowed, so one bad field does not stop the others.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.JsonPojoDeserializer;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.json.binding.utils.enforcement.EnforcerFactory;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Binder for {@link List} fields.
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ListBinder extends AbstractBaseBinder<List<?>> {

	// Single shared instance; the binder keeps no per-call state, since everything it needs
	// travels in the ProcessParameter.
	private static final ListBinder binder 	= new ListBinder();

	private ListBinder() {
	}

	public static ListBinder getInstance() {
		return binder;
	}

	@Override
	public void process2JSON(final ProcessParameter parameter) {
		
		try {
			final List<?> lstValues = getValue(parameter.obj, parameter.property.getJavaField());
			// The element binder comes from the declared container class, so every element goes
			// through the same binder whatever its runtime class. A null element is written as null.
			final IJSONBinder<?> innerBinder = parameter.serializer.getInstructionBuilderFactory().getJSONBinder(parameter.property.getContainerClass());

			// A null field writes nothing, not even the property name, while an empty list writes
			// the property with [].
			if (lstValues != null) {
				parameter.writer.startProperty(parameter.property.getJsonProperty());
				parameter.writer.startArray();
				for (Object obj : lstValues) {					
					if (obj == null) {
						parameter.writer.outArrayValue(null);
						continue;
					}
					innerBinder.processValue2JSON(parameter, obj);
				}
				parameter.writer.endArray();		
				parameter.writer.endProperty();
			}
		} catch (Exception e) {
			Platform.log(e);
		}

	}

	@Override
	public void processValue2JSON(final ProcessParameter parameter, final Object value) {
		//Nothing to do here!
	}


	@Override
	public void processJSON2Object(ProcessParameter parameter) {

		// The whole list is built before the setter runs, so an exception part way leaves the
		// field untouched rather than half filled.
		final List<Object> values = new ArrayList<Object>();
		final IJSONBinder<?> innerBinder = parameter.deserializer.getInstructionBuilderFactory().getJSONBinder(parameter.property.getContainerClass());
		try {
			final JsonArray array = parameter.json.getArray(parameter.property.getJsonProperty());
			// When the JSON has no array for this property, the setter is never called and the
			// field keeps its current value.
			if (array != null) {
				// Element objects of a bound class are created and filled by the deserializer. Any
				// other element is passed one by one through the type enforcer for the container
				// class.
				if (innerBinder instanceof BusinessObjectBinder) {
					processBusinessObjects(values, array, parameter.deserializer, parameter.property.getContainerClass(), parameter.scope);
				} else {				
					for (Object obj : array) {
						values.add(enforceType(obj, parameter.property.getContainerClass()));
					}
				}
				
				final Method m = ServiceSupport.getSetterMethod(parameter, List.class);
				m.invoke(parameter.obj, values);
			}
		} catch (Exception ex) {
			Platform.log(ex);
		}

	}

	private Object enforceType(final Object value, final Class<?> containerClass) {
		return EnforcerFactory.getTypeEnforcer(containerClass).enforce(value);
	}

	// Only entries that are JSON objects become elements, each made with the no-argument
	// constructor. Any other entry, such as null or a number, is dropped, so [{...}, null, 3]
	// yields a one-element list.
	private void processBusinessObjects(final List<Object> values, final JsonArray array, final JsonPojoDeserializer des, final Class<?> element, final SerializeScope scope) throws JsonException, InstantiationException, IllegalAccessException {
		for (Object obj : array) {
			if (obj instanceof JsonObject) {
				final JsonObject json = (JsonObject) obj;
				final Object result = element.newInstance();
				des.processJson2Object(json, result, scope);
				values.add(result);
			}
		}
	}
	
	@Override
	public Class<?> getAlternateType() {
		return null;
	}

	@Override
	public Class<?> getRegularClass() {
		return List.class;
	}

	@Override
	public void processSingelValue2JSON(final ProcessParameter parameter, final Object value) {

		try {
			final List<Object> lstValues = (List<Object>) value;			

			if (lstValues != null) {
				// No property name is written here; the caller must already have one open, as
				// MapBinder does around each value.
				parameter.writer.startArray();
				for (Object obj : lstValues) {					
					// The binder is picked from each element's runtime class. A null element has no
					// class and is written as null, so the array is still closed.
					if (obj == null) {
						parameter.writer.outArrayValue(null);
						continue;
					}
					final IJSONBinder<?> innerBinder = parameter.serializer.getInstructionBuilderFactory().getJSONBinder(obj.getClass());
					innerBinder.processValue2JSON(parameter, obj);
				}
				parameter.writer.endArray();		
			}
		} catch (Exception ex) {
			Platform.log(ex);
		}	

	}

	@Override
	public void processPojo2Map(MapProcessParameter parameter) {
		final List<?> listValues = getValue(parameter.obj, parameter.property.getJavaField());
		if (listValues != null) {
			// An empty list has no element to pick a binder from
			IJSONBinder<?> innerBinder = listValues.isEmpty() ? null : parameter.serializer.getInstructionBuilderFactory().getJSONBinder(listValues.get(0).getClass());
			// Only the first element's class decides the branch. An empty list leaves the binder
			// null, which fails the instanceof test, so it is stored as is. A list of bound
			// objects becomes a list of maps through the serializer, e.g. two objects give two
			// maps.
			if (innerBinder instanceof BusinessObjectBinder) {
				List<Map<String, Object>> mapValues = parameter.serializer.buildListOfMapsFromListOfPojo(listValues);
				parameter.targetMap.put(parameter.property.getJsonProperty(), mapValues);
			} else {
				// Other lists go into the target map as the same list object that the field holds.
				parameter.targetMap.put(parameter.property.getJsonProperty(), listValues);
			}
		}
	}
}
