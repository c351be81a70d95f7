/*
 * Handles java.util.Date properties as a single shared instance. Dates go to JSON as strings made
 * by JsonUtil.dateToString with a null second argument and are read back with JsonUtil.asDate.
 * Null dates are left out on output. Every conversion or reflection error is logged through
 * Platform.log, and the call returns normally.
 */
package com.pelmerio.commons.json.binding.binderimpl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;

import java.lang.reflect.Method;
import java.util.Date;

public class DateBinder extends AbstractBaseBinder<Date> {
	
	private static final DateBinder binder = new DateBinder();
	
	private DateBinder(){
	}

	public static DateBinder getInstance(){
		return binder;
	}

	@Override
	public void process2JSON(ProcessParameter parameter) {
		try{
			Date datValue = getValue(parameter.obj, parameter.property.getJavaField());
			if (datValue!=null){
				// Property, array and single-value output all use this same dateToString call, so
				// all three share one string form.
				String dateString = JsonUtil.dateToString(datValue, null);
				parameter.writer.outStringProperty(parameter.property.getJsonProperty(), dateString);
			}
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processValue2JSON(ProcessParameter parameter, Object value) {
		try{
			String dateString = JsonUtil.dateToString((Date)value,null);
			parameter.writer.outArrayString(dateString);
		}catch(Exception e){
			Platform.log(e);
		}
	}

	@Override
	public void processJSON2Object(ProcessParameter parameter) {
		String value = parameter.json.getString(parameter.property.getJsonProperty());
		Date dateValue = JsonUtil.asDate(value);
		try{
			// Only a setter taking Date is tried, because getAlternateType offers no primitive
			// fallback for this type.
			Method method = ServiceSupport.getSetterMethod(parameter, Date.class);
			method.invoke(parameter.obj, dateValue);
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
		return Date.class;
	}
	
	@Override
	public void processSingelValue2JSON(ProcessParameter parameter, Object value) {
		try{
			Date datValue = (Date)value;
			String dateString = JsonUtil.dateToString(datValue, null);
			parameter.writer.outValue(dateString);
		}catch(Exception ex){
			Platform.log(ex);
		}
	}

}
