/*
 * Holds one user's attributes, groups, roles and per-provider data, and answers identity and ACL
 * questions from them. The dn and cn are entries in the attribute map inherited from UserDataImpl.
 * getGroups and getRoles return the fields themselves, so changing a returned set changes the
 * user. The find methods ask the user first, then each provider's data in map order, and stop at
 * the first non-null value. toJson merges the attributes, optional provider attributes, groups and
 * roles into one object.
 */
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserData;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * User implementation. The dn and cn are read from the attributes; the data of each provider is
 * kept by provider id.
 */
public class UserImpl extends UserDataImpl implements User {
	private static final long serialVersionUID = 1L;

	private Set<String> groups = new HashSet<String>();
	private Set<String> roles = new HashSet<String>();
	private Map<String,UserDataImpl> userData = new HashMap<String,UserDataImpl>();
	/**
	 * Transient, so after deserialization it stays null until _setUserService is called again, and
	 * getCn then returns only the stored attribute.
	 */
	private transient UserServiceImpl userService;

	public UserImpl() {
	}

	public UserImpl(String dn) {
		putAttribute(ATTR_DN, dn);
	}

	public UserImpl(String dn, String cn, Collection<String> groups, Collection<String> roles) {
		putAttribute(ATTR_DN, dn);
		putAttribute(ATTR_CN, cn);
		if(groups!=null) {
			this.groups.addAll(groups);
		}
		if(roles!=null) {
			this.roles.addAll(roles);
		}
	}

	public void _setUserService(UserServiceImpl userService) {
		this.userService = userService;
	}

	public Set<String> _getGroups() {
		return groups;
	}

	public Set<String> _getRoles() {
		return roles;
	}

	public void _putUserData(String providerId, UserDataImpl data) {
		userData.put(providerId, data);
	}

	@Override
	public boolean isAnonymous() {
		return ANONYMOUS_ID.equals(getDn());
	}

	@Override
	public String getDn() {
		return (String)getAttribute(ATTR_DN);
	}

	/**
	 * Without a cn attribute, the user service computes one from the dn.
	 */
	@Override
	public String getCn() {
		String cn = (String)getAttribute(ATTR_CN);
		// The service is asked only when the cn attribute is missing and both a service and a dn
		// are present; otherwise the stored value, possibly null, is returned.
		if(cn==null && userService!=null && getDn()!=null) {
			return userService.calculateCNfromDN(getDn());
		}
		return cn;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public Set<String> getGroups() {
		return groups;
	}

	@Override
	public int getRoleCount() {
		return roles.size();
	}

	@Override
	public Set<String> getRoles() {
		return roles;
	}

	@Override
	public boolean hasUserId(String id) {
		// Only the dn comparison ignores case. Groups and roles use exact set membership, so a
		// group stored as "Staff" does not match "staff" here, although hasACLEntry does.
		return StringUtil.equalsIgnoreCase(getDn(), id) || hasGroup(id) || hasRole(id);
	}

	@Override
	public boolean hasGroup(String id) {
		return groups.contains(id);
	}

	@Override
	public boolean hasRole(String id) {
		return roles.contains(id);
	}

	@Override
	public boolean hasACLEntry(String entry) throws UserException {
		// The entry set is rebuilt on every call, and lower-casing the argument lines it up with
		// the lower-cased entries.
		return getACLEntries().contains(entry.toLowerCase());
	}

	/**
	 * The dn, the groups and the roles, lower-cased.
	 */
	@Override
	public Set<String> getACLEntries() throws UserException {
		Set<String> entries = new HashSet<String>();
		// Because the entries form a set, values that differ only in case collapse: group "Admin"
		// and role "admin" give the single entry "admin".
		entries.add(getDn().toLowerCase());
		for(String g: groups) {
			entries.add(g.toLowerCase());
		}
		for(String r: roles) {
			entries.add(r.toLowerCase());
		}
		return entries;
	}

	@Override
	public HttpBinaryData getContent(String contentName) throws UserException {
		return null;
	}

	@Override
	public String getContentUrl(String contentName) throws UserException {
		return null;
	}

	/**
	 * The user's own attribute, else the first provider's that has it.
	 */
	@Override
	public Object findAttribute(String attrName) throws UserException {
		Object v = getAttribute(attrName);
		// HashMap key order is unspecified, so when several providers have the attribute, which
		// one answers is not fixed.
		for(Iterator<String> it=userData.keySet().iterator(); v==null && it.hasNext(); ) {
			v = getUserData(it.next()).getAttribute(attrName);
		}
		return v;
	}

	@Override
	public HttpBinaryData findContent(String contentName) throws UserException {
		HttpBinaryData v = getContent(contentName);
		// Here getContent returns null, so unless a subclass overrides it, the value comes from
		// provider data.
		for(Iterator<String> it=userData.keySet().iterator(); v==null && it.hasNext(); ) {
			v = getUserData(it.next()).getContent(contentName);
		}
		return v;
	}

	@Override
	public String findContentUrl(String contentName) throws UserException {
		String v = getContentUrl(contentName);
		for(Iterator<String> it=userData.keySet().iterator(); v==null && it.hasNext(); ) {
			v = getUserData(it.next()).getContentUrl(contentName);
		}
		return v;
	}

	@Override
	public UserData getUserData(String provider) throws UserException {
		UserDataImpl data = userData.get(provider);
		if(data!=null) {
			// load is given this user, and its result replaces the stored entry, so the next call
			// starts from what it returned.
			data = data.load(this);
			userData.put(provider, data);
		}
		return data;
	}

	@Override
	public JsonObject toJson(String[] providers) throws UserException {
		JsonObject o = new JsonObject();
		o.putAll(getAttributes());
		// toJson() passes null, which writes no providers key; with an array, providers that have
		// no data are skipped.
		if(providers!=null) {
			JsonObject p = new JsonObject();
			for(String id: providers) {
				UserData data = getUserData(id);
				if(data!=null) {
					p.put(id, new JsonObject(data.getAttributes()));
				}
			}
			o.put(ATTR_PROVIDERS, p);
		}
		JsonArray g = new JsonArray();
		g.addAll(groups);
		o.put(ATTR_GROUPS, g);
		JsonArray r = new JsonArray();
		r.addAll(roles);
		o.put(ATTR_ROLES, r);
		return o;
	}

	@Override
	public JsonObject toJson() throws UserException {
		return toJson(null);
	}

	@Override
	public String toString() {
		return StringUtil.format("[dn={0}, groups={1}, roles={2}]", getDn(), groups, roles);
	}
}
