package com.pelmerio.commons.util;

/**
 * Marker interface to cancel the processing of a callback on a collection.
 * 
 * This is based on the interface being implemented by the callback
 * 
 */
public interface CancelProcessingException {

}
