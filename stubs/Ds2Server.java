/*
 * Stand-in for a 3-D Secure 2 directory server (DS) and access control server (ACS), for tests and
 * tries of the Server bean and its engine FenvaNex.ThreeDsTransaction. It is not a real DS or ACS: one
 * process plays both, holds the card ranges of a small data file (stubs/ds2-cardranges.txt) and
 * decides each AReq from the card and the amount.
 *
 *   java -cp target/test-classes:<test classpath> stubs.Ds2Server PORT [CARD-RANGE-FILE] [https]
 *
 *   POST /ds             PReq gives PRes, AReq gives ARes or Erro (JSON); an Erro is logged
 *   POST /acs/method     3DS Method (form field threeDSMethodData), then the completion notice
 *   POST /acs/challenge  browser challenge: form field creq, then acsTransID and otp
 *
 * With https it serves TLS under a certificate for 127.0.0.1 that it makes at start (certificate()).
 * The one-time code of a challenge is "sent" to an outbox: printed, and read by outbox(acsTransID).
 *
 * The app channel: the DS decrypts sdkEncData with the private key of directoryServerCertificate()
 * (an AReq whose device information does not decrypt gets an Erro; deviceInfo(sdkTransID) gives what
 * did). For a challenge the ACS makes an ephemeral P-256 key, derives the session key from
 * sdkEphemPubKey (ECDH, Concat KDF), signs acsSignedContent with its certificate under
 * rootCertificate() and serves the JWE CReqs at
 *   POST /acs/app        a text challenge for the one-time code from the outbox, a second try after
 *                        a wrong code, the final CRes (Y, or N after three wrong codes) after the RReq.
 */
package stubs;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a JDK HttpServer on the loopback address. Its handlers share the card ranges read at
 * construction, the Txn map keyed by acsTransID, the outbox and the keys made by tls() and
 * appKeys(). A PReq or AReq enters ds(). An AReq that leads to a challenge stores a Txn, which
 * creq() or app() later finds by acsTransID, and results() removes it once the 3DS Server's RRes
 * checks out. The constructor makes the keys and binds the port, so url() and the certificate
 * getters work before start(); stop() also shuts down the cached thread pool.
 */
public class Ds2Server {

  static final List<String> VERSIONS = Arrays.asList("2.1.0", "2.2.0");
  static final String FORM = "application/x-www-form-urlencoded";
  static final String JSON = "application/json; charset=utf-8";
  static final String ACS_REFERENCE = "3DS_STANDIN_ACS_01";
  static final String DS_REFERENCE = "3DS_STANDIN_DS_01";

  static final String[] PREQ_FIELDS = {"threeDSServerRefNumber", "threeDSServerTransID", "messageType",
      "messageVersion"};
  static final String[] AREQ_FIELDS = {"threeDSRequestorID", "threeDSRequestorName", "threeDSRequestorURL",
      "threeDSServerRefNumber", "threeDSServerTransID", "threeDSServerURL", "acquirerBIN", "acquirerMerchantID",
      "acctNumber", "deviceChannel", "mcc", "merchantCountryCode", "merchantName", "messageCategory",
      "messageType", "messageVersion"};
  static final String[] PAYMENT_FIELDS = {"purchaseAmount", "purchaseCurrency", "purchaseExponent",
      "purchaseDate"};
  static final String[] BROWSER_FIELDS = {"threeDSCompInd", "threeDSRequestorAuthenticationInd",
      "notificationURL", "browserAcceptHeader", "browserIP", "browserLanguage", "browserColorDepth",
      "browserScreenHeight", "browserScreenWidth", "browserTZ", "browserUserAgent"};
  static final String[] APP_FIELDS = {"threeDSRequestorAuthenticationInd", "sdkAppID", "sdkEncData",
      "sdkEphemPubKey", "sdkMaxTimeout", "sdkReferenceNumber", "sdkTransID", "deviceRenderOptions"};

  /** One line of the card-range file. */
  static final class Range {
    String start;
    String end;
    String outcome;
    long limit;
  }

  /** What the ACS keeps of one authentication, by acsTransID. */
  static final class Txn {
    Map<String, Object> areq;
    Map<String, Object> ares;
    String otp;
    int attempts;
    String sessionData;
    byte[] sessionKey;
    int counter;
  }

