/*
 * Sends one HTTP/1.1 request for each call and reads the whole response into memory. sendRequest
 * and postTo check the URL in exchange; run then picks a direct, tunnelled or forwarding route,
 * and connect and startTls open the socket and set the streams that send and readResponse use. The
 * state of a request (socket, streams, interrupted flag, first handler error, certificate refusal)
 * lives in fields, so one request runs at a time on an instance, while interrupt may close the
 * socket from another thread. ServerCertCheck makes the trust decision during the handshake, and
 * ProxyAuth answers 407 challenges inside send's loop.
 */
package FenvaNex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The engines' synchronous HTTP/1.1 client over Socket and SSLSocket: one connection for each
 * request, through an optional firewall (HTTP tunnel or SOCKS) and proxy (Basic, Digest, NTLM or
 * Negotiate authentication). The response body is reported through onData(1, ...), the request
 * body through onData(0, ...). Failures end in an EngineException whose code is the HTTP status, or
 * one of the ERR_ codes.
 */
public class HttpComponent {

  /**
   * Codes for failures other than HTTP statuses; a refused response uses its own status as the
   * code, e.g. 404.
   */
  public static final int ERR_TIMEOUT = 301;
  public static final int ERR_INTERRUPTED = 302;
  public static final int ERR_CONNECTION = 303;
  public static final int ERR_SERVER_CERT = 304;
  public static final int ERR_MAX_DATA = 305;
  public static final int ERR_URL = 306;
  /**
   * Thrown by setTimeout and getOrSetSetting for a value or name they reject.
   */
  public static final int ERR_SETTING = 202;

  /** The firewall that connections pass first: type 0 none, 1 HTTP tunnel, 2 SOCKS4, 3 SOCKS5. */
  public static class Firewall {
    private boolean autoDetect = false;
    private String host = "";
    private int port = 0;
    private int type = 0;
    private String user = "";
    private String password = "";

    public boolean isAutoDetect() {
      return autoDetect;
    }

    public void setAutoDetect(boolean value) {
      autoDetect = value;
    }

    public String getHost() {
      return host;
    }

    public void setHost(String value) {
      // Null becomes "", so connect can test the host's length without a null check; the user and
      // password setters do the same.
      host = value == null ? "" : value;
    }

    public int getPort() {
      return port;
    }

    public void setPort(int value) {
      port = value;
    }

    public int getType() {
      return type;
    }

    public void setType(int value) {
      type = value;
    }

    public String getUser() {
      return user;
    }

    public void setUser(String value) {
      user = value == null ? "" : value;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String value) {
      password = value == null ? "" : value;
    }
  }

  /** The monitor that the bean and the engine share. */
  protected Object lock;
  protected Firewall firewall = new Firewall();
  /** True while the bean applies its defaults. */
  public boolean initializing = false;

  private EventSource eventSource = null;
  private String url = "";
  /**
   * Seconds; open multiplies by 1000 for both the connect and the read timeout.
   */
  private int timeout = 30;
  private String contentType = "";
  private byte[] postData = null;
  /**
   * A limit on the bytes of the response body; copy checks it only when it is above 0.
   */
  private int maxTransferredData = 0;
  private ProxyData proxy = new ProxyData();
  private CertificateInfo sslCert = null;
  private CertificateInfo sslAcceptServerCert = null;
  /**
   * Set by decide at every handshake, a TLS connection to a proxy included; serverCert is a cache
   * parsed from it on demand and cleared whenever it changes.
   */
  private byte[] serverCertEncoded = null;
  private CertificateInfo serverCert = null;
  private boolean guiChecked = false;
  private boolean guiAvailable = false;
  /**
   * The first failure an event handler reported during the current request.
   */
  private EngineException eventError = null;
  /**
   * Volatile because interrupt writes it from another thread while the request thread reads it.
   */
  private volatile boolean interrupted = false;
  /**
   * Volatile for the same reason; startTls swaps in the SSLSocket, so close shuts the outermost
   * layer.
   */
  private volatile Socket socket = null;
  private InputStream in;
  private OutputStream out;
  /**
   * Set by decide just before it refuses a certificate, so exchange can tell that failure apart
   * from other IOExceptions.
   */
  private String certRefusal = null;
  /**
   * The HPACK tables for HTTP/2, each with its own dynamic entries.
   */
  private HeaderTable encoderTable = new HeaderTable();
  private HeaderTable decoderTable = new HeaderTable();
  private int headerTableSize = 4096;

