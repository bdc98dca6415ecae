/*
 * Maps a SimpleCache's Object keys and CacheValue values to Thrift Value and StoredValue structs
 * and back. toValue picks one Value field from the runtime type, and decoding reads whichever
 * field is set, so each supported type survives the round trip.
 */
package net.sf.ehcache.xplatform.serialization;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.thrift.StoredValue;
import net.sf.ehcache.thrift.Value;
import net.sf.ehcache.thrift.server.util.ValueHelper;
import net.sf.ehcache.xplatform.CacheValue;

/**
 * Keys, values and pair values travel as the Value field of their Java type: Boolean, Byte, Short,
 * Integer, Long, Double, String or byte[].
 */
public enum CacheValueSerializer implements CacheSerializer<Object, CacheValue> {
  /**
   * It holds no state, so the one instance can be shared.
   */
  INSTANCE;

  public Object serializeKey(Object key) {
    return toValue(key);
  }

  public Object serializeValue(CacheValue cacheValue) {
    StoredValue storedValue = new StoredValue().setValue(toValue(cacheValue.getValue()));
    // Without pairs, nvPairs stays unset, and deserializeValue then gives a null map rather than
    // an empty one.
    if (cacheValue.getNvPairs() != null) {
      Map<String, Value> nvPairs = new HashMap<String, Value>();
      for (Map.Entry<String, Object> e : cacheValue.getNvPairs().entrySet()) {
        nvPairs.put(e.getKey(), toValue(e.getValue()));
      }
      storedValue.setNvPairs(nvPairs);
    }
    return storedValue;
  }

  public Object deserializeKey(Value key) {
    return ValueHelper.findSetValue(key);
  }

  public CacheValue deserializeValue(StoredValue storedValue) {
    Map<String, Object> nvPairs = null;
    if (storedValue.isSetNvPairs()) {
      nvPairs = new HashMap<String, Object>();
      for (Map.Entry<String, Value> e : storedValue.getNvPairs().entrySet()) {
        nvPairs.put(e.getKey(), ValueHelper.findSetValue(e.getValue()));
      }
    }
    // Binary values come back as byte[], not as the ByteBuffer that was sent.
    return new CacheValue(ValueHelper.findSetValue(storedValue.getValue()), nvPairs);
  }

  public Class<Object> getKeyType() {
    return Object.class;
  }

  public Class<CacheValue> getValueType() {
    return CacheValue.class;
  }

  /**
   * Checked by exact boxed type: 8 and 8L fill different Value fields and so are different keys,
   * while null, a Float or a Character reaches the throw.
   */
  private static Value toValue(Object o) {
    if (o instanceof Boolean) {
      return Value.boolValue((Boolean) o);
    } else if (o instanceof Byte) {
      return Value.byteValue((Byte) o);
    } else if (o instanceof Short) {
      return Value.shortValue((Short) o);
    } else if (o instanceof Integer) {
      return Value.intValue((Integer) o);
    } else if (o instanceof Long) {
      return Value.longValue((Long) o);
    } else if (o instanceof Double) {
      return Value.doubleValue((Double) o);
    } else if (o instanceof String) {
      return Value.stringValue((String) o);
    } else if (o instanceof byte[]) {
      return Value.binaryValue(ByteBuffer.wrap((byte[]) o));
    }
    throw new IllegalArgumentException("No Value type for " + o);
  }
}
