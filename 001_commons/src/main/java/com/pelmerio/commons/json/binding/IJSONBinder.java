/*
 * Contract for the per-type converters handed out by InstructionBuilderFactory. Each moves a value
 * of its type between an object field and JSON output, JSON input or a String-keyed map, guided by
 * the ProcessParameter or MapProcessParameter it receives.
 */
package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.json.binding.binderimpl.MapProcessParameter;
import com.pelmerio.commons.json.binding.binderimpl.ProcessParameter;

/**
 * IJSON Objekte Binder
 */
public interface IJSONBinder<T> {

	void process2JSON(ProcessParameter parameters);
	
	T getValue(Object bo,String fieldName);
	
	void setValue(Object bo,String fieldName,T value);
	
	void processValue2JSON(ProcessParameter parameters,Object bo);
	
	void processSingelValue2JSON(ProcessParameter parameters,Object bo);
	
	void processJSON2Object(ProcessParameter parameters);
	
	void processPojo2Map(MapProcessParameter parameters);
	

}
