/*
 * Builds Thrift client transports and protocols over TNirvanaClientTransport and keeps a
 * process-wide default connection kind. Each ClientConnection constant pairs a Protocol, which
 * supplies the protocol factory, with a makeTransport method. That method builds the URL, creates
 * the transport, wraps it in a protocol and returns both in a ClientHandle. The default lives in a
 * static field, filled by a setter or, on a read while still null, from the CLC_CLIENT_CONFIG
 * system property. The transport in a handle is not opened here, so callers must open it before
 * using the protocol.
 */
package net.sf.ehcache.thrift.client;

import com.pcbsys.nirvana.thrift.transport.TNirvanaClientTransport;

import java.net.SocketException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TTransport;

public class ThriftClientFactory {

  /**
   * Its fields are assigned directly by the ClientConnection constants of the enclosing class,
   * since nested private members are visible there.
   */
  public static class ClientHandle {
    private TTransport  transport;

    private TProtocol   protocol;

    public TTransport getTransport() {
      return this.transport;
    }

    public TProtocol getProtocol() {
      return this.protocol;
    }
  }

  /**
   * Stays null until a setter runs or getDefaultClientConnection finds the system property; null
   * lets callers pick their own connection kind.
   */
  private static ClientConnection defaultClientConnection = null;

  private ThriftClientFactory() {
  }

  public static boolean hasDefault() {
    return getDefaultClientConnection() != null;
  }

  public static ClientConnection getDefaultClientConnection() {
    // The property is read only while no default is set, so if it is absent the result stays null
    // and the next call reads it again. A value that names no constant exactly, such as
    // nirvanabinary in lowercase, makes valueOf throw IllegalArgumentException.
    if (defaultClientConnection == null) {
      String clcClientConfig = System.getProperty("CLC_CLIENT_CONFIG", null);
      if (clcClientConfig != null) {
        defaultClientConnection = ClientConnection.valueOf(clcClientConfig);
      }
    }
    return defaultClientConnection;
  }

  /**
   * Replaces any default, including one loaded from the property; passing null clears it, so the
   * next read consults the property again.
   */
  public static void setDefaultClientConnection(ClientConnection defaultClientConnection) {
    ThriftClientFactory.defaultClientConnection = defaultClientConnection;
  }

  /**
   * The name must match a constant exactly, for example NirvanaCompact, or valueOf throws
   * IllegalArgumentException before the default is changed.
   */
  public static void setDefaultClientConnectionByName(String name) {
    setDefaultClientConnection(ClientConnection.valueOf(name));
  }

  /**
   * Each constant returns a new Thrift protocol factory on every call, and that factory fixes the
   * wire encoding of the handle it serves.
   */
  private enum Protocol {
    BINARY {
      public TProtocolFactory makeProtocolFactory() {
        return new TBinaryProtocol.Factory();
      }
    },
    COMPACT {
      public TProtocolFactory makeProtocolFactory() {
        return new TCompactProtocol.Factory();
      }
    },
    JSON {
      public TProtocolFactory makeProtocolFactory() {
        return new TJSONProtocol.Factory();
      }
    };
    public abstract TProtocolFactory makeProtocolFactory();

  }

  public enum ClientConnection {
    NirvanaBinary(Protocol.BINARY) {
      public ClientHandle makeTransport(String host, int port, boolean secured, int socketConnectionPoolSize) throws SocketException {
        String rname = "nsp://";
        if (secured) {
          rname = "nsps://";
        }

        ClientHandle handle = new ClientHandle();
        // IPv6 literals have to be bracketed in the URL
        if (host.contains(":")) {
          host = "[" + host + "]";
        }
        handle.transport = new TNirvanaClientTransport(rname + host + ":" + port, 90000L, socketConnectionPoolSize);
        TProtocolFactory protoFactory = this.getProtocol().makeProtocolFactory();
        handle.protocol = protoFactory.getProtocol(handle.transport);
        return handle;
      }
    },
    NirvanaSHMBinary(Protocol.BINARY) {
      public ClientHandle makeTransport(String host, int port, boolean secured, int socketConnectionPoolSize) throws SocketException {
        ClientHandle handle = new ClientHandle();
        if (host.contains(":")) {
          host = "[" + host + "]";
        }
        handle.transport = new TNirvanaClientTransport("shm://" + host, 90000L, socketConnectionPoolSize);
        TProtocolFactory protoFactory = this.getProtocol().makeProtocolFactory();
        handle.protocol = protoFactory.getProtocol(handle.transport);
        return handle;
      }
    },
    /**
     * Same URL rules as NirvanaBinary, but the protocol comes from the COMPACT constant.
     */
    NirvanaCompact(Protocol.COMPACT) {
      public ClientHandle makeTransport(String host, int port, boolean secured, int socketConnectionPoolSize) throws SocketException {
        String rname = "nsp://";
        if (secured) {
          rname = "nsps://";
        }

        ClientHandle handle = new ClientHandle();
        if (host.contains(":")) {
          host = "[" + host + "]";
        }
        handle.transport = new TNirvanaClientTransport(rname + host + ":" + port, 90000L, socketConnectionPoolSize);
        TProtocolFactory protoFactory = this.getProtocol().makeProtocolFactory();
        handle.protocol = protoFactory.getProtocol(handle.transport);
        return handle;
      }
    },
    /**
     * Same URL rules as NirvanaSHMBinary, with the COMPACT protocol.
     */
    NirvanaSHMCompact(Protocol.COMPACT) {
      public ClientHandle makeTransport(String host, int port, boolean secured, int socketConnectionPoolSize) throws SocketException {
        ClientHandle handle = new ClientHandle();
        if (host.contains(":")) {
          host = "[" + host + "]";
        }
        handle.transport = new TNirvanaClientTransport("shm://" + host, 90000L, socketConnectionPoolSize);
        TProtocolFactory protoFactory = this.getProtocol().makeProtocolFactory();
        handle.protocol = protoFactory.getProtocol(handle.transport);
        return handle;
      }
    };
    private Protocol  protocol;

    private ClientConnection(Protocol proto) {
      this.protocol = proto;
    }

    public Protocol getProtocol() {
      return this.protocol;
    }

    /**
     * Implementations return a handle whose transport is created but not yet opened.
     */
    public abstract ClientHandle makeTransport(String host, int port, boolean secured, int socketConnectionPoolSize) throws SocketException;
  }

}
