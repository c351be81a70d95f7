package com.pelmerio.commons.vfs.filters;

import com.pelmerio.commons.vfs.VFSException;
import com.pelmerio.commons.vfs.VFSResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluate multiple filters.
 * 
 */
public class VFSFilterList implements VFSFilter {
	/**
	 * Acts as a logical AND: the first rejecting filter ends the check, and an empty list accepts
	 * everything.
	 */
	private List<VFSFilter> filters = new ArrayList<VFSFilter>();
    
	/**
	 * Default constructor.
	 */
	public VFSFilterList(){}
	
	/**
	 * Constructor that adds a list of filters.
	 */
	public VFSFilterList(VFSFilter ... vfsFilters ){
		for(int i=0; i<vfsFilters.length; i++)
		{
			filters.add( vfsFilters[i] );
		}
	}

	/**
	 * @return returns the list of filters.
	 */
	public List<VFSFilter> getFilters() {
		// The live list is returned; changes to it affect accept().
		return filters;
	}

	/**
	 * Sets the filters.
	 */
	public void setFilters(List<VFSFilter> filters) {
		// Null is allowed; accept() then returns true.
		this.filters = filters;
	}

	@Override
	public boolean accept(VFSResource res) throws VFSException {
		if(filters!=null) {
			int count = filters.size();
			for (int i=0; i<count; i++ ) {
				if (!filters.get(i).accept(res)) {
					return false;
				}
			}
		}
		return true;
	}

}
