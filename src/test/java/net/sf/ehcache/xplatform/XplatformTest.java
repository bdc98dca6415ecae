/*
 * One server, started in @BeforeAll on a port the system chooses, holds four caches for the whole
 * class, so entries one test leaves behind are seen by the next. Tests therefore use their own
 * keys or clear the cache. Each test builds its own CacheManager from builder(port) and closes it
 * with try-with-resources. The compact and secured tests start a second server of their own and
 * stop it in finally.
 */
package net.sf.ehcache.xplatform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pcbsys.nirvana.thrift.transport.TNirvanaClientTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.thrift.StoredValue;
import net.sf.ehcache.thrift.Value;
import net.sf.ehcache.thrift.client.ThriftClientFactory;
import net.sf.ehcache.thrift.client.ThriftClientFactory.ClientConnection;
import net.sf.ehcache.thrift.client.ThriftClientFactory.ClientHandle;
import net.sf.ehcache.thrift.server.CacheServer;
import net.sf.ehcache.xplatform.cfg.Configuration;
import net.sf.ehcache.xplatform.search.SearchResult;
import net.sf.ehcache.xplatform.search.SearchResults;
import net.sf.ehcache.xplatform.serialization.CacheSerializer;
import net.sf.ehcache.xplatform.serialization.CacheValueSerializer;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job of the library, through Xplatform, against the stand-in server on a free loopback port.
 */
class XplatformTest {

  /**
   * Set once in startServer and shared by every test that does not start its own server.
   */
  private static CacheServer server;

  private static int         port;

