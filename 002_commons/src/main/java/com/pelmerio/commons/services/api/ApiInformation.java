package com.pelmerio.commons.services.api;

import com.pelmerio.commons.services.info.AbstractInformationService;

/**
 * Api information (FOR NOW, THIS IS HARCODED, BUT THIS SHOULD BE MADE SMARTER)
 */
public class ApiInformation extends AbstractInformationService {
	
	/**
	 * The title is fixed text and the boolean is passed to the base service unchanged.
	 */
	public ApiInformation() {
		super("Pelmerio API service",true);
	}

}
