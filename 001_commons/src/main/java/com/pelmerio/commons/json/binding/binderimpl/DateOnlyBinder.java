/*
 * Binds DateOnly properties as a single shared instance. A value is written to JSON as its
 * toString text and read back with DateOnly.parse. The two forms must stay inverse to each other
 * so that a value survives a round trip.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.util.datetime.DateOnly;

import java.lang.reflect.Method;

public class DateOnlyBinder extends AbstractBaseBinder<DateOnly> {
	
	private static final DateOnlyBinder binder = new DateOnlyBinder();
	
	private DateOnlyBinder(){
	}

	public static DateOnlyBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			DateOnly datValue = getValue(parameter.obj, parameter.property.getJavaField());
			// A null value produces no JSON property at all.
			if (datValue!=null){
				parameter.writer.outStringProperty(parameter.property.getJsonProperty(), datValue.toString());
			}
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		try{
			String dateString = ((DateOnly)value).toString();
			parameter.writer.outArrayString(dateString);
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		String value = parameter.json.getString(parameter.property.getJsonProperty());
		// A null string from getString returns without calling any setter, so the bean keeps its
		// current value.
		if (value!=null){
			try{
				// If parse throws, the catch below logs it and the setter is skipped, so a
				// malformed string also leaves the property unchanged instead of propagating.
				DateOnly dateValue = DateOnly.parse(value);
				Method method = ServiceSupport.getSetterMethod(parameter, DateOnly.class);
				method.invoke(parameter.obj, dateValue);
			}catch(Exception ex){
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
		return DateOnly.class;
	}
	
	@Override
	public void processSingelValue2JSON(ProcessParameter parameter, Object value) {
		try{
			DateOnly datValue = (DateOnly)value;
			parameter.writer.outValue(datValue.toString());
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

}
