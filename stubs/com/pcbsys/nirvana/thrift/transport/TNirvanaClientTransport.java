/*
 * Stand-in for the messaging vendor's Thrift client transport, which no registry serves here. It is
 * a TTransport over one plain TCP socket: nsp://host:port and nsps://host:port connect to host:port
 * (no TLS for nsps://), and shm://host connects to host at the port that the system property
 * shm.port gives, 8199 when unset (no shared memory). The shared socket pool is left out, so
 * socketConnectionPoolSize is ignored, and the core spin setting is only kept.
 */
package com.pcbsys.nirvana.thrift.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TNirvanaClientTransport extends TTransport {

  private static volatile boolean                                    allowSHMCoreSpin;
  private static volatile int                                        receiveSocketBufferSize;
  private static volatile int                                        sendSocketBufferSize;
  private static final Map<String, Set<TNirvanaClientTransport>>    openByRealm = new ConcurrentHashMap<>();

  private final String realmName;
  private final String host;
  private final int    port;
  private final int    timeout;
  private final Socket socket = new Socket();
  private TSocket      connection;

  public TNirvanaClientTransport(String url, long timeoutMillis, int socketConnectionPoolSize) throws SocketException {
    URI uri = URI.create(url);
    this.realmName = url;
    this.host = uri.getHost().replaceAll("^\\[|\\]$", "");
    this.port = "shm".equals(uri.getScheme()) ? Integer.getInteger("shm.port", 8199) : uri.getPort();
    this.timeout = (int) timeoutMillis;
    // The buffer sizes are read here, so they apply to the transports made after they are set.
    if (receiveSocketBufferSize > 0) {
      socket.setReceiveBufferSize(receiveSocketBufferSize);
    }
    if (sendSocketBufferSize > 0) {
      socket.setSendBufferSize(sendSocketBufferSize);
    }
  }

  public static void setAllowSHMCoreSpin(boolean allow) {
    allowSHMCoreSpin = allow;
  }

  public static void setReceiveSocketBufferSize(int size) {
    receiveSocketBufferSize = size;
  }

  public static void setSendSocketBufferSize(int size) {
    sendSocketBufferSize = size;
  }

  /**
   * Closes the transports of that realm that are still open.
   */
  public static void shutdownClientPool(String realmName) {
    Set<TNirvanaClientTransport> open = openByRealm.remove(realmName);
    if (open != null) {
      for (TNirvanaClientTransport transport : open) {
        transport.close();
      }
    }
  }

  public String getRealmName() {
    return realmName;
  }

  @Override
  public void open() throws TTransportException {
    try {
      socket.connect(new InetSocketAddress(host, port), timeout);
      socket.setSoTimeout(timeout);
      connection = new TSocket(socket);
    } catch (IOException e) {
      throw new TTransportException(TTransportException.NOT_OPEN, "Cannot connect to " + realmName, e);
    }
    openByRealm.computeIfAbsent(realmName, k -> ConcurrentHashMap.newKeySet()).add(this);
  }

  @Override
  public boolean isOpen() {
    return connection != null && connection.isOpen();
  }

  @Override
  public void close() {
    if (connection != null) {
      connection.close();
    }
    Set<TNirvanaClientTransport> open = openByRealm.get(realmName);
    if (open != null) {
      open.remove(this);
    }
  }

  @Override
  public int read(byte[] buf, int off, int len) throws TTransportException {
    return connection.read(buf, off, len);
  }

  @Override
  public void write(byte[] buf, int off, int len) throws TTransportException {
    connection.write(buf, off, len);
  }

  @Override
  public void flush() throws TTransportException {
    connection.flush();
  }

  @Override
  public TConfiguration getConfiguration() {
    return TConfiguration.DEFAULT;
  }

  @Override
  public void updateKnownMessageSize(long size) throws TTransportException {
    connection.updateKnownMessageSize(size);
  }

  @Override
  public void checkReadBytesAvailable(long numBytes) throws TTransportException {
    connection.checkReadBytesAvailable(numBytes);
  }
}
