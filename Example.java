/*
 * Every cache call needs the open manager, so the finally block closes it even when a call throws,
 * and the cache refuses calls after that.
 */
import java.util.Map;

import net.sf.ehcache.xplatform.CacheManager;
import net.sf.ehcache.xplatform.CacheValue;
import net.sf.ehcache.xplatform.SimpleCache;
import net.sf.ehcache.xplatform.Xplatform;
import net.sf.ehcache.xplatform.cfg.Configuration;
import net.sf.ehcache.xplatform.search.SearchResult;

/**
 * Stores two people in the "people" cache of the server on localhost:8199, reads them back, finds
 * one by an attribute, removes the other and closes the manager.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // A default builder points at localhost, port 8199, with a pool of 20 clients.
    Configuration configuration = new Configuration.Builder().build();
    CacheManager cacheManager = Xplatform.createCachemanager(configuration);
    try {
      SimpleCache people = Xplatform.getSimpleCache(cacheManager, "people");
      // Pair values must be of a type the serializer maps, so age goes in as an Integer and is
      // read back below as Integer.class.
      people.put(1, "Alice", Map.of("city", "Paris", "age", 34));
      people.put(2, "Bob", Map.of("city", "Oslo", "age", 41));
      for (int id = 1; id <= 2; id++) {
        CacheValue person = people.get(id);
        System.out.println(id + " -> " + person.getValue() + " " + person.getNvPairs());
      }
      for (SearchResult<Object, CacheValue> hit : people.query("select key, value, age from people where city = 'Oslo'")) {
        System.out.println("in Oslo: " + hit.getKey() + " -> " + hit.getValue().getValue() + ", age " + hit.getAttribute("age", Integer.class));
      }
      people.remove(1);
      // A removed key reads back as null, so this prints "1 after remove -> null".
      System.out.println("1 after remove -> " + people.get(1));
    } finally {
      cacheManager.close();
    }
  }
}
