/*
 * Builds managed beans from declarative definitions that a subclass registers through addFactory
 * and addProperty inside initFactories, which runs lazily on the first lookup. getFactory,
 * enumerate and getDefinition search the registered factories by type and name, while a
 * DefaultFactory creates an instance by loading its class, instantiating it and then setting each
 * property, map and list entry through JavaBeans introspection. Definition strings first pass
 * through ParameterProcessor with this extension as the parameter provider, so getParameter serves
 * the parameters it needs, and are then converted to the target property type. Nested factories,
 * copies and references let one definition produce or point to other beans, and getDefinition
 * turns a factory back into a JSON description.
 */
package com.pelmerio.commons.platform.beans.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.platform.beans.ManagedBean;
import com.pelmerio.commons.platform.beans.ManagedBeansExtension;
import com.pelmerio.commons.util.ParameterProcessor;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to implement {@link ManagedBeansExtension}.
 */
public abstract class AbstractBeanExtension implements ManagedBeansExtension, ParameterProcessor.ParameterProvider {
	
	/**
	 * Base of the named entries in a bean definition; the name is the JavaBeans property name
	 * looked up on the created instance.
	 */
	public abstract static class BeanEntry {
		private String name;
		public BeanEntry(String name) {
			this.name = name;
		}
		public String getName() {
			return this.name;
		}
	}
	/**
	 * A single property value, which createPropertyValue accepts as a String, a nested
	 * AbstractFactory, a BeanCopy or a BeanRef.
	 */
	public static class BeanProperty extends BeanEntry {
		private Object value;
		public BeanProperty(String name, Object value) {
			super(name);
			this.value = value;
		}
		public Object getValue() {
			return this.value;
		}
	}
	/**
	 * Map entries for one property; className names the element type that every value is converted
	 * to, and the values take the same kinds as BeanProperty.
	 */
	public static class BeanMap extends BeanEntry {
		private String className;
		private Map<String,Object> values = new HashMap<String,Object>();
		public BeanMap(String name, String className) {
			super(name);
			this.className = className;
		}
		public String getClassName() {
			return this.className;
		}
		public Map<String,Object> getMap() {
			return this.values;
		}
	}
	/**
	 * List entries for one property, converted to the element type named by className and added in
	 * list order.
	 */
	public static class BeanList extends BeanEntry {
		private String className;
		private List<Object> values = new ArrayList<Object>();
		public BeanList(String name, String className) {
			super(name);
			this.className = className;
		}
		public String getClassName() {
			return this.className;
		}
		public List<Object> getList() {
			return this.values;
		}
	}
	/**
	 * Points to a managed bean, resolved through Platform.getManagedBean whenever
	 * createPropertyValue meets it.
	 */
	public static class BeanRef {
		private String type;
		private String name;
		public BeanRef(String type, String name) {
			this.type = type;
			this.name = name;
		}
		public String getType() {
			return this.type;
		}
		public String getName() {
			return this.name;
		}
	}
	/**
	 * Names a factory of this extension; each use creates a new instance from it rather than
	 * sharing one bean.
	 */
	public static class BeanCopy {
		private String type;
		private String name;
		public BeanCopy(String type, String name) {
			this.type = type;
			this.name = name;
		}
		public String getType() {
			return this.type;
		}
		public String getName() {
			return this.name;
		}
	}

	// ===========================================================
	// Interface to create the factories
	// ===========================================================

	public static interface AbstractFactory extends BeanFactory {
		String getType();
		boolean isMain();
		/**
		 * May be null, which createInstance and beanEntry treat as a definition without
		 * properties.
		 */
		BeanEntry[] getProperties();
	}
	//
	// Default factory implementation
	//
	public class DefaultFactory implements AbstractFactory {
		/**
		 * Raw definition text, evaluated on first access by the getters below and cached in the
		 * fields that follow.
		 */
		private String _scope;
		private String _type;
		private String _name;
		private String _className;
		private String _aliases;
		private boolean _optional;
		
