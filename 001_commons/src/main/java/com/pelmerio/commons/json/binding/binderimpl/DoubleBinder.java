/*
 * Links a Double bean property to a JSON number, as a single shared instance. Non-null values are
 * written with outNumberProperty or outArrayNumber. Input goes through getDouble to a setter
 * taking Double or the primitive double.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;

import java.lang.reflect.Method;

public class DoubleBinder extends AbstractBaseBinder<Double> {
	
	private static final DoubleBinder binder = new DoubleBinder();
	
	private DoubleBinder(){
	}

	public static DoubleBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			Double nValue = getValue(parameter.obj, parameter.property.getJavaField());
			if (nValue!=null){
				parameter.writer.outNumberProperty(parameter.property.getJsonProperty(), nValue);
			}
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		try{
			parameter.writer.outArrayNumber((Double)value);
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		Double value = parameter.json.getDouble(parameter.property.getJsonProperty());
		try{
			Method method = null;
			try{
			    // Any failure of the boxed lookup falls back to Double.TYPE, which is
			    // double.class. A null JSON value passed to a primitive setter makes invoke throw
			    // IllegalArgumentException, and that is only logged.
			    method = ServiceSupport.getSetterMethod(parameter, Double.class);
			}catch(Exception e){
				method = ServiceSupport.getSetterMethod(parameter, Double.TYPE);
			}
			method.invoke(parameter.obj, value);
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

	@Override
	public Class<?> getAlternateType() {
		return double.class;
	}
	
	@Override
	public Class<?> getRegularClass() {
		return Double.class;
	}
	
}
