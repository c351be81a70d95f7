/*
 * Handles DateRange properties as a single shared instance. Each value is written as its toString
 * text, in property, array-item or bare form, and rebuilt with DateRange.parse when read. Only a
 * setter declared with DateRange is looked up, since no primitive alternate exists.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.util.datetime.DateRange;

import java.lang.reflect.Method;

public class DateRangeBinder extends AbstractBaseBinder<DateRange> {
	
	private static final DateRangeBinder binder = new DateRangeBinder();
	
	private DateRangeBinder(){
	}

	public static DateRangeBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			DateRange datValue = getValue(parameter.obj, parameter.property.getJavaField());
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
			// The cast assumes callers pass only DateRange items here. Any other type throws
			// ClassCastException, which the catch logs.
			String dateString = ((DateRange)value).toString();
			parameter.writer.outArrayString(dateString);
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		String value = parameter.json.getString(parameter.property.getJsonProperty());
		// A null string means nothing is set. Parse and setter errors are logged and swallowed.
		if (value!=null){
			try{
				DateRange dateValue = DateRange.parse(value);
				Method method = ServiceSupport.getSetterMethod(parameter, DateRange.class);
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
		return DateRange.class;
	}
	
	@Override
	public void processSingelValue2JSON(ProcessParameter parameter, Object value) {
		try{
			DateRange datValue = (DateRange)value;
			parameter.writer.outValue(datValue.toString());
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

}
