/*
 * Splits the request path into URL-decoded segments and, at construction, picks the binder whose
 * signature matches the most segments. At service time, segments written as ":name" are replaced
 * by the query parameter "name". The chosen binder then creates the service, which is authorized
 * and then run. A not-found error is raised when no binder matched or the binder returns no
 * service.
 */
package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * HTTP Service that dispatches a request to a RESTful services.
 */
public class RestServiceDispatcher extends HttpService {
	/**
	 * Holds the path exactly as given, with any trailing slash, because only the local parameter
	 * is trimmed below.
	 */
	private String		pathInfo;
	private String[]	parts;
	private String[]	queryParts;	// query parts (part to resolve starting from a query parameter)
	private RestServiceBinder matchingBinder;
	
	public RestServiceDispatcher(String pathInfo, List<RestServiceBinder> serviceBinders) {
		this.pathInfo = pathInfo;
		// "/dbs/xyz/" then splits into the same two segments as "/dbs/xyz".
		if(pathInfo.endsWith("/")) {
			pathInfo = pathInfo.substring(0,pathInfo.length()-1);
		}
		// `substring(1)` drops the leading slash, so "/dbs/xyz" gives ["dbs","xyz"]; an empty path
		// gives no segments.
		this.parts = StringUtil.isNotEmpty(pathInfo) ? StringUtil.splitString(pathInfo.substring(1),'/') : StringArray.EMPTY_ARRAY;

		for(int i=0; i<parts.length; i++) {
			try {
				// Decode all the parts
				parts[i] = URLDecoder.decode(parts[i], "UTF-8");
				
				// Check for a dynamic location ':' -> get the key from the query parameters				
				if(parts[i].startsWith(":")) {
					// Allocated only when a ':' segment exists, with the same length as `parts` so
					// that indexes line up.
					if(queryParts==null) {
						queryParts = new String[parts.length];
					}
					// For "/dbs/:id", `queryParts[1]` becomes "id" and `parts[1]` becomes null.
					queryParts[i] = parts[i].substring(1);
					parts[i] = null;
				}
			} catch (UnsupportedEncodingException e) {
				// Ignored, the part is kept as is
			}
		}
		
		int matchResult = 0;
		int count = serviceBinders.size();
		for(int i=0; i<count; i++) {
			RestServiceBinder binder = serviceBinders.get(i);
			int m = binder.match(parts);
			// A strict comparison keeps the earlier binder on a tie, and a result of 0 never
			// selects a binder.
			if(m>matchResult) {
				matchingBinder = binder;
				matchResult = m;
			}
		}
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public RestServiceBinder getServiceBinder() {
		return matchingBinder;
	}

	@Override
	public String getProfilerKey(HttpServiceContext context) {
		if(matchingBinder!=null) {
			// The key is built from `parts`, where ':' segments are null, not from their query
			// values.
			return matchingBinder.getProfilerKey(context,parts);
		}
		return null;
	}

	@Override
	public void checkAuthorized(HttpServiceContext context) {
		super.checkAuthorized(context);
	}

	@Override
	public void service(HttpServiceContext context) {
		if(matchingBinder!=null) {
			// Without ':' segments the stored array is passed to the binder unchanged.
			String[] resolvedParts = parts;
			if(queryParts!=null) {
				resolvedParts = new String[parts.length];
				for(int i=0; i<resolvedParts.length; i++) {
					if(queryParts[i]!=null) {
						resolvedParts[i] = context.getQueryParameterString(queryParts[i]);
					} else {
						resolvedParts[i] = parts[i];
					}
				}
			}
			HttpService svc = matchingBinder.createService(context, resolvedParts);
			if(svc!=null) {
				// The authorization check runs before the service itself.
				svc.checkAuthorized(context);
				svc.service(context);
				return;
			}
		}
		throw HttpServiceError.errorNotFound(null,"Unknown service {0}, parts={1}", context.getDebugUri(), StringUtil.toString(parts));
	}
}
