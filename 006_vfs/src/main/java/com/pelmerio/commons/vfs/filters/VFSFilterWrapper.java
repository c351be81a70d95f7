package com.pelmerio.commons.vfs.filters;

import com.pelmerio.commons.vfs.VFSException;
import com.pelmerio.commons.vfs.VFSResource;

/**
 * Filter implementation wrapping another filter.
 * <p>
 * This filter implementation is used to protect null filter.
 * </p>
 */
public class VFSFilterWrapper implements VFSFilter {

    private VFSFilter filter;

    public VFSFilterWrapper(VFSFilter filter) {
		this.filter = filter;
	}

    /**
     * Accepts the passed resource or not.
     * @param res Resource to verify
     * @return <code>true</code> if the resource is acceptable by this filter
     * @throws VFSException in case of error
     */
    public boolean accept(VFSResource res) throws VFSException {
        // A null wrapped filter accepts every resource, so callers can pass a missing filter
        // without checking for null.
        return filter!=null ? filter.accept(res) : true;
	}

    }
