/*
 * Base user provider: while the provider is available, which here is always, it handles every
 * user. contribute adds nothing, and query and typeAhead throw NotImplementedException naming the
 * provider id. Subclasses override what they support. init must be given the user service before
 * shouldRedirectContent can return true.
 */
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserIdentityMapper;
import com.pelmerio.commons.security.acl.UserProvider;
import com.pelmerio.commons.util.NotImplementedException;

import java.util.List;
import java.util.Map;

/**
 * User provider base class. It maps ids with the default identity mapping and follows the
 * service-wide content redirection.
 */
public class UserProviderImpl implements UserProvider {

	private String id;
	private UserServiceImpl userService;

	public UserProviderImpl(String id) {
		this.id = id;
	}

	public void init(UserServiceImpl userService) {
		this.userService = userService;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public UserIdentityMapper getIdentityMapper() {
		return DefaultIdentityMapping.instance;
	}

	public boolean shouldRedirectContent(String type) {
		// The type argument is ignored; the answer is the service-wide setting, and it is false
		// before init.
		return userService!=null && userService.isRedirectContent();
	}

	@Override
	public boolean shouldHandle(User user) throws UserException {
		// Delegates to isAvailable, so a subclass that overrides only availability also changes
		// which users it handles.
		return isAvailable();
	}

	@Override
	public void contribute(User user) throws UserException {
	}

	@Override
	public boolean isAvailable() throws UserException {
		return true;
	}

	@Override
	public List<Map<String, Object>> query(String query, String[] attributes, int offset, int count, Map<String, Object> options) throws UserException {
		throw new NotImplementedException("Query is not implemented in this provider {0}",getId());
	}

	@Override
	public List<Map<String, Object>> typeAhead(String typeahead, String[] attributes, int offset, int count, Map<String, Object> options) throws UserException {
		throw new NotImplementedException("TypeAhead is not implemented in this provider {0}",getId());
	}
}
