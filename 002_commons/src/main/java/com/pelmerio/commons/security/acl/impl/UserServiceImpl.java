/*
 * Resolves users by DN or login id, keeps them in bounded in-memory MRU caches, and leaves the
 * actual directory lookup to subclass hooks (_findUser/_findUsers, _findUserByLoginId,
 * _createUnknownUser). A lookup normalizes the id with fixDn, checks the cache, loads the user
 * through a hook, then attaches this service and runs provider and role contributions before
 * caching the result. A miss is cached as the shared INVALID_USER marker, so repeated lookups of
 * an unknown id skip the source. Providers come both from the configured list and from platform
 * extensions.
 */
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.cache.CacheException;
import com.pelmerio.commons.cache.ICache;
import com.pelmerio.commons.cache.MRUCache;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserProvider;
import com.pelmerio.commons.security.acl.UserRoleProvider;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.NotImplementedException;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * User service base class.
 */
public abstract class UserServiceImpl implements UserService {
	
	public static final int DEFAULT_MEMORY_CACHE_COUNT = 512;
	public static final int DEFAULT_LOGINIDS_CACHE_COUNT = 2048;
	
	public static abstract class EventHandler {
		public void onLoadedFromSource(UserServiceImpl svc, UserImpl user) {}
		public void onLoadedFromMemoryCache(UserServiceImpl svc, UserImpl user) {}
		public void onLoadedFromPersistentCache(UserServiceImpl svc, UserImpl user) {}
	}
	
	// Marker cached for users that are not found
	protected static UserImpl INVALID_USER = new UserImpl("invalid"); 
	
	/**
	 * Keyed by the lowercased fixed DN; null when caching is disabled, and every access checks for
	 * that.
	 */
	private ICache<UserImpl> users;
	/**
	 * Maps a login id to the DN it resolved to. Only successful lookups are stored here.
	 */
	private ICache<String> loginIds;
	private List<UserProviderImpl> providers;
	private UserRoleProvider roleProvider;
	private EventHandler eventHandler;
	private Pattern dnPattern;

	private long userExpiration;
	private long photoExpiration;
	private long anonphotoExpiration;
	private long playloadExpiration;
	
	// Should the content be left as-is, or proxied by Pelmerio?
	private boolean redirectContent;
	

	/**
	 * The cache-size hooks are called from this constructor. A subclass override therefore runs
	 * before the subclass's own field initializers and should not depend on them.
	 */
	public UserServiceImpl() {
		int uc = getUsersCacheCount();
		if(uc>0) {
			this.users = new MRUCache<UserImpl>(uc);
		}

		int lc = getLoginIdsCacheCount();
		if(lc>0) {
			this.loginIds = new MRUCache<String>(lc);
		}

		// Only the anonymous-photo period has a default ("1d"). The other three are parsed from
		// whatever the platform property returns.
		this.userExpiration = DateTimePeriod.parsePeriod(Platform.getProperty("dwo.userservice.userexpiration"));
		this.photoExpiration = DateTimePeriod.parsePeriod(Platform.getProperty("dwo.userservice.photoexpiration"));
		this.anonphotoExpiration = DateTimePeriod.parsePeriod(Platform.getProperty("dwo.userservice.anonphotoexpiration", "1d"));
		this.playloadExpiration = DateTimePeriod.parsePeriod(Platform.getProperty("dwo.userservice.payloadexpiration"));
	}

	/**
	 * Get the maximum number of users to cache.
	 * Return 0 or less for no caching at all.
	 */
	protected int getUsersCacheCount() {
		return DEFAULT_MEMORY_CACHE_COUNT;
	}

	/**
	 * Get the maximum number of user DN to cache, to maintain authenticated mappings.
	 * Return 0 or less for no caching at all.
	 */
	protected int getLoginIdsCacheCount() {
		return DEFAULT_LOGINIDS_CACHE_COUNT;
	}
	

