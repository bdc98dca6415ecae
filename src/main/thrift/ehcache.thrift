namespace java net.sf.ehcache.thrift

enum Consistency {
  STRONG = 1,
  EVENTUAL = 2,
  SERVER_DEFAULT = 3
}

union Value {
  1: bool boolValue,
  2: byte byteValue,
  3: i16 shortValue,
  4: i32 intValue,
  5: i64 longValue,
  6: double doubleValue,
  7: string stringValue,
  8: binary binaryValue
}

/** A miss is a StoredValue whose value is unset. */
struct StoredValue {
  1: optional Value value,
  2: optional map<string, Value> nvPairs
}

struct AuthenticationRequest {
  1: map<string, binary> credentials
}

exception EhcacheException {
  1: string message
}

struct QueryResult {
  1: optional Value key,
  2: optional StoredValue value,
  3: map<string, Value> attributeValues,
  4: list<Value> aggregatorResults
}

struct QueryResults {
  1: list<QueryResult> results,
  2: bool hasKeys,
  3: bool hasValues,
  4: bool hasAttributes,
  5: bool hasAggregates
}

service EhcacheThrift {
  void authenticate(1: AuthenticationRequest authRequest) throws (1: EhcacheException e),
  map<string, i32> allCaches(),
  StoredValue get(1: i32 cache, 2: Value key, 3: Consistency consistency) throws (1: EhcacheException e),
  void put(1: i32 cache, 2: Value key, 3: StoredValue value, 4: Consistency consistency) throws (1: EhcacheException e),
  oneway void putNoAck(1: i32 cache, 2: Value key, 3: StoredValue value, 4: Consistency consistency),
  bool remove(1: i32 cache, 2: Value key, 3: Consistency consistency) throws (1: EhcacheException e),
  oneway void removeNoAck(1: i32 cache, 2: Value key, 3: Consistency consistency),
  void removeAll(1: i32 cache),
  bool containsKey(1: i32 cache, 2: Value key, 3: Consistency consistency),
  i64 size(1: i32 cache),
  QueryResults query(1: i32 cacheId, 2: string queryString) throws (1: EhcacheException e),
  StoredValue putIfAbsent(1: i32 cacheId, 2: Value key, 3: StoredValue value),
  bool removeIfMatches(1: i32 cacheId, 2: Value key, 3: StoredValue value),
  StoredValue replaceIfPresent(1: i32 cacheId, 2: Value key, 3: StoredValue value),
  bool replaceIfMatches(1: i32 cacheId, 2: Value key, 3: StoredValue oldValue, 4: StoredValue newValue)
}
