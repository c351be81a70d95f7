/*
 * Maps a bean's Boolean property to a JSON boolean and back, as a single shared instance. Output
 * skips null values. Input reads the boolean and passes it to a Boolean or boolean setter, and any
 * failure is logged instead of thrown.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;

import java.lang.reflect.Method;

public class BooleanBinder extends AbstractBaseBinder<Boolean> {
	
	private static final BooleanBinder binder = new BooleanBinder();
	
	private BooleanBinder(){
	}

	public static BooleanBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			Boolean blValue = getValue(parameter.obj, parameter.property.getJavaField());
			if (blValue!=null){
				parameter.writer.outBooleanProperty(parameter.property.getJsonProperty(), blValue);
			}
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		try{
			parameter.writer.outArrayBoolean((Boolean)value);
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		Boolean value = parameter.json.getBoolean(parameter.property.getJsonProperty());
		try{
		    Method method = null;
		    try{
		        // Any exception from the boxed lookup, not only a missing method, triggers the
		        // retry with the primitive setter. With a primitive setter, a null JSON value
		        // makes invoke fail, and that is only logged.
		        method = ServiceSupport.getSetterMethod(parameter, Boolean.class);
		    }catch(Exception e){
			    method = ServiceSupport.getSetterMethod(parameter, boolean.class);
		    }
			method.invoke(parameter.obj, value);
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

	@Override
	public Class<?> getAlternateType() {
		return boolean.class;
	}
	
	@Override
	public Class<?> getRegularClass() {
		return Boolean.class;
	}

}
