/*
 * Maps an Integer property to a JSON integer via outIntProperty and outArrayInt, as a single
 * shared instance. JSON comes back to the bean through getInt and an Integer or int setter. Null
 * values are not written, and failures are logged.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;

import java.lang.reflect.Method;

public class IntBinder extends AbstractBaseBinder<Integer> {
	
	private static final IntBinder binder = new IntBinder();
	
	private IntBinder(){
	}

	public static IntBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			Integer nValue = getValue(parameter.obj, parameter.property.getJavaField());
			if (nValue!=null){
				parameter.writer.outIntProperty(parameter.property.getJsonProperty(), nValue);
			}
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		try{
			parameter.writer.outArrayInt((Integer)value);
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		Integer value = parameter.json.getInt(parameter.property.getJsonProperty());
		try{
			Method method = null;
			try{
			    // If no Integer setter is found, or the lookup fails in any other way,
			    // Integer.TYPE selects an int setter. A null value from getInt then reaches a
			    // primitive parameter, invoke fails, and the failure is logged.
			    method = ServiceSupport.getSetterMethod(parameter, Integer.class);
			}catch(Exception e){
				method = ServiceSupport.getSetterMethod(parameter, Integer.TYPE);
			}
			method.invoke(parameter.obj, value);
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

	@Override
	public Class<?> getAlternateType() {
		return int.class;
	}

	@Override
	public Class<?> getRegularClass() {
		return Integer.class;
	}
	
}
