package com.pelmerio.commons.security.acl;

/**
 * User identity managers are used to translate between provider-specific IDs and unified DNs.
 * <p/>
 * <p/>
 * User identity managers allow providers to perform their queries using specific IDs, such as usernames or email addresses, while
 * allowing users of {@link UserService} to work with a unified DN namespace.
 * </p>
 *
 */
public interface UserIdentityMapper {
    /**
     * Translate a provider-specific user ID to a DN. This method is also used to translate group IDs and roles IDs to their
     * corresponding DNs.
     *
     * @param id  the provider-specific user ID
     * @return the DN, or null if the conversion failed
     */
    String providerIdToDn(String id) throws UserException;

    /**
     * Translate a DN to a provider-specific user ID.
     *
     * @param dn  the DN to translate
     * @return the provider-specific user ID
     */
    String dnToProviderId(String dn) throws UserException;
}
