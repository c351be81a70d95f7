package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The purpose of this implementation is to handle business objects stored as value of some bean property.  
 * <p>  
 * Business objects are serialized as nested JSON objects, and decomposed into maps when a bean is
 * converted to a property map.  
 * </p>
 */
public class BusinessObjectBinder extends AbstractBaseBinder<Object>{
	
	private static final BusinessObjectBinder binder = new BusinessObjectBinder();
	
	private BusinessObjectBinder(){
	}

	public static BusinessObjectBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			// A null business object writes nothing, not even the property name.
			Object boValue = getValue(parameter.obj, parameter.property.getJavaField());
			if (boValue!=null){
				// The nested object is written between startProperty and endProperty so the
				// serializer's output becomes this property's value. The scope is passed through
				// unchanged.
				parameter.writer.startProperty(parameter.property.getJsonProperty());
				parameter.serializer.process2JSON(parameter.writer, boValue, parameter.scope);
				parameter.writer.endProperty();
			}
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		try{
			// Array items get the same wrapping, one item per business object.
			parameter.writer.startArrayItem();
			parameter.serializer.process2JSON(parameter.writer, value, parameter.scope);
			parameter.writer.endArrayItem();
		}catch(Exception e){
			Platform.log(e);
		}
	}

	/**
	 * Reads the JSON object stored under the property, deserializes it into a new instance of the
	 * container class and sets it on the bean.
	 */
	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		try{
			JsonObject json = parameter.json.getObject(parameter.property.getJsonProperty());
			if (json!=null){
				// The container class needs an accessible no-argument constructor. Otherwise
				// newInstance fails, the error is only logged, and the bean property stays unset.
				Object result = parameter.property.getContainerClass().newInstance();
				parameter.deserializer.processJson2Object(json, result, parameter.scope);
				Method method = ServiceSupport.getSetterMethod(parameter, parameter.property.getContainerClass());
				method.invoke(parameter.obj, result);
			}
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

	@Override
	public Class<?> getAlternateType() {
		return null;
	}
	
	@Override
	public Class<?> getRegularClass() {
		return null;
	}
	
	@Override
	public void processSingelValue2JSON(ProcessParameter parameter, Object value) {
		try{
			// Unlike the base class, the value is serialized as a full object rather than written
			// as a scalar.
			parameter.serializer.process2JSON(parameter.writer, value, parameter.scope);
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

	@Override
	public void processPojo2Map(MapProcessParameter parameter) {
		Object businessObject = getValue(parameter.obj, parameter.property.getJavaField());
		if (businessObject!=null){
			try{
				Map<String,Object> boMap = buildMapFromBusinessObject(businessObject, parameter);
				parameter.targetMap.put(parameter.property.getJsonProperty(), boMap);
			}catch(JsonException e){
				Platform.log(e);
			}
		}	
	}
	
	private Map<String, Object> buildMapFromBusinessObject(Object businessObject, MapProcessParameter parameter) throws JsonException {
		Map<String, Object> map = new HashMap<String, Object>();
		// Nested maps are always built with the STORE scope, whatever scope the enclosing call
		// uses.
		parameter.serializer.procesPojo2Map(map, businessObject, SerializeScope.STORE);
		return map;
	}		

}