		/**
		 * Evaluated values; null (or 0 for scope) means not yet computed.
		 */
		private int scope;
		private String type;
		private String name;
		private String className;
		private String[] aliases;
		private BeanEntry[] properties;
		private boolean main;
		
		public DefaultFactory(String _scope, String _type, String _name, String _aliases, boolean _optional, String _className, BeanEntry[] properties, boolean main) {
			this._scope = _scope;
			this._type = _type;
			this._name = _name;
			this._aliases = _aliases;
			this._className = _className;
			this._optional = _optional;
			this.properties = properties;
			this.main = main;
		}
		/**
		 * A cached 0 means both "not computed" and "global", so a global scope is evaluated again
		 * on each call; an empty raw value gives 0 directly. For example "session" evaluates once
		 * and then returns a cached 3.
		 */
		public int getScope() {
			if(scope==0 && StringUtil.isNotEmpty(_scope)) {
				scope = scope((String)evaluate("scope",_scope,null));
			}
			return scope;
		}
		public String getType() {
			if(type==null && StringUtil.isNotEmpty(_type)) {
				type = (String)evaluate("type",_type,null);
			}
			return type;
		}
		public String getName() {
			if(name==null && StringUtil.isNotEmpty(_name)) {
				name = (String)evaluate("name",_name,null);
			}
			return name;
		}
		/**
		 * The evaluated text is split at each comma into alias names; an empty raw value leaves
		 * the result null.
		 */
		public String[] getAliases() {
			if(aliases==null && StringUtil.isNotEmpty(_aliases)) {
				aliases = StringUtil.splitString((String)evaluate("aliases",_aliases,null),',');
			}
			return aliases;
		}
		public String getClassName() {
			if(className==null && StringUtil.isNotEmpty(_className)) {
				className = (String)evaluate("class",_className,null);
			}
			return className;
		}
		public boolean isMain() {
			return main;
		}
		public BeanEntry[] getProperties() {
			return properties;
		}

		/**
		 * Uses the class named in the definition, or defaultClass (the declared type of the
		 * property holding a nested factory) when none is named, instantiates it and applies the
		 * property entries in definition order.
		 */
		public Object createInstance(ClassLoader classloader, Class<?> defaultClass) {
       	   	String className = getClassName();
           	try {
           		Class<?> c = defaultClass;
               	if(StringUtil.isNotEmpty(className)) {
               		if(className.startsWith("$")) {
               		}
               		c = loadClass(classloader,className);
               	}
               	if(c==null) {
                   	throw new IllegalStateException(StringUtil.format("Bean {0} is missing class attribute",name));
               	}
               	// Needs an accessible no-argument constructor; its failures are wrapped by the
               	// generic handler below.
               	Object o = c.newInstance();
               	
               	// Set all properties
               	if(properties!=null) {
               		for(BeanEntry p : properties) {
               			if(p instanceof BeanProperty) {
               				setProperty(classloader,o,(BeanProperty)p);
               			} else if(p instanceof BeanMap) {
               				setMap(classloader,o,(BeanMap)p);
               			} else if(p instanceof BeanList) {
               				setList(classloader,o,(BeanList)p);
               			}
               		}
               	}
               	return o;
            } catch(IllegalStateException e) {
            	throw e;
           	} catch(Exception e) {
           		// Is this an optional bean? If so, silently returns null in that case!
           		if((e instanceof ClassNotFoundException) && _optional) {
           			Platform.log("Cannot load optional property, bean {0}, class {1}",name,className);
           			return null;
           		}
               	IllegalStateException ie = new IllegalStateException(StringUtil.format("Error while instantiating bean {0}, class {1}",name,className));
               	ie.initCause(e);
               	throw ie;
           	}
		}
       
