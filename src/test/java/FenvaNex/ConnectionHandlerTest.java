/*
 * Runs full 3-D Secure 2 flows. ConnectionHandler builds the app-side request, ThreeDsTransaction
 * sends it to the directory server, and the response goes back into the handler. From there the
 * handler either runs a challenge or ends with a direct status. The servers start once per class,
 * while the handler, the transaction and the counters are rebuilt before each test. The tests
 * check statuses, challenge screens, the device data the directory server decrypted, refused
 * signatures, and whether StoreDataValidation output repeats for a card number.
 */
package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvaria.Client;
import alvaria.ClientDataPacketInEvent;
import alvaria.ClientSSLServerAuthenticationEvent;
import alvaria.DefaultClientEventListener;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.Ds2Server;

/**
 * The Client engine as Client builds it (the bean as listener), with the Server engine between it
 * and the 3-D Secure 2 stand-in over HTTPS; a small endpoint here takes the ACS's RReq for the 3DS
 * Server.
 */
class ConnectionHandlerTest {

  /**
   * The servers are static and shared by all tests. server is replaced in each build, and the
   * /results handler reads it when a request arrives, so it always uses the current test's
   * transaction.
   */
  static Ds2Server ds;
  static HttpServer results;
  static ThreeDsTransaction server;
  ConnectionHandler client;
  /**
   * JUnit makes a new test instance for each method, so both counters start at zero in every test.
   */
  int packetsIn;
  int serverCertsSeen;

