package net.sf.ehcache.xplatform.serialization;

import net.sf.ehcache.thrift.StoredValue;
import net.sf.ehcache.thrift.Value;

/**
 * Turns a cache's keys into Thrift Values and its values into StoredValues, and back.
 */
public interface CacheSerializer<K, V> {

  Object serializeKey(K key);

  Object serializeValue(V value);

  K deserializeKey(Value key);

  V deserializeValue(StoredValue value);

  Class<K> getKeyType();

  Class<V> getValueType();

}
