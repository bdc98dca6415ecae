/*
 * Builds a cache manager from a Configuration by opening poolSize Thrift clients, authenticating
 * each, and pooling them behind one client. createCachemanager applies the transport settings and
 * then creates each client with newClient. newClient uses the factory default connection kind, or
 * NirvanaBinary when none is set. Each client is sent a request carrying the shared client
 * identifier and, when secured, the login and password. getSimpleCache turns a named cache of any
 * manager into a SimpleCache through the CacheValue serializer.
 */
package net.sf.ehcache.xplatform;

import com.pcbsys.nirvana.thrift.transport.TNirvanaClientTransport;

import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.ehcache.thrift.AuthenticationRequest;
import net.sf.ehcache.thrift.EhcacheThrift;
import net.sf.ehcache.thrift.client.ThriftClientFactory;
import net.sf.ehcache.xplatform.cfg.Configuration;
import net.sf.ehcache.xplatform.internal.DefaultCacheManager;
import net.sf.ehcache.xplatform.internal.PooledClient;
import net.sf.ehcache.xplatform.pool.Pool;
import net.sf.ehcache.xplatform.serialization.CacheValueSerializer;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public final class Xplatform {

  /**
   * One identifier per loaded class, shared by every client this class creates.
   */
  private static final ByteBuffer clientID = ByteBuffer.allocate(16);

  static {
    final UUID uuid = UUID.randomUUID();
    // Absolute puts write the high half to bytes 0-7 and the low half to bytes 8-15 without moving
    // the position; clear() then leaves position 0 and limit 16, so the whole identifier can be
    // read.
    clientID.putLong(0, uuid.getMostSignificantBits());
    clientID.putLong(8, uuid.getLeastSignificantBits());
    clientID.clear();
  }

  public static CacheManager createCachemanager(Configuration configuration) {
    final EhcacheThrift.Iface[] ifaces;
    try {
      ifaces = new EhcacheThrift.Iface[configuration.getPoolSize()];

      // These static transport settings are applied before the loop, so every client below is
      // created after them.
      TNirvanaClientTransport.setAllowSHMCoreSpin(configuration.isSHMCoreSpin());
      TNirvanaClientTransport.setReceiveSocketBufferSize(configuration.getSocketReceiveBufferSize());
      TNirvanaClientTransport.setSendSocketBufferSize(configuration.getSocketSendBufferSize());

      for (int i = 0; i < ifaces.length; i++) {
        EhcacheThrift.Client client = newClient(configuration.getHostName(), configuration.getPort(), configuration.isSecured(), configuration.getSocketConnectionPoolSize());
        try {
          Map<String, ByteBuffer> credentials = new HashMap<String, ByteBuffer>();
          // duplicate() gives each request its own position over the same 16 bytes, so reading the
          // credential never moves the shared buffer.
          credentials.put("CLIENT_UID", clientID.duplicate());

          if (configuration.isSecured()) {
            // getBytes() uses the platform default charset; the password is never null here
            // because Configuration stores an empty array in its place.
            byte[] login = configuration.getLogin().getBytes();
            credentials.put("LOGIN", ByteBuffer.wrap(login));
            byte[] password = configuration.getPassword();
            credentials.put("PASSWORD", ByteBuffer.wrap(password));
          }
          client.authenticate(new AuthenticationRequest().setCredentials(credentials));
        } catch (TException e) {
          // A failed authentication aborts the whole build with an unchecked exception.
          throw new RuntimeException("Couldn't register with CLServer!", e);
        }
        ifaces[i] = client;
      }
    } catch (SocketException e) {
      throw new RuntimeException(e);
    }
    // The pooled clients reach the manager as a single EhcacheThrift.Iface.
    final EhcacheThrift.Iface client = new PooledClient(new Pool<EhcacheThrift.Iface>(ifaces));
    return new DefaultCacheManager(client);
  }

  public static SimpleCache getSimpleCache(CacheManager cacheManager, String cacheName) {
    return new SimpleCache(cacheManager.<Object, CacheValue> getCache(cacheName, CacheValueSerializer.INSTANCE));
  }

  /**
   * The transport is opened before the client is built, so the returned client can be called at
   * once; an open failure becomes a RuntimeException.
   */
  private static EhcacheThrift.Client newClient(String host, int port, boolean secured, int socketConnectionPoolSize) throws SocketException {
    final ThriftClientFactory.ClientHandle handle;
    if (ThriftClientFactory.hasDefault()) {
      handle = ThriftClientFactory.getDefaultClientConnection().makeTransport(host, port, secured, socketConnectionPoolSize);
    } else {
      handle = ThriftClientFactory.ClientConnection.NirvanaBinary.makeTransport(host, port, secured, socketConnectionPoolSize);
    }

    try {
      handle.getTransport().open();
    } catch (TTransportException e) {
      throw new RuntimeException(e);
    }

    return new EhcacheThrift.Client(handle.getProtocol());
  }

}