  @BeforeAll
  static void start() throws Exception {
    ds = new Ds2Server(0, Paths.get("stubs/ds2-cardranges.txt"), true);
    ds.start();
    results = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    results.createContext("/results", ex -> {
      // The ACS posts its RReq here. The transaction checks it, and its reply goes back with a 200
      // status and the exact length.
      server.checkResponse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] b = server.getResultsResponse().getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, b.length);
      // Closing the body stream ends the exchange.
      try (OutputStream out = ex.getResponseBody()) {
        out.write(b);
      }
    });
    results.start();
  }

  @AfterAll
  static void stop() {
    ds.stop();
    results.stop(0);
  }

  @BeforeEach
  void build() throws Exception {
    Client bean = new Client();
    bean.addClientEventListener(new DefaultClientEventListener() {
      public void dataPacketIn(ClientDataPacketInEvent e) {
        packetsIn++;
      }

      public void SSLServerAuthentication(ClientSSLServerAuthenticationEvent e) {
        // Only certificates the event marks as accepted are counted.
        serverCertsSeen += e.accept ? 1 : 0;
      }
    });
    client = new ConnectionHandler(bean, new Object());
    client.setSDKAppId("6b5c2b2e-93b8-4c6a-a1c9-3b1e2f0a9d11");
    client.setDirectoryServerId("A000000003");
    // The directory server certificate is the key the device information is encrypted to. The root
    // list decides which ACS signatures count as valid. Later tests change each of these.
    client.setDirectoryServerCert(new CertificateInfo(ds.directoryServerCertificate().getEncoded()));
    client.getACSRootCerts().add(new CertificateInfo(ds.rootCertificate().getEncoded()));
    client.config("SDKReferenceNumber=3DS_TEST_SDK_01");
    client.setSSLAcceptServerCert(new CertificateInfo(ds.certificate().getEncoded()));
    server = new ThreeDsTransaction(new alvaria.Server(), new Object());
    server.setDirectoryServerURL(ds.url() + "/ds");
    server.setSSLAcceptServerCert(new CertificateInfo(ds.certificate().getEncoded()));
    server.config("threeDSServerRefNumber=3DS_TEST_SERVER_01");
    server.setRequestorId("REQ-1");
    server.setRequestorName("Test Shop");
    server.setRequestorURL("https://shop.test");
    server.setAcquirerBIN("400551");
    server.setAcquirerMerchantId("M-1");
    server.setMerchantCategoryCode("5411");
    server.setMerchantCountryCode("840");
    server.setMerchantName("Test Shop");
    server.setCardExpDate("3012");
    server.setPurchaseAmount("2500");
    // The URL must point at the ephemeral port bound in start.
    server.setResultsURL("http://127.0.0.1:" + results.getAddress().getPort() + "/results");
    server.setDeviceChannel("01");
  }

  /** getAuthRequest, merged into the Server's AReq; the ARes back into checkAuthResponse. */
  void authenticate(String card) {
    // The order matters: the card number, then the client's request data, then the AReq is sent,
    // then the ARes goes to the client. Any EngineException reaches the calling test.
    server.setCardNumber(card);
    server.setClientAuthRequest(client.getAuthRequest());
    server.sendAuthRequest();
    client.checkAuthResponse(server.getClientAuthResponse());
  }

  @Test
  void appChallenge() throws Exception {
    authenticate("4000000000002002");
    assertEquals("C", client.getTransactionStatus());
    assertEquals(ds.url() + "/acs/app", client.config("ACSURL"));
    assertEquals(server.getServerTransactionId(), client.config("ServerTransactionId"));
    client.sendChallengeRequest();
    assertEquals("01", client.getACSUIType());
    assertEquals("Submit", client.getSubmitAuthenticationLabel());
    assertFalse(client.isChallengeComplete());
    // The code is fetched by acsTransID. The wrong entry is "111111" when the code is "000000" and
    // "000000" otherwise, so it never matches.
    String code = ds.outbox(server.config("acsTransID"));
    client.setChallengeDataEntry(code.equals("000000") ? "111111" : "000000");
    client.sendChallengeRequest();
    assertTrue(client.getChallengeInfoText().contains("not correct"));
    assertFalse(client.isChallengeComplete());
    client.setChallengeDataEntry(code);
    client.sendChallengeRequest();
    assertTrue(client.isChallengeComplete());
    assertEquals("Y", client.getTransactionStatus());
    assertEquals("Y", server.getTransactionStatus());
    assertEquals("CReq", json(client.getDataPacketOut()).get("messageType"));
    // Three sendChallengeRequest rounds ran, and both counters come out at 3.
    assertEquals(3, packetsIn);
    assertEquals(3, serverCertsSeen);
    assertArrayEquals(ds.certificate().getEncoded(), client.getSSLServerCert().getRawCert());
  }

  @Test
  void deviceParamsArriveDecryptedAtTheDirectoryServer() throws Exception {
    // C003's value "1080" arrives as the JSON number 1080. The warning arrives as just its name in
    // the SW array, and the not-available entry arrives under DPNA.
    client.addDeviceParam("C001", "Android", BaseHandler.CAT_DEVICE_DATA, 2);
    client.addDeviceParam("C003", "1080", BaseHandler.CAT_DEVICE_DATA, 3);
    client.addDeviceParam("C010", "RE01", BaseHandler.CAT_NOT_AVAILABLE, 2);
    client.addDeviceParam("SW01", "", BaseHandler.CAT_WARNING, 2);
    authenticate("4000000000000002");
    assertEquals("{\"DV\":\"1.0\",\"DD\":{\"C001\":\"Android\",\"C003\":1080},\"DPNA\":{\"C010\":\"RE01\"},"
        + "\"SW\":[\"SW01\"]}", ds.deviceInfo(client.getSDKTransactionId()));
    assertEquals(client.config("DeviceInfo"), ds.deviceInfo(client.getSDKTransactionId()));
    assertEquals("Y", client.getTransactionStatus());
    assertEquals(server.getAuthenticationValue(), client.config("AuthenticationValue"));
    // Encrypted to another key (EC, so ECDH-ES), the device information does not decrypt: an Erro.
    client.setDirectoryServerCert(new CertificateInfo(ds.rootCertificate().getEncoded()));
    // The transaction state is cleared so the client can start a second authentication.
    client.resetTransactionInfo();
    EngineException e = assertThrows(EngineException.class, () -> authenticate("4000000000000002"));
    assertEquals(302, e.getCode());
  }

  @Test
  void signedContentNotUnderTheRootsIsRefused() throws Exception {
    // With only the directory server certificate as root, the ACS signed content fails with
    // ERR_SIGNATURE. No ACSURL is kept, so a challenge cannot start.
    client.getACSRootCerts().clear();
    client.getACSRootCerts().add(new CertificateInfo(ds.directoryServerCertificate().getEncoded()));
    EngineException e = assertThrows(EngineException.class, () -> authenticate("4000000000002002"));
    assertEquals(BaseHandler.ERR_SIGNATURE, e.getCode());
    assertEquals("", client.config("ACSURL"));
    assertThrows(EngineException.class, client::sendChallengeRequest);
  }

  @Test
  void storeDataValidation() {
    // The same card number must give the same output every time, and a card differing in one digit
    // must give a different output.
    String once = client.config("StoreDataValidation=4000000000002002");
    assertEquals(once, client.config("StoreDataValidation=4000000000002002"));
    assertNotEquals(once, client.config("StoreDataValidation=4000000000002003"));
  }

  static Map<String, Object> json(String text) throws Exception {
    // Parses JSON object text into a map and throws ParseException on malformed text.
    return JSONObjectUtils.parse(text);
  }
}