  /** Stores the lock only: the subclass's fields are not set yet, so nothing overridable runs. */
  public HttpComponent(Object listener, Object lock) {
    // A null lock gets a private monitor, so code that synchronizes on lock never meets null.
    this.lock = lock == null ? new Object() : lock;
  }

  /** The sink of the SSLStatus and SSLServerAuthentication events. */
  public void attachListener(EventSource listener) {
    this.eventSource = listener;
  }

  /** Resets the request settings to their defaults. */
  public void initialize() {
    url = "";
    timeout = 30;
    contentType = "";
    maxTransferredData = 0;
    // Also drops the post data and closes any open socket.
    resetConnection(false, false);
  }

  public boolean needsGuiCheck() {
    return !guiChecked;
  }

  public boolean isGuiCheckRequired() {
    return needsGuiCheck();
  }

  /**
   * needsGuiCheck stays true until this is called once.
   */
  public void setGuiAvailable(boolean value) {
    guiAvailable = value;
    guiChecked = true;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String value) {
    url = value == null ? "" : value;
  }

  public int getTimeout() {
    return timeout;
  }

  /** Seconds that connecting and each read may take; 0 waits without limit. */
  public void setTimeout(int value) {
    // For example, -1 throws ERR_SETTING, while 0 is accepted.
    if (value < 0) {
      throw new EngineException(ERR_SETTING, "The timeout cannot be negative.");
    }
    timeout = value;
  }

  public void setContentType(String value) {
    contentType = value == null ? "" : value;
  }

  public void setPostData(byte[] value) {
    postData = value;
  }

  public String getCharset() {
    return "UTF-8";
  }

  public String getEncoding() {
    return getCharset();
  }

  /** The live proxy settings; an empty server means no proxy. */
  public ProxyData getProxy() {
    return proxy;
  }

  /** Takes a ProxyData as it is, other settings as a copy; null clears the proxy. */
  public void setProxy(ProxySettings value) {
    proxy = value instanceof ProxyData ? (ProxyData) value : new ProxyData(value);
  }

  public CertificateInfo getSSLCert() {
    return sslCert;
  }

  /** The client certificate: its private key and chain answer a server's certificate request. */
  public void setSSLCert(CertificateInfo value) {
    sslCert = value;
  }

  public CertificateInfo getSSLAcceptServerCert() {
    return sslAcceptServerCert;
  }

  /** A server certificate equal to this one is accepted without further checks. */
  public void setSSLAcceptServerCert(CertificateInfo value) {
    sslAcceptServerCert = value;
  }

  /** The server certificate of the last TLS connection, or null. */
  public CertificateInfo getSSLServerCert() {
    // Parsed only on first request after a handshake, then reused until decide replaces the bytes.
    if (serverCert == null && serverCertEncoded != null) {
      serverCert = new CertificateInfo(serverCertEncoded);
    }
    return serverCert;
  }

  /** Parses "Name=Value" (a set, returns "") or "Name" (a query, returns the value). */
  public String config(String configurationString) {
    return getOrSetSetting(new ConfigLine(configurationString));
  }

  protected String getOrSetSetting(ConfigLine line) {
    // "MaxTransferredData=5000" sets the limit and returns ""; "MaxTransferredData" alone returns
    // "5000".
    if (line.is("MaxTransferredData")) {
      if (line.isQuery()) {
        return String.valueOf(maxTransferredData);
      }
      maxTransferredData = line.getInt();
      return "";
    }
    // Any other name ends here with ERR_SETTING.
    throw new EngineException(ERR_SETTING, "Unknown config property name \"" + line.name() + "\".");
  }

  /** Drops the per-request state (post data, the connection); the settings stay. */
  public void resetConnection(boolean keepData, boolean keepConnection) {
    if (!keepData) {
      postData = null;
    }
    if (!keepConnection) {
      close();
    }
  }

  /** Aborts a request in progress from another thread; the request ends in an EngineException. */
  public void interrupt() {
    // The flag is set before the socket closes, so the IOException this causes in the blocked
    // request thread is reported as ERR_INTERRUPTED; open also checks the flag before it connects.
    interrupted = true;
    close();
  }

