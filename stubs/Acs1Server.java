/*
 * Answers 3-D Secure 1.0.2 DS and ACS messages on loopback for tests; unlike a real ACS it asks
 * the cardholder nothing, and unlike a real DS it answers VEReqs itself from its ranges file
 * instead of asking the card's ACS.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for a 3-D Secure 1.0.2 directory server (DS) and access control server (ACS), for tests
 * and tries of the Mpi bean; it is not part of the library.
 * <p>
 * At start it makes a root certificate and an ACS certificate under it (the ACS certificate signs
 * the PARes and serves TLS), and reads its card ranges from a data file (lines "begin end outcome",
 * outcome Y authenticates, N fails, A attempts). It serves HTTP and HTTPS on 127.0.0.1:
 * <ul>
 * <li>a POSTed CRReq gets a CRRes with the ranges and a serial number (none when the CRReq already
 * names that serial number); a VEReq gets a VERes: enrolled Y with the ACS URL for a PAN in a
 * range, N outside; a malformed request gets an Error message;</li>
 * <li>a POSTed Error message is recorded (see {@link #errors()});</li>
 * <li>a form post with PaReq, TermUrl and MD (the ACS URL) gets a page that posts PaRes and MD back
 * to TermUrl: the PARes echoes the merchant and purchase of the PAReq, takes its status from the
 * card's range, carries a computed CAVV and ECI, and is signed (XML-DSig, RSA-SHA1);</li>
 * <li>GET /root gives the root certificate in PEM (for Mpi's RootCertificate).</li>
 * </ul>
 * Start: {@code java stubs.Acs1Server [port [rangesFile]]}; HTTP on port, HTTPS on port + 1.
 */
public class Acs1Server {

  /** The root certificate the ACS certificate chains to. */
  public final X509Certificate root;
  /** The ACS certificate: PARes signer and TLS server certificate. */
  public final X509Certificate acsCert;
  private final PrivateKey acsKey;
  private final List<String[]> ranges = new ArrayList<>();
  private final String serialNumber;
  private final byte[] cavvKey = new byte[20];
  private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
  private HttpServer http;
  private HttpsServer https;

