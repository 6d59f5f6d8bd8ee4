/*
 * Exercises HttpComponent through a small subclass that posts a body and records both directions
 * of traffic that onData reports. Each test starts a loopback echo endpoint, plain or HTTPS, which
 * can also demand a client certificate. Tests that involve a proxy or firewall also start a
 * ProxyStandIn, and stop shuts both down after each test. Certificates for a CA, the server and a
 * client are generated once and shared by every test. Failures are checked by the code carried on
 * EngineException: HTTP status, timeout, interrupt, size limit and certificate refusal.
 */
package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.ProxyStandIn;

/** HttpComponent as ThreeDSecureProcessor drives it, against local endpoints and the proxy stand-in. */
class HttpComponentTest {

  /**
   * These are generated once for the class: the CA is self-issued and signs the server and client
   * certificates.
   */
  static KeyPair caKey, serverKey, clientKey;
  static X509Certificate ca, server, client;
  /**
   * start sets endpoint, and throughProxy or the firewall test sets proxy; stop closes whichever
   * of them is non-null.
   */
  HttpServer endpoint;
  ProxyStandIn proxy;

  /** A minimal engine: collects what onData reports, posts as sendXmlPacket does. */
  static class Engine extends HttpComponent {
    /**
     * Data with direction 1 goes to received and anything else goes to sent. post resets only
     * received, so sent keeps growing across posts on one engine.
     */
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    Engine() {
      super(null, new Object());
    }

    @Override
    public void onData(int direction, long length, byte[] data) {
      (direction == 1 ? received : sent).writeBytes(data);
    }

    String post(String url, String body) {
      received.reset();
      setUrl(url);
      setContentType("application/xml; charset=\"utf-8\"");
      setPostData(body.getBytes(StandardCharsets.UTF_8));
      // The send and the reset are held together under lock, so another thread synchronizing on
      // the same object cannot run between them. An EngineException from sendRequest skips the
      // reset and the return below.
      synchronized (lock) {
        sendRequest(2);
        resetConnection(false, false);
      }
      return received.toString(StandardCharsets.UTF_8);
    }
  }

  @BeforeAll
  static void certificates() throws Exception {
    // RSA 2048-bit keys, one pair each for the CA, the server and the client.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    caKey = generator.generateKeyPair();
    serverKey = generator.generateKeyPair();
    clientKey = generator.generateKeyPair();
    ca = issue("CN=Test CA", caKey, "CN=Test CA", caKey);
    server = issue("CN=localhost", serverKey, "CN=Test CA", caKey);
    client = issue("CN=Merchant", clientKey, "CN=Test CA", caKey);
  }

