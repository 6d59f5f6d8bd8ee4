package FenvaNex;

/**
 * An HTTP proxy: server, port, credentials, authentication scheme (0 Basic, 1 Digest,
 * 2 proprietary, 3 none, 4 NTLM, 5 Negotiate) and SSL mode (0 automatic, 1 always, 2 never,
 * 3 tunnel). Setters refuse values out of range with CertException.
 */
public class ProxySettings extends BaseObject {

  private String server = "";
  private int port = 80;
  private String user = "";
  private String password = "";
  private int authScheme = 0;
  private boolean autoDetect = false;
  private int ssl = 0;

  public ProxySettings() {
  }

  public ProxySettings(String server, int port) {
    setServer(server);
    setPort(port);
  }

  public ProxySettings(String server, int port, String user, String password) {
    this(server, port);
    setUser(user);
    setPassword(password);
  }

  /** A copy of other's values; null gives the defaults. */
  protected ProxySettings(ProxySettings other) {
    if (other != null) {
      server = other.server;
      port = other.port;
      user = other.user;
      password = other.password;
      authScheme = other.authScheme;
      autoDetect = other.autoDetect;
      ssl = other.ssl;
    }
  }

  private static int checkRange(String name, int value, int max) {
    if (value < 0 || value > max) {
      throw new CertException(0, "Invalid " + name + ": " + value + ".");
    }
    return value;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server == null ? "" : server;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = checkRange("port", port, 65535);
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user == null ? "" : user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password == null ? "" : password;
  }

  public int getAuthScheme() {
    return authScheme;
  }

  public void setAuthScheme(int authScheme) {
    this.authScheme = checkRange("authentication scheme", authScheme, 5);
  }

  /** True: the proxy is taken from the system's settings. */
  public boolean getAutoDetect() {
    return autoDetect;
  }

  public void setAutoDetect(boolean autoDetect) {
    this.autoDetect = autoDetect;
  }

  public int getSSL() {
    return ssl;
  }

  public void setSSL(int ssl) {
    this.ssl = checkRange("SSL mode", ssl, 3);
  }
}
