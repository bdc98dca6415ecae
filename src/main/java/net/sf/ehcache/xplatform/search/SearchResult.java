/*
 * Holds one search row: its key, value, attribute values and aggregator results. Before it returns
 * a part, each getter asks the owning SearchResults whether the search returned that part. Most
 * getters throw IllegalStateException if it did not.
 */
package net.sf.ehcache.xplatform.search;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResult <K,V> {

  private SearchResults              results;
  
  private Map<String,Object> attributeMap;
  
  private List<Object> aggregatorResults;
  
  private K key;
  private V value;
  
  public SearchResult(SearchResults results, K key, V value, Map<String,Object> attributeMap, List<Object> aggregatorResults) {
    this.results = results;
    this.key = key;
    this.value = value;
    this.attributeMap = attributeMap;
    this.aggregatorResults = aggregatorResults;
  }

  public K getKey() {
    if (!results.hasKeys())
      throw new IllegalStateException("No keys returned!");
    return key;
  }

  public V getValue() {
    if (!results.hasValues())
      throw new IllegalStateException("No values returned!");
    return value;
  }

  @SuppressWarnings("unchecked")
  public <T> T getAttribute(String attributeName, Class<T> retClass) {
    if (!results.hasAttributes())
      throw new IllegalStateException("No attributes returned!");
    
    // The cast is unchecked, so a value of the wrong type fails only where the caller uses it. An
    // unknown name gives null.
    return (T) attributeMap.get(attributeName);
  }

  @SuppressWarnings("unchecked")
  public Set<String> getAttributeNames() {
    // Unlike the other getters, this one returns an empty set when attributes are absent instead
    // of throwing.
    if (!results.hasAttributes())
      return Collections.EMPTY_SET;
    
    // Callers cannot modify the returned set, but it reflects the row's map.
    return Collections.unmodifiableSet(attributeMap.keySet());
  }
  
  public List<Object> getAggregatorResults() {
    if (!results.hasAggregators())
      throw new IllegalStateException("No aggregators returned!");
    
    return aggregatorResults;
  }
}
