/*
 * Finds beans by type and name, creating them lazily from factories supplied by the
 * ManagedBeansExtension instances the Platform returns. Scope-0 beans are cached in a two-level
 * map (type, then name, then bean) kept as a Platform singleton. find is the one path for lookup
 * and creation. get throws when nothing is found, getUnchecked returns null, and an empty name
 * falls back to the default bean names, tried in order. cleanup and dispose walk the cache,
 * removing entries and calling beanDispose once for each distinct instance.
 */
package com.pelmerio.commons.platform.beans.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.platform.DisposableExtension;
import com.pelmerio.commons.platform.ManagedBeansService;
import com.pelmerio.commons.platform.beans.ManagedBean;
import com.pelmerio.commons.platform.beans.ManagedBeansExtension;
import com.pelmerio.commons.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implement a simple {@link ManagedBeansService} that uses {@link ManagedBeansExtension}
 *  extensions for managing beans.
 */
public class ManagedBeansServicesImpl implements ManagedBeansService, DisposableExtension {

    /**
     * Each instance of this class uses this same key, so they all read and write one shared cache.
     */
    private static final String SINGLETON_KEY = "__dwo_mgnres";
	
	private ClassLoader 	classLoader;
	private String[]		defaultBeanNames = DEFAULT_BEAN_NAMES;
	
	/** 
	 * Constructor
	 */
    public ManagedBeansServicesImpl() {
	}
    
	@Override
	public synchronized void dispose() {
    	// A null Cleanup disposes every cached bean. Clearing the singleton afterwards makes the
    	// next find build a fresh cache.
    	Map<String,Map<String,Object>> map = (Map<String,Map<String,Object>>)Platform.getSingleton(SINGLETON_KEY);
    	cleanup(0,map,null);
    	Platform.putSingleton(SINGLETON_KEY, null);
    }

	@Override
	public synchronized void cleanup(Cleanup cleanup) {
		if(cleanup==null) {
			// Then nothing to do
			return;
		}
    	Map<String,Map<String,Object>> map = (Map<String,Map<String,Object>>)Platform.getSingleton(SINGLETON_KEY);
    	cleanup(0,map,cleanup);
	}

    /**
     * processed records, by object identity, the decision made for each instance: true means
     * removed and disposed, false means kept. When a bean is stored under "db" and the alias
     * "main", the first entry decides and the second follows that decision, so beanDispose runs
     * once.
     */
    private synchronized void cleanup(int scope, Map<String,Map<String,Object>> typeMap, Cleanup cleanup) {
    	if(typeMap!=null) {
            Map<Object,Boolean> processed = new IdentityHashMap<Object,Boolean>();
            for(Map.Entry<String,Map<String,Object>> te: typeMap.entrySet()) {
            	String type = te.getKey();
            	Map<String,Object> beanMap = te.getValue();
            	
            	for(Iterator<Map.Entry<String,Object>> it = beanMap.entrySet().iterator(); it.hasNext();) {
            		Map.Entry<String,Object> e = it.next();
            		Object bean = e.getValue();
            		if(!processed.containsKey(bean)) {
            			// Then it is a new one
                    	if(cleanup==null || cleanup.shouldDispose(scope, type, bean)) {
                    		processed.put(bean,true);
                    		it.remove();
	                        if(bean instanceof ManagedBean) {
	                        	((ManagedBean)bean).beanDispose();
	                        }
	                    } else {
	                    	// It is not disposed, so keep it
	                    	processed.put(bean,false);
	                    }
            		} else {
            			// get cannot return null here, because containsKey was checked on the line
            			// above.
            			if(processed.get(bean).booleanValue()) {
            				// Then remove the bean
            				it.remove();
            			}
            		}
            	}
        	}
    	}
    }
    
    
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	
	@Override
	public String[] getDefaultBeanNames() {
		return defaultBeanNames;
	}	
	@Override
	public void setDefaultBeanNames(String[] names) {
		this.defaultBeanNames = names;
	}
	
	@Override
	public Object get(String type, String name) {
    	Object o = getUnchecked(type,name);
    	if(o!=null) {
    		return o;
    	}
		throw new IllegalStateException(StringUtil.format("Managed Bean {0},{1} is not registered",type,name));
	}

	@Override
	public Object get(String type, String[] names) {
    	Object o = getUnchecked(type,names);
    	if(o!=null) {
    		return o;
    	}
		throw new IllegalStateException(StringUtil.format("Managed Bean {0},{1} is not registered",type,names));
	}

	@Override
	public Object getUnchecked(String type, String name) {
		// Both a null and an empty name fall back to the default names.
		if(StringUtil.isEmpty(name)) {
			return getUnchecked(type, getDefaultBeanNames());
		}
		// Else use the single name.
		return find(type, name);
	}

