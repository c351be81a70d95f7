package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.impl.UserImpl;

import java.util.Map;
import java.util.Set;

/**
 *  A user (or group) known by {@link UserService}.   
 *
 */
public interface User extends UserData {
	
	public static final String ANONYMOUS_ID = "anonymous";
	public static final String ANONYMOUS_LABEL = "Anonymous";
	/**
	 * A single instance shared by every caller, created when User is first initialized.
	 */
	public static final User ANONYMOUS_USER = new UserImpl(ANONYMOUS_ID,ANONYMOUS_LABEL,null,null);

	/**
	 * Attribute names. The $name query function matches cn and dn ignoring case, and reads them
	 * through getCn and getDn instead of getAttribute.
	 */
	public static final String ATTR_DN = "dn";
	public static final String ATTR_CN = "cn";
	public static final String ATTR_EMAIL = "email";
	public static final String ATTR_PHOTOURL = "photourl";
	public static final String ATTR_LOCALE = "locale";
	/**
	 * Underscore names carry computed lists rather than provider attributes. toJson fills them,
	 * and UserContext replaces _groups and _roles with its own sets.
	 */
	public static final String ATTR_GROUPS = "_groups";
	public static final String ATTR_ROLES = "_roles";
	public static final String ATTR_PROVIDERS = "_providers";
	
	/**
	 * Content names passed to getContent, findContent and their URL variants.
	 */
	public static final String CONTENT_PHOTO = "photo";
	public static final String CONTENT_PAYLOAD = "payload";

	/**
	 * @return true if the user is Anonymous
	 */
	boolean isAnonymous();

	/**
	 * @return the unique DN of the user (or group)
	 */
	String getDn();

	/**
	 * @return the common name of the user (or group)
	 */
	String getCn();

	/**
	 * @return the number of groups the user belongs to
	 */
	int getGroupCount();
	/**
	 * @return the groups the user belongs to
	 */
	Set<String> getGroups();
	/**
	 * @return the number of roles the user get
	 */
	int getRoleCount();
	/**
	 * @return the roles the user get
	 */
	Set<String> getRoles();
	
	/**
	 * Checks if the user has a given id.
	 * @param id a user, group or role id
	 * @return true if the user got the id, false otherwise
	 */
	boolean hasUserId(String id);
	/**
	 * Checks if the user belongs to a given group 
	 * @param id the DN of the group
	 * @return true if the user has the group, false otherwise
	 */
	boolean hasGroup(String id);
	/**
	 * Checks if the user uses a given role 
	 * @param dn the DN of the role
	 * @return true if the user has the role, false otherwise
	 */
	boolean hasRole(String dn);
	
	/**
	 * Check if an ACL entry applies to the user
	 * @param entry the ACL entry
	 * @return true if the ACL entry applies, false otherwise
	 */
	boolean hasACLEntry(String entry) throws UserException;
	/**
	 * Get the entries in the ACL that apply to the user.
	 * That means that the user DN + the groups the user belongs to + the roles the user uses. 
	 * @return A set of ids corresponding to the ACL entries
	 */
	Set<String> getACLEntries() throws UserException;
	
	
	// one attribute
	@Override
	Object getAttribute(String attrName) throws UserException;
	@Override
	Map<String,Object> getAttributes() throws UserException;
	
	@Override
	HttpBinaryData getContent(String contentName) throws UserException;

	@Override
	String getContentUrl(String contentName) throws UserException;

	/**
	 * Find an single attribute. 
	 * @param attrName the attribute name
	 * @return the attribute value or null
	 */
	public Object findAttribute(String attrName) throws UserException;
	/**
	 * Find an single content. 
	 * @param contentName the content name
	 * @return the contents or null
	 */
	HttpBinaryData findContent(String contentName) throws UserException;
	/**
	 * Find a single content URL. 
	 * @param contentName the content name
	 * @return the content URL
	 */
	String findContentUrl(String contentName) throws UserException;
	
	
	/**
	 * Retrieve the raw user data from a provider.
	 * @param provider the provider id
	 * @return the user data for the provider, or null if none
	 */
	UserData getUserData(String provider) throws UserException;

	/**
	 * Convert the user to a Json object.
	 * <p>
	 * If providers are not null, the user attributes are merged with the attributes of the providers.
	 * </p>
	 * <p>The returned Json object will contain:</p>
	 * <ul>
	 * <li>All the user provider attributes
	 * <li>'_providers': The providers that have been queried
	 * <li>'_groups': The groups the user is a member of
	 * <li>'_roles': The roles the user uses
	 * </ul>
	 * @param providers id of the the providers queried the resulting Json. 
	 * @return a Json object representing the user
	 * @throws UserException
	 */
	JsonObject toJson(String[] providers) throws UserException;
	
	/**
	 * Convert the user to a Json object.
	 * Calls {@link #toJson(String[])} with a parameter null.
	 * @return a Json object representing the user
	 * @throws UserException
	 */
	JsonObject toJson() throws UserException;
}