  @BeforeAll
  static void startServer() throws Exception {
    // A null login makes authenticate accept any credentials.
    server = new CacheServer(new String[] {"people", "typed", "search", "shared"}, null, null);
    // Port 0 lets the system choose a free port, and start returns the one actually bound.
    port = server.start(0, "binary");
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  /**
   * The port changes per server; a pool of two keeps the number of connections per manager small.
   */
  private static Configuration.Builder builder(int port) {
    return new Configuration.Builder().port(port).poolSize(2);
  }

  @Test
  void configurationDefaultsSettersAndCopy() {
    Configuration defaults = new Configuration.Builder().build();
    // The connection pool default is a quarter of the processors but at least one, e.g. 8
    // processors give 2 and 2 processors give 0, raised to 1.
    assertEquals(List.of("localhost", 8199, 20, Math.max(Runtime.getRuntime().availableProcessors() / 4, 1), 10485760, 10485760, true, false),
                 List.of(defaults.getHostName(), defaults.getPort(), defaults.getPoolSize(), defaults.getSocketConnectionPoolSize(),
                         defaults.getSocketReceiveBufferSize(), defaults.getSocketSendBufferSize(), defaults.isSHMCoreSpin(), defaults.isSecured()));
    // Each setting gets a distinct value, so a field the copy builder drops or swaps fails the
    // comparison below.
    Configuration set = new Configuration.Builder().hostName("::1").port(1).poolSize(3).securedWith("admin", "secret".getBytes())
        .socketConnectionPoolSize(4).socketReceiveBufferSize(5).socketSendBufferSize(6).SHMCoreSpin(false).build();
    Configuration copy = new Configuration.Builder(set).build();
    assertEquals(List.of("::1", 1, 3, "admin", 4, 5, 6, false),
                 List.of(copy.getHostName(), copy.getPort(), copy.getPoolSize(), copy.getLogin(), copy.getSocketConnectionPoolSize(),
                         copy.getSocketReceiveBufferSize(), copy.getSocketSendBufferSize(), copy.isSHMCoreSpin()));
    assertArrayEquals("secret".getBytes(), copy.getPassword());
    // Copying an unsecured configuration keeps it unsecured.
    assertFalse(new Configuration.Builder(defaults).build().isSecured());
    // A secured configuration without a login is refused when it is built.
    assertThrows(IllegalArgumentException.class, () -> new Configuration.Builder().securedWith(null, "secret".getBytes()).build());
  }

  @Test
  void connectionKindsBuildTheirUrlAndProtocol() throws Exception {
    assertEquals("nsp://[::1]:8199", realm(ClientConnection.NirvanaBinary.makeTransport("::1", 8199, false, 1), TBinaryProtocol.class));
    assertEquals("nsps://host:8199", realm(ClientConnection.NirvanaCompact.makeTransport("host", 8199, true, 1), TCompactProtocol.class));
    assertEquals("shm://[::1]", realm(ClientConnection.NirvanaSHMBinary.makeTransport("::1", 8199, true, 1), TBinaryProtocol.class));
    assertEquals("shm://host", realm(ClientConnection.NirvanaSHMCompact.makeTransport("host", 8199, false, 1), TCompactProtocol.class));
  }

  /**
   * Checks that the handle carries the expected protocol class and returns the URL its transport
   * was made with.
   */
  private static String realm(ClientHandle handle, Class<?> protocol) {
    assertInstanceOf(protocol, handle.getProtocol());
    return ((TNirvanaClientTransport) handle.getTransport()).getRealmName();
  }

  @Test
  void compactKindFromTheSystemPropertyTalksToACompactServer() throws Exception {
    // The shared server speaks binary, so a compact client needs a server of its own.
    CacheServer compact = new CacheServer(new String[] {"people"}, null, null);
    int compactPort = compact.start(0, "compact");
    // Set before the manager is built, so its clients use the compact kind.
    System.setProperty("CLC_CLIENT_CONFIG", "NirvanaCompact");
    try (CacheManager cacheManager = Xplatform.createCachemanager(builder(compactPort).build())) {
      assertSame(ClientConnection.NirvanaCompact, ThriftClientFactory.getDefaultClientConnection());
      SimpleCache people = Xplatform.getSimpleCache(cacheManager, "people");
      people.put("key", "compact");
      assertEquals("compact", people.get("key").getValue());
    } finally {
      // The property and the factory default are both reset in finally, so a failed assertion
      // cannot leave later tests on the compact kind.
      System.clearProperty("CLC_CLIENT_CONFIG");
      ThriftClientFactory.setDefaultClientConnection(null);
      compact.stop();
    }
  }

  @Test
  void securedServerTakesItsLoginAndRefusesAWrongPassword() throws Exception {
    CacheServer secured = new CacheServer(new String[] {"people"}, "admin", "secret");
    int securedPort = secured.start(0, "binary");
    try {
      // The inner try closes this manager before the refused attempt below.
      try (CacheManager cacheManager = Xplatform.createCachemanager(builder(securedPort).securedWith("admin", "secret".getBytes()).build())) {
        SimpleCache people = Xplatform.getSimpleCache(cacheManager, "people");
        people.put(1, "secured");
        assertEquals("secured", people.get(1).getValue());
      }
      // The wrong password already fails in createCachemanager, before any cache is touched.
      RuntimeException refused = assertThrows(RuntimeException.class,
          () -> Xplatform.createCachemanager(builder(securedPort).securedWith("admin", "wrong".getBytes()).build()));
      assertEquals("Couldn't register with CLServer!", refused.getMessage());
    } finally {
      secured.stop();
    }
  }

  @Test
  void cachesBySerializerThenByClasses() throws IOException {
    try (CacheManager cacheManager = Xplatform.createCachemanager(builder(port).build())) {
      // Looking up by classes alone fails until a serializer has been given for that cache name.
      assertThrows(IllegalStateException.class, () -> cacheManager.getCache("typed", String.class, String.class));
      Cache<String, String> typed = cacheManager.getCache("typed", new StringSerializer());
      // Once registered, the lookup by classes returns the same Cache instance.
      assertSame(typed, cacheManager.getCache("typed", String.class, String.class));
      // A second serializer for the same name is refused, as is a value class that differs from
      // the registered one.
      assertThrows(IllegalArgumentException.class, () -> cacheManager.getCache("typed", new StringSerializer()));
      assertThrows(IllegalArgumentException.class, () -> cacheManager.getCache("typed", String.class, Integer.class));
      // Only names the server lists can be opened, by either form of getCache.
      assertThrows(IllegalArgumentException.class, () -> cacheManager.getCache("unknown", new StringSerializer()));
      assertThrows(IllegalArgumentException.class, () -> cacheManager.getCache("unknown", String.class, String.class));
    }
  }

  @Test
  void typedPutGetRemoveAndRemoveAll() throws IOException {
    try (CacheManager cacheManager = Xplatform.createCachemanager(builder(port).build())) {
      Cache<String, String> typed = cacheManager.getCache("typed", new StringSerializer());
      typed.put("a", "1", ConsistencyType.STRONG);
      // A null consistency is accepted for each call.
      typed.put("b", "2", null);
      assertEquals("1", typed.get("a", ConsistencyType.EVENTUAL));
      // The cast picks the remove overload that takes a consistency; a bare null would match
      // remove(key, value) as well.
      typed.remove("a", (ConsistencyType) null);
      assertNull(typed.get("a", null));
      assertEquals("2", typed.get("b", null));
      typed.removeAll();
      assertNull(typed.get("b", null));
    }
  }

  @Test
  void conditionalUpdates() throws IOException {
    try (CacheManager cacheManager = Xplatform.createCachemanager(builder(port).build())) {
      Cache<String, String> typed = cacheManager.getCache("typed", new StringSerializer());
      // Trace: the absent key gets "1" and null comes back; the second putIfAbsent returns "1" and
      // stores nothing; replace with expected "2" fails because the value is "1"; with "1" it
      // stores "3"; the unconditional replace returns "3" and stores "4".
      assertNull(typed.putIfAbsent("k", "1"));
      assertEquals("1", typed.putIfAbsent("k", "2"));
      assertFalse(typed.replace("k", "2", "3"));
      assertTrue(typed.replace("k", "1", "3"));
      assertEquals("3", typed.replace("k", "4"));
      // Replacing an absent key returns null and stores nothing.
      assertNull(typed.replace("absent", "4"));
      // "3" is no longer current, so only the removal expecting "4" succeeds.
      assertFalse(typed.remove("k", "3"));
      assertTrue(typed.remove("k", "4"));
      assertNull(typed.get("k", null));
    }
  }

  @Test
  void searchReturnsOnlyWhatItAskedFor() throws IOException {
    try (CacheManager cacheManager = Xplatform.createCachemanager(builder(port).build())) {
      SimpleCache search = Xplatform.getSimpleCache(cacheManager, "search");
      // Two of the three entries are in Oslo, so two hits are expected.
      search.put(1, "Alice", Map.of("city", "Paris", "age", 34));
      search.put(2, "Bob", Map.of("city", "Oslo", "age", 41));
      search.put(3, "Carol", Map.of("city", "Oslo", "age", 29));
      Map<Object, String> found = new HashMap<>();
      // Only key, value and age are asked for, so each hit has those but no aggregator results.
      for (SearchResult<Object, CacheValue> hit : search.query("select key, value, age from search where city = 'Oslo'")) {
        found.put(hit.getKey(), hit.getValue().getValue() + "/" + hit.getAttribute("age", Integer.class));
        assertThrows(IllegalStateException.class, hit::getAggregatorResults);
      }
      // Keys come back as Integer because they were put as int.
      assertEquals(Map.of(2, "Bob/41", 3, "Carol/29"), found);

      // A count alone gives exactly one result; the bare literal 41 matches the Integer pair by
      // its text.
      SearchResults<Object, CacheValue> count = search.query("select count(*) from search where age = 41");
      assertEquals(List.of(1), count.get(0).getAggregatorResults());
      // That single result has no key, value or attributes, so these reads throw and the attribute
      // names are empty.
      assertThrows(IllegalStateException.class, count.get(0)::getKey);
      assertThrows(IllegalStateException.class, count.get(0)::getValue);
      assertThrows(IllegalStateException.class, () -> count.get(0).getAttribute("age", Integer.class));
      assertEquals(Set.of(), count.get(0).getAttributeNames());
      // A statement other than a select is rejected by the server and reaches the caller as a
      // RuntimeException.
      assertThrows(RuntimeException.class, () -> search.query("delete from search"));
    }
  }

  @Test
  void simpleCacheKeepsTypesAndNameValuePairs() throws IOException {
    try (CacheManager cacheManager = Xplatform.createCachemanager(builder(port).build())) {
      SimpleCache people = Xplatform.getSimpleCache(cacheManager, "people");
      // One pair of each supported type; the equality check below fails if any type comes back as
      // another, e.g. the byte 1 as an Integer.
      Map<String, Object> pairs = Map.of("bool", true, "byte", (byte) 1, "short", (short) 2, "int", 3, "long", 4L, "double", 5.5, "string", "six");
      people.put("bytes", new byte[] {7}, pairs, ConsistencyType.STRONG);
      people.put(8L, "plain");
      CacheValue stored = people.get("bytes");
      // Arrays are compared by content, since byte[] equals compares identity.
      assertArrayEquals(new byte[] {7}, (byte[]) stored.getValue());
      assertEquals(pairs, stored.getNvPairs());
      // A put without pairs reads back with a null map, not an empty one.
      assertNull(people.get(8L).getNvPairs());
      people.remove("bytes");
      assertNull(people.get("bytes"));
      people.removeAll();
      assertNull(people.get(8L));
    }
  }

  @Test
  void threadsShareOneManagersClients() throws Exception {
    // Four threads against a manager pool of two make the threads contend for clients.
    ExecutorService threads = Executors.newFixedThreadPool(4);
    try (CacheManager cacheManager = Xplatform.createCachemanager(builder(port).build())) {
      SimpleCache shared = Xplatform.getSimpleCache(cacheManager, "shared");
      List<Future<?>> futures = new ArrayList<>();
      for (int t = 0; t < 4; t++) {
        int thread = t;
        futures.add(threads.submit(() -> {
          for (int i = 0; i < 10; i++) {
            // Each thread has its own key range, e.g. thread 3 uses 300 to 309, so no thread
            // overwrites another's entries.
            shared.put(thread * 100 + i, i);
            assertEquals(i, shared.get(thread * 100 + i).getValue());
          }
          return null;
        }));
      }
      for (Future<?> future : futures) {
        // get rethrows a worker's failed assertion, wrapped in an ExecutionException, and the
        // timeout bounds the wait.
        future.get(60, TimeUnit.SECONDS);
      }
    } finally {
      threads.shutdown();
    }
  }

  @Test
  void closedManagerRefusesCalls() throws IOException {
    CacheManager cacheManager = Xplatform.createCachemanager(builder(port).build());
    SimpleCache people = Xplatform.getSimpleCache(cacheManager, "people");
    cacheManager.close();
    // A cache obtained before close fails afterwards with the drained pool's message.
    assertEquals("Pool was drained!", assertThrows(IllegalStateException.class, () -> people.get(1)).getMessage());
  }

  /**
   * A caller's serializer: String keys and values as string Values.
   */
  private static final class StringSerializer implements CacheSerializer<String, String> {

    public Object serializeKey(String key) {
      return Value.stringValue(key);
    }

    public Object serializeValue(String value) {
      return new StoredValue().setValue(Value.stringValue(value));
    }

    public String deserializeKey(Value key) {
      return key.getStringValue();
    }

    public String deserializeValue(StoredValue value) {
      return value.getValue().getStringValue();
    }

    /**
     * These classes are what the by-classes getCache compares against: String and String finds
     * this cache, while String and Integer is refused.
     */
    public Class<String> getKeyType() {
      return String.class;
    }

    public Class<String> getValueType() {
      return String.class;
    }
  }
}
