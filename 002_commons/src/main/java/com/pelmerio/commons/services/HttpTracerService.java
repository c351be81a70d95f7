package com.pelmerio.commons.services;

/**
 * Service to enable tracing on HTTP requests.
 *
 */
public interface HttpTracerService {
    public static final String BEAN_TYPE = "pelmerio/httptracer";
    
    /**
     * Takes the concrete AbstractHttpServiceContext, not the HttpServiceContext interface.
     */
    public void installTracer(AbstractHttpServiceContext context);
}
