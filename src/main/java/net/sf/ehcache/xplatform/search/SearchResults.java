/*
 * Read-only list of search rows that also records which parts the search returned: keys, values,
 * attributes and aggregator results. Each SearchResult checks these flags before it returns a
 * part.
 */
package net.sf.ehcache.xplatform.search;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public class SearchResults<K, V> extends AbstractList<SearchResult<K, V>> {

  private final List<SearchResult<K, V>> results;

  private final boolean                  hasKeys;
  private final boolean                  hasAttributes;
  private final boolean                  hasAggregators;
  private final boolean                  hasValues;

  public SearchResults(List<? extends SearchResult<K, V>> results, boolean hasKeys, boolean hasValues, boolean hasAttributes, boolean hasAggregators) {
    this.hasKeys = hasKeys;
    this.hasValues = hasValues;
    this.hasAttributes = hasAttributes;
    this.hasAggregators = hasAggregators;
    // With this wrapper, add, set and remove on this list throw UnsupportedOperationException, but
    // changes made to the passed list still show through.
    this.results = Collections.unmodifiableList(results);
  }

  public int size() {
    return results.size();
  }

  public boolean hasKeys() {
    return hasKeys;
  }

  public boolean hasValues() {
    return hasValues;
  }

  public boolean hasAttributes() {
    return hasAttributes;
  }

  public boolean hasAggregators() {
    return hasAggregators;
  }

  @Override
  public SearchResult<K, V> get(int index) {
    return results.get(index);
  }
}
