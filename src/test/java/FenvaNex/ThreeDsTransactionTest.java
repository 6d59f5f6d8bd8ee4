/*
 * Drives ThreeDsTransaction through whole 3-D Secure 2 flows against a Ds2Server, started once on
 * a free port as directory server and ACS, and a loopback HttpServer that plays the merchant. The
 * merchant's /results handler feeds each RReq to checkResponse and answers with
 * getResultsResponse. Its /notify handler decodes a posted form value and feeds it to
 * checkResponse. build() makes a fresh Server bean and engine before each test. Its listener
 * writes card range and extension events to events, keeps the last outgoing packet in lastOut and
 * answers certificate checks from acceptTls. The handlers reach whatever engine the latest build()
 * stored in the static field, so they rely on tests running one at a time.
 */
package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvaria.DefaultServerEventListener;
import alvaria.Server;
import alvaria.ServerCardRangeEvent;
import alvaria.ServerDataPacketOutEvent;
import alvaria.ServerMessageExtensionEvent;
import alvaria.ServerSSLServerAuthenticationEvent;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.Ds2Server;

/** The Server engine against the 3-D Secure 2 stand-in; a small endpoint here plays the merchant. */
class ThreeDsTransactionTest {

  /**
   * Shared by every test and stopped in stop(); it serves the /ds endpoint and the /acs/method and
   * /acs/challenge paths used below.
   */
  static Ds2Server ds;
  static HttpServer merchant;
  static ThreeDsTransaction engine;
  /**
   * Cleared in build(); holds lines such as "range <start> <method URL>" and "extension <id>
   * <data>" in the order the listener saw them.
   */
  static final List<String> events = new ArrayList<>();
  /**
   * Text of the last packet the bean reported through dataPacketOut; browserChallenge reads the
   * challenge window size from it after getChallengeRequest.
   */
  static String lastOut;
  /**
   * The listener's answer to a server certificate check; false until a test sets it, and, being
   * static, it keeps its last value for later tests.
   */
  static boolean acceptTls;

  @BeforeAll
  static void start() throws IOException {
    // Port 0 lets the system pick a free port, read back through ds.url(); the ranges path is
    // resolved from the working directory.
    ds = new Ds2Server(0, Paths.get("stubs/ds2-cardranges.txt"));
    ds.start();
    // Bound to the loopback address on a free port; a backlog of 0 takes the system default.
    merchant = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The results URL: the RReq in, the RRes out.
    merchant.createContext("/results", ex -> reply(ex, () -> {
      // An EngineException from checkResponse goes back to the posting ACS as a 500 with its
      // message, through reply.
      engine.checkResponse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      return engine.getResultsResponse();
    }));
    // The notification URLs: the final CRes, or the 3DS Method completion notice.
    merchant.createContext("/notify", ex -> reply(ex, () -> {
      String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Takes everything after the first '=' of the form body and URL-decodes it, so only a
      // single-field post is read as intended; with no '=' indexOf gives -1 and the whole body is
      // used.
      engine.checkResponse(URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"));
      return "done";
    }));
    merchant.start();
  }

  @AfterAll
  static void stop() {
    ds.stop();
    merchant.stop(0);
  }

  /**
   * A supplier whose body may throw IOException, which java.util.function.Supplier cannot.
   */
  interface Body {
    String get() throws IOException;
  }

  /**
   * Sends the body's text with status 200, or an EngineException's message with 500; other
   * exceptions are not caught here.
   */
  static void reply(HttpExchange ex, Body body) throws IOException {
    String text;
    int status = 200;
    try {
      text = body.get();
    } catch (EngineException e) {
      text = e.getMessage();
      status = 500;
    }
    // The length sent is the UTF-8 byte count, not the character count, so non-ASCII text is
    // framed correctly.
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(b);
    }
  }

  static String merchantUrl(String path) {
    return "http://127.0.0.1:" + merchant.getAddress().getPort() + path;
  }

