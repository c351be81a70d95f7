package com.pelmerio.commons.vfs.filters;

import com.pelmerio.commons.vfs.VFSException;
import com.pelmerio.commons.vfs.VFSResource;

/**
 * Filter used to access VFS resources.
 * <p>
 * Filters are used when browsing resources.
 * </p>
 */
public interface VFSFilter {
	
    /**
     * Accepts the passed resource or not.
     * @param res Resource to verify
     * @return <code>true</code> if the resource is acceptable by this filter
     * @throws VFSException in case of error
     */
	public boolean accept(VFSResource res) throws VFSException;
	
}