        @SuppressWarnings({ "unchecked", "rawtypes" })
		public void setProperty(ClassLoader classloader, Object o, BeanProperty prop) throws InstantiationException {
			String pName = prop.getName();
			Object pValue = prop.getValue();
			
			// Evaluate the property type
			PropertyDescriptor d = getPropertyDescriptor(o,pName);
			if(d==null) {
	            throw new IllegalStateException(StringUtil.format("Missing property descriptor for {0}, bean {1}, class {2}",prop.getName(),name,o.getClass()));
			}
            Method m = d.getWriteMethod();
            if(m==null) {
	            throw new IllegalStateException(StringUtil.format("Missing property write method for {0}, bean {1}, class {2}",prop.getName(),name,o.getClass()));
            }
            Class<?> pType = d.getPropertyType();
            
           	// Conversion happens outside the try block, so conversion errors propagate with their
           	// own message rather than the wrapped one.
           	Object v = createPropertyValue(classloader,pName,pValue,pType);
           	try {
           		m.invoke(o,v);
           	} catch(Exception e) {
           		IllegalStateException ie = new IllegalStateException(StringUtil.format("Error while setting bean properties, bean {0}, class {1}",name,className));
               	ie.initCause(e);
               	throw ie;
           	}
		}
		/**
		 * Entries are merged into the map the getter returns when there is one, so existing keys
		 * absent from the definition survive. The setter is then called, even with that same
		 * instance; without a setter, the getter's map alone holds the entries.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void setMap(ClassLoader classloader, Object o, BeanMap map) throws InstantiationException {
            PropertyDescriptor d = getPropertyDescriptor(o,map.getName());
            if(d==null) {
	            throw new IllegalStateException(StringUtil.format("Unknown property map {0}, bean {1}, class {2}",map.getName(),name,o.getClass()));
            }

            // Check if the target map is already defined
            Map<String,Object> res = null;
            Method rm = d.getReadMethod();
            if(rm!=null) {
            	try {
            		res = (Map<String,Object>)rm.invoke(o);
            	} catch(Exception e) {
            		IllegalStateException ie = new IllegalStateException(StringUtil.format("Error while reading bean map {0}, bean {1}, class {2}",map.getName(),name,className));
                   	ie.initCause(e);
                   	throw ie;
            	}
            }
            boolean fromGetter = res!=null;
            if(res==null) {
            	// Create a new map
            	res = new HashMap<String,Object>();
            }
            
            // Get map properties
           	Method m = d.getWriteMethod();
           	// A null or empty className yields a null type, which makes evaluate keep string
           	// values as strings.
           	Class<?> clazz = getCollectionType(map.getClassName());
            for(Map.Entry<String,Object> e : map.getMap().entrySet()) {
            	// The map key doubles as the name passed to evaluate for parameter processing and
            	// error messages.
            	Object v = createPropertyValue(classloader,e.getKey(),e.getValue(),clazz);
            	res.put(e.getKey(),v);
            }

        	try {
        		// A new map needs the setter; a missing one fails here.
        		if(m!=null || !fromGetter) {
        			m.invoke(o,res);
        		}
        	} catch(Exception e) {
        		IllegalStateException ie = new IllegalStateException(StringUtil.format("Error while setting bean map {0}, bean {1}, class {2}",map.getName(),name,className));
               	ie.initCause(e);
               	throw ie;
        	}
		}
		/**
		 * Like setMap, this appends to the collection the getter returns, if any, and then needs no
		 * setter. Null values are dropped. A Set-typed property gets a HashSet, so duplicate values
		 * collapse.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void setList(ClassLoader classloader, Object o, BeanList list) throws InstantiationException {
            PropertyDescriptor d = getPropertyDescriptor(o,list.getName());
            if(d==null) {
	            throw new IllegalStateException(StringUtil.format("Unknown property list {0}, bean {1}, class {2}",list.getName(),name,o.getClass()));
            }

            // Read the list if it is available
            Collection<Object> res = null;
            Method rm = d.getReadMethod();
            if(rm!=null) {
            	try {
            		Object col = rm.invoke(o);
            		// A getter returning an array or any non-Collection value is ignored, so a
            		// fresh collection is built and the setter path is used.
            		if(col instanceof Collection) {
            			res = (Collection<Object>)col;
            		}
            	} catch(Exception e) {
            		IllegalStateException ie = new IllegalStateException(StringUtil.format("Error while reading bean collection {0}, bean {1}, class {2}",list.getName(),name,className));
                   	ie.initCause(e);
                   	throw ie;
            	}
            }
            boolean fromGetter = res!=null;
            if(res==null) {
            	// Create an empty collection: a set for Set properties, a list otherwise
            	if(Set.class.isAssignableFrom(d.getPropertyType())) {
            		res = new HashSet<Object>();
            	} else {
                	res = new ArrayList<Object>();
            	}
           	}

            // Add the list values
           	Method m = d.getWriteMethod();
           	Class<?> clazz = getCollectionType(list.getClassName());
            for(Object e : list.getList()) {
            	// The list's property name is passed for every element, so error messages name the
            	// property and not the position.
            	Object v = createPropertyValue(classloader,list.getName(),e,clazz);
            	if(v!=null) {
            		res.add(v);
            	}
            }
        	Object val = res;
        	// Array properties get a fresh array of the declared component type; three entries for
        	// a String[] property give a String[3], and an int[] property gets the values unboxed.
        	if(d.getPropertyType().isArray()) {
        		val = Array.newInstance(d.getPropertyType().getComponentType(),res.size());
        		int i = 0;
        		for(Object e : res) {
        			Array.set(val,i++,e);
        		}
        	}
        	try {
        		if(m!=null || !fromGetter) {
        			m.invoke(o,val);
        		}
        	} catch(Exception e) {
        		IllegalStateException ie = new IllegalStateException(StringUtil.format("Error while setting bean list {0}, bean {1}, class {2}",list.getName(),name,className));
               	ie.initCause(e);
               	throw ie;
        	}
		}

		/**
		 * Dispatches on the kind of definition value; clazz is the type the result must fit.
		 * Strings are converted by evaluate, nested factories create and initialize a bean, copies
		 * create a new bean from a named factory and references return an existing managed bean.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected Object createPropertyValue(ClassLoader classloader, String name, Object ev, Class<?> clazz) throws InstantiationException {
        	if(ev instanceof String) {
        		// A simple string
        		String value = (String)ev;
        		return evaluate(name,value,clazz);
        	}
        	if(ev instanceof AbstractFactory) {
        		// A nested bean factory
        		AbstractFactory factory = (AbstractFactory)ev;
        		// clazz serves as the default class, so a nested factory without a class attribute
        		// instantiates the property's own declared type.
        		Object v = factory.createInstance(classloader,clazz);
        		// All factory types are initialized here!
       			if(v instanceof ManagedBean) {
       				((ManagedBean)v).beanInitialize();
       			}
        		return v;
        	}
        	if(ev instanceof BeanCopy) {
        		// A copy of a bean - we must create a new instance each time the bean is used!
        		BeanCopy c = (BeanCopy)ev;
        		// Looked up in this extension only; an unknown type or name falls through to the
        		// exception below.
        		BeanFactory f = getFactory(c.getType(),c.getName());
        		if(f!=null) {
           			return f.createInstance(classloader,clazz);
        		}
        	} else if(ev instanceof BeanRef) {
        		// A reference to a managed bean
        		BeanRef r = (BeanRef)ev;
        		return Platform.getManagedBean(r.getType(),r.getName());
        	}
            // Reached for any other kind of value and for a copy whose factory was not found.
            throw new IllegalStateException(StringUtil.format("Cannot create property value, property {0}, bean {1}",name,this.name));
		}

		/**
		 * Maps primitive type names to their primitive classes and resolves other names with
		 * Class.forName, not with the bean class loader. An unknown class is logged and yields
		 * null, as does an empty name, so elements then stay strings.
		 */
		protected Class<?> getCollectionType(String className) {
			// First try with primitives - this is a bit awkward...
    		if(StringUtil.isNotEmpty(className)) {
	    		if(className.equals("char")) {
	    			return Character.TYPE;
	    		}
	    		if(className.equals("byte")) {
	    			return Byte.TYPE;
	    		}
	    		if(className.equals("short")) {
	    			return Short.TYPE;
	    		}
	    		if(className.equals("int")) {
	    			return Integer.TYPE;
	    		}
	    		if(className.equals("long")) {
	    			return Long.TYPE;
	    		}
	    		if(className.equals("float")) {
	    			return Float.TYPE;
	    		}
	    		if(className.equals("double")) {
	    			return Double.TYPE;
	    		}
	    		if(className.equals("boolean")) {
	    			return Boolean.TYPE;
	    		}
	    		try {
	    			return Class.forName(className);
	    		} catch(ClassNotFoundException ex) {
	    			Platform.log(ex);
	    		}
    		}
    		return null;
		}
		/**
		 * Scans the introspected descriptors linearly for an exact name match and returns null
		 * when the class has no such property; introspection failures are rethrown as
		 * IllegalStateException.
		 */
		protected PropertyDescriptor getPropertyDescriptor(Object o, String name) {
            try {
    			BeanInfo bi = Introspector.getBeanInfo(o.getClass());
    			if(bi!=null) {
    				PropertyDescriptor[] desc = bi.getPropertyDescriptors();
    				for(int i=0; i<desc.length; i++) {
    					PropertyDescriptor d = desc[i];
    					if(d.getName().equals(name)) {
    						return d;
    					}
    				}
    				return null;
    			}
			} catch (IntrospectionException e) {
            	IllegalStateException ie = new IllegalStateException(StringUtil.format("Error while access bean property description, bean {0}, class{1}, property {2}",this.name,o.getClass(),name));
            	ie.initCause(e);
            	throw ie;
			}
			return null;
		}
		
