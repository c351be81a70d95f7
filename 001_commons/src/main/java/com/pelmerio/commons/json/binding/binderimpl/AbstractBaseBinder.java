/*
 * Reflective plumbing shared by the typed binders: getValue calls the property's getter and
 * setValue its setter, both found through ServiceSupport by Java field name. Subclasses choose the
 * setter parameter type through getRegularClass and getAlternateType, so one binder can fill a
 * boxed or a primitive setter. Reflection errors in getValue and setValue are rethrown as
 * RuntimeException, while the JSON output method only logs.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;

import java.lang.reflect.Method;

public abstract class AbstractBaseBinder<T> implements IJSONBinder<T> {
	
	public AbstractBaseBinder(){
	}

	/**
	 * With erasure the cast to T checks nothing here, so a wrong binder for the getter's type
	 * fails only where the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	public T getValue(Object obj, String javaFieldName) {
		try {
			Method method = ServiceSupport.getGetterMethod(obj.getClass(), javaFieldName);
			return (T) method.invoke(obj);
		} catch (Exception ex) {
			throw new RuntimeException("Error during getValue with obj = " + obj + ", javaFieldName = " + javaFieldName, ex);
		}
	}

	public void setValue(Object obj, String javaFieldName, T value) {
		try {
			Method method = null;
			
			try{
			    // The regular type is tried first, and only a NoSuchMethodException switches to
			    // the alternate, e.g. setAge(Integer) and then setAge(int).
			    method = ServiceSupport.getSetterMethod(obj.getClass(), javaFieldName, getRegularClass());
			}catch(NoSuchMethodException e){
				if (getAlternateType()!=null){
					method = ServiceSupport.getSetterMethod(obj.getClass(), javaFieldName, getAlternateType());
				}
			}
			method.invoke(obj, value);
		} catch (Exception ex) {
			throw new RuntimeException("Error during setValue with obj = " + obj + ", javaFieldName = " + javaFieldName 
					 + ", valueClass=" + (value != null ? value.getClass() : null) + ", value=" + value, ex);
		}
	}

	/**
	 * The alternate primitive type, if any. May be {@code null}.
	 */
	public abstract Class<?> getAlternateType();
	
	/**
	 * The type to use for the setter method.
	 */
	public abstract Class<?> getRegularClass();
	
	@Override
	public void processSingelValue2JSON(ProcessParameter parameter, Object value) {
		try{
			parameter.writer.outValue(value);
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

	@Override
	public void processPojo2Map(MapProcessParameter parameter) {
		T value = getValue(parameter.obj, parameter.property.getJavaField());
		// Null values are left out of the map instead of being stored under the JSON key.
		if (value!=null){
			parameter.targetMap.put(parameter.property.getJsonProperty(), value);
		}
	}	
}
