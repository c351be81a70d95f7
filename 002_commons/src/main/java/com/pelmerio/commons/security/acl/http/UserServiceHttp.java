/*
 * Looks up users in a remote REST directory over an HttpClient and turns the JSON replies into
 * HttpUser objects. Single lookups GET users/{dn}, batch lookups GET users with an ids parameter,
 * and query and typeAhead GET query or typeahead with optional filter parameters. Each user's
 * groups, roles, per-provider data and other attributes come from one JSON object, and binary
 * content is read back through _findContent. The client is created lazily on first use and shared
 * by all calls. A 404 reply is treated as "not found", and any other JSON or HTTP error becomes a
 * UserException.
 */
package com.pelmerio.commons.security.acl.http;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.UserAuthenticator;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.impl.UserDataImpl;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.security.acl.impl.UserProviderImpl;
import com.pelmerio.commons.security.acl.impl.UserServiceImpl;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link UserService} implementation that relies on a remote REST directory accessed by an {@link HttpClient}.
 */
public class UserServiceHttp extends UserServiceImpl {

	/**
	 * A user whose content is read with its own dn and the bare property name, so the content
	 * request carries no provider parameter.
	 */
	protected class HttpUser extends UserImpl {

		public HttpUser() {
		}
		
		@Override
		public HttpBinaryData getContent(String property) throws UserException {
			return _findContent(getDn(), property);
		}
	}

	/**
	 * Data for one provider key from the "_providers" JSON object, holding the provider id and a
	 * link back to the owning user.
	 */
	protected class HttpUserData extends UserDataImpl {
		private String providerId;
		private HttpUser user;
		
		public HttpUserData(String providerId) {
			this.providerId = providerId;
		}
		
		public String getProviderId() {
			return providerId;
		}
		public void setProviderId(String providerId) {
			this.providerId = providerId;
		}
		
		
		public HttpUser getUser() {
			return user;
		}
		public void setUser(HttpUser user) {
			this.user = user;
		}
		
		@Override
		public UserDataImpl load(UserImpl user) throws UserException {
			// Only the first user passed in is kept. getContent reads user.getDn(), so the user
			// must be set here or through setUser before content is requested.
			if(this.user==null) {
				// We assume that the user is an HttpUser
				this.user = (HttpUser)user;
			}
			return this;
		}
		
		@Override
		public HttpBinaryData getContent(String property) throws UserException {
			// Example: provider id "p1" and property "photo" give "p1:photo", which _findContent
			// splits back into provider p1 and content type photo.
			return _findContent(user.getDn(), getProviderId()+PROVIDER_SEP+property);
		}
		
		@Override
		public String getContentUrl(String property) throws UserException {
			// Content has no direct URL here, so callers have to fetch it through getContent.
			return null;
		}
	}

	
	protected class HttpProvider extends UserProviderImpl {
		public HttpProvider(String id) {
			super(id);
		}
	}


	/**
	 * Joins a provider id and a property name in content names. _findContent splits the name at
	 * the first occurrence of this character.
	 */
	public static final char PROVIDER_SEP = ':';

	/**
	 * Volatile so that the double-checked locking in getHttpClient publishes a fully built client
	 * to other threads.
	 */
	private volatile HttpClient client;

	public UserServiceHttp() {
	}
	
	public UserServiceHttp(HttpClient client) {
		this.client = client;
	}

	/**
	 * Double-checked locking means createHttpClient runs at most once per instance, even when
	 * several threads ask at the same time.
	 */
	public HttpClient getHttpClient() {
		if(client==null) {
			synchronized(this) {
				if(client==null) {
					client = createHttpClient();
				}
			}
		}
		return client;
	}
	
	/**
	 * The client must come from the constructor or from an override of this method; otherwise the
	 * first request throws IllegalStateException.
	 */
	protected HttpClient createHttpClient() {
		throw new IllegalStateException("Cannot create an HttpClient for the service");
	}

