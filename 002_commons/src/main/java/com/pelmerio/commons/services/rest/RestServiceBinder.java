package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.util.StringUtil;

/**
 * Binds a service signature to an HttpService.
 */
public abstract class RestServiceBinder {
	private String[] signature;

	/**
	 * Represents the signature of the service. For instance, if the pathInfo is "/dbs/xyz",
	 * the signature should be
	 * <pre><code>
	 * new RestServiceBinder("dbs","xyz") {
	 *   public HttpService createService(HttpServiceContext context, String[] parts) {
	 *     // create an HttpService..
	 *   }
	 * }
	 * </code></pre>
	 * All the elements need to match so "/anything/xyz" cannot be a match.
	 * <p>
	 * If a signature segment is <code>null</code>, then it matches any value
	 * (ie, the URL segment will be passed to the createService() call).
	 * <pre><code>
	 * new RestServiceBinder(null,"xyz") {
	 *   public HttpService createService(HttpServiceContext context, String[] parts) {
	 *     // create an HttpService for anything/xyz
	 *   }
	 * }
	 * </code></pre>
	 * </p>
	 */
	public RestServiceBinder(String ... signature) {
		// The varargs array is stored as given, so a caller passing its own array shares it with
		// this binder.
		this.signature = signature;
	}
	
	/**
	 * Get the signature of the service binder, as a list of segments.
	 * <p>
	 * For instance, if the value is <code>/dbs/xyz</code>, the signature is 2 segments:
	 * <ul>
	 * <li>dbs</li>
	 * <li>xyz</li>
	 * </ul>
	 * </p>
	 * @return the signature of the service binder
	 */
	public String[] getSignature() {
		return signature;
	}
	
	/**
	 * Calculate the profiler key for that service.
	 * @param context Service context
	 * @param parts The parsed parts of the URL as passed to the <code>createService()</code> call
	 */
	public String getProfilerKey(HttpServiceContext context, String[] parts) {
		StringBuilder b = new StringBuilder();
		b.append(context.getMethod());
		b.append(" ");
		b.append('/');
		// parts must be at least as long as the signature; after a match they are equal. Signature
		// ("dbs",null) with GET gives "GET /dbs/XXXX/", with a trailing slash.
		for(int i=0; i<signature.length; i++) {
			b.append(getProfilerKeyPart(context,signature[i],parts[i],i));
			b.append('/');
		}
		return b.toString();
	}
	
	/**
	 * Calculate the profiler key for that signature segment.
	 * <p>
	 * By default, this method returns the signature segment, or a generic segment for dynamic
	 * ones. Override this method to calculate a proper profiler key. For instance if the signature
	 * is:
	 * <pre><code>new RestServiceBinder("dbs",null)</code></pre>
	 * with the call URL to the service is:
	 * <pre><code>restapi/dbs/xyz</code></pre>
	 * Then instead of calculating the profiler key as "/dbs/XXXX", it will be nice to have
	 * some meaningful name:
	 * <pre><code>@Override
	 * public String getProfilerKeyPart(HttpServiceContext context, String sig, String value, int idx) {
	 *   switch(idx) {
	 *     case 0: return sig;
	 *     case 1: return "Custom"+value;
	 *   }
	 * }</code></pre>
	 * </p>
	 * <p>
	 * The <code>null</code> value should never be returned.
	 * </p> 
	 * @param context Service context
	 * @param sig The signature part
	 * @param value The URL part value, if the signature part is <code>null</code>, then the value is the (decoded) dynamic part
	 * @param idx The signature index
	 */
	public String getProfilerKeyPart(HttpServiceContext context, String sig, String value, int idx) {
		// A null segment is a wildcard, so one generic key groups all of its values.
		if(sig==null) {
			return "XXXX";
		}
		return sig;
	}
	
	/**
	 * Matches the service signature to a split (and decoded) URL path.
	 * <p>
	 * If the signature has a different length, it's a non-match.
	 * </p>
	 * @param parts Split and decoded URL path to match
	 * @return the number of successful segments matches
	 */
	public int match(String[] parts) {
		if(signature.length==parts.length) {
			// An empty signature matches only an empty path. It scores 1 so that it beats the 0 of
			// a non-match.
			if(signature.length==0) return 1;
			int match = 0;
			for(int i=0; i<signature.length; i++) {
				String p = signature[i];
				// A wildcard scores the same as a literal, so every match scores the signature
				// length. Between binders of equal length the dispatcher keeps the first one,
				// whether literal or wildcard.
				if(p!=null && !StringUtil.equals(p, parts[i])) {
					return 0; // non-match
				}
				match++;
			}
			return match;
		}
		return 0;
	}

	/**
	 * Create the service associated to this RestService binder. 
	 * 
	 * @param context Service context
	 * @param parts Split and URL decoded URL path
	 * @return an HttpService
	 */
	public abstract HttpService createService(HttpServiceContext context, String[] parts);
}
