/*
 * Declares a typed key-value cache whose get, put and single-key remove take a consistency type,
 * alongside clearing, string queries and conditional updates that take none.
 */
package net.sf.ehcache.xplatform;

import net.sf.ehcache.xplatform.search.SearchResults;

public interface Cache<K, V> {

  V get(K key, ConsistencyType consistencyType);

  void put(K key, V value, ConsistencyType consistencyType);

  void remove(K key, ConsistencyType consistencyType);

  void removeAll();

  SearchResults<K, V> query(String query);

  V putIfAbsent(K key, V value);

  boolean remove(K key, V value);

  boolean replace(K key, V oldValue, V newValue);

  V replace(K key, V value);

}
