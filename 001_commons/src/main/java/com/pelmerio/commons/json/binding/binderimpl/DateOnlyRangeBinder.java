/*
 * Stores a DateOnlyRange property as one JSON string, as a single shared instance. Writing uses
 * toString and reading uses DateOnlyRange.parse. Null values are skipped, and every failure is
 * logged through Platform.log rather than thrown, so a caller never sees an exception from these
 * methods.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.util.datetime.DateOnlyRange;

import java.lang.reflect.Method;

public class DateOnlyRangeBinder extends AbstractBaseBinder<DateOnlyRange> {
	
	private static final DateOnlyRangeBinder binder = new DateOnlyRangeBinder();
	
	private DateOnlyRangeBinder(){
	}

	public static DateOnlyRangeBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			DateOnlyRange datValue = getValue(parameter.obj, parameter.property.getJavaField());
			// Skipping null keeps the JSON property absent, and processJSON2Object treats an
			// absent value as nothing to set when getString yields null.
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
			String dateString = ((DateOnlyRange)value).toString();
			parameter.writer.outArrayString(dateString);
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		String value = parameter.json.getString(parameter.property.getJsonProperty());
		// Null input returns without touching the bean. A string that parse or the setter rejects
		// is caught and logged instead of propagating.
		if (value!=null){
			try{
				DateOnlyRange dateValue = DateOnlyRange.parse(value);
				Method method = ServiceSupport.getSetterMethod(parameter, DateOnlyRange.class);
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
		return DateOnlyRange.class;
	}
	
	@Override
	public void processSingelValue2JSON(ProcessParameter parameter, Object value) {
		try{
			DateOnlyRange datValue = (DateOnlyRange)value;
			parameter.writer.outValue(datValue.toString());
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

}
