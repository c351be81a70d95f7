package com.pelmerio.commons.services.binding.rest;

/**
 * Common base of the REST methods run by {@link AbstractActionRestServiceImpl}.
 */
public abstract class AbstractRestExecution {

}
