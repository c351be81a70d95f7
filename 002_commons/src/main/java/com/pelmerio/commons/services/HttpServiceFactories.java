/*
 * An ordered registry of HttpServiceFactory instances that routes a request path to a service.
 * match asks every factory for a matcher and keeps the longest match. service runs that matcher,
 * timed as a profiler block when profiling is on and a key is given; _service is the overridable
 * step that makes the call.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;

import java.util.ArrayList;
import java.util.List;

public class HttpServiceFactories {
    /**
     * Profiler category under which each timed service call is recorded.
     */
    public static final String profilerRestMatcher = "RestServiceExecution";
    
    private List<HttpServiceFactory> factories = new ArrayList<HttpServiceFactory>();

    public HttpServiceFactories() {
    }

    public HttpServiceFactories(HttpServiceFactory... services) {
        for(int i=0; i<services.length; i++) {
            factories.add(services[i]);
    	}
    }

    /**
     * Returns the live list, so changes made through it change routing.
     */
    public List<HttpServiceFactory> getFactories() {
        return factories;
    }

    public void add(HttpServiceFactory factory) {
        factories.add(factory);
    }

    public boolean isEmpty() {
        return factories.isEmpty();
    }

    public <T extends HttpServiceFactory> T getFactory(Class<T> clazz) {
        int idx = findFactoryIndex(clazz);
        return idx>=0 ? (T)factories.get(idx) : null;
    }

    public <T extends HttpServiceFactory> int findFactoryIndex(Class<T> clazz) {
        for(int i=0, count=factories.size(); i<count; i++) {
            // The first factory that is clazz or a subtype wins, so list order decides between
            // several.
            if(clazz.isAssignableFrom(factories.get(i).getClass())) {
                return i;
            }
        }
        return -1;
    }

    public void service(HttpServiceContext context, String path) {
        HttpServiceMatcher matcher = match(path);
        if(matcher!=null) {
            service(context, matcher);
        } else {
            throw HttpServiceError.errorBadRequest("Cannot find a service that matches {0}",path);
        }
    }

    public HttpServiceMatcher match(String path) {
        HttpServiceMatcher matcher = null;
        for(int i=0, count=factories.size(); i<count; i++) {
            HttpServiceMatcher m = factories.get(i).match(path);
            if(m!=null) {
                // Strict > keeps the earlier factory on ties: lengths 5 and 9 pick 9, while 5 and
                // 5 keep the first.
                if(matcher==null || m.matchLengh() > matcher.matchLengh()) {
                    matcher = m;
                }
            }
        }
        return matcher;
    }

    public void service(HttpServiceContext context, HttpServiceMatcher matcher) {

		if(Profiler.isEnabled()) {
			String key = matcher.getProfilerKey(context);
			// A null key skips timing; the matcher turns an empty key into the service class name.
			if(key!=null) {
				ProfilerAggregator agg = Profiler.startProfileBlock(profilerRestMatcher, key);
				long ts = Profiler.getCurrentTime();
			    try {
			    	_service(context,matcher);
			    } finally {
			    	Profiler.endProfileBlock(agg, ts);
			    }
			    // Returning here stops the untimed call below from running the service a second
			    // time.
			    return;
			}
		}
		// When no profiler is set or when no profiling key has been set
	    _service(context,matcher);
	}
	
	// Override if you want to monitor the service call
	protected void _service(HttpServiceContext context, HttpServiceMatcher matcher) {
	    matcher.service(context);
	}
}
