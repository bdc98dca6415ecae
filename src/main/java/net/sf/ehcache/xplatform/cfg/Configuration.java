/*
 * Holds connection settings for the cache client in final fields, built through the nested
 * Builder. The Builder starts from defaults or from an existing Configuration, and its fluent
 * setters each change one field. build() passes the getter values into the private constructor.
 * That constructor rejects a password without a login and stores an empty array in place of a null
 * password. A configuration counts as secured exactly when a login is present.
 */
package net.sf.ehcache.xplatform.cfg;

public final class Configuration {

  private final String  hostName;

  private final int     port;

  private final int     poolSize;

  private final String  login;

  private final byte[]  password;

  private final int     socketConnectionPoolSize;

  private final int     socketReceiveBufferSize;

  private final int     socketSendBufferSize;

  private final boolean SHMCoreSpin;

  private Configuration(String hostName, int port, int poolSize, String login, byte[] password, int nirvanaConnectionPoolSize, int nirvanaReceiveSocketSize,
                        int nirvanaSendSocketSize, boolean nirvanaSHMCoreSpin) {
    // A login with a null password is accepted; only a password without a login is rejected.
    if (login == null && password != null) {
      throw new IllegalArgumentException("You need to provide a login when providing a password");
    }
    this.hostName = hostName;
    this.port = port;
    this.poolSize = poolSize;
    this.login = login;
    // The empty array keeps getPassword non-null, so secured callers can wrap it without a null
    // check.
    this.password = password == null ? new byte[0] : password;
    this.socketConnectionPoolSize = nirvanaConnectionPoolSize;
    this.socketReceiveBufferSize = nirvanaReceiveSocketSize;
    this.socketSendBufferSize = nirvanaSendSocketSize;
    this.SHMCoreSpin = nirvanaSHMCoreSpin;
  }

  public String getHostName() {
    return hostName;
  }

  public int getPort() {
    return port;
  }

  public int getPoolSize() {
    return poolSize;
  }

  /**
   * Depends on the login alone: securedWith(login, null) still yields a secured configuration with
   * an empty password.
   */
  public boolean isSecured() {
    return login != null;
  }

  public String getLogin() {
    return login;
  }

  public byte[] getPassword() {
    return password;
  }

  public int getSocketConnectionPoolSize() {
    return this.socketConnectionPoolSize;
  }

  public int getSocketReceiveBufferSize() {
    return this.socketReceiveBufferSize;
  }

  public int getSocketSendBufferSize() {
    return this.socketSendBufferSize;
  }

  public boolean isSHMCoreSpin() {
    return this.SHMCoreSpin;
  }

  public static final class Builder {

    /**
     * Applies only while poolSize was never set; Builder(Configuration) copies a concrete size, so
     * the copy no longer uses this default.
     */
    public final static int DEFAULT_SESSION_POOL_SIZE = 20;

    private int             port                      = 8199;

    private String          hostName                  = "localhost";

    /**
     * Boxed so an unset size can be told apart from an explicit one; getPoolSize substitutes the
     * default for null.
     */
    private Integer         poolSize;

    private String          login                     = null;

    private byte[]          pw                        = null;

    /**
     * A quarter of the available processors, but at least one: 8 processors give 2, while 2
     * processors give 0, which is raised to 1.
     */
    private int             socketConnectionPoolSize  = Math.max(Runtime.getRuntime().availableProcessors() / 4, 1);

    /**
     * 10 * 1024 * 1024 is 10485760 bytes, the same default used for sending below.
     */
    private int             socketReceiveBufferSize   = 10 * 1024 * 1024;

    private int             socketSendBufferSize      = 10 * 1024 * 1024;

    private boolean         SHMCoreSpin               = true;

    public Builder() {
    }

    public Builder(Configuration configuration) {
      this.hostName = configuration.hostName;
      this.port = configuration.port;
      this.poolSize = configuration.poolSize;
      this.login = configuration.login;
      // an unsecured configuration stores an empty password, which build() would reject without a login
      this.pw = configuration.login == null ? null : configuration.password;
      this.socketConnectionPoolSize = configuration.socketConnectionPoolSize;
      this.socketReceiveBufferSize = configuration.socketReceiveBufferSize;
      this.socketSendBufferSize = configuration.socketSendBufferSize;
      this.SHMCoreSpin = configuration.SHMCoreSpin;
    }

    /**
     * Validation happens in the Configuration constructor, so build() throws
     * IllegalArgumentException when a password was given without a login.
     */
    public Configuration build() {
      return new Configuration(getHostName(), getPort(), getPoolSize(), getLogin(), getPassword(), getSocketConnectionPoolSize(), getSocketReceiveBufferSize(),
                               getSocketSendBufferSize(), isSHMCoreSpin());
    }

    public Builder hostName(String hostName) {
      this.hostName = hostName;
      return this;
    }

    public Builder port(int port) {
      this.port = port;
      return this;
    }

    public Builder poolSize(int size) {
      this.poolSize = size;
      return this;
    }

    /**
     * A null login with a non-null password is accepted here but makes build() throw.
     */
    public Builder securedWith(String login, byte[] password) {
      this.login = login;
      this.pw = password;
      return this;
    }

    public Builder socketConnectionPoolSize(int socketConnectionPoolSize) {
      this.socketConnectionPoolSize = socketConnectionPoolSize;
      return this;
    }

    public Builder socketReceiveBufferSize(int socketReceiveBufferSize) {
      this.socketReceiveBufferSize = socketReceiveBufferSize;
      return this;
    }

    public Builder socketSendBufferSize(int socketSendBufferSize) {
      this.socketSendBufferSize = socketSendBufferSize;
      return this;
    }

    public Builder SHMCoreSpin(boolean SHMCoreSpin) {
      this.SHMCoreSpin = SHMCoreSpin;
      return this;
    }

    public int getPort() {
      return port;
    }

    public String getHostName() {
      return hostName;
    }

    public int getPoolSize() {
      return poolSize == null ? DEFAULT_SESSION_POOL_SIZE : poolSize;
    }

    public String getLogin() {
      return login;
    }

    public byte[] getPassword() {
      return pw;
    }

    public int getSocketConnectionPoolSize() {
      return socketConnectionPoolSize;
    }

    public int getSocketReceiveBufferSize() {
      return socketReceiveBufferSize;
    }

    public int getSocketSendBufferSize() {
      return socketSendBufferSize;
    }

    public boolean isSHMCoreSpin() {
      return this.SHMCoreSpin;
    }

    public static Builder newConfigurationBuilder() {
      return new Builder();
    }
  }

}
