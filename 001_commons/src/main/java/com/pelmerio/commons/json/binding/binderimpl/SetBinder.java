/*
 * Moves Set fields between objects and JSON arrays, as a single shared instance laid out like the
 * list binder. process2JSON writes the field as a named array through the binder for the declared
 * container class. processSingelValue2JSON writes a bare array, choosing a binder per element.
 * processJSON2Object collects array entries into a new HashSet and hands it to the setter, and
 * processPojo2Map copies the set into a list before storing it in a target map. Failures are
 * logged and swallowed.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binder for Set fields.
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SetBinder extends AbstractBaseBinder<Set<?>> {

	private static final SetBinder binder 		= new SetBinder();

	private SetBinder() {
	}

	public static SetBinder getInstance() {
		return binder;
	}

	@Override
	public void process2JSON(final ProcessParameter parameter) {
		try {
			final Set<?> setValues = getValue(parameter.obj, parameter.property.getJavaField());
			// The element binder comes from the declared container class, not from each element's
			// runtime class. A null element is written as null.
			final IJSONBinder<?> innerBinder = parameter.serializer.getInstructionBuilderFactory().getJSONBinder(parameter.property.getContainerClass());

			// A null set writes nothing, while an empty one writes the property with []. Elements
			// appear in the set's own iteration order.
			if (setValues != null) {
				parameter.writer.startProperty(parameter.property.getJsonProperty());
				parameter.writer.startArray();
				for (Object obj : setValues) {					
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
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		//Not supported in processValue2JSON
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {

		// A HashSet collapses equal entries, so the array ["a","a"] yields a one-element set, and
		// the JSON order is not kept.
		final Set<Object> values = new HashSet<Object>();
		final IJSONBinder<?> innerBinder = parameter.deserializer.getInstructionBuilderFactory().getJSONBinder(parameter.property.getContainerClass());
		try {
			final JsonArray array = parameter.json.getArray(parameter.property.getJsonProperty());
			// With no array for the property, the setter is not called and the field keeps its
			// value. An exception part way also leaves it unset, since the set is fully built
			// first.
			if (array != null) {
				if (innerBinder instanceof BusinessObjectBinder) {
					processBusinessObjects(values, array, parameter.deserializer, parameter.property.getContainerClass(), parameter.scope);
				} else {						
					for (Object obj : array) {
						values.add(EnforcerFactory.getTypeEnforcer(parameter.property.getContainerClass()).enforce(obj));
					}
				}

				Method m = ServiceSupport.getSetterMethod(parameter, Set.class);
				m.invoke(parameter.obj, values);
			}
		} catch (Exception ex) {
			Platform.log(ex);
		}		
	}

	// Only JSON object entries become elements, each created with the no-argument constructor and
	// filled by the deserializer. Null and other entries are dropped.
	private void processBusinessObjects(final Set<Object> values, final JsonArray array, final JsonPojoDeserializer des, final Class<?> element, final SerializeScope scope) throws JsonException, InstantiationException, IllegalAccessException {
		for (Object obj : array) {
			if (obj instanceof JsonObject) {
				final JsonObject json = (JsonObject) obj;
				final Object result = element.newInstance();
				des.processJson2Object(json, result ,scope);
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
		return Set.class;
	}

	@Override
	public void processSingelValue2JSON(final ProcessParameter parameter, final Object value) {

		try {
			final Set<Object> setValues = (Set<Object>) value;			

			if (setValues != null) {
				// Opens no property; the caller must already have one open.
				parameter.writer.startArray();
				for (Object obj : setValues) {					
					// The binder is picked per element by runtime class. A null element has no class
					// and is written as null, so the array is still closed.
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
		final Set<?> setValues = getValue(parameter.obj, parameter.property.getJavaField());
		if (setValues != null) {
			// Copying into a list gives the target map a list rather than a set, and gives a first
			// element to choose the binder from.
			final List<Object> lstValues = new ArrayList<Object>(setValues);
			// An empty set has no element to pick a binder from
			IJSONBinder<?> innerBinder = lstValues.isEmpty() ? null : parameter.serializer.getInstructionBuilderFactory().getJSONBinder(lstValues.get(0).getClass());
			// As with lists, only the first element's class decides. Bound objects become a list
			// of maps, e.g. a set of two objects yields two maps, and an empty set stores an empty
			// list.
			if (innerBinder instanceof BusinessObjectBinder) {
				List<Map<String, Object>> mapValues = parameter.serializer.buildListOfMapsFromListOfPojo(lstValues);
				parameter.targetMap.put(parameter.property.getJsonProperty(), mapValues);
			} else {
				parameter.targetMap.put(parameter.property.getJsonProperty(), lstValues);
			}
		}
	}

}
