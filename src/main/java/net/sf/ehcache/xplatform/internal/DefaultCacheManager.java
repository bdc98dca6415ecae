/*
 * Tracks the remote caches the server knows by name and hands out typed Cache views over them. A
 * map from cache name to CacheHolder is filled from client.allCaches() at construction and
 * refreshed whenever an unknown name is requested. Each holder builds one EhCache the first time a
 * serializer is supplied, and later lookups must match that serializer or its key and value types.
 * close drains the connection pool when the client is a PooledClient, then shuts down the
 * transport client pool for the realm it found.
 */
package net.sf.ehcache.xplatform.internal;

import com.pcbsys.nirvana.thrift.transport.TNirvanaClientTransport;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.ehcache.thrift.EhcacheThrift.Client;
import net.sf.ehcache.thrift.EhcacheThrift.Iface;
import net.sf.ehcache.xplatform.Cache;
import net.sf.ehcache.xplatform.CacheManager;
import net.sf.ehcache.xplatform.pool.Pool;
import net.sf.ehcache.xplatform.pool.Pool.CloseFunction;
import net.sf.ehcache.xplatform.serialization.CacheSerializer;

import org.apache.thrift.TException;

public class DefaultCacheManager implements CacheManager {
    /**
     * A concurrent map, so lookups and refreshes from several threads need no lock.
     */
    private volatile ConcurrentMap<String, CacheHolder<?, ?>> allCaches = new ConcurrentHashMap<String, CacheHolder<?, ?>>();
    private final Iface client;

    public DefaultCacheManager(Pool<Iface> pool) {
        this(new PooledClient(pool));
    }

    /**
     * Calls the server right away to load the cache names, so construction fails with
     * RuntimeException if that call fails.
     */
    public DefaultCacheManager(Iface client) {
        this.client = client;
        refreshAllCaches();
    }

