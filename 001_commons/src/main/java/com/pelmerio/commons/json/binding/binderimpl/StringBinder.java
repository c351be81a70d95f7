/*
 * Copies String fields to and from JSON string properties, as a single shared instance; each
 * direction handles one property and logs failures rather than throwing.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;

import java.lang.reflect.Method;

public class StringBinder extends AbstractBaseBinder<String> {
	
	private static final StringBinder binder 	= new StringBinder();
	
	private StringBinder() {		
	}
	
	public static StringBinder getInstance() {
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		
		try {
			String strValue = getValue(parameter.obj, parameter.property.getJavaField());
			// A null field writes no property.
			if (strValue != null) {
				parameter.writer.outStringProperty(parameter.property.getJsonProperty(), strValue);
			}
		} catch (Exception e) {
			Platform.log(e);
		}		
		
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		
		try {
			// Writes the value as a bare array entry. A non-String value fails the cast, and the
			// exception is only logged.
			parameter.writer.outArrayString((String) value);
		} catch (Exception e) {
			Platform.log(e);
		}		
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		
		// The setter is called with whatever getString returns, even null, whereas the time
		// binders skip a null string.
		final String value = parameter.json.getString(parameter.property.getJsonProperty());
		try {
			final Method m = ServiceSupport.getSetterMethod(parameter, String.class);
			m.invoke(parameter.obj, value);		
		} catch (Exception ex) {
			Platform.log(ex);
		}	

	}

	@Override
	public Class<?> getAlternateType() {
		return null;
	}

	@Override
	public Class<?> getRegularClass() {
		return String.class;
	}

}
