/*
 * Declares canAccess over a method string and a User, plus a bean type key.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.security.acl.User;

public interface HttpServiceConstraints {
	public static final String BEAN_TYPE = "pelmerio/httpconstraint";
	
	boolean canAccess(String method,User user);
}
