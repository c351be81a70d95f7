package com.pelmerio.commons.security.acl;

/**
 * Interface used for authenticating a user
 *
 */
public interface UserAuthenticator {

	/**
	 * Authenticate a user and return the DN.
	 * @param userId the user id
	 * @param password the user password
	 * @return the user DN or null if the user was not authenticated
	 */
	String authenticate(String userId, String password) throws UserException;
}
