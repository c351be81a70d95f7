package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserIdentityMapper;

/**
 * ID Mapping implementation for identical ids.
 * <p>
 * The Provider id is used directly as the Dn.
 * This is the default id mapping policy.</p>
 */
public class DefaultIdentityMapping implements UserIdentityMapper {
    
    /**
     * Shared stateless instance. Both directions return the input unchanged, so the two mappings
     * invert each other.
     */
    public static final DefaultIdentityMapping instance = new DefaultIdentityMapping();
    
    @Override
    public String providerIdToDn(String id) throws UserException {
        return id;
    }

    @Override
    public String dnToProviderId(String dn) throws UserException {
        return dn;
    }
}
