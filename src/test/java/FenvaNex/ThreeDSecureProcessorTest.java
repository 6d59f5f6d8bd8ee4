/*
 * Drives ThreeDSecureProcessor, wired to an Mpi bean's listener, against one Acs1Server that is
 * started for the class with card ranges read from stubs/acs1-ranges.txt. Each test gets a fresh
 * engine pointed at the server's /ds, with merchant settings and message id msg-1, and CardRange
 * events are collected into ranges. The tests follow the protocol's order: card ranges,
 * enrollment, the PAReq and ACS page via authenticate, then verification of the signed PaRes,
 * including tampering, chain and signature-method cases. Failures are checked by EngineException
 * codes and by the Error messages the server records.
 */
package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvaria.DefaultMpiEventListener;
import alvaria.Mpi;
import alvaria.MpiCardRangeEvent;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import stubs.Acs1Server;

/** The Mpi engine, built as the Mpi bean builds it, against the 3-D Secure 1.0.2 stand-in. */
class ThreeDSecureProcessorTest {

  /**
   * The server is shared by all tests, and its errors() list keeps growing across them, so tests
   * take a count first and compare against it.
   */
  static Acs1Server server;
  ThreeDSecureProcessor engine;
  /**
   * The listener fills ranges in the order CardRange events fire. failingHandler makes the
   * listener report an error on the engine before recording the range.
   */
  final List<String> ranges = new ArrayList<>();
  boolean failingHandler;

