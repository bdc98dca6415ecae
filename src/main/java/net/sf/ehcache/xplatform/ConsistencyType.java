package net.sf.ehcache.xplatform;

/**
 * A null consistency type leaves the choice to the server's default.
 */
public enum ConsistencyType {
  STRONG,
  EVENTUAL
}
