/*
 * Declares a closeable source of named caches, obtained either with a key-value serializer or with
 * the key and value classes.
 */
package net.sf.ehcache.xplatform;

import java.io.Closeable;

import net.sf.ehcache.xplatform.serialization.CacheSerializer;

public interface CacheManager extends Closeable {

  <K, V> Cache<K, V> getCache(String name, CacheSerializer<K, V> keyValueCacheSerializer);

  <K, V> Cache<K, V> getCache(String name, Class<K> keyClass, Class<V> valueClass);

}