  /** The engine as Server builds it, the bean as listener, with a merchant's browser transaction set. */
  @BeforeEach
  void build() throws Exception {
    // A new bean per test, so listeners added in earlier tests are not attached to this engine.
    Server server = new Server();
    events.clear();
    server.addServerEventListener(new DefaultServerEventListener() {
      public void cardRange(ServerCardRangeEvent e) {
        events.add("range " + e.rangeStart + " " + e.threeDSMethodURL);
      }

      public void messageExtension(ServerMessageExtensionEvent e) {
        events.add("extension " + e.id + " " + e.data);
        // Every extension counts as recognised except one with id "unknown", which
        // messageExtensions uses to force the 202 failure.
        e.recognized = !e.id.equals("unknown");
      }

      public void dataPacketOut(ServerDataPacketOutEvent e) {
        lastOut = new String(e.dataPacket, StandardCharsets.UTF_8);
      }

      public void SSLServerAuthentication(ServerSSLServerAuthenticationEvent e) {
        // Reads the static flag at each check, so a test can change it between calls.
        e.accept = acceptTls;
      }
    });
    engine = new ThreeDsTransaction(server, new Object());
    engine.setDirectoryServerURL(ds.url() + "/ds");
    engine.config("threeDSServerRefNumber=3DS_TEST_SERVER_01");
    engine.setRequestorId("REQ-1");
    engine.setRequestorName("Test Shop");
    engine.setRequestorURL("https://shop.test");
    engine.setAcquirerBIN("400551");
    engine.setAcquirerMerchantId("M-1");
    engine.setMerchantCategoryCode("5411");
    engine.setMerchantCountryCode("840");
    engine.setMerchantName("Test Shop");
    // frictionless expects this PAN to get Y without a challenge; browserChallenge swaps in one
    // that gets C.
    engine.setCardNumber("4000000000000002");
    engine.setCardExpDate("3012");
    engine.setPurchaseAmount("2500");
    // Both URLs point at the merchant server above, so the ACS's RReq and CRes posts reach the
    // engine.
    engine.setResultsURL(merchantUrl("/results"));
    engine.setNotificationURL(merchantUrl("/notify"));
    engine.setBrowserAcceptHeader("text/html");
    engine.setBrowserIPAddress("192.0.2.1");
    engine.setBrowserLanguage("en-US");
    engine.setBrowserScreenColorDepth("24");
    engine.setBrowserScreenHeight("900");
    engine.setBrowserScreenWidth("1440");
    engine.setBrowserTimeZone("0");
    engine.setBrowserUserAgent("Mozilla/5.0");
    engine.setBrowserJavaEnabledVal(Server.jeFalse);
  }

  /**
   * getInputStream throws IOException on an error status, so a 500 from a handler fails the
   * calling test with an exception rather than returning text.
   */
  static String post(String url, String form) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * JSON objects come back as nested maps, indexed by field name in the tests; invalid JSON
   * throws.
   */
  static Map<String, Object> json(String text) throws Exception {
    return JSONObjectUtils.parse(text);
  }

  @Test
  void cardRanges() {
    engine.requestCardRanges();
    // Five ranges arrive, and the first cardRange event carries the first range's start and its
    // 3DS Method URL on Ds2Server.
    assertEquals(5, engine.getCardRanges().size());
    assertEquals("range 4000000000000000 " + ds.url() + "/acs/method", events.get(0));
    String serial = engine.getSerialNumber();
    assertFalse(serial.isEmpty());
    // With the serial number held, the directory server has no changes to send.
    engine.requestCardRanges();
    assertEquals(0, engine.getCardRanges().size());
    // A serial number the directory server does not know is refused with code 307, not answered
    // with a full list.
    engine.setSerialNumber("stale");
    EngineException e = assertThrows(EngineException.class, engine::requestCardRanges);
    assertEquals(307, e.getCode());
  }

  @Test
  void httpsDirectoryServerAcceptedThroughTheEvent() throws Exception {
    Ds2Server tls = new Ds2Server(0, Paths.get("stubs/ds2-cardranges.txt"), true);
    tls.start();
    try {
      engine.setDirectoryServerURL(tls.url() + "/ds");
      acceptTls = false;
      // With the listener refusing the certificate, the request fails with ERR_SERVER_CERT.
      assertEquals(HttpComponent.ERR_SERVER_CERT, assertThrows(EngineException.class, engine::requestCardRanges).getCode());
      acceptTls = true;
      engine.requestCardRanges();
      assertEquals(5, engine.getCardRanges().size());
      // The engine keeps the certificate it accepted, byte for byte the one the TLS server
      // presented.
      assertArrayEquals(tls.certificate().getEncoded(), engine.getSSLServerCert().getRawCert());
    } finally {
      // Stopped in finally so a failed assertion does not leave the TLS server running.
      tls.stop();
    }
  }

