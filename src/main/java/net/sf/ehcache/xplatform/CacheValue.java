package net.sf.ehcache.xplatform;

import java.util.Map;

/**
 * A value stored by a SimpleCache, with its optional name-value pairs.
 */
public class CacheValue {

  private final Object              value;

  private final Map<String, Object> nvPairs;

  public CacheValue(Object value, Map<String, Object> nvPairs) {
    this.value = value;
    this.nvPairs = nvPairs;
  }

  public Object getValue() {
    return value;
  }

  public Map<String, Object> getNvPairs() {
    return nvPairs;
  }
}
