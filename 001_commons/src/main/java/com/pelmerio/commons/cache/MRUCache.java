package com.pelmerio.commons.cache;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.Factory;
import com.pelmerio.commons.util.InstanciationExceptionEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class can be used to store objects in a hashtable. The in-memory cache matches the key
 * using a <code>hashCode</code> and <code>equals</code>.
 * <p>
 * 4 values specify the constraints applicable to the cache:
 * <ul>
 * <li><b>the number of MRU entries</b>: this specifies the maximum amount of objects in the cache.
 * When this threshold is reached, it will evict the oldest values.</li>
 * <li><b>a maximum size</b>: this specifies the size limit of the cache. When this size is reached,
 * it will evict the oldest values.</li>
 * <li><b>a case sensitivity flag</b>: this specifies if the key comparison is case sensitive.</li>
 * <li><b>an expiration</b>: this specifies if the values expire after a specific period of time
 * after their creation.</li>
 * </ul>
 * <p>
 * When a new value is being inserted, it evicts the oldest entries to meet the size constraints of the
 * cache. The <code>get</code> operation moves up the accessed value, so that it will be evicted
 * later.
 * <p>
 * Entries can be reset using a time expiration argument or a manual eviction.
 * <p>
 * Subclasses can override the {@link #valueSize(Object)} and
 * {@link #entryRemoved(String, Object)} methods according to the cache type.
 */
public class MRUCache<T> implements ICache<T> {

    public static final boolean TRACE = false;

    private int maxEntryCount;
    private int entryCount;
    private long maxSize;
    private long currentSize;
    private boolean caseInsensitive;
    private long expires; // expiration period in ms after insertion

    /**
     * listStart is the most recently used entry and listEnd the least; eviction always takes
     * listEnd.
     */
    private MapEntry listStart;
    private MapEntry listEnd;
    /**
     * Hash slots, each a chain linked through nextHash. The array length is fixed at construction
     * and never grows.
     */
    private MapEntry[] entries;

    /**
     * Compute the number of slots based on the entry count.
     * 
     * @param maxSize The number of elements
     * @return The number of slots to use by Java maps
     */
    private static int slotCount(int maxSize) {
        // The slot count is fixed, so average chain length is the entry count divided by it, e.g.
        // 1000 entries over 211 slots is about 5 entries per chain.
        if(maxSize>512) {
            return 211;
        }
        if(maxSize>128) {
            return 113;
        }
        if(maxSize>100) {
            return 57;
        }
        if(maxSize>50) {
            return 29;
        }
        return 13;
    }
    
    /**
     * Keys with a background load in progress, used by the timed get to avoid starting a second
     * load. Guarded by the instance lock.
     */
    private Set<String> asyncLoading = new HashSet<>();
    /**
     * Created lazily. A key present here means one task is already loading it; later requests only
     * append their callback.
     */
    private Map<String,List<Callback<T>>> callbacks;
        
    /**
     * Basic class holding the data.
     */
    private static class MapEntry {
        /**
         * Like in Java maps, entries are chained per hash slot. This allows to
         * accelerate the search using the hashcode.
         */
        protected MapEntry nextHash;

        /**
         * The list attempts to match the entry order last-accessed, from most to least recently
         * used. It allows to order the element access order.
         */
        protected MapEntry prevList;
        protected MapEntry nextList;

        /**
         * Data.
         */
        protected int hashCode;
        protected String key;
        protected Object value;

        /**
         * Computed size of the value instance. This value is used to compute the cache size.
         */
        protected long size;
        
        /**
         * Entry creation time
         */
        protected long creation;

        public MapEntry(String key, int hashCode, Object value, long size) {
            this.key = key;
            this.value = value;
            this.hashCode = hashCode;
            this.size = size;
        }
    }

    public MRUCache(int maxEntryCount) {
        // Long.MAX_VALUE leaves the entry count as the only limit.
        this(maxEntryCount, Long.MAX_VALUE);
    }

    /**
     * Creates a cache with constraints on the number of entry and size
     * 
     * @param maxEntryCount The maximum number of entries
     * @param maxSize The aggregated maximum size of all entries
     */
    public MRUCache(int maxEntryCount, long maxSize) {
        this.maxEntryCount = maxEntryCount;
        this.maxSize = maxSize;
        this.entries = new MapEntry[slotCount(maxEntryCount)];
    }

    /**
     * Return the maximum number of elements supported by the cache.
     */
    public int getMaxEntryCount() {
        return maxEntryCount;
    }

    /**
     * Return the maximum size of elements supported by the cache.
     */
    public long getMaxSize() {
        return maxSize;
    }

    public int hashCode(String key) {
        // Each char is lowercased before hashing so keys differing only in case fall into the same
        // slot, where equalsString matches them with equalsIgnoreCase.
        if (caseInsensitive) {
            if (key == null) {
                return Integer.MIN_VALUE;
            }
            int len = key.length();
            int hash = 0;

            for (int i = 0; i < len; i++) {
                int ch = (int) key.charAt(i);
                int lowerCaseCh = Character.toLowerCase(ch);

                hash = 31 * hash + lowerCaseCh;
            }
            return hash;
        }
        // In case-sensitive mode a null key throws NullPointerException here.
        return key.hashCode();
    }

    public boolean equalsString(String s1, String s2) {
        if (caseInsensitive) {
            return s1.equalsIgnoreCase(s2);
        }
        return s1.equals(s2);
    }

    /**
     * Reset the cache.
     */
    public synchronized void clear() throws CacheException {
        destroyContent();
        entryAllRemoved();
        // A new array of the same length drops all chains at once; entries are not unlinked one by
        // one.
        this.entries = new MapEntry[entries.length];
        this.entryCount = 0;
        this.currentSize = 0;
        this.listStart = null;
        this.listEnd = null;
    }

    /**
     * Notifies entryRemoved for every entry but leaves the table and list intact; clear resets
     * them afterward. Not synchronized itself.
     */
    public void destroyContent() throws CacheException {
        if (this.entryCount > 0) {
            for (int i = 0; i < entries.length; i++) {
                for (MapEntry e = entries[i]; e != null; e = e.nextHash) {
                    entryRemoved(e.key, (T) e.value);
                }
            }
        }
    }

    public synchronized void purge() throws CacheException {
        for (int i = 0; i < entries.length; i++) {
            for (MapEntry e = entries[i]; e != null; e = e.nextHash) {
                if (isEntryExpired(e)) {
                    // removeEntry does not clear the removed entry's nextHash, so the loop can
                    // still step past it.
                    removeEntry(i, e);
                }
            }
        }
    }

    public int entryCount() {
        return entryCount;
    }

    public long currentSize() {
        return currentSize;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    /**
     * Set this before inserting: stored hash codes and slots keep the rule in force at insertion.
     */
    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * Return the expiration period (in milliseconds).
     */
    public long getExpiresMs() {
        return this.expires;
    }

    /**
     * Set the expiration period (in milliseconds).
     */
    public void setExpiresMs(long expires) {
        this.expires = expires;
    }

    /**
     * Return the expires property, as a string.
     * 
     * @return The expiration period.
     * @see {@link DateTimePeriod#formatPeriod(long)}
     */
    public String getExpires() {
        return DateTimePeriod.formatPeriod(this.expires);
    }

    /**
     * Set the expiration period.
     * 
     * @param expires The period, in the supported string formats.
     * @see {@link DateTimePeriod#parsePeriod(String)}
     */
    public void setExpires(String expires) {
        this.expires = DateTimePeriod.parsePeriod(expires);
    }

    /**
     * Check if a cache entry exists.
     * 
     * @param key The key of the entry to check.
     * @return <code>true</code> if there is an entry in the cache with that key.
     */
    @Override
    public synchronized boolean contains(String key) throws CacheException {
        return getEntry(key) != null;
    }

    /**
     * Retrieve a value from the cache.
     * <p>
     * This method will return the value associated to the given key and mark it as recently used.
     * May return <code>null</code> if the key does not exist.
     * </p>
     * 
     * @param key The identifier of the entry to retrieve.
     * @return The object associated to the given key.
     */
    @Override
    public synchronized T get(String key) throws CacheException {
        MapEntry e = getEntry(key);
        if (e != null) {
            // Moving to the head makes this entry the last to be evicted.
            moveToStart(e);
            return (T) e.value;
        }
        return null;
    }

    @Override
    public synchronized T get(String key, Factory<T> factory) throws CacheException {
        T value = get(key);
        if(value==null) {
            try {
                // Without a factory, loadValue is used; its default throws, which surfaces as
                // CacheException.
                value = factory!=null ? factory.newInstance() : loadValue(key);
                put(key, value);
            }catch(InstantiationException ex) {
                throw new CacheException(ex);
            }
        }
        return value;
    }

    @Override
    public void get(final TaskExecutor<T> executor, final String key, final Callback<T> cb, final Factory<T> factory) {
        executor.exec(new Task<T>() {
            @Override
            public T execute(TaskExecutorContext context) {
                // Already in the cache?
                if(getFromMap(key, cb)) {
                    return null;
                }
                // Check with the callback list
                boolean execRequest = false;
                synchronized(MRUCache.this) {
                    // Check again...
                    if(getFromMap(key, cb)) {
                        return null;
                    }
                    
                    // Add the new callback
                    if(callbacks==null) {
                        callbacks = new HashMap<>();
                    }
                    List<Callback<T>> list = callbacks.get(key);
                    if(list==null) {
                        list = new ArrayList<Callback<T>>();
                        list.add(cb);
                        callbacks.put(key,list);
                        // Only the first request for a key loads it; later ones wait on its
                        // callback list.
                        execRequest = true;
                    }else {
                        list.add(cb);
                    }
                }
                if(execRequest) {
                    try {
                        T value = factory!=null ? factory.newInstance() : loadValue(key);
                        List<Callback<T>> list;
                        synchronized(MRUCache.this) {
                            // A null value is not stored, but the waiting callbacks still get it.
                            if(value!=null) {
                                put(key, value);
                            }
                            list = callbacks.get(key);
                            callbacks.remove(key);
                        }
                        // Callbacks run outside the lock so they may call back into the cache. One
                        // that throws does not keep the value from the others.
                        for(int i=0;i<list.size();i++) {
                            try {
                                list.get(i).success(value);
                            }catch(Throwable t) {
                                Platform.log(t);
                            }
                        }
                    }catch(Throwable t) {
                        // A failed load fails every waiting callback with the same Throwable.
                        List<Callback<T>> list;
                        synchronized(MRUCache.this) {
                            list = callbacks.get(key);
                            callbacks.remove(key);
                        }
                        for(int i=0;i<list.size();i++) {
                            list.get(i).failure(t);
                        }
                    }
                }                    
                
                return null;
            }
        }, null, null);
    }
    
    /**
     * Returns true when the lookup is finished, either because the value was found or because the
     * lookup itself failed; false only on a miss. A null callback is allowed.
     */
    private boolean getFromMap(final String key, final Callback<T> cb) {
        try {
            T value = get(key);
            if(value==null) {
                return false;
            }
            if(cb!=null) {
                cb.success(value);
            }
        }catch(CacheException ex) {
            if(cb!=null) {
                cb.failure(ex);
            }
        }
        return true;
    }
    
    /**
     * Check if a value is newer than a given age.
     */
    public synchronized boolean isEntryNewerThan(String key, long ms) throws CacheException {
        // creation is only set when expiration is enabled, otherwise it stays 0. Example: created
        // at 10000 with ms 500, this is true up to 10500 inclusive.
        MapEntry e = getEntry(key);
        if(e!=null) {
            return (e.creation+ms)>=System.currentTimeMillis();
        }
        return false;
    }
    
    /**
     * Add a value into the cache.
     * <p>
     * If the key already exists, the value is replaced
     * </p>
     * 
     * @param key The identifier of the entry to store.
     * @param value The non-null value object to store.
     */
    @Override
    public synchronized void put(String key, T value) throws CacheException {
        // Replacing an existing key also restarts its expiration clock.
        MapEntry e = _put(key, value);
        // _put returns null when nothing is stored (maxSize 0 or less).
        if(e!=null && expires>0) {
            e.creation = System.currentTimeMillis();
        }
    }
    
    @Override
    public synchronized T get(String key, long millis, final Factory<T> factory) throws CacheException {
        T o = get(key);
        if(o!=null) {
            return o;
        }
        // asyncLoading prevents a second background load while one is running.
        if(!asyncLoading.contains(key)) {
            // Start a background thread for loading that value
            startBackgroundLoad(key,factory);
        }
        long startTime = System.currentTimeMillis();
        do {
            if(asyncLoading.contains(key)) {
                try {
                    long remainingTime = millis - (System.currentTimeMillis() - startTime);
                    if(remainingTime>0) {
                        // wait releases the monitor, letting the background success callback take
                        // it, store the value and notifyAll. Example: millis 2000 with 500 ms
                        // elapsed waits at most 1500 ms.
                        wait(remainingTime);
                    }
                } catch (InterruptedException e) {
                }
            }
            // Wakeups may be spurious or come from another key's load, so the cache is checked
            // again on every pass.
            o = get(key);
            if(o!=null) {
                return o;
            }
        }while(System.currentTimeMillis()<=(startTime+millis));
        throw new CacheException(null, "Not able to load an object within {0}ms", millis);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void startBackgroundLoad(final String key, final Factory<T> factory) throws CacheException {
        // Called with the lock held, so the key is marked before the task can finish.
        asyncLoading.add(key);
        TaskExecutorService service = Platform.getService(TaskExecutorService.class);
        TaskExecutor<Object> executor = service.createExecutor(true);
        @SuppressWarnings("rawtypes")
        Task task = new Task<Object>() {
            @Override
            public Object execute(TaskExecutorContext context) throws TaskException {
                try {
                    return factory!=null ? factory.newInstance() : loadValue(key);
                }catch(InstantiationException ex) {
                    throw new TaskException(ex);
                }
            }
        };
        Callback callback = new Callback<Object>() {
            @Override
            public Object success(Object o) {
                synchronized (MRUCache.this) {
                    try {
                        asyncLoading.remove(key);
                        put(key,(T)o);
                        MRUCache.this.notifyAll();
                    }catch(CacheException ex) {
                        Platform.log(ex);
                    }
                }
                return null;
            }
            @Override
            public void failure(Throwable t) {
                // Failure does not notify; waiters return at their deadline with a CacheException.
                synchronized (MRUCache.this) {
                    asyncLoading.remove(key);
                }
            }
        };
        executor.exec(task, callback);
    }
    
    // Put without time
    private synchronized MapEntry _put(String key, T value) throws CacheException {
        // With maxSize 0 or less nothing is stored and null is returned.
        if (this.maxSize > 0) {
            MapEntry e = getEntry(key);
            if (e != null) {
                // Replacement keeps the size measured at first insertion and does not call
                // entryAdded.
                e.value = value;
                moveToStart(e);
                return e;
            }

            e = new MapEntry(key, hashCode(key), value, valueSize(value));
            // A value whose size alone reaches maxSize is not stored; the unlinked entry is still
            // returned.
            if (e.size < this.maxSize) {
                entryAdded(key, value);
                // Counters include the new entry before eviction, but it is not yet linked, so it
                // cannot evict itself. Example: maxEntryCount 3 with 3 entries makes the count 4
                // and evicts listEnd once.
                this.currentSize += e.size;
                this.entryCount++;

                while (this.entryCount > this.maxEntryCount || this.currentSize > this.maxSize) {
                    removeEntry(this.listEnd);
                }

                int slot = getSlot(e.hashCode);
                e.nextHash = this.entries[slot];
                this.entries[slot] = e;

                if (this.listStart != null) {
                    this.listStart.prevList = e;
                }
                e.nextList = this.listStart;
                this.listStart = e;

                if (this.listEnd == null) {
                    this.listEnd = e;
                }
            }
            return e;
        }
        return null;
    }

    /**
     * Remove a value from the cache given its key.
     * 
     * @param key The identifier of the entry to remove.
     */
    @Override
    public synchronized void remove(String key) throws CacheException {
        MapEntry e = getEntry(key);
        if (e != null) {
            removeEntry(e);
        }
    }

    private final int getSlot(int hashCode) {
        // Masking the sign bit keeps the slot non-negative even for Integer.MIN_VALUE, which
        // Math.abs would leave negative.
        return (hashCode & 0x7FFFFFFF) % this.entries.length;
    }

    /**
     * Expired entries are removed lazily here, so every lookup treats them as absent.
     */
    private final MapEntry getEntry(String key) throws CacheException {
        int hashCode = hashCode(key);
        int slot = getSlot(hashCode);

        for (MapEntry e = this.entries[slot]; e != null; e = e.nextHash) {
            if (e.hashCode == hashCode && equalsString(e.key, key)) {
                if (isEntryExpired(e)) {
                    removeEntry(e);
                    return null;
                }
                return e;
            }
        }

        return null;
    }

    private final synchronized void moveToStart(MapEntry entry) {
        // Precondition: entry is linked in the list. Any entry other than the head has a
        // predecessor, so prevList is not null here.
        if (entry != this.listStart) {
            entry.prevList.nextList = entry.nextList;
            if (entry.nextList != null) {
                entry.nextList.prevList = entry.prevList;
            } else {
                // entry was the last, so its predecessor becomes the last
                this.listEnd = entry.prevList;
            }

            this.listStart.prevList = entry;
            entry.nextList = this.listStart;
            this.listStart = entry;
        }
    }

    protected final synchronized void removeEntry(MapEntry entry) throws CacheException {
        int slot = getSlot(entry.hashCode);
        removeEntry(slot, entry);
    }

    protected final synchronized void removeEntry(int slot, MapEntry entry) throws CacheException {
        // The callback runs before unlinking, while the entry is still in the table.
        entryRemoved(entry.key, (T) entry.value);
        MapEntry prev = this.entries[slot];
        MapEntry e;
        for (e = prev; e != null;) {
            MapEntry next = e.nextHash;
            if (e == entry) {
                if (prev == e) {
                    this.entries[slot] = next;
                } else {
                    prev.nextHash = next;
                }
                break;
            }
            prev = e;
            e = next;
        }

        if (entry.prevList != null) {
            entry.prevList.nextList = entry.nextList;
        } else {
            this.listStart = entry.nextList;
        }
        if (entry.nextList != null) {
            entry.nextList.prevList = entry.prevList;
        } else {
            this.listEnd = entry.prevList;
        }

        // After the break, e is the removed entry.
        this.currentSize -= e.size;
        this.entryCount--;
    }

    /**
     * Return the size of the value instance for memory handling.
     */
    protected long valueSize(T value) throws CacheException {
        // A default size of 1 makes maxSize a second entry count; override to measure real sizes.
        return 1;
    }
    
    /**
     * Load a value for a given key
     */
    protected T loadValue(String key) throws InstantiationException {
        throw new InstanciationExceptionEx(null,"Does not have a method to load value {0}", key);
    }

    /**
     * Check if an entry has expired.
     */
    protected boolean isEntryExpired(MapEntry e) {
        // An expires value of 0 or less disables expiration. Example: creation 1000 with expires
        // 500 is expired from 1501 on.
        if (expires > 0) {
            long now = System.currentTimeMillis();
            if ((e.creation + expires) < now) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when an object is added to the cache.
     */
    protected void entryAdded(String key, T value) throws CacheException {
    }

    /**
     * Called when all objects are removed from the cache. If the stored objects need to be
     * released, override this method.
     */
    protected void entryAllRemoved() throws CacheException {
    }

    /**
     * Called when an object is removed from the cache either by recycling or explicit expiration.
     * If the stored objects need to be released, override this method.
     */
    protected void entryRemoved(String key, T value) throws CacheException {
    }
}
