package com.pelmerio.commons.vfs.filters;

import com.pelmerio.commons.util.StringPattern;
import com.pelmerio.commons.vfs.VFSException;
import com.pelmerio.commons.vfs.VFSResource;

/**
 * Filter used to exclude resources matching a pattern (only using file names).
 * <p>
 * Filters are used when browsing resources.
 * </p>
 */
public class VFSFilterExclude implements VFSFilter {

	private StringPattern pattern;
	
	public VFSFilterExclude(String pattern) {
		this.pattern = new StringPattern(pattern);
	}

	public VFSFilterExclude(String patterns,char sep) {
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
		// A result of 0 counts as a match and rejects the resource. Any other value keeps it. Only
		// the name is tested, never the path.
		boolean match = (pattern.match(res.getName())==0);
		return !match;
	}
}
