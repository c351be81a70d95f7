/*
 * Carries TimeOnly fields through JSON as text. Each writing method emits the value's toString,
 * and processJSON2Object turns the string back with TimeOnly.parse before calling the setter.
 * Reading therefore depends on parse accepting the text that toString produces. Like the other
 * binders, it is a single shared instance and logs failures instead of throwing.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.util.datetime.TimeOnly;

import java.lang.reflect.Method;

public class TimeOnlyBinder extends AbstractBaseBinder<TimeOnly> {

	private static final TimeOnlyBinder binder 	= new TimeOnlyBinder();
	
	private TimeOnlyBinder() {		
	}
	
	public static TimeOnlyBinder getInstance() {
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		
		try {
			TimeOnly timeValue = getValue(parameter.obj, parameter.property.getJavaField());
			// A null field writes no property.
			if (timeValue != null) {
				parameter.writer.outStringProperty(parameter.property.getJsonProperty(), timeValue.toString());
			}
		} catch (Exception e) {
			Platform.log(e);
		}		
		
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		
		try {
			String timeString = ((TimeOnly) value).toString();
			// Writes the text as a bare array entry; this is the form used when the value is an
			// element of a list or set.
			parameter.writer.outArrayString(timeString);
		} catch (Exception e) {
			Platform.log(e);
		}		
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		final String value = parameter.json.getString(parameter.property.getJsonProperty());
		// A missing or null string leaves the field unchanged. A parse failure is logged and also
		// leaves it unchanged, since the setter is reached only after parsing succeeds.
		if (value != null) {
			try {
				final TimeOnly timeValue = TimeOnly.parse(value);
				final Method m = ServiceSupport.getSetterMethod(parameter, TimeOnly.class);
				m.invoke(parameter.obj, timeValue);		
			} catch (Exception ex) {
				Platform.log(ex);
			}			
		}	
	}

	@Override
	public Class<?> getAlternateType() {
		return null;
	}

	@Override
	public Class<?> getRegularClass() {
		return TimeOnly.class;
	}

	@Override
	public void processSingelValue2JSON(final ProcessParameter parameter, final Object value) {

		try {
			final TimeOnly timeValue = (TimeOnly) value;
			// Writes the bare value into the property the caller opened, while processValue2JSON
			// writes a bare array string.
			parameter.writer.outValue(timeValue.toString());
		} catch (Exception ex) {
			Platform.log(ex);
		}	
	}
}