	@Override
	protected UserImpl _findUser(String dn) throws UserException {
		// When not connected, the lookup acts as if the user were unknown and makes no request.
		if(!isConnected()) {
			return null;
		}
		try {
			// The response for users/{dn} must be a JSON object, because it is cast directly.
			JsonObject ju = (JsonObject)getHttpClient().getAsJson(new String[]{"users", dn});
			UserImpl u = createUser(ju);
			// The event handler is told only about users that were actually built.
			if(u!=null && getEventHandler()!=null) {
				getEventHandler().onLoadedFromSource(this, u);
			}
			return u;
		} catch (JsonException e) {
			// Only a 404 means the user does not exist and returns null; every other failure is
			// wrapped and rethrown.
			if(e instanceof HttpException) {
				HttpException h = (HttpException)e;
				if(h.getCode()==404) {
					return null;
				}
			}
			throw new UserException(e);
		}
	}

	@Override
	protected UserImpl[] _findUsers(String[] dn) throws UserException {
		if(!isConnected()) {
			// One null slot per requested dn, so the result keeps the length of the input.
			return new UserImpl[dn.length];
		}
		try {
			// The array comes back in the order of the server's JSON array.
			UserImpl[] users = _findUsersGet(dn);
			if(getEventHandler()!=null) {
				for(UserImpl user: users) {
					if(user!=null) {
						getEventHandler().onLoadedFromSource(this, user);
					}
				}
			}
			return users;
		} catch (JsonException e) {
			if(e instanceof HttpException) {
				HttpException h = (HttpException)e;
				if(h.getCode()==404) {
					// A 404 for the batch gives all-null slots instead of an error.
					return new UserImpl[dn.length];
				}
			}
			throw new UserException(e);
		}
	}

	/**
	 * The whole dn array is JSON-encoded into a single "ids" query parameter of GET users.
	 */
	protected UserImpl[] _findUsersGet(String[] dn) throws UserException, JsonException {
		// Prepare the parameter list
		Map<String,Object> params = null;
		params = new HashMap<String, Object>();
		params.put("ids", JsonJavaFactory.instance.toJson(dn));
		return createUsers((JsonArray)getHttpClient().getAsJson(new String[]{"users"}, params));
	}
	
	/**
	 * The same batch lookup, but sent as a POST with the dn list as a JSON array body.
	 */
	protected UserImpl[] _findUsersPost(String[] dn) throws UserException, JsonException {
		HttpClient.HttpContent content =  new HttpClient.HttpContentJson(JsonArray.of(dn));
		return createUsers((JsonArray)getHttpClient().postAsJson(new String[]{"users"}, null, content));
	}
	
	/**
	 * Example: {"cn":"A","_groups":["g1"],"_providers":{"p1":{"mail":"x"}}} gives attribute cn=A,
	 * group g1 and one HttpUserData "p1" with mail=x. The _groups and _roles values must be lists
	 * and _providers must be an object of objects, or the casts fail.
	 */
	protected UserImpl createUser(JsonObject ju) {
		if(ju!=null) {
			HttpUser u = new HttpUser();
			for(Map.Entry<String,Object> e: ju.entrySet()) {
				String key = e.getKey();
				if("_groups".equals(key)) {
					u._getGroups().addAll((List<String>)e.getValue());
				} else if("_roles".equals(key)) {
					u._getRoles().addAll((List<String>)e.getValue());
				} else if("_providers".equals(key)) {
					JsonObject p = (JsonObject)e.getValue();
					for(Map.Entry<String,Object> en: p.entrySet()) {
						HttpUserData data = new HttpUserData(en.getKey());
						data._getAttributes().putAll((Map<String,Object>) en.getValue());
						// User data is keyed by the provider id taken from the JSON key.
						u._putUserData(data.providerId, data);
					}
				} else {
					u._getAttributes().put(key, e.getValue());
				}
			}
			return u;
		}
		return null;
	}

	protected void onLoadedFromHttp(UserImpl user) {
	}

	/**
	 * Slot i is built from element i, so the result has exactly as many entries as the JSON array.
	 */
	protected UserImpl[] createUsers(JsonArray users) throws UserException, JsonException {
		UserImpl[] result = new UserImpl[users.size()];
		for(int i=0; i<users.size(); i++) {
			result[i] = createUser(users.getObject(i));
		}
		return result;
	}

