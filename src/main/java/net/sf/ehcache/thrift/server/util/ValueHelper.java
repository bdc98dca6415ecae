package net.sf.ehcache.thrift.server.util;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.thrift.StoredValue;
import net.sf.ehcache.thrift.Value;

public final class ValueHelper {

  private ValueHelper() {
  }

  /**
   * Thrift cannot return a null struct, so a miss comes back as a StoredValue with no value set.
   */
  public static boolean isMiss(StoredValue storedValue) {
    return !storedValue.isSetValue();
  }

  /**
   * The Java value of the field that is set; binary comes back as byte[].
   */
  public static Object findSetValue(Value value) {
    return value.isSetBinaryValue() ? value.getBinaryValue() : value.getFieldValue();
  }

  public static List<Object> newObjectList(List<Value> values) {
    List<Object> objects = new ArrayList<Object>(values.size());
    for (Value value : values) {
      objects.add(findSetValue(value));
    }
    return objects;
  }
}