  @BeforeAll
  static void start() throws Exception {
    server = new Acs1Server(Paths.get("stubs/acs1-ranges.txt"));
    server.start(0, 0);
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  @BeforeEach
  void engine() throws Exception {
    Mpi mpi = new Mpi();
    mpi.addMpiEventListener(new DefaultMpiEventListener() {
      @Override
      public void cardRange(MpiCardRangeEvent e) {
        // engine is read when the event fires, by which time the assignment below has run.
        if (failingHandler) {
          // What the bean does with its own engine when a handler throws.
          engine.reportError(new EngineException(-1, "stop"));
        }
        ranges.add(e.rangeStart + "-" + e.rangeEnd + " " + e.rangeAction);
      }
    });
    // The Mpi bean is passed in, so its listeners receive the engine's events, as cardRange shows.
    engine = new ThreeDSecureProcessor(mpi, new Object());
    engine.setServerUrl(server.url(false) + "/ds");
    engine.setParesErrorUrl(server.url(false) + "/error");
    engine.setAcquirerBin("411111");
    engine.setMerchantNumber("99000001");
    engine.setMerchantPassword("secret");
    engine.setMerchantName("Test shop");
    engine.setMerchantUrl("http://127.0.0.1/shop");
    engine.setMessageId("msg-1");
  }

  @Test
  void requestCardRanges() {
    engine.sendRawCardRangeRequest();
    assertEquals(List.of("4000000000000000-4000000000000999 A", "4000000000001000-4000000000001999 A",
        "5200000000000000-5200000000000999 A"), ranges);
    // getCardRangeList holds CardRangeData in the order received, so index 1 is the second range.
    assertEquals(3, engine.getCardRangeList().size());
    assertEquals("4000000000001000", ((CardRangeData) engine.getCardRangeList().get(1)).getBegin());
    assertEquals(server.serialNumber(), engine.getSerialNumber());
    // With the serial number current, the directory server has no ranges to add.
    engine.sendRawCardRangeRequest();
    assertEquals(0, engine.getCardRangeList().size());
    // A failing CardRange handler fails the request.
    failingHandler = true;
    // Clearing the serial number makes the server send ranges again, so the failing handler runs,
    // and the request throws with the -1 code given to reportError.
    engine.setSerialNumber("");
    assertEquals(-1, assertThrows(EngineException.class, () -> engine.sendRawCardRangeRequest()).getCode());
  }

  @Test
  void verifyEnrollment() {
    // This card lies in the first range, 4000000000000000-4000000000000999, so it is enrolled and
    // gets the server's /acs URL.
    engine.setCardNumber("4000000000000002");
    engine.sendVerifyEnrollmentRequest();
    assertEquals("Y", engine.getCardholderEnrolled());
    assertEquals(server.url(false) + "/acs", engine.getAcsUrl());
    assertTrue(engine.getRequestPacket().contains("<pan>4000000000000002</pan>"));
    // With EscapeFields the values are escaped once, and Browser keeps its elements.
    engine.config("EscapeFields=On");
    engine.setBrowserAccept("text/html&x");
    engine.sendVerifyEnrollmentRequest();
    assertTrue(engine.getRequestPacket().contains("<Browser><accept>text/html&amp;x</accept></Browser>"));
    // An over-long header with an '&' and no ';' after it is cut to 256 characters, then escaped.
    engine.setBrowserUserAgent("a&b" + "x".repeat(300));
    // The call is bounded at 10 seconds, so a request that never finishes fails the test instead
    // of hanging it.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> engine.sendVerifyEnrollmentRequest());
    // "a&b" plus 300 x's makes 303 characters. Cut to 256, that keeps "a&b" and 253 x's, and
    // escaping then turns the & into &amp;.
    assertTrue(engine.getRequestPacket().contains("<userAgent>a&amp;b" + "x".repeat(253) + "</userAgent>"));

    // 4111111111111111 falls in none of the three ranges, so it is not enrolled and the ACS URL is
    // empty.
    engine.setCardNumber("4111111111111111");
    engine.sendVerifyEnrollmentRequest();
    assertEquals("N", engine.getCardholderEnrolled());
    assertEquals("", engine.getAcsUrl());

    // A VERes without a Message id is invalid: an Error goes to EnrollmentErrorURL.
    int errors = server.errors().size();
    engine.setEnrollmentErrorUrl(server.url(false) + "/enrollment-error");
    engine.setMessageId("");
    engine.setCardNumber("4000000000000002");
    // The request fails with 538 after the Error has been posted.
    assertEquals(538, assertThrows(EngineException.class, () -> engine.sendVerifyEnrollmentRequest()).getCode());
    assertEquals(errors + 1, server.errors().size());
    assertTrue(server.errors().get(errors).contains("<errorCode>3</errorCode><errorMessage>Required element missing."));
  }

  @Test
  void configAndReset() {
    engine.config("IgnoreCertExpiration=true");
    // Config values read back normalized, so "true" comes back as "True".
    assertEquals("True", engine.config("IgnoreCertExpiration"));
    engine.setCurrencyCode("978");
    // initialize restores defaults: the flag returns to False, the currency returns to 840 despite
    // 978 having been set, and the merchant number is emptied.
    engine.initialize();
    assertEquals("False", engine.config("IgnoreCertExpiration"));
    assertEquals("840", engine.getCurrencyCode());
    assertEquals("", engine.getMerchantNumber());
  }

  /** Enrollment, the PAReq and the ACS page for a card; returns the PaRes the page posts back. */
  String authenticate(String card) throws Exception {
    engine.setCardNumber(card);
    engine.sendVerifyEnrollmentRequest();
    engine.setTransactionId("TX000000000000000001");
    engine.setPurchaseAmount("1999");
    engine.setDisplayAmount("$19.99");
    engine.setCardExpYear("29");
    engine.setCardExpMonth("12");
    // createPaRequest returns the packed PAReq, and inflating it must give exactly the packet from
    // getRequestPacket.
    String pareq = engine.createPaRequest();
    String xml = Acs1Server.inflate(pareq);
    assertEquals(engine.getRequestPacket(), xml);
    // Expiry is year then month, so 29 and 12 become 2912.
    assertTrue(xml.contains("<acctID>" + card + "</acctID><expiry>2912</expiry>"), xml);
    // The xid is the base64 of the 20-character transaction id.
    assertTrue(xml.contains("<xid>" + Base64.getEncoder().encodeToString("TX000000000000000001".getBytes()) + "</xid>"), xml);
    // The form carries PaReq, TermUrl and MD, as a browser posts them to the ACS URL.
    String form = "PaReq=" + URLEncoder.encode(pareq, StandardCharsets.UTF_8) + "&TermUrl="
        + URLEncoder.encode("http://127.0.0.1/term", StandardCharsets.UTF_8) + "&MD=order-7";
    String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(engine.getAcsUrl()))
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
    // The server's root certificate is added as PEM, which lets the engine verify the chain of the
    // PaRes signer.
    engine.addCertificate(Acs1Server.pem(server.root).getBytes(StandardCharsets.US_ASCII));
    // The regex pulls out the PaRes form field's value. If the page has no such field, replaceAll
    // returns the whole page unchanged.
    return page.replaceAll("(?s).*name=\"PaRes\" value=\"([^\"]*)\".*", "$1");
  }

