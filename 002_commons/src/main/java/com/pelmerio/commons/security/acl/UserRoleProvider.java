package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.security.acl.impl.UserImpl;

/**
 * Service contributing roles to users.
 *
 */
public interface UserRoleProvider {
    /**
     * Adds roles to a user object
     *
     * @param user User object to contibute roles to
     * @throws UserException
     */
    public void contribute(UserImpl user) throws UserException;
}
