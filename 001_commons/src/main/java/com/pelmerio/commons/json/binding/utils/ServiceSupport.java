package com.pelmerio.commons.json.binding.utils;

import com.pelmerio.commons.json.binding.binderimpl.ProcessParameter;
import com.pelmerio.commons.serialize.annotations.SerializeObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

/**
 * Reflection helpers for the binders: bean getters and setters by property name, and the element
 * class of collection fields.
 */
public class ServiceSupport {

	/**
	 * The public getter getXxx, or isXxx when there is none.
	 */
	public static Method getGetterMethod(Class<?> cl, String javaField) throws NoSuchMethodException {
		String name = capitalize(javaField);
		try {
			return cl.getMethod("get"+name);
		} catch(NoSuchMethodException ex) {
			return cl.getMethod("is"+name);
		}
	}

	/**
	 * The public setter setXxx taking exactly paramType.
	 */
	public static Method getSetterMethod(Class<?> cl, String javaField, Class<?> paramType) throws NoSuchMethodException {
		return cl.getMethod("set"+capitalize(javaField), paramType);
	}

	/**
	 * The setter of the parameter's current property on the parameter's object.
	 */
	public static Method getSetterMethod(ProcessParameter parameter, Class<?> paramType) throws NoSuchMethodException {
		return getSetterMethod(parameter.obj.getClass(), parameter.property.getJavaField(), paramType);
	}

	/**
	 * The element class of a collection field, the value class of a map field, otherwise the field
	 * type. null when the type argument is missing or not a class.
	 */
	public static Class<?> getInnerClass(Field field) {
		Class<?> type = field.getType();
		int arg;
		if(Collection.class.isAssignableFrom(type)) {
			arg = 0;
		} else if(Map.class.isAssignableFrom(type)) {
			arg = 1;
		} else {
			return type;
		}
		Type generic = field.getGenericType();
		if(generic instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType)generic).getActualTypeArguments();
			if(args.length>arg) {
				Type t = args[arg];
				if(t instanceof ParameterizedType) {
					t = ((ParameterizedType)t).getRawType();
				}
				if(t instanceof Class) {
					return (Class<?>)t;
				}
			}
		}
		return null;
	}

	/**
	 * The bean property name of a field: the class's field prefix and postfix removed, and the
	 * first letter in lower case.
	 */
	public static String buildCleanFieldNameCC(SerializeObject serializeObject, String fieldName) {
		String name = fieldName;
		String prefix = serializeObject.javaFieldPrefix();
		if(!prefix.isEmpty() && name.startsWith(prefix) && name.length()>prefix.length()) {
			name = name.substring(prefix.length());
		}
		String postfix = serializeObject.javaFieldPostFix();
		if(!postfix.isEmpty() && name.endsWith(postfix) && name.length()>postfix.length()) {
			name = name.substring(0, name.length()-postfix.length());
		}
		return Character.toLowerCase(name.charAt(0))+name.substring(1);
	}

	private static String capitalize(String name) {
		return Character.toUpperCase(name.charAt(0))+name.substring(1);
	}
}