  @Test
  void checkAuthenticationResponse() throws Exception {
    String pares = authenticate("4000000000000002");
    // A form post may break the base64 into lines.
    engine.checkAuthenticationResponse(pares.substring(0, 20) + "\r\n" + pares.substring(20));
    assertEquals("Y", engine.getAuthStatus());
    assertEquals("05", engine.getEci());
    assertEquals("2", engine.getCavvAlgorithm());
    // The CAVV decodes to 20 bytes.
    assertEquals(20, Base64.getDecoder().decode(engine.getAuthCavv()).length);
    assertEquals(Base64.getEncoder().encodeToString("TX000000000000000001".getBytes()), engine.getResponseXid());
    assertEquals(17, engine.getAuthTime().length());
    // getSignedMessage is the signer certificate in base64. The MIME decoder is used because it
    // tolerates line breaks.
    assertArrayEquals(server.acsCert.getEncoded(), Base64.getMimeDecoder().decode(engine.getSignedMessage()));
    // getProperty takes a path of element names, with @ before an attribute name; an unknown path
    // throws with code 599.
    assertEquals("05", engine.getProperty("/ThreeDSecure/Message/PARes/TX/eci"));
    assertEquals("msg-1", engine.getProperty("/ThreeDSecure/Message@id"));
    assertEquals(599, assertThrows(EngineException.class, () -> engine.getProperty("/ThreeDSecure/Nothing")).getCode());
    // Neither base64 nor a deflated packet.
    assertThrows(EngineException.class, () -> engine.checkAuthenticationResponse("not*base64"));
    assertThrows(EngineException.class, () -> engine.checkAuthenticationResponse(Base64.getEncoder().encodeToString("not deflate".getBytes())));
  }

  @Test
  void failingCardGivesStatusN() throws Exception {
    // 4000000000001002 lies in the second range. The ACS fails it, so the status is N and no CAVV
    // is given.
    engine.checkAuthenticationResponse(authenticate("4000000000001002"));
    assertEquals("N", engine.getAuthStatus());
    assertEquals("", engine.getAuthCavv());
  }

  @Test
  void signerMustChainToRootCertificate() throws Exception {
    // The inflated XML is passed straight in later, so checkAuthenticationResponse accepts it as
    // well as the packed form.
    String pares = Acs1Server.inflate(authenticate("4000000000000002"));
    // The ACS certificate is no root: neither verifier accepts the signer.
    engine.addCertificate(Acs1Server.pem(server.acsCert).getBytes(StandardCharsets.US_ASCII));
    EngineException refused = assertThrows(EngineException.class, () -> engine.checkAuthenticationResponse(pares));
    assertEquals("The signing certificate could not be verified.", refused.getMessage());
    // Single quotes break the first verifier's raw digest; the second canonicalizes and accepts.
    engine.addCertificate(Acs1Server.pem(server.root).getBytes(StandardCharsets.US_ASCII));
    // The regex rewrites only the PARes id attribute to single quotes and leaves the signed
    // content itself unchanged.
    engine.checkAuthenticationResponse(pares.replaceAll("<PARes id=\"([^\"]*)\"", "<PARes id='$1'"));
    assertEquals("Y", engine.getAuthStatus());
    assertArrayEquals(server.acsCert.getEncoded(), Base64.getMimeDecoder().decode(engine.getSignedMessage()));
  }

