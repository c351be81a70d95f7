/*
 * Moves String-keyed Map fields between objects and JSON objects. process2JSON hands the whole map
 * to the writer as one object property. processJSON2Object reads the property as a map and passes
 * a converted copy to the setter. processSingelValue2JSON writes any map by opening a property per
 * key and delegating each value to the binder for its runtime class. Errors are logged and
 * swallowed.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.json.binding.utils.enforcement.EnforcerFactory;
import com.pelmerio.commons.util.NotImplementedException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MapBinder extends AbstractBaseBinder<Map<String, ?>> {

	private static final MapBinder binder 	= new MapBinder();

	private MapBinder() {
	}

	public static MapBinder getInstance() {
		return binder;
	}

	@Override
	public void process2JSON(final ProcessParameter parameter) {
		
		try {
			Map<String, ?> mapValues = getValue(parameter.obj, parameter.property.getJavaField());
			if (mapValues != null) {
				parameter.writer.outObjectProperty(parameter.property.getJsonProperty(), mapValues);
			}
		} catch (Exception e) {
			Platform.log(e);
		}
		
	}

	/**
	 * Throws for every value, so this binder never writes a map as a bare array element.
	 */
	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		//Not supported in processValue2JSON
		throw new NotImplementedException("Map in Map is not supported today");
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		try {
			Map<String, ?> mapValues = parameter.json.getAsMap(parameter.property.getJsonProperty());
			if (mapValues != null) {
				mapValues = checkValues(mapValues, parameter.property.getContainerClass());
				Method m = ServiceSupport.getSetterMethod(parameter, Map.class);
				m.invoke(parameter.obj, mapValues);
			}
		} catch (Exception ex) {
			Platform.log(ex);
		}
	}

	/**
	 * Returns a new HashMap with the same keys, each value passed through the type enforcer for
	 * the container class.
	 */
	public Map<String, ?> checkValues(Map<String, ?> mapValues, final Class<?> containerClass) {
		final Map<String, Object> mapResult = new HashMap<String, Object>();
		for (String key: mapValues.keySet()) {
			Object value = mapValues.get(key);
			mapResult.put(key, EnforcerFactory.getTypeEnforcer(containerClass).enforce(value));
		}
		return mapResult;
	}
	
	@Override
	public Class<?> getAlternateType() {
		return null;
	}

	@Override
	public Class<?> getRegularClass() {
		return Map.class;
	}

	@Override
	public void processSingelValue2JSON(final ProcessParameter parameter, final Object value) {
		try {
			final Map currentMap = (Map)value;	
			parameter.writer.startObject();
			for(Object key: currentMap.keySet()){
					Object objFromMap = currentMap.get(key);
					// Entries whose value is null are left out entirely, so {a:1, b:null} writes
					// only property a.
					if(objFromMap != null){
						final IJSONBinder<?> theBinder = parameter.serializer.getInstructionBuilderFactory().getJSONBinder(objFromMap.getClass());
						// Keys of any type become property names by string concatenation, so a key
						// of 7 becomes "7".
						parameter.writer.startProperty(""+key);
						// The value's binder writes a bare value into the property opened just
						// above.
						theBinder.processSingelValue2JSON(parameter, objFromMap);
						parameter.writer.endProperty();
					}
			}
			parameter.writer.endObject();
		}catch (Exception ex) {
			Platform.log(ex);
		}
	}
}
