package com.pelmerio.commons.security.acl;

import java.util.List;
import java.util.Map;

public interface UserProvider {

    String getId();

    /**
     * Translates between this provider's own ids and the unified DNs used by UserService.
     */
    UserIdentityMapper getIdentityMapper();

    /**
     * Determine if the provider is able to handle a user.
     *
     * @param user the user to check
     * @return true if the provider is able to handle the user
     */
    boolean shouldHandle(User user) throws UserException;

    /**
     * Add user data to a {@link User}.
     *
     * @param user the user to contribute attributes to
     * @throws UserException
     */
    void contribute(User user) throws UserException;

    boolean isAvailable() throws UserException;

    /**
     * offset and count page the results. Each row is a map keyed by the requested attribute names.
     */
    List<Map<String, Object>> query(String query, String[] attributes, int offset, int count, Map<String, Object> options)
            throws UserException;

    List<Map<String, Object>> typeAhead(String typeahead, String[] attributes, int offset, int count, Map<String, Object> options)
            throws UserException;
}
