package com.pelmerio.commons.vfs.filters;

import com.pelmerio.commons.util.StringPattern;
import com.pelmerio.commons.vfs.VFSException;
import com.pelmerio.commons.vfs.VFSResource;

/**
 * Filter used to filter resources matching a pattern (only using file names).
 * <p>
 * Filters are used when browsing resources.
 * </p>
 */
public class VFSFilterInclude implements VFSFilter {

	private StringPattern pattern;
	
	public VFSFilterInclude(String pattern) {
		this.pattern = new StringPattern(pattern);
	}

	public VFSFilterInclude(String patterns,char sep) {
		this.pattern = new StringPattern(patterns,sep);
	}

	public StringPattern getPattern() {
		return pattern;
	}

	public void setPattern(StringPattern pattern) {
		this.pattern = pattern;
	}

    /**
     * Accepts the passed resource or not.
     * @param res Resource to verify
     * @return <code>true</code> if the resource is acceptable by this filter
     * @throws VFSException in case of error
     */
	public boolean accept(VFSResource res) throws VFSException {
		// Only a result of 0 accepts the resource. Every other value rejects it. The test uses the
		// resource name alone, never its path.
		boolean match = (pattern.match(res.getName())==0);
		return match;
	}
}
