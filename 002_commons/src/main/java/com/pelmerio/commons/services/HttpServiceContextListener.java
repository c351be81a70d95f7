/*
 * Receives HttpServiceContext events; CLOSE is the only event.
 */
package com.pelmerio.commons.services;

public interface HttpServiceContextListener {
    public enum Event {
        CLOSE
    }
    public void handle(Event evt,Object eventSource);
}
