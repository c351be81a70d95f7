/*
 * Chooses the IJSONBinder for a Java type and turns an annotated field into a
 * SerializationProperty. getDefinition finds a binder for the field's declared type through
 * getJSONBinder. It then pairs that binder with the JSON name, the field name from ServiceSupport,
 * the element class and the annotation's scope. The introspector passed in decides which classes
 * count as having a serialization instruction. The binder table is filled once per factory and is
 * only read after that.
 */
package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.json.binding.binderimpl.BooleanBinder;
import com.pelmerio.commons.json.binding.binderimpl.BusinessObjectBinder;
import com.pelmerio.commons.json.binding.binderimpl.DateBinder;
import com.pelmerio.commons.json.binding.binderimpl.DateOnlyBinder;
import com.pelmerio.commons.json.binding.binderimpl.DateOnlyRangeBinder;
import com.pelmerio.commons.json.binding.binderimpl.DateRangeBinder;
import com.pelmerio.commons.json.binding.binderimpl.DoubleBinder;
import com.pelmerio.commons.json.binding.binderimpl.ENumBinder;
import com.pelmerio.commons.json.binding.binderimpl.IntBinder;
import com.pelmerio.commons.json.binding.binderimpl.ListBinder;
import com.pelmerio.commons.json.binding.binderimpl.MapBinder;
import com.pelmerio.commons.json.binding.binderimpl.SetBinder;
import com.pelmerio.commons.json.binding.binderimpl.StringBinder;
import com.pelmerio.commons.json.binding.binderimpl.TimeOnlyBinder;
import com.pelmerio.commons.json.binding.binderimpl.TimeOnlyRangeBinder;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.model.PojoJsonIntrospector;
import com.pelmerio.commons.serialize.annotations.Serialize;
import com.pelmerio.commons.serialize.annotations.SerializeObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instruction Builder Factory
 */
public class InstructionBuilderFactory {

	/**
	 * Consulted only by getJSONBinder, to send classes that carry a serialization instruction to
	 * BusinessObjectBinder.
	 */
	private final PojoJsonIntrospector introspector;

	/**
	 * Lookup is by exact Class equality first, then by subtype (see getJSONBinder). Primitives and
	 * their wrappers share one binder.
	 */
	private final Map<Class<?>, IJSONBinder<?>> binders = new HashMap<Class<?>, IJSONBinder<?>>() {
		// The anonymous subclass inherits Serializable from HashMap, so it declares its own
		// serialVersionUID.
		private static final long serialVersionUID = 1L;
		{
			put(boolean.class, BooleanBinder.getInstance());
			put(Boolean.class, BooleanBinder.getInstance());
			put(int.class, IntBinder.getInstance());
			put(Integer.class, IntBinder.getInstance());
			put(double.class, DoubleBinder.getInstance());
			put(Double.class, DoubleBinder.getInstance());
			put(String.class, StringBinder.getInstance());
			put(Date.class, DateBinder.getInstance());
			put(DateRange.class, DateRangeBinder.getInstance());
			put(List.class, ListBinder.getInstance());
			put(Map.class, MapBinder.getInstance());
			put(DateOnly.class, DateOnlyBinder.getInstance());
			put(TimeOnly.class, TimeOnlyBinder.getInstance());
			put(DateOnlyRange.class, DateOnlyRangeBinder.getInstance());
			put(TimeOnlyRange.class, TimeOnlyRangeBinder.getInstance());
			put(Set.class, SetBinder.getInstance());
		}
	};

	public InstructionBuilderFactory(PojoJsonIntrospector introspector) {
		this.introspector = introspector;

	}

	public SerializationProperty getDefinition(Field fldCurrent, Serialize serialize, SerializeObject serializeObject) {
		IJSONBinder<?> jsBinder = getJSONBinder(fldCurrent.getType());
		if (jsBinder != null) {
			Class<?> clInner = ServiceSupport.getInnerClass(fldCurrent);
			String name = serialize.name();
			if (StringUtil.isEmpty(name)) {
				name = fldCurrent.getName();
			}
			return new SerializationProperty(name, ServiceSupport.buildCleanFieldNameCC(serializeObject, fldCurrent.getName()), jsBinder, clInner,
					serialize.scope());
		} 
			// No binder exists for the declared type, so no property is built and the caller
			// receives null.
			return null;
		
	}

	/**
	 * Order matters. Registered types win first, then classes that have a serialization
	 * instruction, then enums, then subtypes of a registered type (an ArrayList value gets the List
	 * binder). An enum with an instruction therefore gets BusinessObjectBinder. Returns null for
	 * anything else.
	 */
	public IJSONBinder<?> getJSONBinder(Class<?> clCurrent) {
		// Exact hit: int.class and Integer.class both map to IntBinder, so a primitive field and a
		// boxed list element share one binder.
		if (binders.containsKey(clCurrent)) {
			return binders.get(clCurrent);
		} else if (introspector.hasSerializationInstruction(clCurrent)) {
			return BusinessObjectBinder.getInstance();
		} else if (clCurrent.isEnum()) {
			return ENumBinder.getInstance();
		} else {
			// Fallback scan over the table in HashMap order, which is not the registration order.
			// Example: LinkedList is no key itself, but
			// List.class.isAssignableFrom(LinkedList.class) holds, so ListBinder is returned.
			for (Map.Entry<Class<?>, IJSONBinder<?>> e : binders.entrySet()) {
				if (e.getKey().isAssignableFrom(clCurrent)) {
					return e.getValue();
				}
			}
			return null;
		}
	}

}