    /**
     * Merges the server's name-to-handle map into allCaches and never removes names the server no
     * longer lists. A holder whose handle changed is replaced: a held "a" with handle 3 becomes a
     * fresh, empty holder with handle 5 once the server reports 5. A holder with the same handle
     * is kept by putIfAbsent, along with its cache. remove(key, holder) drops only that exact
     * holder, so a replacement put there by another thread survives.
     */
    private void refreshAllCaches() {
        try {
            Map<String, Integer> cacheHandles = client.allCaches();
            for (Map.Entry<String, Integer> cacheHandle : cacheHandles.entrySet()) {
                CacheHolder<?, ?> cacheHolder = allCaches.get(cacheHandle.getKey());
                if (cacheHolder != null && cacheHolder.getHandle() != cacheHandle.getValue()) {
                    allCaches.remove(cacheHandle.getKey(), cacheHolder);
                }
                allCaches.putIfAbsent(cacheHandle.getKey(), new CacheHolder(cacheHandle.getValue(), null, null));
            }
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the name and refreshes once from the server on a miss; if the name is still unknown
     * it throws IllegalArgumentException. Otherwise the holder creates the cache, or checks it
     * against the given serializer.
     */
    @SuppressWarnings({"unchecked"})
    public <K, V> Cache<K, V> getCache(String name, CacheSerializer<K, V> serializer) {
        CacheHolder<K, V> cacheHolder = (CacheHolder<K, V>) allCaches.get(name);
        if (cacheHolder == null) {
            refreshAllCaches();
            cacheHolder = (CacheHolder<K, V>) allCaches.get(name);
            if (cacheHolder == null) {
                throw new IllegalArgumentException("Unknown cache " + name + "!");
            }
        }
        return cacheHolder.getCache(serializer, client);
    }

    /**
     * Same lookup as above, but it can only return a cache that an earlier call with a serializer
     * created, after checking the requested classes against that serializer's types.
     */
    @SuppressWarnings({"unchecked"})
    public <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType) {
        CacheHolder<K, V> cacheHolder = (CacheHolder<K, V>) allCaches.get(name);
        if (cacheHolder == null) {
            refreshAllCaches();
            cacheHolder = (CacheHolder<K, V>) allCaches.get(name);
            if (cacheHolder == null) {
                throw new IllegalArgumentException("Unknown cache " + name + "!");
            }
        }
        return cacheHolder.getCache(keyType, valueType);
    }

    /**
     * Closes each pooled client's transport while draining the pool and records the realm name of
     * the first TNirvanaClientTransport it meets; the one-element array lets the anonymous class
     * write that name. With a client that is not pooled, nothing is closed. The realm's client
     * pool is shut down only after the drain, and only if a realm was found.
     */
    public void close() throws IOException {
        final String[] realmName = new String[1];
        if (client instanceof PooledClient) {
            ((PooledClient)client).getPool().drain(new CloseFunction<Iface>() {
                public void close(Iface item) {
                    if (((Client) item).getInputProtocol().getTransport() instanceof TNirvanaClientTransport && realmName[0] == null) {
                        realmName[0] = ((TNirvanaClientTransport) ((Client) item).getInputProtocol().getTransport()).getRealmName();
                    }
                    ((Client) item).getInputProtocol().getTransport().close();
                }
            });
        }
        if (realmName[0] != null) {
            TNirvanaClientTransport.shutdownClientPool(realmName[0]);
        }
    }

    /**
     * One per remote cache name: holds the handle and, after the first serializer is given, the
     * single EhCache and the serializer it was created with.
     */
    private static class CacheHolder<K, V> {
        private final int handle;
        private volatile CacheSerializer<K, V> cacheSerializer = null;
        private volatile Cache<K, V> cache = null;
        private ReentrantLock lock = new ReentrantLock();

        private CacheHolder(int handle, Cache<K, V> cache, CacheSerializer<K, V> serializer) {
            this.handle = handle;
            this.cache = cache;
            this.cacheSerializer = serializer;
        }

        private int getHandle() {
            return handle;
        }

        /**
         * Double-checked lazy creation: the volatile fields are read without the lock and set
         * under it, so concurrent first calls create one EhCache and the first serializer stays.
         * Later callers must pass a serializer equal to it with the same key and value classes, or
         * they get IllegalArgumentException.
         */
        private Cache<K, V> getCache(CacheSerializer<K, V> serializer, Iface client) {
            if (this.cacheSerializer == null || this.cache == null) {
                lock.lock();
                try {
                    if (this.cacheSerializer == null) {
                        this.cacheSerializer = serializer;
                    }
                    if (this.cache == null) {
                        this.cache = new EhCache<K, V>(client, handle, serializer);
                    }
                } finally {
                    lock.unlock();
                }
            }
            if (cacheSerializer.equals(serializer) && cacheSerializer.getKeyType() == serializer.getKeyType() && cacheSerializer.getValueType() ==
                    serializer.getValueType()) {
                return cache;
            } else {
                throw new IllegalArgumentException("Incompatible serializer provider!");
            }
        }

        /**
         * Read-only path: throws IllegalStateException before any serializer has been supplied,
         * and IllegalArgumentException when the classes differ from the stored serializer's.
         */
        public Cache<K, V> getCache(Class<K> keyType, Class<V> valueType) {
            CacheSerializer<K, V> serializer = this.cacheSerializer;
            if (serializer == null) {
                throw new IllegalStateException("Didn't yet provide a CacheSerializer instance!");
            }
            if (keyType == serializer.getKeyType() && valueType == serializer.getValueType()) {
                if (cache == null) {
                    throw new IllegalStateException("Didn't yet provide a Cache instance!");
                }
                return cache;
            }
            throw new IllegalArgumentException("Incompatible types expected!");
        }
    }

    /**
     * Concrete cache type; all of its behaviour comes from AbstractCache.
     */
    private static class EhCache<K, V> extends AbstractCache<K, V> {

        public EhCache(Iface client, Integer cacheHandle, CacheSerializer<K, V> serializer) {
            super(client, cacheHandle, serializer);
        }
    }
}