		/**
		 * Resolves parameters in the text first, then converts it to clazz. With clazz null or
		 * String the processed text is returned; "true" becomes Boolean.TRUE for a boolean
		 * property, and an empty value yields false, zero or null for enums. Any other type throws
		 * IllegalArgumentException.
		 */
		protected Object evaluate(String name, String value, Class<?> clazz) {
			value = ParameterProcessor.process(AbstractBeanExtension.this,value);
			if(clazz==null || clazz==String.class) {
				return value;
			}
			if(clazz==Boolean.class || clazz==Boolean.TYPE) {
				return StringUtil.isNotEmpty(value) ? Boolean.parseBoolean(value) : Boolean.FALSE;
			}
			if(clazz==Character.class || clazz==Character.TYPE) {
				return StringUtil.isNotEmpty(value) ? value.charAt(0) : 0;
			}
			if(clazz==Byte.class || clazz==Byte.TYPE) {
				return StringUtil.isNotEmpty(value) ? Byte.parseByte(value) : 0;
			}
			if(clazz==Short.class || clazz==Short.TYPE) {
				return StringUtil.isNotEmpty(value) ? Short.parseShort(value) : 0;
			}
			if(clazz==Integer.class || clazz==Integer.TYPE) {
				return StringUtil.isNotEmpty(value) ? Integer.parseInt(value) : 0;
			}
			if(clazz==Long.class || clazz==Long.TYPE) {
				return StringUtil.isNotEmpty(value) ? Long.parseLong(value) : 0L;
			}
			if(clazz==Float.class || clazz==Float.TYPE) {
				return StringUtil.isNotEmpty(value) ? Float.parseFloat(value) : 0L;
			}
			if(clazz==Double.class || clazz==Double.TYPE) {
				return StringUtil.isNotEmpty(value) ? Double.parseDouble(value) : 0L;
			}
			if(clazz.isEnum()) {
				// Enum.valueOf needs the exact constant name, so "RED" matches a RED constant but
				// "red" throws IllegalArgumentException.
				return StringUtil.isNotEmpty(value) ? _getEnumValue(clazz, value) : null;
			}
			throw new IllegalArgumentException(StringUtil.format("Invalid property type in bean name {0}, class {1}, property {2}, type {3}",this.name,className,name,clazz));

		}
		
