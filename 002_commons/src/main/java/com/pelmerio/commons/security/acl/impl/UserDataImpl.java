/*
 * Base class for one set of user data held as a name-to-value attribute map. Callers get a
 * read-only view through getAttributes, while builders fill the live map through _getAttributes or
 * putAttribute.
 */
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.UserData;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class UserDataImpl implements UserData {
    private static final long serialVersionUID = 1L;
    
	private Map<String,Object> attributes;
	
	public UserDataImpl() {
		this.attributes = new HashMap<String, Object>();
	}
	
	public UserDataImpl load(UserImpl user) throws UserException {
		return this;
	}
	
	@Override
	public Map<String,Object> getAttributes() {
		// Wraps the live map, so changes made through _getAttributes show up in this view.
		return Collections.unmodifiableMap(attributes);
	}

	public Map<String,Object> _getAttributes() {
		return attributes;
	}
	
	@Override
	public Object getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	/**
	 * Putting a null value removes the attribute, so the map never holds null values written
	 * through this method.
	 */
	public void putAttribute(String attrName, Object value) {
		if(value!=null) {
			attributes.put(attrName, value);
		} else {
			attributes.remove(attrName);
		}
	}
	
	@Override
	public String toString() {
		return StringUtil.format("[attributes={0}]", attributes);
	}
}