  public void dispose() {
    close();
    postData = null;
  }

  /** Records an event handler's failure; the running request fails with it. */
  public void reportError(EngineException e) {
    // Later reports are dropped until checkEventError clears the slot.
    if (eventError == null) {
      eventError = e;
    }
  }

  public void setEventError(EngineException e) {
    reportError(e);
  }

  public void handleError(EngineException e) {
    reportError(e);
  }

  /** Throws, and forgets, the failure an event handler reported. */
  protected void checkEventError() {
    // Cleared before throwing, so the next check does not throw the same error again.
    EngineException e = eventError;
    eventError = null;
    if (e != null) {
      throw e;
    }
  }

  /** direction 1: a block of the response body; 0: the request body as sent. */
  public void onData(int direction, long length, byte[] data) {
  }

  /** A warning that does not stop the request. */
  public void onError(int errorCode, String message) {
  }

  public void onLog(int logLevel, String message, String logType) {
  }

  protected void onSSLStatus(String message) {
    if (eventSource != null) {
      eventSource.fireSSLStatus(message);
    }
  }

  /** accept[0] comes in as the trust decision so far and goes out as the final one. */
  protected void onSSLServerAuthentication(byte[] certEncoded, String subject, String issuer,
      String status, boolean[] accept) {
    if (eventSource != null) {
      eventSource.fireSSLServerAuthentication(certEncoded, subject, issuer, status, accept);
    }
  }

  void log(String message, String logType) {
    // Every internal log line uses level 1.
    onLog(1, message, logType);
  }

  /** Sends the post data (method 2, POST) or a GET to the URL and reads the whole response. */
  public void sendRequest(int method) {
    // Only 2 means POST; any other value sends a GET.
    exchange(method == 2 ? "POST" : "GET", url);
  }

  /** POSTs the post data to another URL; the configured URL stays. */
  public void postTo(String target) {
    exchange("POST", target);
  }