    @Override
    public Object getUnchecked(String type, String[] names) {
        // A null names array finds nothing and returns null.
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                Object o = find(type, names[i]);
                if (o != null) {
                    return o;
                }
            }
        }
        return null;
    }
	
    /**
     * Runs under this object's lock. containsKey tells a cached null, left by a failed creation,
     * apart from a name never asked for. So after a factory throws once, later calls return null
     * without calling it again, and get reports the bean as not registered.
     */
    protected synchronized Object find(String type, String name) {
    	if(StringUtil.isNotEmpty(name)) {
	    	// A null type becomes "" so that it meets the same cache entry as an empty type.
	    	type = StringUtil.nonNull(type);
	    	Map<String,Object> typeMap = getMap(type);
	    	Object res = typeMap.get(name);
	    	if(res==null && !typeMap.containsKey(name)) {
	    		// Look if there is a factory for that class
		    	ManagedBeansExtension.BeanFactory fact = getFactory(type, name);
		    	if(fact!=null) {
		    		try {
		    			// All the creation has to go through that method
		    			res = fact.createInstance(getClassLoader(), null);
		    			if(res instanceof ManagedBean) {
		    				// Then initialize it
		    				((ManagedBean)res).beanInitialize();
		    			}
		    			// Scope 0 is cached, scope 1 makes a new instance on every call, and any
		    			// other scope throws. That exception is caught below, which stores null
		    			// just as it would for a failed creation.
		    			switch(fact.getScope()) {
							case 0: {
		    					// Then store the bean
					    		storeBean(typeMap,fact,res);
				    			return res;
							}
			    			case 1: {
			    				// Not cached
			    				return res;
			    			}
		    				default: {
		    					throw new IllegalStateException(StringUtil.format("Scope {0} is not supported by this implementation, bean {1},{2}", fact.getScope(), type, name));
		    				}
		    			}
		    		} catch(Exception ex) {
		    			// Store a null instance
		    			storeBean(typeMap, fact, null);
		    			// An IllegalStateException is rethrown as it is, so that messages such as
		    			// the scope error are not wrapped a second time.
		    			if(ex instanceof IllegalStateException) {
		    				throw (IllegalStateException)ex;
		    			}
		    			throw new IllegalStateException(ex);
		    		}
		    	}
	    	}
			return res;
    	}
		return null;
    }
    /**
     * Stores under the factory's name and all its aliases, not the name that was asked for. With
     * factory "db" and alias "main", find("main") caches both "db" and "main".
     */
    private void storeBean(Map<String,Object> typeMap, ManagedBeansExtension.BeanFactory fact, Object res) {
		typeMap.put(fact.getName(), res);
		String[] aliases = fact.getAliases();
		if(aliases!=null) {
			for(int i=0; i<aliases.length; i++) {
				typeMap.put(aliases[i], res);
			}
		}
    }

	/**
	 * The HashSet removes names reported by more than one extension; the order of the returned
	 * array is not defined.
	 */
	@Override
	public String[] enumerate(String type, boolean aliases) {
    	Set<String> names = new HashSet<String>();
		List<ManagedBeansExtension> ext = getExtensions();
    	int sz = ext.size();
    	for(int i=0; i<sz; i++) {
    		ext.get(i).enumerate(names, type, aliases);
    	}
		return names.toArray(new String[names.size()]);
	}
	
	/**
	 * The first extension that returns a definition wins, in the order getExtensions gives.
	 */
	@Override
	public JsonObject getDefinition(String type, String name) {
		List<ManagedBeansExtension> ext = getExtensions();
    	int sz = ext.size();
    	for(int i=0; i<sz; i++) {
    		JsonObject def = ext.get(i).getDefinition(type,name);
    		if(def!=null) {
    			return def;
    		}
    	}
		return null;
	}
	
	
    /**
     * Creates the outer map and the map for each type on first use. dispose and cleanup read the
     * singleton directly and create nothing.
     */
    protected Map<String,Object> getMap(String type) {
    	Map<String,Map<String,Object>> map = (Map<String,Map<String,Object>>)Platform.getSingleton(SINGLETON_KEY);
        if(map==null) {
        	// Double check
        	map = (Map<String,Map<String,Object>>)Platform.getSingleton(SINGLETON_KEY);
        	if(map==null) {
	        	map = new HashMap<String,Map<String,Object>>();
	        	Platform.putSingleton(SINGLETON_KEY, map);
        	}
        }
        // Get the type map
        Map<String,Object> typeMap = map.get(type);
        if(typeMap==null) {
        	// Double check
        	typeMap = map.get(type);
        	if(typeMap==null) {
        		typeMap = new HashMap<String,Object>();
        		map.put(type, typeMap);
        	}
        }
		return typeMap;
    }
	/**
	 * The first extension that returns a factory wins, so an earlier extension hides a later one's
	 * factory with the same type and name.
	 */
	protected ManagedBeansExtension.BeanFactory getFactory(String type, String name) {
		List<ManagedBeansExtension> ext = getExtensions();
    	int sz = ext.size();
    	for(int i=0; i<sz; i++) {
    		ManagedBeansExtension.BeanFactory fact = ext.get(i).getFactory(type,name);
    		if(fact!=null)
    			return fact;
    	}
		return null;
	}
	protected List<ManagedBeansExtension> getExtensions() {
		// Asks the Platform for the list again on each call, so the list is never cached here.
		return Platform.findExtensions(ManagedBeansExtension.class);
	}
}