	public EventHandler getEventHandler() {
        return eventHandler;
    }
    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }
    
	public List<UserProviderImpl> getProviders() {
		return providers;
	}
    
	/**
	 * Each provider is initialized with this service, in list order, as soon as the list is set.
	 */
	public void setProviders(List<UserProviderImpl> providers) {
		this.providers = providers;
		if(providers!=null) {
			for(int i=0; i<providers.size(); i++) {
				providers.get(i).init(this);
			}
		}
	}
    
    /**
     * Extensions are looked up again on every call. The result is null when there are no providers
     * at all, an unmodifiable view when there are only extensions, and otherwise a new list with
     * the configured providers first.
     */
    public List<UserProvider> findAllProviders() {
        List<UserProviderImpl> providers = this.providers;
        List<UserProvider> extProviders = Platform.findExtensions(UserProvider.class);
        if(providers==null && extProviders.isEmpty()) {
            return null;
        }
        if(providers==null) {
            return Collections.unmodifiableList(extProviders);
        }
        List<UserProvider> result = new ArrayList<UserProvider>(providers.size()+extProviders.size());
        result.addAll(providers);
        result.addAll(extProviders);
        return result;
    }

	public long getUserExpirationMs() {
		return userExpiration;
	}
	public String getUserExpiration() {
		return DateTimePeriod.formatPeriod(userExpiration);
	}
	public void setUserExpiration(String userExpiration) {
		this.userExpiration = DateTimePeriod.parsePeriod(userExpiration);
	}
	public long getPhotoExpirationMs() {
		return photoExpiration;
	}
	public String getPhotoExpiration() {
		return DateTimePeriod.formatPeriod(photoExpiration);
	}
	public void setPhotoExpiration(String photoExpiration) {
		this.photoExpiration = DateTimePeriod.parsePeriod(photoExpiration);
	}
	public long getAnonphotoExpirationMs() {
		return anonphotoExpiration;
	}
	public String getAnonphotoExpiration() {
		return DateTimePeriod.formatPeriod(anonphotoExpiration);
	}
	public void setAnonphotoExpiration(String anonphotoExpiration) {
		this.anonphotoExpiration = DateTimePeriod.parsePeriod(anonphotoExpiration);
	}
	public long getPlayloadExpirationMs() {
        return playloadExpiration;
    }
	public String getPlayloadExpiration() {
	    return DateTimePeriod.formatPeriod(playloadExpiration);
	}
	
	public void setPlayloadExpiration(String playloadExpiration) {
        this.playloadExpiration = DateTimePeriod.parsePeriod(playloadExpiration);
    }
	
	public boolean isRedirectContent() {
	    return redirectContent;
	}
	public void setRedirectContent(boolean redirectContent) {
		this.redirectContent = redirectContent;
	}
	
	public UserRoleProvider getRoleProvider() {
	    return roleProvider;
	}
	public void setRoleProvider(UserRoleProvider roleProvider) {
	    this.roleProvider = roleProvider;
	}
	
	/**
	 * An explicitly set role provider wins; otherwise the platform service registry is consulted.
	 */
	public UserRoleProvider findRoleProvider() {
	    if(roleProvider!=null) {
	        return roleProvider;
	    }
	    return Platform.getServiceUnchecked(UserRoleProvider.class);
	}
	

	public String getDnPattern() {
	    return (dnPattern!=null) ? dnPattern.pattern() : null;
	}
	public void setDnPattern(String dnPattern) {
	    // An empty or null pattern clears it, after which looksLikeDn accepts any non-empty
	    // string.
	    this.dnPattern = StringUtil.isNotEmpty(dnPattern) ? Pattern.compile(dnPattern) : null;
	}
	public Pattern getDnPatternregExp() {
	    return dnPattern;
	}

	/**
	 * With a provider name, the decision belongs to that provider. With no name, the service-wide
	 * flag applies.
	 */
	public boolean shouldRedirectContent(String provider, String type) {
		if(StringUtil.isNotEmpty(provider)) {
			UserProviderImpl p = findProvider(provider);
			if(p!=null) {
				return p.shouldRedirectContent(type);
			} else {
				// Unknown provider: do not redirect
				return false;
			}
		} else {
			return isRedirectContent();
		}
	}
	
	@Override
	public UserProviderImpl getProvider(String name) throws UserException {
		UserProviderImpl p = findProvider(name);
		if(p == null) {
			throw new UserException(null,"Unknown user provider {0}",name);
		}
		return p;
	}
    /**
     * Configured providers come before extensions, so they win when ids collide. A match that is
     * not a UserProviderImpl is skipped and the search continues.
     */
    public UserProviderImpl findProvider(String name) {
        List<UserProvider> providers = findAllProviders();
        if(providers!=null) {
            for(UserProvider p : providers) {
                if(StringUtil.equals(p.getId(), name) && p instanceof UserProviderImpl) {
                    return (UserProviderImpl)p;
                }
            }
        }
        return null;
    }

	/**
	 * Identity by default. findUser and findUsers pass every id through here before touching the
	 * cache, so an override also defines the cache key.
	 */
	public String fixDn(String provider, String dn) throws UserException {
		return dn;
	}

	public boolean looksLikeDn(String dn) throws UserException {
		if(StringUtil.isNotEmpty(dn)) {
		    if(dnPattern!=null) {
		        // matches() requires the whole DN to fit the pattern, not just a substring.
		        return dnPattern.matcher(dn).matches();
		    }
		    return true;
		}
        return false;
	}
	
	/**
	 * Replaces the cache outright, dropping every cached user. A count of zero or less disables
	 * caching.
	 */
	public void setMemoryCacheCount(int count) {
	    if(count>0) {
	        this.users = new MRUCache<UserImpl>(count);
	    } else {
	        this.users = null;
	    }
	}
	
	public void clearCache() throws UserException {
	    clearCache(true);
	}
	
    /**
     * Cache failures are logged rather than thrown, so clearing always attempts both caches.
     */
    public synchronized void clearCache(boolean persisted) throws UserException {
        if(users!=null) {
            try {
                users.clear();
            } catch (CacheException ex) {
                Platform.log(ex);
            }
        }
        if(loginIds!=null) {
            try {
                loginIds.clear();
            } catch (CacheException ex) {
                Platform.log(ex);
            }
        }
    }
	
	public UserImpl findUserFromMemoryCache(String id) throws UserException {
	    return getFromCache(id);
	}

	@Override
	public UserImpl findUserByLoginId(String id) throws UserException {
		if(loginIds!=null) {
			try {
				// A cached mapping short-circuits the hook. If findUser then yields null for that
				// DN, null is returned without asking _findUserByLoginId again.
				String dn = loginIds.get(id);
				if(StringUtil.isNotEmpty(dn)) {
					return findUser(dn);
				}
			} catch (CacheException ex) {
				Platform.log(ex);
			}
		}
		// Null results are not put in the login map, so an unknown login id is resolved through
		// the hook every time.
		UserImpl u = _findUserByLoginId(id);
		if(loginIds!=null && u!=null) {
			try {
				loginIds.put(id, u.getDn());
			} catch (CacheException ex) {
				Platform.log(ex);
			}
		}
		return u;
	}
	
	public void addLogingIdMapping(String loginId, String dn) {
		if(loginIds!=null) {
			try {
				loginIds.put(loginId, dn);
			} catch (CacheException ex) {
				Platform.log(ex);
			}
		}
	}
	public String getLogingIdMapping(String loginId) {
		if(loginIds!=null) {
			try {
				return loginIds.get(loginId);
			} catch (CacheException ex) {
				Platform.log(ex);
				return null;
			}
		}
		return null;
	}

	/**
	 * This method is called when a user is authenticated.
	 * Override it to implement the non-cached user mapping to a DN. 
	 */
	protected UserImpl _findUserByLoginId(String id) throws UserException {
		// By default, we search by DN
		return findUser(id);
	}
	
	@Override
	public UserImpl findUser(String id) throws UserException {
		
		UserImpl u = null;
		
		// Fix the DN and look in the cache
		String fdn = fixDn(null,id);
		// A hit on the marker means an earlier lookup found nothing, so null is returned without
		// querying the source.
		u = getFromCache(fdn);
		if(u!=null) {
			if(u==INVALID_USER) {
				return null;
			}
			if(getEventHandler()!=null) {
				getEventHandler().onLoadedFromMemoryCache(this, u);
			}
			return u;
		}
		
		// Ids that fail the DN test never reach the source; they only get a chance through
		// _createUnknownUser.
		if(looksLikeDn(fdn)) {
			// Look for the user using the actual dn implementation
			u = _findUser(fdn);
		}
		if(u==null) {
			// Else, we just consider that it doesn't exist
	        u = _createUnknownUser(fdn);
		}
		if(u!=null) {
		    // Set the user service before we make it public
		    u._setUserService(this);
			contributeProviders(u);
		}
		// A null user is stored as the marker by putInCache, which makes the miss sticky until the
		// cache is cleared or the entry is evicted.
		putInCache(fdn, u);
		return u;
	}
	
	/**
	 * Invoked when we need to create an unknown user.
	 */
	protected UserImpl _createUnknownUser(String dn) throws UserException {
        return null;
	}
	

	@Override
	public User[] findUsers(String[] dn) throws UserException {
		if(dn!=null) {
			UserImpl[] users = new UserImpl[dn.length];
			List<String> missings = null;
			// First, look in the cache
			for(int i=0; i<dn.length; i++) {
				// First pass: cache hits fill their slots, with markers kept for now so the slot
				// counts as resolved. Non-DN ids are settled immediately. DN-like misses stay null
				// and are queued in order.
				String fdn = fixDn(null,dn[i]);
				UserImpl u = getFromCache(fdn);
				if(u!=null) {
					if(u!=INVALID_USER && getEventHandler()!=null) {
						getEventHandler().onLoadedFromMemoryCache(this, u);
					}
					users[i] = u;
				} else {
					if(looksLikeDn(fdn)) {
						// Ask the internal service
						if(missings==null) {
							missings = new ArrayList<String>();
						}
						missings.add(fdn);
					} else {
				        // The raw id is passed here, unlike findUser, which passes the fixed DN.
				        users[i] = _createUnknownUser(dn[i]);
				        if(users[i]==null) {
				            users[i] = INVALID_USER;
				        }
					}
				}
			}
			// Look for the missings
			UserImpl[] read = missings!=null ? _findUsers(missings.toArray(new String[missings.size()])) : null;
			// Store in cache and add to list 
			int cpt = 0;
			for(int i=0; i<users.length; i++) {
				if(users[i]==null) {
					// cpt walks read and missings together. For example, with ids [a,b,c] where
					// only b is cached, missings is [a,c]; slot 0 takes read[0] and slot 2 takes
					// read[1].
					UserImpl u = users[i] = read[cpt];
					if(u==null) {
						u = users[i] = _createUnknownUser(missings.get(cpt));
					}
					if(u!=null) {
        		        // Set the user service before we make it public
		                u._setUserService(this);
						contributeProviders(u);
					}
					putInCache(missings.get(cpt), u);
					cpt++;
				} else {
					// Markers are turned back into null so callers never see INVALID_USER.
					if(users[i]==INVALID_USER) {
						users[i] = null;
					}
				}
			}
			return users;
		}
		return null;
	}
	
	/**
	 * Add the providers to a user
	 * @param u
	 * @throws UserException
	 */
	protected void contributeProviders(UserImpl u) throws UserException {
	    // Apply the contributions
	    List<UserProvider> providers = findAllProviders();
	    // Each provider whose shouldHandle accepts the user contributes, in findAllProviders
	    // order. The role provider always contributes last.
	    if(providers!=null) {
	        for(UserProvider p : providers) {
	            if(p.shouldHandle(u)) {
	                p.contribute(u);
	            }
	        }
	    }
	    
	    // If we have a role provider, use it too
        UserRoleProvider rp = findRoleProvider();
        if(rp!=null) {
            rp.contribute(u);
        }
	}
	
	
	
	
	protected UserImpl getFromCache(String id) throws UserException {
		if(this.users!=null) {
			try {
				// Lowercasing makes lookups case-insensitive. A null id throws
				// NullPointerException here when caching is on.
				return users.get(id.toLowerCase());
			} catch (CacheException ex) {
				Platform.log(ex);
				return null;
			}
		}
		return null;
	}
	
	protected void putInCache(String id, UserImpl u) throws UserException {
		if(this.users!=null) {
			if(u==null) {
				// Storing the marker instead of null lets a later get tell "known missing" apart
				// from "not cached".
				u = INVALID_USER;
			}
			try {
				this.users.put(id.toLowerCase(), u);
			} catch (CacheException ex) {
				Platform.log(ex);
			}
		}
	}

	/**
	 * _findUser and _findUsers default to calling each other, so a subclass must override at least
	 * one of them.
	 */
	protected UserImpl _findUser(String dn) throws UserException {
		return _findUsers(new String[]{dn})[0];
	}
	
	protected UserImpl[] _findUsers(String[] dn) throws UserException {
		UserImpl[] users = new UserImpl[dn.length];
		for(int i=0; i<dn.length; i++) {
			users[i] = _findUser(dn[i]);
		}
		return users;
	}
	
	
	
	@Override
	public List<Map<String, Object>> query(String query, String[] attributes, int skip, int limit, Map<String, Object> options) throws UserException {
		// Subclasses that support search override this; the base always throws.
		throw new NotImplementedException("Query is not implemented in this driver {0}",getClass());
	}

	@Override
	public List<Map<String, Object>> typeAhead(String text, String[] attributes, int skip, int limit, Map<String, Object> options) throws UserException {
		throw new NotImplementedException("TypeAhead is not implemented in this driver {0}",getClass());
	}
	
	public String providerUserId(UserImpl user, UserProviderImpl provider) throws UserException {
		// By default no provider-specific id is derived.
		return null;
	}
	
	/**
	 * This reference implementation is considering that a DN like "foo=bar,cn=jane.doe,o=EXAMPLE"
	 * is "Jane Doe". It is returning CN for display purpose.
	 *
	 * Extract the name from the DN with a very simple logic.
	 * 
	 * @param dn the absolute DN to map
	 */
	protected String calculateCNfromDN(String dn) {
		StringBuilder b = new StringBuilder();
		
		// The search for "cn=" is case-sensitive. When it is found, dn is narrowed to the value up
		// to the next comma, e.g. "foo=bar,cn=jane.doe,o=EXAMPLE" becomes "jane.doe".
		int cnPos = dn.indexOf("cn=");
		if(cnPos>=0) {
		    int comma = dn.indexOf(',',cnPos);
		    int end = comma>=0 ? comma : dn.length();
		    dn = dn.substring(cnPos+3, end);
		}

		boolean inWord = false;
		mainloop:
		for(int i=0; i<dn.length(); i++) {
			char c = dn.charAt(i);
			switch(c) {
				// Cut this extension for now
				case '@':
					// Everything from '@' on is dropped, so "john.smith@host" yields "John Smith".
					break mainloop;
				default:
					if(Character.isLetterOrDigit(c)) {
						// The first letter or digit after a separator is uppercased and the rest
						// are lowercased. Each non-alphanumeric character becomes one space, so
						// "jane.doe" gives "Jane Doe" and "a..b" gives "A  B".
						b.append(inWord ? Character.toLowerCase(c) : Character.toUpperCase(c));
						inWord = true;
					} else {
						b.append(' ');
						inWord = false;
					}
			}
		}
		if(b.length()>0) {
			return b.toString();
		}
		// Reached only when nothing was appended, for example when the text begins with '@'. It
		// returns the cn fragment if one was extracted, otherwise the input.
		return dn;
	}
	
}
