/*
 * Binds enum properties, as a single shared instance. The constant's name() is used as the JSON
 * string and as the map value, and Enum.valueOf against the property's container class reads it
 * back. The setter type depends on the concrete enum, so both type hooks return null and setValue
 * is overridden to find the setter by the value's declaring class. Errors are logged, not thrown.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.util.StringUtil;

import java.lang.reflect.Method;

public class ENumBinder extends AbstractBaseBinder<Enum<?>> {
	
	private static final ENumBinder binder = new ENumBinder();
	
	private ENumBinder(){
	}

	public static ENumBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			Enum<?> value = getValue(parameter.obj, parameter.property.getJavaField());
			if (value!=null){
				parameter.writer.outStringProperty(parameter.property.getJsonProperty(), value.name());
			}
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		try{
			parameter.writer.outArrayString(((Enum<?>)value).name());
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	@SuppressWarnings({"rawtypes","unchecked"})
	public void processJSON2Object(ProcessParameter parameter) {
		String value = parameter.json.getString(parameter.property.getJsonProperty());
		// Null and empty strings both return early and leave the bean's current constant in place.
		if (StringUtil.isEmpty(value)){
			return;
		}
		
		Class<?> containerClass = parameter.property.getContainerClass();
		
		// For JSON "RED" and container class Color, valueOf returns Color.RED. A name with no
		// matching constant throws IllegalArgumentException, which is logged, and the setter is
		// skipped.
		try{
			// containerClass is surely subtype of Enum, so we made this Enum raw for Enum.valueOf(...)
			Enum<?> enumValue = Enum.valueOf((Class<Enum>)containerClass, value); 
			Method method = ServiceSupport.getSetterMethod(parameter, containerClass);
			method.invoke(parameter.obj, enumValue);
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

	@Override
	@SuppressWarnings({"rawtypes","unchecked"})
	public void setValue(Object obj, String javaFieldName, Enum<?> value) {
		try{
			// getDeclaringClass yields the enum type even for a constant with its own class body,
			// so the lookup matches the setter's declared parameter.
			Method method = ServiceSupport.getSetterMethod(obj.getClass(), javaFieldName, value.getDeclaringClass());
			method.invoke(obj, value);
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
	public void processPojo2Map(MapProcessParameter parameter) {
		Enum<?> value = getValue(parameter.obj, parameter.property.getJavaField());
		if (value!=null){
			parameter.targetMap.put(parameter.property.getJsonProperty(), value.name());
		}
	}

}
