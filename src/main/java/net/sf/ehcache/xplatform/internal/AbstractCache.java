/*
 * Implements the typed Cache operations on top of a thrift Iface client, working on one remote
 * cache identified by cacheHandle. Every remote method follows the same path: it converts keys and
 * values with the CacheSerializer, calls the client with the handle, decodes the reply, and
 * rethrows any TException as an unchecked RuntimeException. The server reports a miss as a
 * StoredValue that ValueHelper.isMiss detects, and these methods turn that into null.
 * getConsistency translates consistency levels, and query unpacks the remote result rows into
 * SearchResults.
 */
package net.sf.ehcache.xplatform.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.thrift.Consistency;
import net.sf.ehcache.thrift.EhcacheThrift.Iface;
import net.sf.ehcache.thrift.QueryResult;
import net.sf.ehcache.thrift.QueryResults;
import net.sf.ehcache.thrift.StoredValue;
import net.sf.ehcache.thrift.Value;
import net.sf.ehcache.thrift.server.util.ValueHelper;
import net.sf.ehcache.xplatform.Cache;
import net.sf.ehcache.xplatform.ConsistencyType;
import net.sf.ehcache.xplatform.search.SearchResult;
import net.sf.ehcache.xplatform.search.SearchResults;
import net.sf.ehcache.xplatform.serialization.CacheSerializer;

import org.apache.thrift.TException;

/**
 *
 * @param <K> - Key Type
 * @param <V> - Value type
 */
abstract class AbstractCache<K, V> implements Cache<K, V> {
    /**
     * Remote service that every operation here delegates to.
     */
    protected final Iface client;
    /**
     * Server-assigned number of the remote cache, passed as the first argument of every remote
     * call.
     */
    protected final int cacheHandle;
    private final CacheSerializer<K, V> serializer;

    /**
     * The null check runs after the fields are assigned, yet a null serializer still makes
     * construction fail with NullPointerException.
     */
    public AbstractCache(Iface client, int cacheHandle, CacheSerializer<K, V> serializer) {
        this.client = client;
        this.cacheHandle = cacheHandle;
        this.serializer = serializer;
        if (serializer == null) {
            throw new NullPointerException("Null serializer not allowed");
        }
    }

    /**
     * The serializer's outputs must be a thrift Value and StoredValue, or these casts throw
     * ClassCastException; the same casts appear in every keyed method below.
     */
    public void put(K key, V cacheValue, ConsistencyType consistencyType) {
        try {
            client.put(cacheHandle, (Value) serializer.serializeKey(key),
                    (StoredValue) serializer.serializeValue(cacheValue), getConsistency(consistencyType));
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the server reports a miss, and otherwise deserializes the stored value.
     */
    public V get(K key, ConsistencyType consistencyType) {
        try {
            StoredValue storedValue = client.get(cacheHandle, (Value) serializer.serializeKey(key), getConsistency(consistencyType));
            if (ValueHelper.isMiss(storedValue)) {
                return null;
            }
            return serializer.deserializeValue(storedValue);
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    public void remove(K key, ConsistencyType consistencyType) {
        try {
            client.remove(cacheHandle, (Value) serializer.serializeKey(key), getConsistency(consistencyType));
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the whole remote cache in one call, which takes no consistency argument.
     */
    public void removeAll() {
        try {
            client.removeAll(cacheHandle);
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the public enum to the thrift enum; null falls through to SERVER_DEFAULT, and so does
     * any constant other than STRONG or EVENTUAL, which leaves the choice to the server.
     */
    private Consistency getConsistency(ConsistencyType consistencyType) {
        if (consistencyType != null) {
            switch (consistencyType) {
                case STRONG:
                    return Consistency.STRONG;
                case EVENTUAL:
                    return Consistency.EVENTUAL;
            }
        }
        return Consistency.SERVER_DEFAULT;
    }

    /**
     * Runs the query on the server and converts each thrift row into a SearchResult. Key and value
     * are decoded only when that row has them set, while attributes and aggregates follow the
     * flags of the whole result set.
     */
    public SearchResults<K, V> query(String queryString) {
        try {
            QueryResults thriftResults = client.query(cacheHandle, queryString);
            List<SearchResult<K, V>> list = new ArrayList<SearchResult<K, V>>(thriftResults.getResultsSize());
            // The container is built around the still-empty list before the loop so that each
            // SearchResult can be given its parent.
            SearchResults<K, V> searchResults = new SearchResults<K, V>(list, thriftResults.isHasKeys(), thriftResults.isHasValues(), thriftResults
                    .isHasAttributes(), thriftResults.isHasAggregates());
            for (QueryResult thriftResult : thriftResults.getResults()) {
                K nativeKey = null;
                V nativeValue = null;
                Map<String, Object> attrmap = null;
                List<Object> aggList = null;
                // Unset keys or values stay null; for example, a query that selects only
                // attributes yields rows whose key and value are null.
                if (thriftResult.isSetKey()) {
                    nativeKey = serializer.deserializeKey(thriftResult.getKey());
                }
                if (thriftResult.isSetValue()) {
                    nativeValue = serializer.deserializeValue(thriftResult.getValue());
                }
                // Each attribute Value is unwrapped into a plain Java object by
                // ValueHelper.findSetValue.
                if (thriftResults.isHasAttributes()) {
                    attrmap = new HashMap<String, Object>(thriftResult.getAttributeValues().size());
                    for (Map.Entry<String, Value> e : thriftResult.getAttributeValues().entrySet()) {
                        attrmap.put(e.getKey(), ValueHelper.findSetValue(e.getValue()));
                    }
                } else {
                    // When the set has no attributes, or no aggregates below, each row gets the
                    // shared immutable empty collection rather than null.
                    attrmap = Collections.EMPTY_MAP;
                }
                if (thriftResults.isHasAggregates()) {
                    aggList = ValueHelper.newObjectList(thriftResult.getAggregatorResults());
                } else {
                    aggList = Collections.EMPTY_LIST;
                }
                SearchResult<K, V> sr = new SearchResult<K, V>(searchResults, nativeKey, nativeValue, attrmap, aggList);
                list.add(sr);
            }
            return searchResults;
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the server reports a miss for the key, or the existing value,
     * deserialized, when one was present.
     */
    public V putIfAbsent(K key, V value) {
        try {
            StoredValue v = client.putIfAbsent(cacheHandle, (Value) serializer.serializeKey(key),
                    (StoredValue) serializer.serializeValue(value));
            if (ValueHelper.isMiss(v)) {
                return null;
            } else { // was present
                return serializer.deserializeValue(v);
            }
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The server compares the serialized value; the boolean it returns is passed straight back.
     */
    public boolean remove(K key, V value) {
        try {
            return client.removeIfMatches(cacheHandle, (Value) serializer.serializeKey(key),
                    (StoredValue) serializer.serializeValue(value));
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compare-and-set on the server: the boolean reply tells whether oldValue matched and newValue
     * took its place.
     */
    public boolean replace(K key, V oldValue, V newValue) {
        try {
            return client.replaceIfMatches(cacheHandle, (Value) serializer.serializeKey(key),
                    (StoredValue) serializer.serializeValue(oldValue),
                    (StoredValue) serializer.serializeValue(newValue));
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the previous value when the key was present, or null when the server reports a miss.
     */
    public V replace(K key, V value) {
        try {
            StoredValue v = client.replaceIfPresent(cacheHandle, (Value) serializer.serializeKey(key),
                    (StoredValue) serializer.serializeValue(value));
            if (ValueHelper.isMiss(v)) {
                return null;
            } else { // was present, previous value returned
                return serializer.deserializeValue(v);
            }
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }
}
