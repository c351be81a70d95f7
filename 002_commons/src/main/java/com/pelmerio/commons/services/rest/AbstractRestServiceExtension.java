package com.pelmerio.commons.services.rest;

/**
 * Helper implementation for {@link RestServiceExtension}s.
 */
public abstract class AbstractRestServiceExtension extends RestServiceExtension {

}
