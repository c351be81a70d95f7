/*
 * Keyed store of shared objects, where each public method is synchronized on the instance so
 * reads, writes and create-if-absent never interleave. Every access goes through findMap, so a
 * subclass can supply another map.
 */
package com.pelmerio.commons.platform.impl;

import com.pelmerio.commons.platform.SingletonService;
import com.pelmerio.commons.util.Factory;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton service implementation.
 * The values are kept in a HashMap.
 */
public class SingletonServiceImpl implements SingletonService {

    private Map<String,Object> map;

    public SingletonServiceImpl() {
    	this.map = new HashMap<String,Object>();
    }

    protected Map<String,Object> findMap() {
    	return map;
    }
    
	@Override
	public synchronized Object get(String key) {
		return findMap().get(key);
	}

	@Override
	public synchronized void put(String key, Object value) {
		// A null value removes the key, so the map never holds null and a null from get means
		// absent.
		if(value!=null) {
			findMap().put(key, value);
		} else {
			findMap().remove(key);
		}
	}

	@Override
	public synchronized Object add(String key, Factory<?> factory) throws InstantiationException {
		Map<String,Object> values = findMap();
		Object o = values.get(key);
		// A factory result of null is not stored, so the next add calls the factory again.
		if(o==null) {
			o = factory.newInstance();
			if(o!=null) {
				values.put(key, o);
			}
		}
		return o;
	}
}