  private void exchange(String verb, String target) {
    // Resets the state of a previous request, so its interrupt, handler error or refusal does not
    // leak into this one.
    interrupted = false;
    eventError = null;
    certRefusal = null;
    URI uri;
    try {
      // Null becomes "", which then fails the scheme check below with ERR_URL.
      uri = new URI(target == null ? "" : target.trim());
    }
    catch (Exception e) {
      throw new EngineException(e, ERR_URL, "Invalid URL \"" + target + "\".");
    }
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
    if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null) {
      throw new EngineException(ERR_URL, "Invalid URL \"" + target + "\".");
    }
    boolean https = scheme.equals("https");
    String host = uri.getHost();
    int port = uri.getPort() < 0 ? (https ? 443 : 80) : uri.getPort();
    String path = (uri.getRawPath() == null || uri.getRawPath().length() == 0) ? "/" : uri.getRawPath();
    if (uri.getRawQuery() != null) {
      path += "?" + uri.getRawQuery();
    }
    String hostHeader = uri.getPort() < 0 ? host : host + ":" + port;
    // A POST without post data still sends a body, an empty one with Content-Length 0; a GET sends
    // no body headers.
    byte[] body = verb.equals("POST") ? (postData == null ? new byte[0] : postData) : null;
    try {
      Response response = run(verb, https, host, port, path, hostHeader, body, uri);
      // Anything outside 2xx fails with its status as the code; a 301, for example, is not
      // followed but thrown as code 301.
      if (response.status < 200 || response.status > 299) {
        throw new EngineException(response.status, "HTTP protocol error: " + response.statusLine);
      }
      // The body goes to onData only when it is non-empty; a handler's failure then ends the
      // request.
      if (response.body.length > 0) {
        onData(1, response.body.length, response.body);
        checkEventError();
      }
    }
    catch (IOException e) {
      // The order sets the cause that is reported: a handler's error, then interrupt, then a read
      // timeout, then a refused certificate, else ERR_CONNECTION.
      checkEventError();
      if (interrupted) {
        throw new EngineException(e, ERR_INTERRUPTED, "The request was interrupted.");
      }
      if (e instanceof SocketTimeoutException) {
        throw new EngineException(e, ERR_TIMEOUT, "Timeout: no answer within " + timeout + " seconds.");
      }
      if (certRefusal != null) {
        throw new EngineException(e, ERR_SERVER_CERT, certRefusal);
      }
      throw new EngineException(e, ERR_CONNECTION, "Connection to " + hostHeader + " failed: "
          + EngineException.describe(e));
    }
    finally {
      // The socket closes after every request, successful or not.
      close();
    }
  }

  private Response run(String verb, boolean https, String host, int port, String path,
      String hostHeader, byte[] body, URI uri) throws IOException {
    // Read once, so a setProxy call from elsewhere does not change the route halfway through.
    ProxySettings p = proxy;
    String proxyHost = p == null ? "" : p.getServer();
    int proxyPort = p == null ? 0 : p.getPort();
    // Auto-detection replaces the configured server with the first HTTP proxy the default
    // ProxySelector offers; if there is none, the host stays "" and the request goes direct.
    if (p != null && p.getAutoDetect()) {
      proxyHost = "";
      List found = ProxySelector.getDefault().select(uri);
      for (int i = 0; i < found.size(); i++) {
        java.net.Proxy candidate = (java.net.Proxy) found.get(i);
        if (candidate.type() == java.net.Proxy.Type.HTTP) {
          InetSocketAddress address = (InetSocketAddress) candidate.address();
          proxyHost = address.getHostString();
          proxyPort = address.getPort();
          break;
        }
      }
    }
    if (proxyHost == null || proxyHost.length() == 0) {
      connect(host, port);
      if (https) {
        startTls(host, port);
      }
      return send(verb, path, hostHeader, body, null);
    }
    // p is non-null here, because the proxy host is non-empty only when p supplied it.
    int mode = p.getSSL();
    ProxyAuth auth = new ProxyAuth(p, proxyHost);
    // SSL mode 3, or mode 0 with an https URL, tunnels through CONNECT, so TLS runs end to end
    // with the target and the request uses origin-form paths.
    if (mode == 3 || (mode == 0 && https)) {
      connect(proxyHost, proxyPort);
      // The CONNECT target "host:port" also serves as the Host header.
      Response tunnel = send("CONNECT", host + ":" + port, host + ":" + port, null, auth);
      if (tunnel.status < 200 || tunnel.status > 299) {
        throw new EngineException(tunnel.status, "The proxy refused the tunnel: " + tunnel.statusLine);
      }
      if (https) {
        startTls(host, port);
      }
      return send(verb, path, hostHeader, body, null);
    }
    // Forwarding: modes 1 and 2, or mode 0 with http, send the request itself to the proxy; mode 1
    // first wraps the proxy connection in TLS.
    connect(proxyHost, proxyPort);
    if (mode == 1) {
      startTls(proxyHost, proxyPort);
      // This must come before send, because auth.first() reads channelCert to bind the NTLM token
      // to this TLS connection.
      auth.channelCert = serverCertEncoded;
    }
    String absolute = (https ? "https://" : "http://") + hostHeader + path;
    return send(verb, absolute, hostHeader, body, auth);
  }

  /** Opens a socket to host:port, through the firewall when one is set. */
  private void connect(String host, int port) throws IOException {
    int type = firewall.getType();
    Socket s;
    log("Connecting to " + host + ":" + port + ".", "Info");
    // Both SOCKS types use the platform's SOCKS socket; an empty firewall host falls through to a
    // direct socket whatever the type.
    if ((type == 2 || type == 3) && firewall.getHost().length() > 0) {
      s = new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS,
          new InetSocketAddress(firewall.getHost(), firewall.getPort())));
      // The target stays unresolved, so the SOCKS server receives the name, not an address.
      open(s, InetSocketAddress.createUnresolved(host, port));
    }
    else if (type == 1 && firewall.getHost().length() > 0) {
      // The HTTP firewall is reached with a plain socket, and a CONNECT turns it into the tunnel.
      // The Basic value is fixed, so a 407 from the firewall is not retried and fails with code
      // 407.
      open(new Socket(), new InetSocketAddress(firewall.getHost(), firewall.getPort()));
      String basic = firewall.getUser().length() == 0 ? null
          : "Basic " + base64(firewall.getUser() + ":" + firewall.getPassword());
      Response r = send("CONNECT", host + ":" + port, host + ":" + port, null,
          basic == null ? null : new ProxyAuth(basic));
      if (r.status < 200 || r.status > 299) {
        throw new EngineException(r.status, "The firewall refused the tunnel: " + r.statusLine);
      }
      // open has already set socket and the streams to the tunnelled connection.
      return;
    }
    else {
      s = new Socket();
      open(s, new InetSocketAddress(host, port));
    }
  }

  private void open(Socket s, InetSocketAddress address) throws IOException {
    // Stored before connecting, so an interrupt during a slow connect can close it.
    socket = s;
    if (interrupted) {
      throw new IOException("Interrupted.");
    }
    s.connect(address, timeout * 1000);
    s.setSoTimeout(timeout * 1000);
    in = new BufferedInputStream(s.getInputStream());
    out = s.getOutputStream();
  }

  private void close() {
    // The field is cleared before closing, so a call that follows finds null and does nothing;
    // close errors are ignored.
    Socket s = socket;
    socket = null;
    if (s != null) {
      try {
        s.close();
      }
      catch (IOException e) {
      }
    }
  }

  private void startTls(String host, int port) throws IOException {
    SSLSocket ssl;
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers(), new TrustManager[] {new ServerCertCheck()}, null);
      // Layered over the existing socket, which may be a tunnel; autoClose true makes closing the
      // SSLSocket close the socket under it.
      ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
    }
    catch (GeneralSecurityException e) {
      throw new EngineException(e, ERR_CONNECTION, "Could not set up TLS: " + EngineException.describe(e));
    }
    SSLParameters params = ssl.getSSLParameters();
    // With this set, the standard trust manager that decide calls with the socket can also check
    // the host name against the certificate.
    params.setEndpointIdentificationAlgorithm("HTTPS");
    ssl.setSSLParameters(params);
    // Swapped in before the handshake, so an interrupt during the handshake closes the TLS socket.
    socket = ssl;
    onSSLStatus("Starting the TLS handshake with " + host + ":" + port + ".");
    // The handshake calls ServerCertCheck; a refusal surfaces here as an IOException.
    ssl.startHandshake();
    SSLSession session = ssl.getSession();
    onSSLStatus("TLS handshake complete: " + session.getProtocol() + ", " + session.getCipherSuite() + ".");
    in = new BufferedInputStream(ssl.getInputStream());
    out = ssl.getOutputStream();
  }

  /** The client certificate's key and chain, or null when none is set. */
  private KeyManager[] keyManagers() throws GeneralSecurityException {
    if (sslCert == null) {
      return null;
    }
    PrivateKey key = sslCert.getPrivateKey();
    java.security.cert.Certificate[] chain = sslCert.getCertChain();
    // A certificate with no stored chain falls back to a chain of just that certificate.
    if (chain == null || chain.length == 0) {
      chain = new java.security.cert.Certificate[] {sslCert.getX509Certificate()};
    }
    if (key == null || chain[0] == null) {
      throw new EngineException(ERR_CONNECTION, "The SSL certificate has no private key.");
    }
    try {
      // The key goes into an in-memory PKCS12 store under one alias and password, only so that
      // KeyManagerFactory can take it.
      char[] password = "ssl".toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setKeyEntry("ssl", key, password, chain);
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(store, password);
      return factory.getKeyManagers();
    }
    catch (IOException e) {
      throw new GeneralSecurityException(e);
    }
  }

  /**
   * Accepts a server certificate that the default trust store and the host name check accept, or
   * that equals SSLAcceptServerCert; the SSLServerAuthentication event has the last word.
   */
  private class ServerCertCheck extends X509ExtendedTrustManager {

    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s)
        throws CertificateException {
      // Only this overload passes the socket, which enables the host name check; the other two
      // check the chain alone.
      decide(chain, authType, s);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException {
      decide(chain, authType, null);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      decide(chain, authType, null);
    }

    private void decide(X509Certificate[] chain, String authType, Socket s)
        throws CertificateException {
      // chain[0] is the server's own certificate; the rest of the chain only helps validation.
      byte[] encoded = chain[0].getEncoded();
      serverCertEncoded = encoded;
      serverCert = null;
      String status = "OK";
      // Starts as trusted and changes only if the platform's check fails.
      boolean[] accept = {true};
      try {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore selects the platform's default trust store.
        factory.init((KeyStore) null);
        X509ExtendedTrustManager standard = (X509ExtendedTrustManager) factory.getTrustManagers()[0];
        if (s != null) {
          standard.checkServerTrusted(chain, authType, s);
        }
        else {
          standard.checkServerTrusted(chain, authType);
        }
      }
      catch (GeneralSecurityException e) {
        status = EngineException.describe(e);
        // After a failed check, only a byte-for-byte match with SSLAcceptServerCert turns the
        // decision back to accept.
        accept[0] = sslAcceptServerCert != null
            && java.util.Arrays.equals(encoded, sslAcceptServerCert.getRawCert());
      }
      // The handler sees the decision so far in accept[0] and may reverse it either way.
      onSSLServerAuthentication(encoded, chain[0].getSubjectX500Principal().getName(),
          chain[0].getIssuerX500Principal().getName(), status, accept);
      onSSLStatus("Server certificate " + (accept[0] ? "accepted" : "refused") + ": " + status);
      if (!accept[0]) {
        certRefusal = "The server certificate was not accepted: " + status;
        throw new CertificateException(certRefusal);
      }
    }

    /**
     * The client-side checks accept anything, since startTls uses this manager only on client
     * sockets.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /** The Proxy-Authorization values of one request, step by step. */
  private class ProxyAuth {
    /**
     * step records progress: 0 nothing sent, 1 the first NTLM token or the Digest answer sent, 2
     * the NTLM reply to the server's challenge sent.
     */
    private final int scheme;
    private final String user;
    private final String password;
    private final String server;
    private String fixed = null;
    private int step = 0;
    private NtlmAuthenticator ntlm = null;
    /** The certificate of a TLS connection to the proxy, which NTLM binds its answer to. */
    byte[] channelCert = null;

    ProxyAuth(ProxySettings p, String server) {
      this.scheme = p.getAuthScheme();
      this.user = p.getUser() == null ? "" : p.getUser();
      this.password = p.getPassword() == null ? "" : p.getPassword();
      this.server = server;
    }

    /**
     * A fixed value, such as the firewall's Basic credentials, is sent as given and never answers
     * a challenge.
     */
    ProxyAuth(String fixed) {
      this(new ProxySettings(), "");
      this.fixed = fixed;
    }

    /** The value sent with the first attempt, or null. */
    String first() {
      if (fixed != null) {
        return fixed;
      }
      if (user.length() == 0) {
        return null;
      }
      // Basic is sent with the first attempt, before any challenge.
      if (scheme == 0) {
        return "Basic " + base64(user + ":" + password);
      }
      // NTLM and Negotiate send their first token straight away, without waiting for a 407.
      if (scheme == 4 || scheme == 5) {
        ntlm = new NtlmAuthenticator(false, true, false);
        if (channelCert != null) {
          ntlm.setChannelBindings(new CertificateInfo(channelCert));
        }
        step = 1;
        return token(null);
      }
      // Digest and other schemes send nothing first; Digest waits for the server's nonce.
      return null;
    }

    /** The value that answers a 407 with these challenges, or null when there is none. */
    String next(List challenges, String verb, String target, byte[] body) {
      if (fixed != null || user.length() == 0) {
        return null;
      }
      String name = scheme == 1 ? "Digest" : scheme == 4 ? "NTLM" : scheme == 5 ? "Negotiate" : null;
      String challenge = null;
      // The first challenge whose scheme matches wins, e.g. "Digest realm=\"r\", nonce=\"n\""
      // gives the parameters after "Digest".
      for (int i = 0; name != null && i < challenges.size(); i++) {
        String c = ((String) challenges.get(i)).trim();
        if (c.regionMatches(true, 0, name, 0, name.length())) {
          challenge = c.substring(name.length()).trim();
          break;
        }
      }
      // With no matching challenge, or for Basic (no name), null makes send fail with 407.
      if (challenge == null) {
        return null;
      }
      // Digest answers only once; a second 407 returns null and fails.
      if (scheme == 1 && step == 0) {
        step = 1;
        DigestAuth digest = new DigestAuth();
        digest.setCredentials(user, password);
        digest.setRequest(verb, target, body);
        digest.parseChallenge(challenge);
        return digest.buildHeader();
      }
      // A bare "NTLM" with no token is not answered.
      if ((scheme == 4 || scheme == 5) && step == 1 && challenge.length() > 0) {
        step = 2;
        return token(Base64.getDecoder().decode(challenge));
      }
      return null;
    }

    private String token(byte[] serverToken) {
      String name = scheme == 5 ? "Negotiate" : "NTLM";
      byte[] t = ntlm.getAuthToken(name, user, "", password, server, serverToken, null);
      return name + " " + Base64.getEncoder().encodeToString(t);
    }
  }

  private static String base64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static class Response {
    int status;
    String statusLine;
    List headers = new ArrayList();
    byte[] body = new byte[0];

    /**
     * Header names match without regard to case, and every repeated header is kept in arrival
     * order.
     */
    List values(String name) {
      List found = new ArrayList();
      for (int i = 0; i < headers.size(); i++) {
        String[] h = (String[]) headers.get(i);
        if (h[0].equalsIgnoreCase(name)) {
          found.add(h[1]);
        }
      }
      return found;
    }

    String value(String name) {
      List found = values(name);
      // Only the first value counts; "" when the header is missing.
      return found.isEmpty() ? "" : (String) found.get(0);
    }
  }

  /** Writes the request and reads its response, answering 407 challenges when auth is given. */
  private Response send(String verb, String target, String hostHeader, byte[] body, ProxyAuth auth)
      throws IOException {
    // The first credentials are computed once, outside the retry loop.
    String authorization = auth == null ? null : auth.first();
    if (body != null) {
      // The body is reported once, even when a 407 makes the loop send it again.
      onData(0, body.length, body);
      checkEventError();
    }
    while (true) {
      StringBuilder head = new StringBuilder();
      head.append(verb).append(' ').append(target).append(" HTTP/1.1\r\n");
      head.append("Host: ").append(hostHeader).append("\r\n");
      if (body != null) {
        if (contentType.length() > 0) {
          head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
      }
      if (authorization != null) {
        head.append("Proxy-Authorization: ").append(authorization).append("\r\n");
      }
      head.append("\r\n");
      log(verb + " " + target, "Info");
      // ISO-8859-1 writes each character of the head as a single byte.
      out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
      if (body != null) {
        out.write(body);
      }
      out.flush();
      Response response = readResponse(verb);
      log(response.statusLine, "Info");
      // Only a 407 with authentication available is retried; every other status goes back to the
      // caller.
      if (response.status != 407 || auth == null) {
        return response;
      }
      authorization = auth.next(response.values("Proxy-Authenticate"), verb, target, body);
      if (authorization == null) {
        throw new EngineException(407, "Proxy authentication failed: " + response.statusLine);
      }
      // The retry reuses this connection, so a proxy that closes it cannot be answered.
      if (response.value("Connection").equalsIgnoreCase("close")
          || response.value("Proxy-Connection").equalsIgnoreCase("close")) {
        throw new EngineException(407, "The proxy closed the connection during authentication.");
      }
    }
  }

  private Response readResponse(String verb) throws IOException {
    Response r = new Response();
    // Interim 1xx responses such as 100 Continue are read and skipped until a final status
    // arrives.
    do {
      r.statusLine = readLine();
      // "HTTP/1.1 200 OK" splits into three parts, and parts[1] is "200"; a line without a numeric
      // second part becomes an IOException.
      String[] parts = r.statusLine.split(" ", 3);
      try {
        r.status = Integer.parseInt(parts[1]);
      }
      catch (RuntimeException e) {
        throw new IOException("Invalid HTTP status line \"" + r.statusLine + "\".");
      }
      r.headers.clear();
      for (String line = readLine(); line.length() > 0; line = readLine()) {
        int colon = line.indexOf(':');
        // Lines without a colon, or with the colon first, are skipped.
        if (colon > 0) {
          r.headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
        }
      }
    } while (r.status >= 100 && r.status < 200);
    // These responses carry no body, and a successful CONNECT leaves the socket to the tunnel.
    boolean noBody = verb.equals("HEAD") || r.status == 204 || r.status == 304
        || (verb.equals("CONNECT") && r.status < 300);
    if (noBody) {
      return r;
    }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    if (r.value("Transfer-Encoding").toLowerCase().contains("chunked")) {
      // Each chunk is followed by a CRLF that readLine consumes; the size-0 chunk ends the body.
      for (int size = chunkSize(); size > 0; size = chunkSize()) {
        copy(size, data);
        readLine();
      }
      // Skips any trailer headers up to the empty line.
      while (readLine().length() > 0) {
      }
    }
    else if (r.value("Content-Length").length() > 0) {
      copy(Long.parseLong(r.value("Content-Length")), data);
    }
    else if (!verb.equals("CONNECT")) {
      // Without a length the body runs to the end of the stream; a CONNECT failure without a
      // length reads no body.
      copy(Long.MAX_VALUE, data);
    }
    r.body = data.toByteArray();
    return r;
  }

  private int chunkSize() throws IOException {
    String line = readLine();
    int semicolon = line.indexOf(';');
    // Chunk extensions after ';' are ignored, so "1a;x=y" gives 26.
    return Integer.parseInt((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
  }

  /** Copies count bytes (or up to the end of the stream), within MaxTransferredData. */
  private void copy(long count, ByteArrayOutputStream data) throws IOException {
    byte[] buffer = new byte[8192];
    while (count > 0) {
      // Reads at most 8192 bytes at a time, and never more than the remaining count.
      int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
      if (n < 0) {
        // Long.MAX_VALUE means read to the end of the stream, so reaching the end there is normal;
        // with a known count it is an error.
        if (count == Long.MAX_VALUE) {
          return;
        }
        throw new IOException("The connection closed before the whole response arrived.");
      }
      if (count != Long.MAX_VALUE) {
        count -= n;
      }
      data.write(buffer, 0, n);
      // Checked against the total body, chunks included; a limit of 1000 fails as soon as a block
      // takes it past 1000 bytes.
      if (maxTransferredData > 0 && data.size() > maxTransferredData) {
        throw new EngineException(ERR_MAX_DATA, "The response exceeds MaxTransferredData ("
            + maxTransferredData + " bytes).");
      }
    }
  }

  private String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // Stops at LF and drops every CR, so both CRLF and bare LF line ends work.
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new IOException("The connection closed unexpectedly.");
      }
      if (c != '\r') {
        line.write(c);
      }
    }
    return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  HeaderTable getEncoderTable() {
    return encoderTable;
  }

  HeaderTable getDecoderTable() {
    return decoderTable;
  }

  /** Header names, comma separated, that HTTP/2 never puts in the header table. */
  String getNeverIndexHeaders() {
    // These names carry credentials or cookies.
    return "authorization,proxy-authorization,cookie,set-cookie";
  }

  int getHeaderTableSize() {
    return headerTableSize;
  }

  void setHeaderTableSize(int value) {
    headerTableSize = value;
  }

  /** Null-safe length. */
  static int lengthOf(String s) {
    return s == null ? 0 : s.length();
  }

  /** 0 when equal; null counts as "". */
  static int compareText(String a, String b) {
    return (a == null ? "" : a).compareTo(b == null ? "" : b);
  }

  /** 0 when the first n characters are equal, ignoring case. */
  static int comparePrefix(String a, String b, int n) {
    // For example, comparePrefix("Abcdef", "abCxyz", 3) is 0.
    return leading(a, n).compareToIgnoreCase(leading(b, n));
  }

  /** 0 when the first n characters are equal. */
  static int compareLeading(String a, String b, int n) {
    return leading(a, n).compareTo(leading(b, n));
  }

  private static String leading(String s, int n) {
    s = s == null ? "" : s;
    // A string shorter than n is compared whole.
    return s.length() > n ? s.substring(0, n) : s;
  }

  /** The leading integer of the text, as atoi does; 0 when there is none. */
  static int toInt(String s) {
    s = s == null ? "" : s.trim();
    int i = 0;
    boolean negative = false;
    if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
      negative = s.charAt(i++) == '-';
    }
    int value = 0;
    // Stops at the first non-digit: " -42abc" gives -42, "+7" gives 7, and "abc" or "-" give 0.
    for (; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
      value = value * 10 + (s.charAt(i) - '0');
    }
    return negative ? -value : value;
  }
}