	    @SuppressWarnings({ "unchecked", "rawtypes" })
	    private Object _getEnumValue(Class<?> clazz, String valueName) {
	        return Enum.valueOf((Class<Enum>)clazz, valueName);
	    }
        

	}

	/**
	 * Extension-level parameters, consulted by getParameter before the platform's properties.
	 */
	private Map<String,String> properties = new HashMap<String,String>();
	/**
	 * Kept in registration order, since lookups return the first match.
	 */
	private List<AbstractFactory> factories = new ArrayList<AbstractFactory>();
	/**
	 * Set only when initFactories reports success, so a false return makes the next lookup run
	 * initFactories again.
	 */
	private boolean initialized;
	
	public AbstractBeanExtension() {
	}

	public Map<String,String> getProperties() {
		return properties;
	}
	public List<AbstractFactory> getFactories() {
	    return factories;
	}
	/**
	 * Subclasses may return a loader; null skips that step in loadClass.
	 */
	public ClassLoader getClassLoader() {
		return null;
	}
	
	//
	// The factories are initialized lazily, on first access
	//

	protected abstract boolean initFactories();
	
	/**
	 * Returns the first factory whose type matches and whose name or one of its aliases matches
	 * the requested name, or null when none does.
	 */
	public BeanFactory getFactory(String type, String name) {
		if(!initialized) {
			initialized = initFactories();
		}
		int sz = factories.size();
		for(int i=0; i<sz; i++) {
			AbstractFactory f = factories.get(i);
			if(StringUtil.equals(type, f.getType())) {
				if(StringUtil.equals(name, f.getName())) {
					return f;
				}
				// Not found yet - try with the alias
				String[] aliases = f.getAliases();
				if(aliases!=null) {
					for(String alias: aliases) {
						if(StringUtil.equals(name, alias)) {
							return f;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Adds to the caller's set, so names repeated across factories or aliases appear once; aliases
	 * are included only when asked for.
	 */
	public void enumerate(Set<String> names, String type, boolean aliases) {
		if(!initialized) {
			initialized = initFactories();
		}
		int sz = factories.size();
		for(int i=0; i<sz; i++) {
			AbstractFactory f = factories.get(i);
			if(StringUtil.equals(type, f.getType())) {
				names.add(f.getName());
				if(aliases) {
					String[] a = f.getAliases();
					if(a!=null) {
						for(String element : a) {
							names.add(element);
						}
					}
				}
			}
		}		
	}

	/**
	 * Matches the primary name only, unlike getFactory, so an alias finds no definition here.
	 */
	public JsonObject getDefinition(String type, String name) {
		if(!initialized) {
			initialized = initFactories();
		}
		int sz = factories.size();
		for(int i=0; i<sz; i++) {
			AbstractFactory f = factories.get(i);
			if(StringUtil.equals(type, f.getType()) && StringUtil.equals(name, f.getName())) {
				return (JsonObject)beanEntry(f);
			}
		}
		return null;
	}
	
	/**
	 * Builds the JSON description of one definition element. Scope codes mirror those returned by
	 * scope(). Plain string values are kept as they are. Unknown element kinds give null.
	 */
	private Object beanEntry(Object e) {
		if(e instanceof String) {
			return e;
		}
		if(e instanceof AbstractFactory) {
			AbstractFactory f = (AbstractFactory)e;
			JsonObject o = new JsonObject.LinkedMap();
			// An unset scope also evaluates to 0 and is shown as global; codes outside 0 to 4
			// leave the scope key out.
			switch(f.getScope()) {
			case 0: {
				o.put("scope", "global");
				break;
			}
			case 1: {
				o.put("scope", "none");
				break;
			}	
			case 2: {
				o.put("scope", "application");
				break;
			}	
			case 3: {
				o.put("scope", "session");
				break;
			}	
			case 4: {
				o.put("scope", "request");
				break;
			}	
			default:
				break;
			}
			o.put("type", f.getType());
			o.put("name", f.getName());
			if(StringArray.isNotEmpty(f.getAliases())) {
				o.put("aliases",new JsonArray(f.getAliases()));
			}
			o.put("className", f.getClassName());
			if(f.getProperties()!=null) {
				JsonArray l = new JsonArray();
				for(BeanEntry le : f.getProperties()) {
					l.add(beanEntry(le));
				}
				o.put("properties",l);
			}
			return o;
		}
		if(e instanceof BeanProperty) {
			BeanProperty b = (BeanProperty)e;
			// The value is described recursively, so a nested factory appears as a full nested
			// object under the property name.
			return JsonObject.LinkedMap.of("property", JsonObject.of(b.getName(),beanEntry(b.getValue())));
		}
		if(e instanceof BeanList) {
			BeanList b = (BeanList)e;
			JsonArray l = new JsonArray();
			for(Object le : b.getList()) {
				l.add(beanEntry(le));
			}
			return JsonObject.of("list",l);
		}
		if(e instanceof BeanMap) {
			BeanMap b = (BeanMap)e;
			// A TreeMap keeps the map keys in sorted order in the output, whatever order the
			// definition used.
			JsonObject l = new JsonObject.TreeMap();
			for(Map.Entry<String,?> me : b.getMap().entrySet()) {
				l.put(me.getKey(),beanEntry(me.getValue()));
			}
			return JsonObject.of("map",l);
		}
		if(e instanceof BeanRef) {
			BeanRef b = (BeanRef)e;
			return JsonObject.LinkedMap.of("ref",JsonObject.of("type",b.getType(),"name",b.getName()));
		}
		if(e instanceof BeanCopy) {
			BeanCopy b = (BeanCopy)e;
			return JsonObject.LinkedMap.of("copy",JsonObject.of("type",b.getType(),"name",b.getName()));
		}
		return null;
	}

	/**
	 * Tries in turn the given loader, the extension's own loader, the thread context loader and
	 * finally the platform; failures in the first three are swallowed so the next one is tried.
	 */
	public Class<?> loadClass(ClassLoader cl, String className) throws ClassNotFoundException {
		try {
			// If a class loader is passed, try this one first
			if(cl!=null) {
				return cl.loadClass(className);
			}
		} catch(Exception e1) {
		}
		try {
			// If we have one specified
			ClassLoader cl2 = getClassLoader();
			if(cl2!=null) {
				return cl2.loadClass(className);
			}
		} catch(Exception e1) {
		}
		
		// Run as a privileged action so reading the context class loader works under a security
		// manager.
		Class<?> c = AccessController.doPrivileged(new PrivilegedAction<Class<?>>() {
	        public Class<?> run() {
	        	try {
	        		// Else try with the TCCL
	        		ClassLoader cl = Thread.currentThread().getContextClassLoader();
	        		return cl.loadClass(className);
	        	} catch(Exception e) {}
	        	return null;
			}
		});
		if(c!=null) {
			return c;
		}
		
		// Last, try with the platform
		c = Platform.loadClass(className);
		return c;
	}
	
	/**
	 * Replaces any earlier value registered under the same name.
	 */
	public void addProperty(String name, String value) {
		properties.put(name,value);
	}
	/**
	 * Appended at the end, so an earlier factory with the same type and name wins in getFactory.
	 */
	public void addFactory(AbstractFactory factory) {
		factories.add(factory);
	}
	
@Override
	public String getParameter(String name) {
		if(properties!=null) {
			String value = properties.get(name);
			if(value!=null) {
				return value;
			}
		}
		return Platform.getProperty(name);
	}
	
	/**
	 * Converts a scope name to the code used by getScope and beanEntry: empty or "global" give 0,
	 * "none" 1, "application" 2, "session" 3, "request" 4. For example "request" returns 4, and an
	 * unknown name throws IllegalArgumentException.
	 */
	protected int scope(String scope) {
		if(StringUtil.isNotEmpty(scope) && !scope.equals("global")) {
			if(scope.equals("none")) {
				return 1;
			}
			if(scope.equals("application")) {
				return 2;
			}
			if(scope.equals("session")) {
				return 3;
			}
			if(scope.equals("request")) {
				return 4;
			}
			throw new IllegalArgumentException("Invalid managed-bean-scope value in bean property definition");
		}
		return 0;
	}
}