  @Test
  void methodDataAndItsNotice() throws Exception {
    engine.setMethodNotificationURL(merchantUrl("/notify"));
    // Method data is base64url-encoded JSON naming this transaction's server ID and the
    // notification URL, as the two checks below show.
    String data = engine.getMethodData();
    Map<String, Object> method = json(new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8));
    assertEquals(engine.getServerTransactionId(), method.get("threeDSServerTransID"));
    assertEquals(merchantUrl("/notify"), method.get("threeDSMethodNotificationURL"));
    // The browser posts it to the ACS, which notifies the merchant: the AReq then says the method completed.
    assertEquals("done", post(ds.url() + "/acs/method", "threeDSMethodData=" + data));
    engine.sendAuthRequest();
    assertTrue(engine.getDataPacketOut().contains("\"threeDSCompInd\":\"Y\""));
  }

  @Test
  void frictionless() throws Exception {
    engine.sendAuthRequest();
    assertEquals("Y", engine.getTransactionStatus());
    // ECI 05 and a 28-character value: 20 bytes in base64 take 4 × ceil(20/3) = 28 characters.
    assertEquals("05", engine.getAuthenticationECI());
    assertEquals(28, engine.getAuthenticationValue().length());
    Map<String, Object> ares = json(engine.getClientAuthResponse());
    assertEquals("ARes", ares.get("messageType"));
    assertEquals(engine.getServerTransactionId(), ares.get("threeDSServerTransID"));
    // On success no Erro packet exists and the field reads as empty.
    assertEquals("", engine.getErrorPacket());
  }

  /** The app channel's AReq merges the Client's request (ConnectionHandlerTest); without one it is refused. */
  @Test
  void appChannelNeedsClientAuthRequest() {
    // 01 moves the engine off the browser channel set up in build().
    engine.setDeviceChannel("01");
    assertEquals(515, assertThrows(EngineException.class, engine::sendAuthRequest).getCode());
  }

  @Test
  void requestFieldsAndResets() throws Exception {
    // A JSON value is inserted as a nested object, as the acctInfo lookup below shows; the last
    // argument chooses the message the field goes into.
    engine.addRequestField("acctInfo", "{\"chAccAgeInd\":\"05\"}", 0);
    engine.addRequestField("threeDSRequestorChallengeInd", "02", ThreeDsTransaction.MSG_AREQ);
    // Aimed at the CReq, so the AReq still carries purchaseExponent "2" as asserted below.
    engine.addRequestField("purchaseExponent", "", ThreeDsTransaction.MSG_CREQ);
    engine.sendAuthRequest();
    Map<String, Object> areq = json(engine.getDataPacketOut());
    assertEquals("05", ((Map) areq.get("acctInfo")).get("chAccAgeInd"));
    assertEquals("02", areq.get("threeDSRequestorChallengeInd"));
    assertEquals("2", areq.get("purchaseExponent"));
    // Clears the transaction's ID, card and status but keeps merchant settings; with the card
    // gone, sendAuthRequest fails with 515.
    engine.resetTransactionInfo();
    assertEquals("", engine.getServerTransactionId());
    assertEquals("", engine.getCardNumber());
    assertEquals("", engine.getTransactionStatus());
    assertEquals("Test Shop", engine.getMerchantName());
    assertEquals(515, assertThrows(EngineException.class, engine::sendAuthRequest).getCode());
    engine.config("messageVersion=2.2.0");
    // reset goes further: the DS URL is emptied, the device channel returns to 02 and the message
    // version falls back to 2.1.0 although 2.2.0 was set.
    engine.reset();
    assertEquals("", engine.getDirectoryServerURL());
    assertEquals("02", engine.getDeviceChannel());
    assertEquals("2.1.0", engine.config("MessageVersion"));
  }

  @Test
  void missingRequiredField() throws Exception {
    engine.setRequestorName("");
    // An empty required field is caught with code 201 and an Erro packet naming the field, and no
    // transaction status is set.
    EngineException e = assertThrows(EngineException.class, engine::sendAuthRequest);
    assertEquals(201, e.getCode());
    Map<String, Object> erro = json(engine.getErrorPacket());
    assertEquals("Erro", erro.get("messageType"));
    assertEquals("threeDSRequestorName", erro.get("errorDetail"));
    assertEquals("", engine.getTransactionStatus());
  }

  @Test
  void browserChallenge() throws Exception {
    engine.setCardNumber("4000000000002002");
    // Passed as an int, it travels as the two-digit "03" in the CReq, as checked below.
    engine.setChallengeWindowSize(3);
    engine.sendAuthRequest();
    assertEquals("C", engine.getTransactionStatus());
    assertEquals(ds.url() + "/acs/challenge", engine.getACSURL());
    String creq = engine.getChallengeRequest();
    assertEquals("03", json(lastOut).get("challengeWindowSize"));
    // Posting the CReq returns the ACS page, which names the ACS transaction ID the later posts
    // must echo.
    String page = post(engine.getACSURL(), "creq=" + creq);
    String acsTransID = engine.config("acsTransID");
    assertTrue(page.contains(acsTransID));
    // Ds2Server's outbox holds the one-time code it issued for this ACS transaction.
    String code = ds.outbox(acsTransID);
    // Picks a code sure to differ from the issued one.
    String wrong = code.equals("000000") ? "111111" : "000000";
    assertTrue(post(engine.getACSURL(), "acsTransID=" + acsTransID + "&otp=" + wrong).contains("not correct"));
    assertFalse(engine.isSdkTransactionCompleted());
    // The right code: the ACS sends the RReq to /results (checkResponse, getResultsResponse), then the CRes to /notify.
    assertEquals("done", post(engine.getACSURL(), "acsTransID=" + acsTransID + "&otp=" + code));
    assertTrue(engine.isSdkTransactionCompleted());
    assertEquals("Y", engine.getTransactionStatus());
    assertEquals("05", engine.getAuthenticationECI());
    assertEquals(28, engine.getAuthenticationValue().length());
    // The RReq's authenticationType is read back through config.
    assertEquals("02", engine.config("authenticationType"));
  }

  @Test
  void invalidResultsRequestIsAnsweredWithErro() throws Exception {
    // Matching the RReq's threeDSServerTransID lets checkResponse reach field validation.
    engine.setServerTransactionId("8a880dc0-d2d2-4067-bcb1-b08d1690b26e");
    String rreq = "{\"threeDSServerTransID\":\"8a880dc0-d2d2-4067-bcb1-b08d1690b26e\",\"acsTransID\":\"a\","
        + "\"dsTransID\":\"d\",\"messageCategory\":\"01\",\"messageType\":\"RReq\",\"messageVersion\":\"2.1.0\","
        + "\"transStatus\":\"Y\"}";
    // transStatus Y with no eci makes checkResponse throw 201, and getResultsResponse then holds
    // an Erro for the RReq naming eci instead of an RRes.
    EngineException e = assertThrows(EngineException.class, () -> engine.checkResponse(rreq));
    assertEquals(201, e.getCode());
    Map<String, Object> erro = json(engine.getResultsResponse());
    assertEquals("Erro", erro.get("messageType"));
    assertEquals("RReq", erro.get("errorMessageType"));
    assertEquals("eci", erro.get("errorDetail"));
    assertFalse(engine.isSdkTransactionCompleted());
  }

  @Test
  void messageExtensions() throws Exception {
    // The third argument marks the extension critical; the listener recognises its id, so the
    // frictionless result stands.
    engine.addExtension("loyalty", "A000000802-004", true, "{\"points\":120}");
    engine.sendAuthRequest();
    assertTrue(events.contains("extension A000000802-004 {\"points\":120}"));
    assertEquals("Y", engine.getTransactionStatus());
    // A critical extension the handler does not recognise fails the ARes with 202, and an Erro goes back.
    engine.addExtension("other", "unknown", true, "{}");
    EngineException e = assertThrows(EngineException.class, engine::sendAuthRequest);
    assertEquals(202, e.getCode());
    // The code appears both in the exception and in the Erro packet, and no transaction status is
    // kept.
    assertEquals("202", json(engine.getErrorPacket()).get("errorCode"));
    assertEquals("", engine.getTransactionStatus());
  }
}