  private final HttpServer http;
  private final List<Range> ranges = new ArrayList<>();
  private final String serialNum;
  private final Map<String, Txn> txns = new ConcurrentHashMap<>();
  private final Map<String, String> outbox = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final byte[] key = new byte[32];
  private X509Certificate certificate;
  private final Map<String, String> devices = new ConcurrentHashMap<>();
  private KeyPair dsKey;
  private X509Certificate dsCertificate;
  private KeyPair acsKey;
  private X509Certificate acsCertificate;
  private X509Certificate rootCertificate;

  public Ds2Server(int port, Path cardRanges) throws IOException {
    this(port, cardRanges, false);
  }

  public Ds2Server(int port, Path cardRanges, boolean https) throws IOException {
    byte[] data = Files.readAllBytes(cardRanges);
    for (String line : new String(data, UTF_8).split("\n")) {
      String[] f = line.trim().split("\\s+");
      if (f.length < 4 || f[0].startsWith("#")) {
        continue;
      }
      Range r = new Range();
      r.start = f[0];
      r.end = f[1];
      r.outcome = f[2];
      r.limit = Long.parseLong(f[3]);
      ranges.add(r);
    }
    CRC32 crc = new CRC32();
    crc.update(data);
    // The serial number is the CRC32 of the range file, so it changes only when the file does.
    serialNum = Long.toHexString(crc.getValue());
    random.nextBytes(key);
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    http = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
    if (https) {
      ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(tls()));
    }
    http.createContext("/ds", guard(this::ds));
    http.createContext("/acs/method", guard(this::method));
    http.createContext("/acs/challenge", guard(this::challenge));
    http.createContext("/acs/app", guard(this::app));
    appKeys();
    http.setExecutor(Executors.newCachedThreadPool());
  }

  public static void main(String[] args) throws IOException {
    Ds2Server server = new Ds2Server(Integer.parseInt(args[0]),
        Paths.get(args.length > 1 ? args[1] : "stubs/ds2-cardranges.txt"), args.length > 2 && args[2].equals("https"));
    server.start();
    System.out.println("3-D Secure 2 stand-in: DirectoryServerURL " + server.url() + "/ds");
    System.out.println("Client DirectoryServerCert:\n" + pem(server.directoryServerCertificate()));
    System.out.println("Client ACSRootCerts:\n" + pem(server.rootCertificate()));
  }

  private static String pem(X509Certificate c) throws IOException {
    try {
      return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(c.getEncoded())
          + "\n-----END CERTIFICATE-----";
    } catch (java.security.cert.CertificateEncodingException e) {
      throw new IOException(e);
    }
  }

  public void start() {
    http.start();
  }

  public void stop() {
    http.stop(0);
    ((ExecutorService) http.getExecutor()).shutdownNow();
  }

  /** The base URL, http(s)://127.0.0.1:port. */
  public String url() {
    return (certificate != null ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort();
  }

  /** The TLS server certificate made at start, or null for plain HTTP. */
  public X509Certificate certificate() {
    return certificate;
  }

  /** A P-256 key and a self-signed certificate for 127.0.0.1, made now. */
  private SSLContext tls() throws IOException {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      KeyPair pair = generator.generateKeyPair();
      X500Name name = new X500Name("CN=127.0.0.1, O=3-D Secure 2 stand-in");
      long now = System.currentTimeMillis();
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
          new Date(now - 60000), new Date(now + 86400000L), name, pair.getPublic());
      builder.addExtension(Extension.subjectAlternativeName, false,
          new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
      certificate = new JcaX509CertificateConverter().getCertificate(
          builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
      char[] password = "standin".toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setKeyEntry("ds", pair.getPrivate(), password, new X509Certificate[] {certificate});
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      return context;
    } catch (Exception e) {
      throw new IOException("Cannot make the TLS certificate: " + e, e);
    }
  }

  /** The one-time code last sent for a challenge, or null. */
  public String outbox(String acsTransID) {
    return outbox.get(acsTransID);
  }

  interface Handler {
    void handle(HttpExchange ex) throws Exception;
  }

  private static HttpHandler guard(Handler h) {
    return ex -> {
      try {
        h.handle(ex);
      } catch (Exception e) {
        e.printStackTrace();
        reply(ex, 500, "text/plain", String.valueOf(e));
      } finally {
        ex.close();
      }
    };
  }

  // ---- directory server

  private void ds(HttpExchange ex) throws IOException {
    Map<String, Object> msg;
    try {
      msg = JSONObjectUtils.parse(body(ex));
    } catch (ParseException e) {
      reply(ex, 400, "text/plain", "The body is not a JSON object.");
      return;
    }
    Map<String, Object> res;
    switch (str(msg, "messageType")) {
      case "PReq":
        res = preq(msg);
        break;
      case "AReq":
        res = areq(msg);
        break;
      case "Erro":
        System.out.println("DS: Erro received: " + JSONObjectUtils.toJSONString(msg));
        reply(ex, 200, JSON, "");
        return;
      default:
        res = erro(msg, "101", "D", "Message not recognised.", "messageType");
    }
    reply(ex, 200, JSON, JSONObjectUtils.toJSONString(res));
  }

  private Map<String, Object> preq(Map<String, Object> req) {
    Map<String, Object> e = check(req, Arrays.asList(PREQ_FIELDS));
    if (e != null) {
      return e;
    }
    String serial = str(req, "serialNum");
    if (!serial.isEmpty() && !serial.equals(serialNum)) {
      return erro(req, "307", "D", "Serial number not valid.", "serialNum");
    }
    List<Object> list = new ArrayList<>();
    for (int i = 0; serial.isEmpty() && i < ranges.size(); i++) {
      Range r = ranges.get(i);
      Map<String, Object> c = new LinkedHashMap<>();
      c.put("startRange", r.start);
      c.put("endRange", r.end);
      c.put("actionInd", "A");
      c.put("acsStartProtocolVersion", VERSIONS.get(0));
      c.put("acsEndProtocolVersion", VERSIONS.get(1));
      c.put("dsStartProtocolVersion", VERSIONS.get(0));
      c.put("dsEndProtocolVersion", VERSIONS.get(1));
      c.put("threeDSMethodURL", url() + "/acs/method");
      if ("2.2.0".equals(req.get("messageVersion"))) {
        c.put("acsInfoInd", "A".equals(r.outcome) ? Arrays.asList("02") : Arrays.asList("01", "02"));
      }
      list.add(c);
    }
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("threeDSServerTransID", req.get("threeDSServerTransID"));
    res.put("dsTransID", UUID.randomUUID().toString());
    res.put("messageType", "PRes");
    res.put("messageVersion", req.get("messageVersion"));
    res.put("serialNum", serialNum);
    res.put("cardRangeData", list);
    return res;
  }

  private Map<String, Object> areq(Map<String, Object> req) {
    String channel = str(req, "deviceChannel");
    String version = str(req, "messageVersion");
    List<String> fields = new ArrayList<>(Arrays.asList(AREQ_FIELDS));
    if ("01".equals(str(req, "messageCategory"))) {
      fields.addAll(Arrays.asList(PAYMENT_FIELDS));
    }
    if ("01".equals(channel)) {
      fields.addAll(Arrays.asList(APP_FIELDS));
    } else if ("02".equals(channel)) {
      fields.addAll(Arrays.asList(BROWSER_FIELDS));
      fields.add("2.1.0".equals(version) ? "browserJavaEnabled" : "browserJavascriptEnabled");
    } else if ("03".equals(channel)) {
      fields.add("threeRIInd");
    }
    Map<String, Object> e = check(req, fields);
    String account = str(req, "acctNumber");
    String amount = str(req, "purchaseAmount");
    String bad = !channel.matches("0[123]") ? "deviceChannel"
        : !str(req, "messageCategory").matches("0[12]") ? "messageCategory"
        : !account.matches("\\d{13,19}") ? "acctNumber"
        : !amount.matches("\\d{0,48}") ? "purchaseAmount" : null;
    if (e == null && bad != null) {
      e = erro(req, "203", "D", "Format of one or more elements is invalid according to the specification.", bad);
    }
    if (e != null) {
      return e;
    }
    if ("01".equals(channel)) {
      String info = decryptDeviceInfo(str(req, "sdkEncData"));
      if (info == null) {
        return erro(req, "302", "D", "Data could not be decrypted by the receiving system.", "sdkEncData");
      }
      devices.put(str(req, "sdkTransID"), info);
    }
    Range range = null;
    for (Range r : ranges) {
      // Ranges are compared as strings, and only with accounts of the same length. When several
      // ranges match, the last one in the file wins. No match gives N with transStatusReason 08.
      if (account.length() == r.start.length() && account.compareTo(r.start) >= 0 && account.compareTo(r.end) <= 0) {
        range = r;
      }
    }
    String status = (range == null) ? "N" : range.outcome;
    if ("Y".equals(status) && range.limit > 0 && !amount.isEmpty() && Long.parseLong(amount) > range.limit) {
      status = "C";
    }
    if ("C".equals(status) && "03".equals(channel)) {
      status = "N";
    }
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("threeDSServerTransID", req.get("threeDSServerTransID"));
    res.put("acsTransID", UUID.randomUUID().toString());
    res.put("dsTransID", UUID.randomUUID().toString());
    res.put("acsReferenceNumber", ACS_REFERENCE);
    res.put("dsReferenceNumber", DS_REFERENCE);
    res.put("messageType", "ARes");
    res.put("messageVersion", version);
    if ("01".equals(channel)) {
      res.put("sdkTransID", req.get("sdkTransID"));
    }
    res.put("transStatus", status);
    Txn t = new Txn();
    t.areq = req;
    t.ares = res;
    if ("Y".equals(status) || "A".equals(status)) {
      res.put("authenticationValue", authenticationValue(t));
      res.put("eci", eci(account, status));
    } else if ("N".equals(status)) {
      res.put("transStatusReason", (range == null) ? "08" : "01");
    } else {
      // Y only when the range itself says C, not when the amount limit turned a Y into C.
      res.put("acsChallengeMandated", "C".equals(range.outcome) ? "Y" : "N");
      res.put("authenticationType", "02");
      if ("01".equals(channel)) {
        Map<String, Object> app = appChallenge(t);
        // When appChallenge gives an Erro, that Erro replaces the whole ARes and no Txn is stored.
        if (app != null) {
          return app;
        }
      } else {
        res.put("acsURL", url() + "/acs/challenge");
      }
    }
    if (req.get("messageExtension") != null) {
      // The stand-in's ACS recognises every extension and answers each with its own data.
      res.put("messageExtension", req.get("messageExtension"));
    }
    txns.put((String) res.get("acsTransID"), t);
    return res;
  }

  /**
   * The app channel challenge: an ephemeral ACS key, the session key from sdkEphemPubKey, and
   * acsSignedContent (ES256, x5c the ACS certificate) with the URL of /acs/app. Null when the ARes
   * goes out, an Erro when sdkEphemPubKey is not a P-256 key.
   */
  Map<String, Object> appChallenge(Txn t) {
    try {
      ECKey acs = new ECKeyGenerator(Curve.P_256).generate();
      t.sessionKey = sessionKey(ECKey.parse((Map<String, Object>) t.areq.get("sdkEphemPubKey")), acs,
          str(t.areq, "sdkReferenceNumber"));
      Map<String, Object> content = new LinkedHashMap<>();
      content.put("acsURL", url() + "/acs/app");
      content.put("acsEphemPubKey", acs.toPublicJWK().toJSONObject());
      content.put("sdkEphemPubKey", t.areq.get("sdkEphemPubKey"));
      JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256).x509CertChain(
          Arrays.asList(com.nimbusds.jose.util.Base64.encode(acsCertificate.getEncoded()))).build(), new Payload(content));
      jws.sign(new ECDSASigner((ECPrivateKey) acsKey.getPrivate()));
      t.ares.put("acsSignedContent", jws.serialize());
      Map<String, Object> rendering = new LinkedHashMap<>();
      rendering.put("acsInterface", "01");
      rendering.put("acsUiTemplate", "01");
      t.ares.put("acsRenderingType", rendering);
      return null;
    } catch (Exception e) {
      return erro(t.areq, "203", "A", "Format of one or more elements is invalid according to the specification.",
          "sdkEphemPubKey");
    }
  }

  /** ECDH of the two keys, then Concat KDF (SHA-256, 256 bits, PartyVInfo the SDK reference number). */
  private static byte[] sessionKey(ECKey sdk, ECKey acs, String sdkReferenceNumber) throws Exception {
    byte[] other = ConcatKDF.composeOtherInfo(ConcatKDF.encodeDataWithLength(new byte[0]),
        ConcatKDF.encodeDataWithLength(new byte[0]), ConcatKDF.encodeDataWithLength(sdkReferenceNumber.getBytes(UTF_8)),
        ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData());
    return new ConcatKDF("SHA-256").deriveKey(ECDH.deriveSharedSecret(sdk.toECPublicKey(), acs.toECPrivateKey(), null),
        256, other).getEncoded();
  }

  /** The device information of an app AReq, decrypted with the DS key; null when it does not decrypt. */
  private String decryptDeviceInfo(String sdkEncData) {
    try {
      JWEObject jwe = JWEObject.parse(sdkEncData);
      jwe.decrypt(new RSADecrypter(dsKey.getPrivate()));
      return JSONObjectUtils.toJSONString(jwe.getPayload().toJSONObject());
    } catch (Exception e) {
      return null;
    }
  }

  /** The device information that the DS decrypted from the AReq of this SDK transaction, or null. */
  public String deviceInfo(String sdkTransID) {
    return devices.get(sdkTransID);
  }

  /** The certificate of the DS encryption key (RSA): the SDK's DirectoryServerCert. */
  public X509Certificate directoryServerCertificate() {
    return dsCertificate;
  }

  /** The root of the ACS signing certificate: the SDK's ACSRootCerts. */
  public X509Certificate rootCertificate() {
    return rootCertificate;
  }

  /** The DS encryption key and the ACS signing chain, made now. */
  private void appKeys() throws IOException {
    try {
      KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
      rsa.initialize(2048);
      dsKey = rsa.generateKeyPair();
      X500Name ds = new X500Name("CN=Directory server, O=3-D Secure 2 stand-in");
      dsCertificate = issue(ds, dsKey.getPublic(), ds, dsKey.getPrivate(), "SHA256withRSA", false);
      KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
      ec.initialize(256);
      KeyPair root = ec.generateKeyPair();
      X500Name rootName = new X500Name("CN=Root, O=3-D Secure 2 stand-in");
      rootCertificate = issue(rootName, root.getPublic(), rootName, root.getPrivate(), "SHA256withECDSA", true);
      acsKey = ec.generateKeyPair();
      acsCertificate = issue(new X500Name("CN=ACS, O=3-D Secure 2 stand-in"), acsKey.getPublic(), rootName,
          root.getPrivate(), "SHA256withECDSA", false);
    } catch (Exception e) {
      throw new IOException("Cannot make the app channel keys: " + e, e);
    }
  }

  private static X509Certificate issue(X500Name subject, PublicKey key, X500Name issuer, PrivateKey signer,
      String algorithm, boolean ca) throws Exception {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
        new Date(now - 60000), new Date(now + 86400000L), subject, key);
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(signer)));
  }

  /** Checks the required fields and the version: an Erro, or null when both are right. */
  private Map<String, Object> check(Map<String, Object> req, List<String> fields) {
    for (String f : fields) {
      if (str(req, f).isEmpty()) {
        return erro(req, "201", "D", "A message element required as defined in Table A.1 is missing from the message.", f);
      }
    }
    if (!VERSIONS.contains(str(req, "messageVersion"))) {
      return erro(req, "102", "D", "Message version number not supported.", "messageVersion");
    }
    return null;
  }

  private static Map<String, Object> erro(Map<String, Object> req, String code, String component,
      String description, String detail) {
    Map<String, Object> e = new LinkedHashMap<>();
    for (String id : new String[] {"threeDSServerTransID", "acsTransID", "dsTransID", "sdkTransID"}) {
      if (req.get(id) != null) {
        e.put(id, req.get(id));
      }
    }
    e.put("errorCode", code);
    e.put("errorComponent", component);
    e.put("errorDescription", description);
    e.put("errorDetail", detail);
    if (req.get("messageType") != null) {
      e.put("errorMessageType", req.get("messageType"));
    }
    e.put("messageType", "Erro");
    String version = str(req, "messageVersion");
    e.put("messageVersion", VERSIONS.contains(version) ? version : VERSIONS.get(1));
    return e;
  }

  /** The CAVV-like value: 20 bytes of an HMAC over the transaction, base64 (28 characters). */
  private String authenticationValue(Txn t) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      String text = t.ares.get("acsTransID") + "|" + t.areq.get("acctNumber") + "|" + t.areq.get("purchaseAmount");
      return Base64.getEncoder().encodeToString(Arrays.copyOf(mac.doFinal(text.getBytes(UTF_8)), 20));
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** ECI by scheme: Mastercard-style ranges (2, 5) give 02/01, the others 05/06. */
  private static String eci(String account, String status) {
    boolean mc = account.startsWith("5") || account.startsWith("2");
    return "Y".equals(status) ? (mc ? "02" : "05") : (mc ? "01" : "06");
  }

  // ---- access control server

  private void method(HttpExchange ex) throws IOException {
    Map<String, Object> data = decode(form(body(ex)).get("threeDSMethodData"));
    String url = str(data, "threeDSMethodNotificationURL");
    if (str(data, "threeDSServerTransID").isEmpty() || url.isEmpty()) {
      reply(ex, 400, "text/plain", "threeDSMethodData is missing or not valid.");
      return;
    }
    Map<String, Object> notice = new LinkedHashMap<>();
    notice.put("threeDSServerTransID", data.get("threeDSServerTransID"));
    reply(ex, 200, "text/html", post(url, FORM, "threeDSMethodData=" + encode(notice)));
  }

  private void challenge(HttpExchange ex) throws IOException {
    Map<String, String> form = form(body(ex));
    if (form.containsKey("creq")) {
      creq(ex, form);
      return;
    }
    Txn t = txns.get(form.getOrDefault("acsTransID", ""));
    if (t == null || t.otp == null) {
      reply(ex, 400, "text/plain", "No challenge in progress.");
    } else if (t.otp.equals(form.get("otp"))) {
      t.attempts++;
      finish(ex, t, "Y");
    } else if (++t.attempts >= 3) {
      finish(ex, t, "N");
    } else {
      page(ex, t, "The code is not correct. Try again.");
    }
  }

  private void creq(HttpExchange ex, Map<String, String> form) throws IOException {
    Map<String, Object> creq = decode(form.get("creq"));
    Txn t = txns.get(str(creq, "acsTransID"));
    Map<String, Object> e = check(creq, Arrays.asList("threeDSServerTransID", "acsTransID", "challengeWindowSize",
        "messageType", "messageVersion"));
    if (e == null && !"CReq".equals(creq.get("messageType"))) {
      e = erro(creq, "101", "A", "Message not recognised.", "messageType");
    } else if (e == null && (t == null || t.ares.get("acsURL") == null
        || !t.ares.get("threeDSServerTransID").equals(creq.get("threeDSServerTransID")))) {
      e = erro(creq, "301", "A", "Transaction ID received is not valid for the receiving component.", "acsTransID");
    } else if (e == null && !str(creq, "challengeWindowSize").matches("0[1-5]")) {
      e = erro(creq, "203", "A", "Format of one or more elements is invalid according to the specification.",
          "challengeWindowSize");
    }
    if (e != null) {
      reply(ex, 400, JSON, JSONObjectUtils.toJSONString(e));
      return;
    }
    t.sessionData = form.get("threeDSSessionData");
    t.attempts = 0;
    // Six digits, zero-padded: a draw of 42 gives "000042". Only the last four digits of the card
    // are printed next to the code.
    t.otp = String.format("%06d", random.nextInt(1000000));
    String account = (String) t.areq.get("acctNumber");
    outbox.put((String) creq.get("acsTransID"), t.otp);
    System.out.println("ACS outbox: one-time code " + t.otp + " for the card ending "
        + account.substring(account.length() - 4));
    page(ex, t, "");
  }

  private void page(HttpExchange ex, Txn t, String message) throws IOException {
    reply(ex, 200, "text/html", "<html><body><h1>Confirm your purchase</h1>"
        + "<p>" + t.areq.get("merchantName") + ": " + t.areq.get("purchaseAmount") + "</p>"
        + "<p>Enter the one-time code sent to your phone.</p><p>" + message + "</p>"
        + "<form method=\"post\" action=\"/acs/challenge\">"
        + "<input type=\"hidden\" name=\"acsTransID\" value=\"" + t.ares.get("acsTransID") + "\">"
        + "<input name=\"otp\"><button>Submit</button></form></body></html>");
  }

  /** Sends the RReq to the 3DS Server, checks its RRes, then posts the final CRes to the notification URL. */
  private void finish(HttpExchange ex, Txn t, String status) throws IOException {
    String failure = results(t, status);
    if (failure != null) {
      reply(ex, 502, "text/plain", failure);
      return;
    }
    Map<String, Object> ares = t.ares;
    Map<String, Object> cres = new LinkedHashMap<>();
    cres.put("threeDSServerTransID", ares.get("threeDSServerTransID"));
    cres.put("acsTransID", ares.get("acsTransID"));
    cres.put("challengeCompletionInd", "Y");
    cres.put("messageType", "CRes");
    cres.put("messageVersion", ares.get("messageVersion"));
    cres.put("transStatus", status);
    String notice = "cres=" + encode(cres)
        + (t.sessionData != null ? "&threeDSSessionData=" + URLEncoder.encode(t.sessionData, "UTF-8") : "");
    reply(ex, 200, "text/html", post(str(t.areq, "notificationURL"), FORM, notice));
  }

  /** The RReq to the 3DS Server and the check of its RRes: null, or what is wrong. */
  private String results(Txn t, String status) throws IOException {
    // Clearing the code first means a repeated submit of the browser form gets "No challenge in
    // progress", even when the RRes later fails the check.
    t.otp = null;
    Map<String, Object> ares = t.ares;
    Map<String, Object> rreq = new LinkedHashMap<>();
    for (String id : new String[] {"threeDSServerTransID", "acsTransID", "dsTransID"}) {
      rreq.put(id, ares.get(id));
    }
    rreq.put("messageCategory", t.areq.get("messageCategory"));
    rreq.put("messageType", "RReq");
    rreq.put("messageVersion", ares.get("messageVersion"));
    rreq.put("authenticationType", "02");
    rreq.put("interactionCounter", String.format("%02d", t.attempts));
    rreq.put("transStatus", status);
    if ("Y".equals(status)) {
      rreq.put("authenticationValue", authenticationValue(t));
      rreq.put("eci", eci((String) t.areq.get("acctNumber"), status));
    } else {
      rreq.put("transStatusReason", "01");
    }
    Map<String, Object> rres = decode(post(str(t.areq, "threeDSServerURL"), JSON, JSONObjectUtils.toJSONString(rreq)));
    for (String f : new String[] {"threeDSServerTransID", "acsTransID", "dsTransID", "messageVersion"}) {
      if (!rreq.get(f).equals(rres.get(f))) {
        return "The RRes is not valid: " + f;
      }
    }
    // Only resultsStatus 01 to 03 is accepted; any other value, or a missing one, is answered with
    // 502.
    if (!"RRes".equals(rres.get("messageType")) || !str(rres, "resultsStatus").matches("0[1-3]")) {
      return "The RRes is not valid: " + JSONObjectUtils.toJSONString(rres);
    }
    txns.remove((String) ares.get("acsTransID"));
    return null;
  }

  /** An app CReq (JWE under the session key, kid the acsTransID): an Erro in clear, or the JWE CRes. */
  private void app(HttpExchange ex) throws Exception {
    String body = body(ex).trim();
    if (body.startsWith("{")) {
      System.out.println("ACS: Erro received: " + body);
      reply(ex, 200, JSON, "");
      return;
    }
    JWEObject jwe = JWEObject.parse(body);
    // An unknown kid leaves t null. The NullPointerException from DirectDecrypter is caught, so
    // the answer is Erro 302, not a 500.
    Txn t = txns.get(String.valueOf(jwe.getHeader().getKeyID()));
    Map<String, Object> creq = new LinkedHashMap<>();
    Map<String, Object> e = null;
    try {
      jwe.decrypt(new DirectDecrypter(t.sessionKey));
      creq = jwe.getPayload().toJSONObject();
    } catch (Exception x) {
      e = erro(creq, "302", "A", "Data could not be decrypted by the receiving system.", "CReq");
    }
    if (e == null) {
      e = check(creq, Arrays.asList("threeDSServerTransID", "acsTransID", "sdkTransID", "sdkCounterStoA",
          "messageType", "messageVersion"));
    }
    if (e == null && !"CReq".equals(creq.get("messageType"))) {
      e = erro(creq, "101", "A", "Message not recognised.", "messageType");
    }
    for (String id : new String[] {"threeDSServerTransID", "acsTransID", "sdkTransID", "messageVersion"}) {
      if (e == null && !str(t.ares, id).equals(str(creq, id))) {
        e = erro(creq, "301", "A", "Transaction ID received is not valid for the receiving component.", id);
      }
    }
    // The counter starts at 0 and rises once for each CRes sent, so the first CReq must carry
    // "000" and the next "001". A mismatch gives Erro 302.
    if (e == null && !String.format("%03d", t.counter).equals(creq.get("sdkCounterStoA"))) {
      e = erro(creq, "302", "A", "Data could not be decrypted by the receiving system.", "sdkCounterStoA");
    }
    if (e != null) {
      reply(ex, 200, JSON, JSONObjectUtils.toJSONString(e));
      return;
    }
    Map<String, Object> cres = new LinkedHashMap<>();
    for (String id : new String[] {"threeDSServerTransID", "acsTransID", "sdkTransID"}) {
      cres.put(id, creq.get(id));
    }
    cres.put("acsCounterAtoS", String.format("%03d", t.counter++));
    cres.put("messageType", "CRes");
    cres.put("messageVersion", creq.get("messageVersion"));
    String entry = str(creq, "challengeDataEntry");
    String status = !str(creq, "challengeCancel").isEmpty() ? "N" : null;
    String message = "Enter the one-time code sent to your phone.";
    // The first CReq of a transaction only makes a code and sends a text challenge; any
    // challengeDataEntry in it is ignored. A non-empty challengeCancel ends the challenge with N
    // straight away, whatever the code.
    if (status == null && t.otp == null) {
      t.attempts = 0;
      t.otp = String.format("%06d", random.nextInt(1000000));
      outbox.put((String) creq.get("acsTransID"), t.otp);
      System.out.println("ACS outbox: one-time code " + t.otp + " for the app transaction " + creq.get("sdkTransID"));
    } else if (status == null && t.otp.equals(entry)) {
      t.attempts++;
      status = "Y";
    } else if (status == null && ++t.attempts >= 3) {
      status = "N";
    } else if (status == null) {
      message = "The code is not correct. Try again.";
    }
    if (status != null) {
      String failure = results(t, status);
      if (failure != null) {
        reply(ex, 502, "text/plain", failure);
        return;
      }
      cres.put("challengeCompletionInd", "Y");
      cres.put("transStatus", status);
    } else {
      cres.put("acsUiType", "01");
      cres.put("challengeCompletionInd", "N");
      cres.put("challengeInfoHeader", "Confirm your purchase");
      cres.put("challengeInfoLabel", "One-time code");
      cres.put("challengeInfoText", t.areq.get("merchantName") + ": " + t.areq.get("purchaseAmount") + ". " + message);
      cres.put("challengeInfoTextIndicator", t.attempts > 0 ? "Y" : "N");
      cres.put("submitAuthenticationLabel", "Submit");
    }
    JWEObject out = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
        .keyID((String) creq.get("acsTransID")).build(), new Payload(cres));
    out.encrypt(new DirectEncrypter(t.sessionKey));
    reply(ex, 200, "application/jose; charset=UTF-8", out.serialize());
  }

  // ---- HTTP and JSON helpers

  private static String str(Map<String, Object> m, String name) {
    Object v = m.get(name);
    return (v == null) ? "" : String.valueOf(v);
  }

  /** Base64url (no padding) of the JSON text, URL-encoded for a form. */
  private static String encode(Map<String, Object> m) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(JSONObjectUtils.toJSONString(m).getBytes(UTF_8));
  }

  /** A base64url or plain JSON object; an empty map when it is neither. */
  private static Map<String, Object> decode(String text) {
    try {
      text = (text == null) ? "" : text.trim();
      if (!text.startsWith("{")) {
        text = new String(Base64.getUrlDecoder().decode(text), UTF_8);
      }
      return JSONObjectUtils.parse(text);
    } catch (ParseException | IllegalArgumentException e) {
      return new LinkedHashMap<>();
    }
  }

  private static Map<String, String> form(String body) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return m;
  }

  private static String body(HttpExchange ex) throws IOException {
    return read(ex.getRequestBody());
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
    byte[] b = text.getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(b);
    }
  }

  /** POSTs as the ACS (or the cardholder's browser) does; the response body, or IOException on a non-2xx status. */
  private static String post(String url, String type, String text) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setConnectTimeout(10000);
    c.setReadTimeout(30000);
    c.setRequestProperty("Content-Type", type);
    try (OutputStream out = c.getOutputStream()) {
      out.write(text.getBytes(UTF_8));
    }
    if (c.getResponseCode() / 100 != 2) {
      throw new IOException(url + " answered " + c.getResponseCode());
    }
    try (InputStream in = c.getInputStream()) {
      return read(in);
    }
  }
}