  static X509Certificate issue(String subject, KeyPair key, String issuer, KeyPair signer) throws Exception {
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
        new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key.getPublic());
    builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
        new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
    // The CA flag is set only when subject equals issuer, so only the self-signed CA certificate
    // can act as a signer in a chain. The extension is marked critical.
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
  }

  static KeyStore store(KeyPair key, X509Certificate cert) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with nulls initializes an empty keystore; without it, setKeyEntry would throw.
    store.load(null, null);
    // The chain runs from the certificate up to ca. The password "secret" is the same one used by
    // KeyManagerFactory in start and by the pfx in clientCertificateRequiredByEndpoint.
    store.setKeyEntry("key", key.getPrivate(), "secret".toCharArray(), new X509Certificate[] {cert, ca});
    return store;
  }

  /** An echo endpoint: answers "echo:" and the body it received. */
  String start(boolean https, boolean needClientCert, int delayMillis) throws Exception {
    // Port 0 lets the system pick a free port, which is read back later through getAddress.
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    if (https) {
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store(serverKey, server), "secret".toCharArray());
      KeyStore trusted = KeyStore.getInstance("PKCS12");
      trusted.load(null, null);
      // The server trusts only the test CA, so any client certificate it accepts must chain to ca.
      trusted.setCertificateEntry("ca", ca);
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(trusted);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
      HttpsServer s = HttpsServer.create(address, 0);
      // configure runs for each connection and applies needClientCert. When it is true, a
      // handshake without a client certificate fails.
      s.setHttpsConfigurator(new HttpsConfigurator(context) {
        @Override
        public void configure(HttpsParameters params) {
          SSLParameters parameters = context.getDefaultSSLParameters();
          parameters.setNeedClientAuth(needClientCert);
          params.setSSLParameters(parameters);
        }
      });
      endpoint = s;
    }
    else {
      endpoint = HttpServer.create(address, 0);
    }
    // The handler reads the whole body before sleeping delayMillis, then mirrors the request's
    // Content-Type in the reply. An interrupt during the sleep returns without sending any
    // response.
    endpoint.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      try {
        Thread.sleep(delayMillis);
      }
      catch (InterruptedException e) {
        return;
      }
      byte[] answer = ("echo:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    // The longer /missing context takes precedence over / and answers 404 with no body; -1 means
    // no response body.
    endpoint.createContext("/missing", exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    endpoint.start();
    // The /ds path falls under the / context; tests replace it with /missing to reach the 404
    // handler.
    return (https ? "https" : "http") + "://127.0.0.1:" + endpoint.getAddress().getPort() + "/ds";
  }

  @AfterEach
  void stop() throws Exception {
    if (endpoint != null) {
      endpoint.stop(0);
    }
    if (proxy != null) {
      proxy.close();
    }
  }

  @Test
  void postOverHttpReportsBothBodies() throws Exception {
    Engine engine = new Engine();
    String url = start(false, false, 0);
    assertEquals("echo:<CRReq/>", engine.post(url, "<CRReq/>"));
    assertEquals("<CRReq/>", engine.sent.toString(StandardCharsets.UTF_8));
    // A 404 reply surfaces as an EngineException whose code is the HTTP status.
    assertEquals(404, assertThrows(EngineException.class,
        () -> engine.post(url.replace("/ds", "/missing"), "x")).getCode());
    // The read-back of "4" shows the trailing space is dropped. With a 4-byte limit, both the
    // 8-byte body and the 13-byte echo exceed it, so the post fails with ERR_MAX_DATA.
    engine.config("MaxTransferredData=4 ");
    assertEquals("4", engine.config("MaxTransferredData"));
    assertEquals(HttpComponent.ERR_MAX_DATA,
        assertThrows(EngineException.class, () -> engine.post(url, "<CRReq/>")).getCode());
  }

  @Test
  void serverCertificateRefusedThenAcceptedByCertificateOrEvent() throws Exception {
    String url = start(true, false, 0);
    Engine engine = new Engine();
    // With no accepted certificate and no listener attached, the server certificate is refused
    // with ERR_SERVER_CERT.
    EngineException refused = assertThrows(EngineException.class, () -> engine.post(url, "<VEReq/>"));
    assertEquals(HttpComponent.ERR_SERVER_CERT, refused.getCode());

    // Accepting the exact encoded server certificate lets the same URL succeed, and
    // getSSLServerCert then reports those bytes.
    engine.setSSLAcceptServerCert(new CertificateInfo(server.getEncoded()));
    assertEquals("echo:<VEReq/>", engine.post(url, "<VEReq/>"));
    assertEquals("<VEReq/>", engine.sent.toString(StandardCharsets.UTF_8));
    assertArrayEquals(server.getEncoded(), engine.getSSLServerCert().getRawCert());

    Engine second = new Engine();
    boolean[] asked = {false};
    // A java.lang.reflect.Proxy implements EventSource and returns null for every call. For
    // fireSSLServerAuthentication it records the call and sets the boolean array in the fifth
    // argument, which accepts the certificate.
    second.attachListener((EventSource) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {EventSource.class}, (p, method, args) -> {
          if (method.getName().equals("fireSSLServerAuthentication")) {
            asked[0] = true;
            ((boolean[]) args[4])[0] = true;
          }
          return null;
        }));
    assertEquals("echo:<VEReq/>", second.post(url, "<VEReq/>"));
    assertEquals(true, asked[0]);
  }

  @Test
  void clientCertificateRequiredByEndpoint() throws Exception {
    String url = start(true, true, 0);
    Engine engine = new Engine();
    engine.setSSLAcceptServerCert(new CertificateInfo(server.getEncoded()));
    // The server demands a client certificate, so the post fails even though the server's own
    // certificate is accepted.
    assertThrows(EngineException.class, () -> engine.post(url, "<PAReq/>"));

    ByteArrayOutputStream pfx = new ByteArrayOutputStream();
    // The client key and its chain are written as PKCS12 bytes protected by the same password that
    // is passed to CertificateInfo.
    store(clientKey, client).store(pfx, "secret".toCharArray());
    engine.setSSLCert(new CertificateInfo(3, pfx.toByteArray(), "secret", "*"));
    assertEquals("echo:<PAReq/>", engine.post(url, "<PAReq/>"));
  }

  /**
   * ProxyStandIn is built with user merchant and password s3cret under the named scheme. The
   * engine receives the given password, so proxyWrongPasswordFails gets 407. authScheme and
   * sslMode go straight to the ProxySettings.
   */
  Engine throughProxy(String scheme, int authScheme, int sslMode, String password) throws Exception {
    proxy = new ProxyStandIn(0, scheme, "merchant", "s3cret");
    Engine engine = new Engine();
    engine.setProxy(new ProxySettings("127.0.0.1", proxy.getPort(), "merchant", password));
    engine.getProxy().setAuthScheme(authScheme);
    engine.getProxy().setSSL(sslMode);
    return engine;
  }

  @Test
  void proxyBasicForwardsPlainRequest() throws Exception {
    assertEquals("echo:a", throughProxy("basic", 0, 0, "s3cret").post(start(false, false, 0), "a"));
  }

  @Test
  void proxyDigestTunnels() throws Exception {
    assertEquals("echo:b", throughProxy("digest", 1, 3, "s3cret").post(start(false, false, 0), "b"));
  }

  @Test
  void proxyNtlmTunnelsHttps() throws Exception {
    Engine engine = throughProxy("ntlm", 4, 0, "s3cret");
    engine.setSSLAcceptServerCert(new CertificateInfo(server.getEncoded()));
    // The HTTPS endpoint is reached through the NTLM-authenticated proxy, and the server
    // certificate still has to be accepted explicitly.
    assertEquals("echo:c", engine.post(start(true, false, 0), "c"));
  }

  @Test
  void firewallTunnelWithBasicCredentials() throws Exception {
    proxy = new ProxyStandIn(0, "basic", "merchant", "s3cret");
    Engine engine = new Engine();
    // The firewall settings point at the same ProxyStandIn, with basic credentials that match its
    // own.
    engine.firewall.setType(1);
    engine.firewall.setHost("127.0.0.1");
    engine.firewall.setPort(proxy.getPort());
    engine.firewall.setUser("merchant");
    engine.firewall.setPassword("s3cret");
    assertEquals("echo:g", engine.post(start(false, false, 0), "g"));
  }

  @Test
  void proxyWrongPasswordFails() throws Exception {
    Engine engine = throughProxy("digest", 1, 0, "wrong");
    assertEquals(407, assertThrows(EngineException.class, () -> engine.post(start(false, false, 0), "d")).getCode());
  }

  @Test
  void timeoutAndInterruptEndRequest() throws Exception {
    // The endpoint sleeps 3000 ms before answering, so a timeout of 1 runs out first and gives
    // ERR_TIMEOUT.
    String url = start(false, false, 3000);
    Engine engine = new Engine();
    engine.setTimeout(1);
    assertEquals(HttpComponent.ERR_TIMEOUT, assertThrows(EngineException.class, () -> engine.post(url, "e")).getCode());

    // With the larger timeout, the interrupt sent from another thread after 300 ms arrives while
    // the endpoint is still sleeping, and it ends the request with ERR_INTERRUPTED.
    engine.setTimeout(20);
    new Thread(() -> {
      try {
        Thread.sleep(300);
      }
      catch (InterruptedException e) {
        return;
      }
      engine.interrupt();
    }).start();
    assertEquals(HttpComponent.ERR_INTERRUPTED, assertThrows(EngineException.class, () -> engine.post(url, "f")).getCode());
  }
}
