/*
 * Serves user preferences over HTTP by mapping each operation to the path
 * users/{userId}/preferences/{prefs}. getPreferences reads the current values as JSON and wraps
 * them in an HttpPreferences, whose sync and save hooks call back into readPreferences and
 * savePreferences on the enclosing service. The HTTP client is either passed to the constructor or
 * created lazily on first use through createHttpClient, which a subclass must override when no
 * client is supplied.
 */
package com.pelmerio.commons.preferences.http;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.preferences.PreferencesException;
import com.pelmerio.commons.preferences.impl.PreferencesImpl;
import com.pelmerio.commons.preferences.impl.PreferencesServiceImpl;

import java.util.Map;

/**
 * Preferences service based on HTTP.
 *
 */
public class PreferencesServiceHttp extends PreferencesServiceImpl {

	/**
	 * Preferences read and saved through the HTTP service. 
	 */
	protected class HttpPreferences extends PreferencesImpl {
		public HttpPreferences(String userId, String prefs, JsonObject values) {
			super(userId, prefs, values);
		}
		/**
		 * Re-reads the stored values from the server and then clears the pending changes, so local
		 * edits that were not saved are dropped.
		 */
		@Override
		protected void syncPrefs() throws PreferencesException {
			setValues( readPreferences(getUser(),getPrefs()) );
			setChanges(null);
		}
		@Override
		protected void savePrefs() throws PreferencesException {
			savePreferences(this);
		}
	}
	
	
	/**
	 * HTTP client used for retrieving the preferences. 
	 */
	private volatile HttpClient client;

	public PreferencesServiceHttp() {
	}
	public PreferencesServiceHttp(HttpClient client) {
		this.client = client;
	}
	
	public boolean isConnected() {
		return true;
	}

	
	/**
	 * Double-checked lazy creation: the volatile field publishes the client to other threads, and
	 * the lock keeps createHttpClient from being called by two threads at once.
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
	
	protected HttpClient createHttpClient() {
		throw new IllegalStateException("Cannot create an HttpClient for the service");
	}
	
	@Override
	public PreferencesImpl getPreferences(String userId, String prefs) throws PreferencesException {
		return new HttpPreferences(userId,prefs,readPreferences(userId,prefs));
	}
	
	/**
	 * A 404 from the server yields null, meaning no stored preferences; any other JSON or HTTP
	 * failure is wrapped in a PreferencesException.
	 */
	protected JsonObject readPreferences(String userId, String prefs) throws PreferencesException {
		try {
			return (JsonObject)getHttpClient().getAsJson(new String[] {"users",userId,"preferences",prefs});
		} catch(JsonException e) {
			if(e instanceof HttpException) {
				HttpException h = (HttpException)e;
				if(h.getCode()==404) {
					return null;
				}
			}
			throw new PreferencesException(e);
		}
	}
	
	@Override
	public void deletePreferences(String userId, String prefs) throws PreferencesException {
		try {
			getHttpClient().deleteAsEmpty(new String[] {"users",userId,"preferences",prefs});
		} catch(JsonException e) {
			throw new PreferencesException(e);
		}
	}
	
	/**
	 * Only the pending changes map is posted, as a JSON body; when it is null or empty no request
	 * is sent at all.
	 */
	protected void savePreferences(PreferencesImpl preferences) throws PreferencesException {
		Map<String,Object> changes = preferences.getChanges();
		if(changes!=null && !changes.isEmpty()) {
			try {
				HttpClient.HttpContent content = new HttpClient.HttpContentJson(changes);
				String prefs = preferences.getPrefs();
				getHttpClient().postAsEmpty(new String[] {"users",preferences.getUser(),"preferences",prefs}, null, content);
			} catch(JsonException e) {
				throw new PreferencesException(e);
			}
		}
	}
}
