/*
 * Gives an untyped view of a cache of CacheValue entries: put bundles the value and optional
 * name-value pairs into a CacheValue, while get, remove, removeAll and query pass straight
 * through. The short overloads fill in null for the pairs and the consistency type.
 */
package net.sf.ehcache.xplatform;

import java.util.Map;

import net.sf.ehcache.xplatform.search.SearchResults;

public class SimpleCache {

  private final Cache<Object, CacheValue> cache;

  /**
   * Package-private; Xplatform.getSimpleCache creates it.
   */
  SimpleCache(Cache<Object, CacheValue> cache) {
    this.cache = cache;
  }

  public void put(Object key, Object value) {
    put(key, value, null);
  }

  public void put(Object key, Object value, Map<String, Object> nvPairs) {
    put(key, value, nvPairs, null);
  }

  public void put(Object key, Object value, Map<String, Object> nvPairs, ConsistencyType consistencyType) {
    this.cache.put(key, new CacheValue(value, nvPairs), consistencyType);
  }

  public CacheValue get(Object key) {
    return this.cache.get(key, null);
  }

  public void remove(Object key) {
    // The cast selects the single-key remove; with a bare null, remove(K, ConsistencyType) and
    // remove(K, V) would both match and the call would be ambiguous.
    this.cache.remove(key, (ConsistencyType)null);
  }

  public void removeAll() {
    this.cache.removeAll();
  }

  public SearchResults<Object, CacheValue> query(String query) {
    return this.cache.query(query);
  }

}