  /** The PARes message of xml signed again by key (SHA-1 digest, signatureMethod), KeyInfo holding certs. */
  static String resign(String xml, String signatureMethod, PrivateKey key, X509Certificate... certs) throws Exception {
    // Parses with namespaces, removes the last child of Message (the existing signature), then
    // signs PARes by its id attribute.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    // Expects no whitespace text between elements: Message must be the root's first child and
    // PARes its first child, or the cast to Element fails.
    Node message = doc.getDocumentElement().getFirstChild();
    message.removeChild(message.getLastChild());
    Element pares = (Element) message.getFirstChild();
    // Registering id as an ID attribute lets the "#id" reference resolve during signing.
    pares.setIdAttribute("id", true);
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    // The new Signature is appended inside Message, where the removed one was. An empty default
    // prefix writes it without a namespace prefix.
    DOMSignContext ctx = new DOMSignContext(key, message);
    ctx.setDefaultNamespacePrefix("");
    // Uses inclusive canonicalization and a SHA-1 digest, with the given signature method, and
    // puts the certificates into KeyInfo in the order passed.
    fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(signatureMethod, null), List.of(fac.newReference("#" + pares.getAttribute("id"), fac.newDigestMethod(DigestMethod.SHA1, null)))),
        kif.newKeyInfo(List.of(kif.newX509Data(List.of(certs))))).sign(ctx);
    // The output omits the XML declaration, so it can be fed back to the engine.
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(w));
    return w.toString();
  }

  @Test
  void intermediatesAndSignatureMethod() throws Exception {
    String pares = Acs1Server.inflate(authenticate("4000000000000002"));
    KeyPair rootKeys = TestCerts.keys("RSA", 2048);
    KeyPair middleKeys = TestCerts.keys("RSA", 2048);
    KeyPair signerKeys = TestCerts.keys("RSA", 2048);
    X509Certificate root = TestCerts.selfSigned("CN=Root", rootKeys, -1, 30);
    // The root signs Middle's key, but TestCerts.cert adds no BasicConstraints, so this
    // certificate is not a CA.
    X509Certificate endEntity = TestCerts.cert("CN=Middle", middleKeys, "CN=Root", rootKeys.getPrivate(), -1, 30);
    // Same subject and key as endEntity, but with a critical CA=true constraint, serial 10, and
    // validity one day either side of now.
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal("CN=Root"), BigInteger.TEN,
        new Date(System.currentTimeMillis() - TestCerts.DAY), new Date(System.currentTimeMillis() + TestCerts.DAY), new X500Principal("CN=Middle"), middleKeys.getPublic());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    X509Certificate ca = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate())));
    // signer is issued by Middle's key, so the chain reaches Root only through a Middle
    // certificate marked as a CA.
    X509Certificate signer = TestCerts.cert("CN=Signer", signerKeys, "CN=Middle", middleKeys.getPrivate(), -1, 30);
    engine.addCertificate(Acs1Server.pem(root).getBytes(StandardCharsets.US_ASCII));
    // An end-entity certificate is no intermediate, though the root signed it.
    EngineException refused = assertThrows(EngineException.class,
        () -> engine.checkAuthenticationResponse(resign(pares, SignatureMethod.RSA_SHA1, signerKeys.getPrivate(), signer, endEntity)));
    assertEquals("The signing certificate could not be verified.", refused.getMessage());
    // A CA certificate is; an RSA-SHA256 signature over a SHA-1 digest is checked with SHA-256.
    XmlReader reader = new XmlReader(null, new Object());
    reader.setBuildTree(true);
    reader.parse(resign(pares, SignatureMethod.RSA_SHA256, signerKeys.getPrivate(), signer, ca));
    byte[] signerCert = XmlSignatureVerifier.verifySignedMessage(reader, new Vector(List.of(Base64.getEncoder().encode(root.getEncoded()))),
        null, false, true, false, true, false);
    // The result is the signer certificate in base64, read with the MIME decoder.
    assertArrayEquals(signer.getEncoded(), Base64.getMimeDecoder().decode(signerCert));
  }

  @Test
  void changedPaResIsRefused() throws Exception {
    String pares = Acs1Server.inflate(authenticate("4000000000000002"));
    // The count is taken first, so the Error expected later is the one at index errors.
    int errors = server.errors().size();
    // A changed status breaks the digest: refused, and no Error is built for it.
    EngineException digest = assertThrows(EngineException.class,
        () -> engine.checkAuthenticationResponse(pares.replace("<status>Y</status>", "<status>A</status>")));
    assertEquals(535, digest.getCode());
    assertEquals(errors, server.errors().size());
    // A changed signature value: refused, and an Error goes to AuthenticationErrorURL.
    String value = pares.replaceAll("(?s).*<SignatureValue>(.)(.*)", "$1");
    // Swapping in A, or B when the character is already A, always changes the value.
    String changed = pares.replace("<SignatureValue>" + value, "<SignatureValue>" + (value.equals("A") ? "B" : "A"));
    EngineException signature = assertThrows(EngineException.class,
        () -> engine.checkAuthenticationResponse(Acs1Server.deflate(changed)));
    assertEquals(513, signature.getCode());
    assertEquals("Invalid signature.", signature.getMessage());
    assertEquals(errors + 1, server.errors().size());
    String error = server.errors().get(errors);
    // The Error carries errorCode 5 and the original message id msg-1.
    assertTrue(error.contains("<errorCode>5</errorCode>") && error.contains("<Message id=\"msg-1\">"), error);
  }
}