  public Acs1Server(Path rangesFile) throws Exception {
    byte[] data = Files.readAllBytes(rangesFile);
    for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
      String[] f = line.trim().split("\\s+");
      if (f.length == 3 && !f[0].startsWith("#")) {
        ranges.add(f);
      }
    }
    CRC32 crc = new CRC32();
    crc.update(data);
    serialNumber = Long.toString(crc.getValue());
    new SecureRandom().nextBytes(cavvKey);

    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    KeyPair rootKeys = gen.generateKeyPair();
    KeyPair acsKeys = gen.generateKeyPair();
    X500Name rootName = new X500Name("CN=Test 3-D Secure Root");
    // The root is made fresh at each construction, whereas a real ACS certificate chains to a card
    // scheme's root; clients must load this one from GET /root.
    root = certificate(rootName, rootName, rootKeys.getPublic(), rootKeys.getPrivate(), true);
    acsCert = certificate(new X500Name("CN=127.0.0.1, O=Test ACS"), rootName, acsKeys.getPublic(), rootKeys.getPrivate(), false);
    acsKey = acsKeys.getPrivate();
  }

  private static X509Certificate certificate(X500Name subject, X500Name issuer, PublicKey key, PrivateKey signer, boolean ca) throws Exception {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now + (ca ? 0 : 1)),
        new Date(now - 3600000L), new Date(now + 365L * 86400000L), subject, key);
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    if (!ca) {
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
          new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
    }
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
  }

  /** Starts HTTP on httpPort and HTTPS on httpsPort (0 picks free ports). */
  public void start(int httpPort, int httpsPort) throws Exception {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
    http.createContext("/", this::handle);
    http.start();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("acs", acsKey, new char[0], new Certificate[] {acsCert, root});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, new char[0]);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", this::handle);
    https.start();
  }

  public void stop() {
    http.stop(0);
    https.stop(0);
  }

  /** The base URL, such as http://127.0.0.1:8080; any path on it is served. */
  public String url(boolean secure) {
    return (secure ? "https://127.0.0.1:" + https.getAddress().getPort() : "http://127.0.0.1:" + http.getAddress().getPort());
  }

  /** The Error messages posted to this server, oldest first. */
  public List<String> errors() {
    return errors;
  }

  public String serialNumber() {
    return serialNumber;
  }

  public static String pem(X509Certificate cert) throws Exception {
    return "-----BEGIN CERTIFICATE-----\r\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
        + "\r\n-----END CERTIFICATE-----\r\n";
  }

  private void handle(HttpExchange ex) {
    try {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      String base = (ex instanceof HttpsExchange ? "https://" : "http://") + "127.0.0.1:" + ex.getLocalAddress().getPort();
      String reply;
      String type = "application/xml; charset=utf-8";
      if ("GET".equals(ex.getRequestMethod())) {
        reply = pem(root);
        type = "application/x-pem-file";
      } else if (body.startsWith("<")) {
        reply = message(body, base);
      } else {
        reply = acsPage(form(body));
        type = "text/html; charset=utf-8";
      }
      byte[] out = reply.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(out);
      }
    } catch (Exception e) {
      System.err.println("Acs1Server: " + e);
      try {
        ex.sendResponseHeaders(500, -1);
      } catch (Exception ignored) {
      }
    } finally {
      ex.close();
    }
  }

  /** A protocol failure, answered with an Error message. */
  static class ProtocolError extends Exception {
    final String code;
    final String detail;

    ProtocolError(String code, String message, String detail) {
      super(message);
      this.code = code;
      this.detail = detail;
    }
  }

  /** Answers a DS message: CRReq, VEReq, or a posted Error (recorded, empty answer). */
  String message(String xml, String base) throws Exception {
    String id = "";
    try {
      Element root = parse(xml).getDocumentElement();
      if (!"ThreeDSecure".equals(root.getNodeName())) {
        throw new ProtocolError("1", "Root element invalid.", root.getNodeName());
      }
      Element message = child(root, "Message");
      if (message == null) {
        throw new ProtocolError("3", "Required element missing.", "Message");
      }
      id = message.getAttribute("id");
      Element request = firstChild(message);
      String type = request == null ? "" : request.getNodeName();
      if (type.equals("Error")) {
        errors.add(xml);
        System.out.println("Error message received: " + xml);
        return "";
      }
      if (!type.equals("CRReq") && !type.equals("VEReq")) {
        throw new ProtocolError("2", "Message element not a defined message.", type);
      }
      String version = text(request, "version");
      if (!version.startsWith("1.0.")) {
        throw new ProtocolError(version.isEmpty() ? "3" : "6", "Version missing or not supported.", "version");
      }
      Element merchant = child(request, "Merchant");
      if (merchant == null || text(merchant, "acqBIN").isEmpty() || text(merchant, "merID").isEmpty()) {
        throw new ProtocolError("3", "Required element missing.", "Merchant");
      }
      StringBuilder out = new StringBuilder();
      if (type.equals("CRReq")) {
        out.append("<CRRes><version>1.0.2</version>");
        if (!serialNumber.equals(text(request, "serialNumber"))) {
          for (String[] r : ranges) {
            // Every range is sent with action A; a real CRRes can also carry D to delete ranges.
            out.append("<CR><begin>").append(r[0]).append("</begin><end>").append(r[1]).append("</end><action>A</action></CR>");
          }
        }
        out.append("<serialNumber>").append(serialNumber).append("</serialNumber></CRRes>");
      } else {
        String pan = text(request, "pan");
        if (pan.isEmpty()) {
          throw new ProtocolError("3", "Required element missing.", "pan");
        }
        if (!pan.matches("[0-9]{13,19}")) {
          throw new ProtocolError("5", "Format of one or more elements is invalid according to the specification.", "pan");
        }
        out.append("<VERes><version>1.0.2</version><CH>");
        // A real DS forwards the VEReq to the card's ACS for the enrolment answer; here the
        // outcome list alone decides it.
        if (outcome(pan) != null) {
          out.append("<enrolled>Y</enrolled><acctID>").append(pan).append("</acctID></CH><url>").append(base)
              .append("/acs</url><protocol>ThreeDSecure</protocol>");
        } else {
          out.append("<enrolled>N</enrolled></CH>");
        }
        out.append("</VERes>");
      }
      return envelope(id, out.toString());
    } catch (ProtocolError e) {
      return error(id, e);
    } catch (org.xml.sax.SAXException e) {
      return error(id, new ProtocolError("5", "Format of one or more elements is invalid according to the specification.", "XML"));
    }
  }

  /** The ACS page: decodes the PaReq, answers with a form that posts the signed PaRes to TermUrl. */
  String acsPage(Map<String, String> form) throws Exception {
    String pares;
    try {
      pares = pares(inflate(form.getOrDefault("PaReq", "")));
    } catch (ProtocolError e) {
      pares = error("", e);
    }
    // A real ACS shows the cardholder an authentication page here; this page submits itself at
    // once, so the PARes status depends only on the card's range.
    return "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + html(form.getOrDefault("TermUrl", ""))
        + "\"><input type=\"hidden\" name=\"PaRes\" value=\"" + html(deflate(pares)) + "\"><input type=\"hidden\" name=\"MD\" value=\""
        + html(form.getOrDefault("MD", "")) + "\"></form></body></html>";
  }

  /** Builds and signs the PARes for a PAReq. */
  String pares(String pareqXml) throws Exception {
    Element root;
    try {
      root = parse(pareqXml).getDocumentElement();
    } catch (org.xml.sax.SAXException e) {
      throw new ProtocolError("5", "Format of one or more elements is invalid according to the specification.", "PAReq");
    }
    Element message = child(root, "Message");
    Element pareq = message == null ? null : child(message, "PAReq");
    if (pareq == null) {
      throw new ProtocolError("2", "Message element not a defined message.", "PAReq");
    }
    Element merchant = child(pareq, "Merchant");
    Element purchase = child(pareq, "Purchase");
    Element ch = child(pareq, "CH");
    if (merchant == null || purchase == null || ch == null || text(ch, "acctID").isEmpty() || text(purchase, "xid").isEmpty()) {
      throw new ProtocolError("3", "Required element missing.", "PAReq");
    }
    String pan = text(ch, "acctID");
    String status = outcome(pan);
    status = status == null ? "U" : status;
    boolean mastercard = pan.startsWith("5") || pan.startsWith("2");
    StringBuilder tx = new StringBuilder("<TX><time>").append(gmtNow()).append("</time><status>").append(status).append("</status>");
    if (status.equals("Y") || status.equals("A")) {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(cavvKey, "HmacSHA1"));
      byte[] cavv = mac.doFinal((pan + "|" + text(purchase, "xid") + "|" + text(purchase, "purchAmount") + "|" + status).getBytes(StandardCharsets.UTF_8));
      tx.append("<cavv>").append(Base64.getEncoder().encodeToString(cavv)).append("</cavv>");
    }
    if (!status.equals("U")) {
      String eci = mastercard ? (status.equals("Y") ? "02" : status.equals("A") ? "01" : "00") : (status.equals("Y") ? "05" : status.equals("A") ? "06" : "07");
      tx.append("<eci>").append(eci).append("</eci>");
    }
    if (status.equals("Y") || status.equals("A")) {
      tx.append("<cavvAlgorithm>").append(mastercard ? "3" : "2").append("</cavvAlgorithm>");
    }
    tx.append("</TX>");
    String masked = "0".repeat(Math.max(0, pan.length() - 4)) + pan.substring(Math.max(0, pan.length() - 4));
    String paresId = "pares" + Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    String body = "<PARes id=\"" + paresId + "\"><version>1.0.2</version><Merchant>" + echo(merchant, "acqBIN") + echo(merchant, "merID")
        + "</Merchant><Purchase>" + echo(purchase, "xid") + echo(purchase, "date") + echo(purchase, "purchAmount")
        + echo(purchase, "currency") + echo(purchase, "exponent") + "</Purchase><pan>" + masked + "</pan>" + tx + "</PARes>";
    return sign(envelope(message.getAttribute("id"), body), paresId);
  }

  /** Signs the PARes (enveloping Message gets the Signature after it). */
  String sign(String xml, String paresId) throws Exception {
    Document doc = parse(xml);
    Element message = child(doc.getDocumentElement(), "Message");
    child(message, "PARes").setIdAttribute("id", true);
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    Reference ref = fac.newReference("#" + paresId, fac.newDigestMethod(DigestMethod.SHA1, null));
    SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), List.of(ref));
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    KeyInfo ki = kif.newKeyInfo(List.of(kif.newX509Data(List.of(acsCert))));
    DOMSignContext ctx = new DOMSignContext(acsKey, message);
    ctx.setDefaultNamespacePrefix("");
    fac.newXMLSignature(si, ki).sign(ctx);
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(w));
    return w.toString();
  }

  /** The outcome letter of the range holding the PAN, or null outside every range. */
  String outcome(String pan) {
    for (String[] r : ranges) {
      if (pan.length() == r[0].length() && pan.compareTo(r[0]) >= 0 && pan.compareTo(r[1]) <= 0) {
        return r[2];
      }
    }
    return null;
  }

  private static String envelope(String id, String body) {
    return "<ThreeDSecure><Message id=\"" + xml(id) + "\">" + body + "</Message></ThreeDSecure>";
  }

  private static String error(String id, ProtocolError e) {
    return envelope(id, "<Error><version>1.0.2</version><errorCode>" + e.code + "</errorCode><errorMessage>" + xml(e.getMessage())
        + "</errorMessage><errorDetail>" + xml(e.detail) + "</errorDetail><vendorCode>Acs1Server</vendorCode></Error>");
  }

  private static String echo(Element parent, String name) {
    return "<" + name + ">" + xml(text(parent, name)) + "</" + name + ">";
  }

  private static String gmtNow() {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date());
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f.newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xml)));
  }

  private static Element firstChild(Element parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    return null;
  }

  private static Element child(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getLocalName())) {
        return (Element) n;
      }
    }
    return null;
  }

  private static String text(Element parent, String name) {
    Element e = child(parent, name);
    return e == null ? "" : e.getTextContent().trim();
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String html(String s) {
    return xml(s).replace("'", "&#39;");
  }

  static Map<String, String> form(String body) {
    Map<String, String> m = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return m;
  }

  /** Base64 of the zlib-deflated UTF-8 text, the PaReq and PaRes field encoding. */
  public static String deflate(String text) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION))) {
      z.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return Base64.getEncoder().encodeToString(out.toByteArray());
  }

  public static String inflate(String base64) throws Exception {
    try (InflaterInputStream z = new InflaterInputStream(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))) {
      return new String(z.readAllBytes(), StandardCharsets.UTF_8);
    } catch (java.io.IOException | IllegalArgumentException e) {
      throw new ProtocolError("5", "Format of one or more elements is invalid according to the specification.", "PaReq");
    }
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8810;
    Acs1Server server = new Acs1Server(Paths.get(args.length > 1 ? args[1] : "stubs/acs1-ranges.txt"));
    server.start(port, port + 1);
    System.out.println("3-D Secure 1.0.2 DS and ACS stand-in on " + server.url(false) + " and " + server.url(true));
    System.out.println("DirectoryServerURL: " + server.url(false) + "/ds, error URL: " + server.url(false) + "/error");
    System.out.print("RootCertificate:\n" + pem(server.root));
  }
}
