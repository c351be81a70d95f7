/*
 * Wraps a User for one instance id and lets groups and roles be added on top of those the wrapped
 * user already has. Identity, attributes and contents always come from the wrapped user; group and
 * role queries use a local copy once one exists, and toJson rewrites the group and role arrays
 * from those copies. ACL entries are computed once and then cached.
 */
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * User implementation supporting the dynamic addition of groups and roles.
 */
public class UserContext implements User {

    private User wrapped;
    private String instanceId;
    /**
     * Null until the first addGroup or addGroups call, which copies the wrapped user's groups
     * first; while null, every group query defers to the wrapped user.
     */
    private Set<String> groups;
    private Set<String> roles;
    /**
     * Built on the first getACLEntries call and kept from then on, so groups and roles must be
     * added before the first ACL check to be part of it.
     */
    private Set<String> aclEntries;

    public UserContext(User wrapped, String instanceId) {
        this.wrapped = wrapped;
        this.instanceId = instanceId;
    }

    public User getWrapped() {
        return wrapped;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    /**
     * Copying into a new set first leaves the wrapped user's own group set unmodified, while this
     * context's set holds both old and added groups.
     */
    public void addGroup(String id) {
        if (groups == null) {
            groups = new HashSet<String>(wrapped.getGroups());
        }
        groups.add(id);
    }

    public void addGroups(Collection<String> ids) {
        if (groups == null) {
            groups = new HashSet<String>(wrapped.getGroups());
        }
        groups.addAll(ids);
    }

    public void addRole(String id) {
        if (roles == null) {
            roles = new HashSet<String>(wrapped.getRoles());
        }
        roles.add(id);
    }

    public void addRoles(Collection<String> ids) {
        if (roles == null) {
            roles = new HashSet<String>(wrapped.getRoles());
        }
        roles.addAll(ids);
    }

    /**
     * Returns only the groups added through this context, e.g. wrapped {a,b} plus added {c} yields
     * {c}; returns null if no group was ever added.
     */
    public Set<String> getContextualGroups() {
        if (this.groups != null) {
            Set<String> diff = new HashSet<String>(this.groups);
            diff.removeAll(wrapped.getGroups());
            return diff;
        }
        return null;
    }

    /**
     * Null when no role was ever added; an empty set when every added role was already held by the
     * wrapped user.
     */
    public Set<String> getContextualRoles() {
        if (this.roles != null) {
            Set<String> diff = new HashSet<String>(this.roles);
            diff.removeAll(wrapped.getRoles());
            return diff;
        }
        return null;
    }

    @Override
    public boolean isAnonymous() {
        return wrapped.isAnonymous();
    }

    @Override
    public String getDn() {
        return wrapped.getDn();
    }

    @Override
    public String getCn() {
        return wrapped.getCn();
    }

    @Override
    public int getGroupCount() {
        if (this.groups != null) {
            return this.groups.size();
        }
        return wrapped.getGroupCount();
    }

    @Override
    public Set<String> getGroups() {
        if (this.groups != null) {
            return this.groups;
        }
        return wrapped.getGroups();
    }

    @Override
    public int getRoleCount() {
        if (this.roles != null) {
            return this.roles.size();
        }
        return wrapped.getRoleCount();
    }

    @Override
    public Set<String> getRoles() {
        if (this.roles != null) {
            return this.roles;
        }
        return wrapped.getRoles();
    }

    @Override
    public boolean hasUserId(String id) {
        return wrapped.hasUserId(id);
    }

    /**
     * This lookup is exact and case-sensitive, unlike hasACLEntry, which compares lowercased ids.
     */
    @Override
    public boolean hasGroup(String id) {
        if (this.groups != null) {
            return this.groups.contains(id);
        }
        return wrapped.hasGroup(id);
    }

    @Override
    public boolean hasRole(String id) {
        if (this.roles != null) {
            return this.roles.contains(id);
        }
        return wrapped.hasRole(id);
    }

    @Override
    public boolean hasACLEntry(String id) throws UserException {
        // The id is lowercased to match the stored entries, so "CN=Admins" and "cn=admins" match
        // alike; a null id throws NullPointerException.
        return getACLEntries().contains(id.toLowerCase());
    }

    /**
     * Collects the DN, the groups and the roles, each lowercased, through this class's own getters
     * so added groups and roles are included; e.g. DN "CN=Bob" with group "Staff" gives
     * {"cn=bob","staff"}.
     */
    @Override
    public Set<String> getACLEntries() throws UserException {
        if (this.aclEntries == null) {
            Set<String> entries = new HashSet<String>();
            entries.add(getDn().toLowerCase());
            if (getGroupCount() > 0) {
                for (String e : getGroups()) {
                    entries.add(e.toLowerCase());
                }
            }
            if (getRoleCount() > 0) {
                for (String e : getRoles()) {
                    entries.add(e.toLowerCase());
                }
            }
            this.aclEntries = entries;
        }
        return this.aclEntries;
    }

    @Override
    public Object getAttribute(String attrName) throws UserException {
        return wrapped.getAttribute(attrName);
    }

    @Override
    public Map<String, Object> getAttributes() throws UserException {
        return wrapped.getAttributes();
    }

    @Override
    public HttpBinaryData getContent(String name) throws UserException {
        return wrapped.getContent(name);
    }

    @Override
    public String getContentUrl(String name) throws UserException {
        return wrapped.getContentUrl(name);
    }

    @Override
    public Object findAttribute(String attrName) throws UserException {
        return wrapped.findAttribute(attrName);
    }

    @Override
    public HttpBinaryData findContent(String name) throws UserException {
        return wrapped.findContent(name);
    }

    @Override
    public String findContentUrl(String name) throws UserException {
        return wrapped.findContentUrl(name);
    }

    @Override
    public UserData getUserData(String providerId) throws UserException {
        return wrapped.getUserData(providerId);
    }

    @Override
    public JsonObject toJson(String[] providers) throws UserException {
        JsonObject o = wrapped.toJson(providers);
        if (this.groups != null) {
            JsonArray a = o.getOrCreateArray(ATTR_GROUPS);
            a.clear();
            for (String g : this.groups) {
                a.put(g);
            }
        }
        if (this.roles != null) {
            JsonArray a = o.getOrCreateArray(ATTR_ROLES);
            a.clear();
            for (String r : this.roles) {
                a.put(r);
            }
        }
        return o;
    }

    @Override
    public JsonObject toJson() throws UserException {
        return toJson(null);
    }
}