	@Override
	public List<Map<String, Object>> query(String query, String[] attributes, int skip, int limit, Map<String, Object> options)
			throws UserException {
		// A null provider means no provider parameter is sent.
		return _query(null, query, attributes, skip, limit, options);
	}

	@Override
	public List<Map<String, Object>> typeAhead(String query, String[] attributes, int skip, int limit, Map<String, Object> options)
			throws UserException {
		return _typeAhead(null, query, attributes, skip, limit, options);
	}

	@Override
	public UserAuthenticator getAuthenticator() throws UserException {
		// This service provides no authenticator.
		return null;
	}
	
	@Override
	public UserProviderImpl getProvider(String provider) throws UserException {
		// A new provider object is created on every call; nothing is cached.
		return new HttpProvider(provider);
	}

	
	/**
	 * Provider and query are sent only when non-empty, skip and limit only when positive, options
	 * only when non-null, and attributes always as one comma-joined string. Example: attributes
	 * {"cn","mail"}, skip 0, limit 20 send attributes=cn,mail and limit=20 with no skip.
	 */
	private List<Map<String, Object>> _query(String provider, String query, String[] attributes, int skip, int limit, Map<String, Object> options) throws UserException {
		try {
			Map<String,Object> params = new HashMap<String, Object>();
			if(StringUtil.isNotEmpty(provider)) {
				params.put("provider", provider);
			}
			if(StringUtil.isNotEmpty(query)) {
				params.put("query", query);
			}
			params.put("attributes", StringArray.join(attributes, ','));
			if(skip>0) {
				params.put("skip", skip);
			}
			if(limit>0) {
				params.put("limit", limit);
			}
			if(options!=null) {
				params.put("options", JsonJavaFactory.instance.toJson(options));
			}
			return (JsonArray)getHttpClient().getAsJson(new String[]{"query"}, params);
		} catch (JsonException e) {
			throw new UserException(e);
		}
	}
	
	/**
	 * Builds the same parameters as _query but sends them to the typeahead path.
	 */
	private List<Map<String, Object>> _typeAhead(String provider, String query, String[] attributes, int skip, int limit, Map<String, Object> options) throws UserException {
		try {
			Map<String,Object> params = new HashMap<String, Object>();
			if(StringUtil.isNotEmpty(provider)) {
				params.put("provider", provider);
			}
			if(StringUtil.isNotEmpty(query)) {
				params.put("query", query);
			}
			params.put("attributes", StringArray.join(attributes, ','));
			if(skip>0) {
				params.put("skip", skip);
			}
			if(limit>0) {
				params.put("limit", limit);
			}
			if(options!=null) {
				params.put("options", JsonJavaFactory.instance.toJson(options));
			}
			return (JsonArray)getHttpClient().getAsJson(new String[]{"typeahead"}, params);
		} catch (JsonException e) {
			throw new UserException(e);
		}
	}

	/**
	 * Example: "p1:photo" requests users/{dn}/content/photo with provider=p1, while "photo" sends
	 * no parameters. Only the first ':' splits, so "p1:a:b" gives provider p1 and type "a:b".
	 */
	protected HttpBinaryData _findContent(String userDn, String content) throws UserException {
		if(!isConnected()) {
			return null;
		}
		try {

			// See if this is a provider specific content
			Map<String,Object> params = null;
			String type = content;
			int pos = content.indexOf(PROVIDER_SEP);
			if(pos>=0) {
				// Pass to the provider as a query param
				params = new HashMap<String, Object>();
				params.put("provider", type.substring(0,pos));
				type = type.substring(pos+1);
			}
            
			return getHttpClient().getAsBinaryData(new String[]{"users",userDn,"content",type},params);
		} catch (JsonException e) {
			if(e instanceof HttpException) {
				HttpException h = (HttpException)e;
				if(h.getCode()==404) {
					return null;
				}
			}
			// The dn is put in the message so the failing user can be identified.
			throw new UserException(e,"Error while reading binary content for user {0}",userDn);
		}
	}
	
	/**
	 * Always true here. A subclass can override it so that lookups and content reads return empty
	 * results without making any request.
	 */
	public boolean isConnected() {
		return true;
	}
}
