package com.pelmerio.commons.security.acl;

import java.util.List;
import java.util.Map;

/**
 * Service for accessing directories of users.   
 * <p/>
 * <p/>
 * This service manages a list of {@link UserProvider}s and an {@link UserAuthenticator},
 * allowing the retrieval and management of {@link User}s and groups.
 * </p>
 *
 */
public interface UserService {

    /**
     * Bean type.
     */
    public static final String BEAN_TYPE = "pelmerio/userdir";

    /**
     * Default number of results to return for each search query
     */
    public static final int DEFAULT_MAX_RESULT = 100;

    /**
     * Default list of attributes used for the query.
     */
    public static final String[] DEFAULT_SEARCH_ATTRIBUTES = { User.ATTR_DN, User.ATTR_CN };

    /**
     * Aliases of the User attribute names, holding the same strings, so keys from either interface
     * match. Underscore names carry computed lists of groups, roles and queried providers rather
     * than directory attributes.
     */
    public static final String ATTR_DN = User.ATTR_DN;
    public static final String ATTR_CN = User.ATTR_CN;
    public static final String ATTR_EMAIL = User.ATTR_EMAIL;
    public static final String ATTR_PHOTOURL = User.ATTR_PHOTOURL;
    public static final String ATTR_LOCALE = User.ATTR_LOCALE;
    public static final String ATTR_GROUPS = User.ATTR_GROUPS;
    public static final String ATTR_ROLES = User.ATTR_ROLES;
    public static final String ATTR_PROVIDERS = User.ATTR_PROVIDERS;

    /**
     * Retrieve a {@link User} using the provider-qualified user ID.
     * <p/>
     * <p/>
     * For example, a user with ID alice defined by tag ldap would be identified by the string "ldap:alice".
     * </p>
     *
     * @param id the provider-qualified ID
     * @return a {@link User} for this ID
     * @throws UserException
     */
    User findUser(String id) throws UserException;

    /**
     * Retrieves a User using the login ID.
     *
     * @return a {@link User} for this ID, or null if none
     * @throws UserException
     */
    User findUserByLoginId(String loginId) throws UserException;

    /**
     * Retrieve the {@link User}s associated with the IDs in a list.
     * See {@link #findUser(String)}.
     *
     * @param ids A list of strings representing user IDs
     * @return A list of users matching the list of IDs
     * @throws UserException
     */
    User[] findUsers(String[] ids) throws UserException;

    /**
     * Executes a search query on the directory returns matching DNs with some attributes as a list of map containing all the
     * requested attributes.
     *
     * @param query          a string representing the data to lookup
     * @param attrNames      the attributes to lookup
     * @param startRow       the row to start the search at
     * @param maxRowsReturn  the maximum number of rows to return
     * @param options        the query options
     * @return a list of DNs corresponding to the query
     * @throws UserException
     */
    List<Map<String, Object>> query(String query, String[] attrNames, int startRow, int maxRowsReturn, Map<String, Object> options)
            throws UserException;

    /**
     * Perform a query for TypeAhead suggestions
     */
    List<Map<String, Object>> typeAhead(String typeAhead, String[] attrNames, int startRow, int maxRowsReturn,
            Map<String, Object> options) throws UserException;

    /**
     * Returns the current {@link UserAuthenticator}.
     *
     * @return a user authenticator.
     * @throws UserException
     */
    UserAuthenticator getAuthenticator() throws UserException;

    /**
     * Get the provider for an id.
     *
     * @param id the user id or a lookup query
     * @return the corresponding provider, or null if none exist
     * @throws UserException
     */
    UserProvider getProvider(String id) throws UserException;
}
