/*
 * Stand-in for the cache server, which no registry serves here. It keeps each cache in memory and
 * serves EhcacheThrift on a loopback port with the binary or compact protocol. With a login,
 * authenticate refuses a request whose LOGIN or PASSWORD does not match. query reads
 * "select TARGET[, TARGET...] from CACHE [where NAME = LITERAL]", a target being key, value,
 * count(*) or the name of a stored name-value pair; a quoted literal matches a string pair, a bare
 * one any other pair by its text.
 * Usage: CacheServer PORT binary|compact CACHE[,CACHE...] [LOGIN [PASSWORD]]
 */
package net.sf.ehcache.thrift.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.ehcache.thrift.AuthenticationRequest;
import net.sf.ehcache.thrift.Consistency;
import net.sf.ehcache.thrift.EhcacheException;
import net.sf.ehcache.thrift.EhcacheThrift;
import net.sf.ehcache.thrift.QueryResult;
import net.sf.ehcache.thrift.QueryResults;
import net.sf.ehcache.thrift.StoredValue;
import net.sf.ehcache.thrift.Value;
import net.sf.ehcache.thrift.server.util.ValueHelper;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class CacheServer implements EhcacheThrift.Iface {

  private static final Pattern QUERY = Pattern.compile(
      "\\s*select\\s+(.+?)\\s+from\\s+(\\S+)(?:\\s+where\\s+(\\S+)\\s*=\\s*('[^']*'|\\S+))?\\s*", Pattern.CASE_INSENSITIVE);

  private final Map<String, Integer>                       handles = new HashMap<>();
  private final List<ConcurrentMap<Value, StoredValue>>    caches  = new ArrayList<>();
  private final String                                     login;
  private final String                                     password;
  private TServer                                          server;

  public CacheServer(String[] cacheNames, String login, String password) {
    for (String name : cacheNames) {
      handles.put(name, caches.size());
      caches.add(new ConcurrentHashMap<>());
    }
    this.login = login;
    this.password = password;
  }

  public static void main(String[] args) throws TTransportException {
    CacheServer cacheServer = new CacheServer(args[2].split(","), args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : "");
    System.out.println("Serving " + args[2] + " on port " + cacheServer.start(Integer.parseInt(args[0]), args[1]));
  }

  /**
   * Serves on a thread of its own and returns the port, which port 0 leaves to the system.
   */
  public int start(int port, String protocol) throws TTransportException {
    TServerSocket serverSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    server = new TThreadPoolServer(new TThreadPoolServer.Args(serverSocket).processor(new EhcacheThrift.Processor<>(this))
        .protocolFactory("compact".equals(protocol) ? new TCompactProtocol.Factory() : new TBinaryProtocol.Factory()));
    new Thread(server::serve).start();
    return serverSocket.getServerSocket().getLocalPort();
  }

  public void stop() {
    server.stop();
  }

  public void authenticate(AuthenticationRequest authRequest) throws EhcacheException {
    Map<String, ByteBuffer> credentials = authRequest.getCredentials();
    if (login != null && !(Objects.equals(ByteBuffer.wrap(login.getBytes()), credentials.get("LOGIN"))
        && Objects.equals(ByteBuffer.wrap(password.getBytes()), credentials.get("PASSWORD")))) {
      throw new EhcacheException("Wrong login or password");
    }
  }

  public Map<String, Integer> allCaches() {
    return new HashMap<>(handles);
  }

  public StoredValue get(int cache, Value key, Consistency consistency) {
    return orMiss(caches.get(cache).get(key));
  }

  public void put(int cache, Value key, StoredValue value, Consistency consistency) {
    caches.get(cache).put(key, value);
  }

  public void putNoAck(int cache, Value key, StoredValue value, Consistency consistency) {
    put(cache, key, value, consistency);
  }

  public boolean remove(int cache, Value key, Consistency consistency) {
    return caches.get(cache).remove(key) != null;
  }

  public void removeNoAck(int cache, Value key, Consistency consistency) {
    remove(cache, key, consistency);
  }

  public void removeAll(int cache) {
    caches.get(cache).clear();
  }

  public boolean containsKey(int cache, Value key, Consistency consistency) {
    return caches.get(cache).containsKey(key);
  }

  public long size(int cache) {
    return caches.get(cache).size();
  }

  public StoredValue putIfAbsent(int cacheId, Value key, StoredValue value) {
    return orMiss(caches.get(cacheId).putIfAbsent(key, value));
  }

  public boolean removeIfMatches(int cacheId, Value key, StoredValue value) {
    return caches.get(cacheId).remove(key, value);
  }

  public StoredValue replaceIfPresent(int cacheId, Value key, StoredValue value) {
    return orMiss(caches.get(cacheId).replace(key, value));
  }

  public boolean replaceIfMatches(int cacheId, Value key, StoredValue oldValue, StoredValue newValue) {
    return caches.get(cacheId).replace(key, oldValue, newValue);
  }

  public QueryResults query(int cacheId, String queryString) throws EhcacheException {
    Matcher query = QUERY.matcher(queryString);
    if (!query.matches() || !Integer.valueOf(cacheId).equals(handles.get(query.group(2)))) {
      throw new EhcacheException("Cannot read query: " + queryString);
    }
    QueryResults results = new QueryResults().setResults(new ArrayList<>());
    List<String> attributes = new ArrayList<>();
    for (String target : query.group(1).trim().split("\\s*,\\s*")) {
      if (target.equalsIgnoreCase("key")) {
        results.setHasKeys(true);
      } else if (target.equalsIgnoreCase("value")) {
        results.setHasValues(true);
      } else if (target.equalsIgnoreCase("count(*)")) {
        results.setHasAggregates(true);
      } else {
        results.setHasAttributes(true);
        attributes.add(target);
      }
    }
    List<Map.Entry<Value, StoredValue>> hits = new ArrayList<>();
    for (Map.Entry<Value, StoredValue> entry : caches.get(cacheId).entrySet()) {
      if (query.group(3) == null || matches(entry.getValue(), query.group(3), query.group(4))) {
        hits.add(entry);
      }
    }
    List<Value> aggregates = results.isHasAggregates() ? List.of(Value.intValue(hits.size())) : List.of();
    if (!results.isHasKeys() && !results.isHasValues() && attributes.isEmpty()) {
      // Aggregators alone give one result.
      results.addToResults(new QueryResult(new HashMap<>(), aggregates));
      return results;
    }
    for (Map.Entry<Value, StoredValue> hit : hits) {
      QueryResult result = new QueryResult(new HashMap<>(), aggregates);
      if (results.isHasKeys()) {
        result.setKey(hit.getKey());
      }
      if (results.isHasValues()) {
        result.setValue(hit.getValue());
      }
      for (String attribute : attributes) {
        Value value = pair(hit.getValue(), attribute);
        if (value != null) {
          result.putToAttributeValues(attribute, value);
        }
      }
      results.addToResults(result);
    }
    return results;
  }

  private static boolean matches(StoredValue storedValue, String name, String literal) {
    Value value = pair(storedValue, name);
    boolean quoted = literal.startsWith("'");
    return value != null && quoted == value.isSetStringValue()
        && String.valueOf(ValueHelper.findSetValue(value)).equals(quoted ? literal.substring(1, literal.length() - 1) : literal);
  }

  private static Value pair(StoredValue storedValue, String name) {
    return storedValue.isSetNvPairs() ? storedValue.getNvPairs().get(name) : null;
  }

  private static StoredValue orMiss(StoredValue storedValue) {
    return storedValue == null ? new StoredValue() : storedValue;
  }
}
