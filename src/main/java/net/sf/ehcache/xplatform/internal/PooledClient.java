/*
 * Implements the thrift Iface by borrowing a client from a Pool for each call, forwarding the
 * call, and returning the client to the pool in a finally block. When the pool has already been
 * drained, a TTransportException becomes an IllegalStateException carrying its cause; otherwise it
 * is rethrown unchanged, and other exceptions pass through untouched. If the thread is interrupted
 * while leasing or releasing, the interrupt flag is restored and IllegalStateException is raised.
 * getPool exposes the pool within the package so the manager can drain it on close.
 */
package net.sf.ehcache.xplatform.internal;

import java.util.Map;

import net.sf.ehcache.thrift.AuthenticationRequest;
import net.sf.ehcache.thrift.Consistency;
import net.sf.ehcache.thrift.EhcacheException;
import net.sf.ehcache.thrift.EhcacheThrift.Iface;
import net.sf.ehcache.thrift.QueryResults;
import net.sf.ehcache.thrift.StoredValue;
import net.sf.ehcache.thrift.Value;
import net.sf.ehcache.xplatform.pool.Pool;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Client that leases a pooled client for every call and releases it afterwards.
 */
public final class PooledClient implements Iface {
    /**
     * Source of the real clients; each method holds a leased client only for the length of one
     * call.
     */
    private final Pool<Iface> pool;

    public PooledClient(Pool<Iface> pool) {
        this.pool = pool;
    }

    /**
     * Always throws UnsupportedOperationException; authentication is not forwarded through the
     * pool.
     */
    public void authenticate(AuthenticationRequest authRequest) throws EhcacheException, TException {
        throw new UnsupportedOperationException("Don't invoke me directly!");
    }

    /**
     * This is the pattern every forwarding method below repeats. The lease happens before the try,
     * so a failed lease releases nothing, while release runs whether the call returns or throws.
     */
    public Map<String, Integer> allCaches() throws TException {
        Iface client = lease();
        try {
            return client.allCaches();
        } catch (TTransportException tte) {
            // A transport error after the pool is drained, for instance a call made after the
            // manager's close, surfaces as IllegalStateException with the original cause; before
            // the drain it stays a TTransportException.
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            // If release itself throws, that exception replaces whatever the call returned or
            // threw.
            release(client);
        }
    }

    public StoredValue get(int cache, Value key, Consistency consistency) throws EhcacheException, TException {
        Iface client = lease();
        try {
            return client.get(cache, key, consistency);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public void put(int cache, Value key, StoredValue value, Consistency consistency) throws EhcacheException, TException {
        Iface client = lease();
        try {
            client.put(cache, key, value, consistency);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public void putNoAck(int cache, Value key, StoredValue value, Consistency consistency) throws TException {
        Iface client = lease();
        try {
            client.putNoAck(cache, key, value, consistency);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public boolean remove(int cache, Value key, Consistency consistency) throws EhcacheException, TException {
        Iface client = lease();
        try {
            return client.remove(cache, key, consistency);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public void removeNoAck(int cache, Value key, Consistency consistency) throws TException {
        Iface client = lease();
        try {
            client.removeNoAck(cache, key, consistency);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public void removeAll(int cache) throws TException {
        Iface client = lease();
        try {
            client.removeAll(cache);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public boolean containsKey(int cache, Value key, Consistency consistency) throws TException {
        Iface client = lease();
        try {
            return client.containsKey(cache, key, consistency);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public long size(int cache) throws TException {
        Iface client = lease();
        try {
            return client.size(cache);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public QueryResults query(int cacheId, String queryString) throws EhcacheException, TException {
        Iface client = lease();
        try {
            return client.query(cacheId, queryString);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    /**
     * The server's reply passes through unchanged, including a miss marker, which AbstractCache
     * turns into null.
     */
    public StoredValue putIfAbsent(int cacheId, Value key, StoredValue value) throws TException {
        Iface client = lease();
        try {
            return client.putIfAbsent(cacheId, key, value);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public boolean removeIfMatches(int cacheId, Value key, StoredValue value) throws TException {
        Iface client = lease();
        try {
            return client.removeIfMatches(cacheId, key, value);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    public StoredValue replaceIfPresent(int cacheId, Value key, StoredValue value) throws TException {
        Iface client = lease();
        try {
            return client.replaceIfPresent(cacheId, key, value);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    /**
     * Both values go to the server and its boolean reply is returned as is.
     */
    public boolean replaceIfMatches(int cacheId, Value key, StoredValue oldValue, StoredValue newValue) throws TException {
        Iface client = lease();
        try {
            return client.replaceIfMatches(cacheId, key, oldValue, newValue);
        } catch (TTransportException tte) {
            if (pool.isDrained()) {
                throw new IllegalStateException(tte.getCause());
            } else {
                throw tte;
            }
        } finally {
            release(client);
        }
    }

    /**
     * Blocks in pool.lease(); on interruption the flag is set again so callers further up still
     * see it, and the unchecked exception keeps each Iface method's declared throws unchanged.
     */
    private Iface lease() {
        try {
            return pool.lease();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("We've got interrupted", e);
        }
    }

    /**
     * Same interrupt handling as lease; every forwarding method calls this from its finally block.
     */
    private void release(Iface client) {
        try {
            pool.release(client);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("We've been interrupted", e);
        }
    }

    /**
     * Package-private so DefaultCacheManager.close can drain the pool; it is not part of Iface.
     */
    Pool<Iface> getPool() {
        return pool;
    }
}
