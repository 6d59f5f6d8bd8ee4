/*
 * Runs the app-channel side of one 3-D Secure 2 transaction: it builds the SDK part of an AReq,
 * checks the ARes, and then exchanges encrypted CReq/CRes messages with the ACS. The steps share
 * state and must run in order: beginMessage makes the ephemeral key and the outgoing map,
 * prepareMessage builds deviceInfo, encryptData turns it into sdkEncData, and writeMessage emits
 * the JSON. validateMessage and parseMessage read the reply into incoming and ares, and
 * finishMessage consumes incoming to derive sessionKey and acsUrl. sendChallengeRequest needs both
 * of these, advances the two counters and fills the CRes map through parseChallengeResponse. HTTP
 * bodies come back through the HttpComponent's onData into the received buffer.
 */
package FenvaNex;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jose.util.X509CertChainUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * The 3-D Secure 2 SDK engine (app channel) under ConnectionHandler: the client part of the AReq
 * (the device information as a JWE to the directory server), the check of the ARes and its ACS
 * signed content with the ECDH session key, and the encrypted CReq/CRes exchange with the ACS.
 * HTTP goes through an HttpComponent that hands the response body here and the SSL events to the
 * ClientEngineListener.
 */
public class BaseHandler {

  /** Device parameter categories: the device data, a parameter not available, a security warning. */
  public static final int CAT_DEVICE_DATA = 0;
  /**
   * prepareMessage puts a parameter of this category into DPNA instead of DD; CAT_WARNING
   * parameters go into the SW list by name only, and their values are dropped.
   */
  public static final int CAT_NOT_AVAILABLE = 1;
  public static final int CAT_WARNING = 2;

  /**
   * The engine's own error codes; an Erro keeps its numeric errorCode instead, and only a missing
   * or non-numeric code falls back to ERR_MESSAGE.
   */
  public static final int ERR_INPUT = 501;
  public static final int ERR_MESSAGE = 502;
  public static final int ERR_SIGNATURE = 503;
  public static final int ERR_CRYPTO = 504;

  /** The CRes texts that the UI properties read, by their protocol names. */
  private static final String[] CRES_TEXTS = {"acsUiType", "challengeAddInfo", "challengeInfoHeader",
      "challengeInfoLabel", "challengeInfoText", "challengeInfoTextIndicator", "expandInfoLabel", "expandInfoText",
      "oobContinueLabel", "resendInformationLabel", "submitAuthenticationLabel", "whyInfoLabel", "whyInfoText",
      "whitelistingInfoText"};
  /**
   * The ids that sendChallengeRequest compares between each CRes and the CReq it answers; any
   * mismatch sends an Erro 301 to the ACS.
   */
  private static final String[] CRES_IDS = {"threeDSServerTransID", "acsTransID", "sdkTransID"};

  /** True while the bean applies its defaults. */
  public boolean initializing = false;
  /** The sdkEncData JWE of the request being built. */
  protected HexTextBuilder sdkEncryptedData = new HexTextBuilder();
  /** The monitor that the bean and the engine share. */
  protected Object lock;

  /**
   * Null when the listener given to the constructor is not a ClientEngineListener; the SSL
   * callbacks then fire nothing.
   */
  private final ClientEngineListener events;
  private final HttpComponent http;
  /**
   * Collects the body bytes that the HttpComponent hands to onData with direction 1; post resets
   * it before each request and reads it as UTF-8 afterwards.
   */
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  /**
   * The trust anchors for the x5c chain of acsSignedContent; finishMessage fails with
   * ERR_SIGNATURE while this is empty, so a challenge needs at least one root here.
   */
  private Vector acsRootCerts = new Vector();
  private CertificateInfo directoryServerCert = null;
  private String directoryServerId = "";
  private String sdkAppId = "";
  private String sdkTransactionId = "";
  private String sdkReferenceNumber = "";
  /**
   * Sent as sdkMaxTimeout in the AReq part; config's MaxTimeout stores any text here without
   * checking it, and reset restores "05".
   */
  private String sdkMaxTimeout = "05";
  /**
   * Either a code such as "01" or a dotted version; protocolVersion turns a code into the dotted
   * form that the messages carry.
   */
  private String messageVersion = "01";
  private Vector deviceParams = new Vector();
  private Vector extensions = new Vector();
  /** The fields of addRequestField, kept as (name, value, 0, value type). */
  private Vector requestFields = new Vector();

  /**
   * The user's inputs for the next CReq: a non-empty cancellation indicator takes priority, and
   * the other three are sent only once the first CRes has cleared initialState.
   */
  private String challengeCancellationIndicator = "";
  private String challengeDataEntry = "";
  private boolean oobContinuationIndicator = false;
  private boolean whitelistingDataEntry = false;

  /**
   * The ephemeral P-256 key pair made by beginMessage; its public half goes out as sdkEphemPubKey
   * and its private half feeds the ECDH in finishMessage.
   */
  private ECKey sdkKey = null;
  private String deviceInfo = "";
  /**
   * outgoing is created by beginMessage and filled by writeMessage; incoming holds the last
   * message that parseMessage read until finishMessage takes it; ares keeps the accepted ARes for
   * the CReq's ids and version.
   */
  private Map<String, Object> outgoing = null;
  private Map<String, Object> incoming = null;
  private Map<String, Object> ares = null;
  private String serverTransactionId = "";
  private String transactionStatus = "";
  private String authenticationValue = "";
  private String acsUrl = "";
  /**
   * 32 bytes from the Concat KDF; an A128CBC-HS256 CReq or CRes uses all of it, while an A128GCM
   * CRes uses only its last 16 bytes.
   */
  private byte[] sessionKey = null;
  /**
   * sdkCounterStoA and the expected acsCounterAtoS, both written as three digits; each accepted
   * CRes advances both by one, so the first exchange uses "000".
   */
  private int sdkCounter = 0;
  private int acsCounter = 0;
  /**
   * True until the first CRes is accepted; while it is true the CReq carries no data entry, OOB or
   * whitelisting field.
   */
  private boolean initialState = true;
  private boolean challengeComplete = false;
  private String dataPacketOut = "";
  private String errorPacket = "";
  /**
   * The UI texts of the last CRes, plus the acsUiType of the ARes, stored by protocol name; images
   * are kept under names such as "issuerImage.medium", and a name that is missing reads as ""
   * through cres(name).
   */
  private Map<String, String> cres = new HashMap<String, String>();
  private Vector challengeSelectInfo = new Vector();

  /** Sets no overridable state: the subclass's fields are not set yet. */
  public BaseHandler(Object eventListener, Object lock) {
    this.lock = lock;
    this.events = eventListener instanceof ClientEngineListener ? (ClientEngineListener) eventListener : null;
    // The transport's callbacks are routed back into this object: data is also kept in received,
    // and errors and log lines reach the hooks that a subclass overrides.
    this.http = new HttpComponent(eventListener, lock) {
      @Override
      public void onData(int direction, long length, byte[] data) {
        // Only direction 1 is copied into received, which post returns as the response text; every
        // chunk still reaches onData.
        if (direction == 1) {
          received.write(data, 0, data.length);
        }
        BaseHandler.this.onData(direction, length, data);
      }

      @Override
      public void onError(int errorCode, String description) {
        BaseHandler.this.onError(errorCode, description);
      }

      @Override
      public void onLog(int logLevel, String message, String logType) {
        BaseHandler.this.onLog(logLevel, message, logType);
      }

      @Override
      protected void onSSLStatus(String message) {
        // The SSL events are skipped silently when no ClientEngineListener was given.
        if (events != null) {
          events.fireSSLStatus(message);
        }
      }

      @Override
      protected void onSSLServerAuthentication(byte[] certEncoded, String subject, String issuer, String status,
          boolean[] accept) {
        if (events != null) {
          events.fireSSLServerAuthentication(certEncoded, subject, issuer, status, accept);
        }
      }
    };
  }

  // The hooks that ConnectionHandler overrides.

  public void onLog(int logLevel, String message, String logType) {
  }

  public void onData(int direction, long length, byte[] data) {
  }

  public void onError(int errorCode, String description) {
  }

  public void onDataIn(byte[] data) {
  }

  public void onDataOut(byte[] data) {
  }

  /** The Log event's text: never null, without surrounding white space and line ends. */
  public String formatLogMessage(String message) {
    return message == null ? "" : message.trim();
  }

  // The transport, shared with the other engines.

  public boolean needsGuiCheck() {
    return http.needsGuiCheck();
  }

  public void setGuiAvailable(boolean value) {
    http.setGuiAvailable(value);
  }

  public int getTimeout() {
    return http.getTimeout();
  }

  public void setTimeout(int value) {
    http.setTimeout(value);
  }

  public ProxySettings getProxy() {
    return http.getProxy();
  }

  public void setProxy(ProxySettings value) {
    http.setProxy(value);
  }

  public CertificateInfo getSSLCert() {
    return http.getSSLCert();
  }

  public void setSSLCert(CertificateInfo value) {
    http.setSSLCert(value);
  }

  public CertificateInfo getSSLAcceptServerCert() {
    return http.getSSLAcceptServerCert();
  }

  public void setSSLAcceptServerCert(CertificateInfo value) {
    http.setSSLAcceptServerCert(value);
  }

  public CertificateInfo getSSLServerCert() {
    return http.getSSLServerCert();
  }

  /** An event handler's failure: the operation in progress ends with it. */
  public void setEventError(EngineException e) {
    // writeMessage, finishMessage and sendChallengeRequest each end with http.checkEventError,
    // which is where such a stored failure is checked.
    http.setEventError(e);
  }

  public void interrupt() {
    http.interrupt();
  }

  /**
   * Dropping both keys means no challenge can be sent afterwards, since sendChallengeRequest needs
   * sessionKey.
   */
  public void dispose() {
    http.dispose();
    sdkKey = null;
    sessionKey = null;
  }

  // The settings.

  public Vector getACSRootCerts() {
    // Returns the live list, not a copy: adding certificates to it is how the roots are set, and
    // reset clears it.
    return acsRootCerts;
  }

  public CertificateInfo getDirectoryServerCert() {
    return directoryServerCert;
  }

  public void setDirectoryServerCert(CertificateInfo value) {
    directoryServerCert = value;
  }

  public String getDirectoryServerId() {
    return directoryServerId;
  }

  public void setDirectoryServerId(String value) {
    // text turns null into "", so every string setting reads back as a non-null string.
    directoryServerId = text(value);
  }

  public String getSDKAppId() {
    return sdkAppId;
  }

  public void setSDKAppId(String value) {
    sdkAppId = text(value);
  }

  public String getSDKTransactionId() {
    return sdkTransactionId;
  }

  public void setSDKTransactionId(String value) {
    sdkTransactionId = text(value);
  }

  /**
   * The live list that addDeviceParam appends to and reset clears; prepareMessage reads it in
   * order.
   */
  public Vector getDeviceParams() {
    return deviceParams;
  }

  public Vector getExtensions() {
    return extensions;
  }

  /** category: CAT_DEVICE_DATA, CAT_NOT_AVAILABLE or CAT_WARNING; valueType: DeviceParam.vt*. */
  public void addDeviceParam(String name, String value, int category, int valueType) {
    // Parameters keep their order; a repeated name within DD or DPNA overwrites the earlier value
    // in the map that prepareMessage builds, while a repeated warning is listed again.
    deviceParams.add(new DeviceParamData(name, value, category, valueType));
  }

  public void addExtension(String id, String name, boolean critical, String data) {
    extensions.add(new ExtensionData(id, name, critical, data));
  }

  /** A field written into the AReq part and every CReq; kind is its value type (DeviceParam.vt*). */
  public void addRequestField(String name, String value, int kind) {
    // The category is never read for these fields; addCommonFields writes each one after the
    // message's own fields, so a same-named field here replaces the built-in value.
    requestFields.add(new DeviceParamData(name, value, 0, kind));
  }

  public String getChallengeCancellationIndicator() {
    return challengeCancellationIndicator;
  }

  public void setChallengeCancellationIndicator(String value) {
    challengeCancellationIndicator = text(value);
  }

  public String getChallengeDataEntry() {
    return challengeDataEntry;
  }

  public void setChallengeDataEntry(String value) {
    challengeDataEntry = text(value);
  }

  public boolean isOOBContinuationIndicator() {
    return oobContinuationIndicator;
  }

  public void setOOBContinuationIndicator(boolean value) {
    oobContinuationIndicator = value;
  }

  public boolean isWhitelistingDataEntry() {
    return whitelistingDataEntry;
  }

  public void setWhitelistingDataEntry(boolean value) {
    whitelistingDataEntry = value;
  }

  public String getWhitelistingInformationText() {
    return cres("whitelistingInfoText");
  }

  public void setWhitelistingInformationText(String value) {
    // The setter writes into the CRes map, so the next parsed CRes, which clears that map,
    // replaces this value.
    cres.put("whitelistingInfoText", text(value));
  }

  public void setInitialState(boolean value) {
    initialState = value;
  }

  /** The message version: "2.1.0" or "2.2.0", or its code ("01" is 2.1.0, "02" is 2.2.0). */
  public void setMessageVersion(String value) {
    // Stored as given; a text without a dot that is not a number makes protocolVersion throw
    // NumberFormatException when a message is built.
    messageVersion = text(value);
  }

  private String protocolVersion() {
    // A dotted value is used as it is; a code is read as an integer, so "02" gives "2.2.0" and "1"
    // gives "2.1.0".
    return messageVersion.indexOf('.') >= 0 ? messageVersion : "2." + Integer.parseInt(messageVersion) + ".0";
  }

  // The results.

  public String getDataPacketOut() {
    return dataPacketOut;
  }

  public String getErrorPacket() {
    return errorPacket;
  }

  public String getDeviceInfo() {
    return deviceInfo;
  }

  public String getAcsUrl() {
    return acsUrl;
  }

  public String getServerTransactionId() {
    return serverTransactionId;
  }

  public void setServerTransactionId(String value) {
    serverTransactionId = text(value);
  }

  public String getAuthenticationValue() {
    return authenticationValue;
  }

  public String getTransactionStatus() {
    return transactionStatus;
  }

  public boolean isChallengeComplete() {
    return challengeComplete;
  }

  public String getACSHTML() {
    // parseChallengeResponse stores acsHTML already decoded from base64url, so this is the HTML
    // text.
    return cres("acsHTML");
  }

  public String getACSHTMLRefresh() {
    return cres("acsHTMLRefresh");
  }

  public String getACSUIType() {
    return cres("acsUiType");
  }

  public String getChallengeAdditionalInformation() {
    return cres("challengeAddInfo");
  }

  public String getChallengeInfoHeader() {
    return cres("challengeInfoHeader");
  }

  public String getChallengeInfoLabel() {
    return cres("challengeInfoLabel");
  }

  public String getChallengeInfoText() {
    return cres("challengeInfoText");
  }

  public String getChallengeInfoTextIndicator() {
    return cres("challengeInfoTextIndicator");
  }

  /** The choices of a select challenge: StringPair (key, text). */
  public Vector getChallengeSelectInfo() {
    // The live list, refilled by each CRes and emptied by beginMessage and resetTransactionInfo.
    return challengeSelectInfo;
  }

  public String getExpandableInformationLabel() {
    return cres("expandInfoLabel");
  }

  public String getExpandableInformationText() {
    return cres("expandInfoText");
  }

  public String getIssuerImageExtraHigh() {
    return cres("issuerImage.extraHigh");
  }

  public String getIssuerImageHigh() {
    return cres("issuerImage.high");
  }

  public String getIssuerImageMedium() {
    return cres("issuerImage.medium");
  }

  public String getPaymentSystemImageExtraHigh() {
    return cres("psImage.extraHigh");
  }

  public String getPaymentSystemImageHigh() {
    return cres("psImage.high");
  }

  public String getPaymentSystemImageMedium() {
    return cres("psImage.medium");
  }

  public String getOOBContinueLabel() {
    return cres("oobContinueLabel");
  }

  public String getResendInformationLabel() {
    return cres("resendInformationLabel");
  }

  public String getSubmitAuthenticationLabel() {
    return cres("submitAuthenticationLabel");
  }

  public String getWhyInformationLabel() {
    return cres("whyInfoLabel");
  }

  public String getWhyInformationText() {
    return cres("whyInfoText");
  }

  // config, reset

  /** "Name=Value" sets a setting and returns "", "Name" returns its value. */
  public String config(String configurationString) {
    // A null answer from parseLine becomes "", so callers always get a string; a set also returns
    // "".
    String value = parseLine(new ConfigLine(configurationString));
    return value == null ? "" : value;
  }

  /** SDKReferenceNumber, MaxTimeout and MessageVersion; the transport's settings otherwise. */
  protected String parseLine(ConfigLine line) {
    // Each branch answers a get with the current value and stores a set; MessageVersion is always
    // returned in dotted form, whatever form it was set in.
    if (line.is("SDKReferenceNumber")) {
      if (line.isGet()) {
        return sdkReferenceNumber;
      }
      sdkReferenceNumber = line.stringValue();
    }
    else if (line.is("MaxTimeout")) {
      if (line.isGet()) {
        return sdkMaxTimeout;
      }
      sdkMaxTimeout = line.stringValue();
    }
    else if (line.is("MessageVersion")) {
      if (line.isGet()) {
        return protocolVersion();
      }
      setMessageVersion(line.stringValue());
    }
    else {
      // Names not handled here go to the transport, whose answer is passed through; config turns a
      // null answer into "".
      return http.getOrSetSetting(line);
    }
    return "";
  }

  /** All settings back to their defaults. */
  public void reset() {
    // The transport is reinitialised first and its proxy and certificates dropped, then the
    // engine's settings go back to their defaults, and resetTransactionInfo clears the rest.
    http.initialize();
    http.setProxy(null);
    http.setSSLCert(null);
    http.setSSLAcceptServerCert(null);
    acsRootCerts.clear();
    directoryServerCert = null;
    directoryServerId = "";
    sdkAppId = "";
    sdkReferenceNumber = "";
    sdkMaxTimeout = "05";
    messageVersion = "01";
    deviceParams.clear();
    resetTransactionInfo();
  }

  /** Forgets the transaction (ids, keys, results, inputs, extensions, request fields); the settings stay. */
  public void resetTransactionInfo() {
    // An empty sdkTransactionId makes the next beginMessage generate a fresh UUID.
    sdkTransactionId = "";
    serverTransactionId = "";
    sdkKey = null;
    sessionKey = null;
    sdkCounter = 0;
    acsCounter = 0;
    initialState = true;
    deviceInfo = "";
    ares = null;
    incoming = null;
    acsUrl = "";
    transactionStatus = "";
    authenticationValue = "";
    challengeComplete = false;
    cres.clear();
    challengeSelectInfo.clear();
    dataPacketOut = "";
    errorPacket = "";
    challengeCancellationIndicator = "";
    challengeDataEntry = "";
    oobContinuationIndicator = false;
    whitelistingDataEntry = false;
    extensions.clear();
    requestFields.clear();
  }

  // The AReq part: beginMessage, prepareMessage, encryptData, writeMessage.

  /** A new SDK transaction: its id (unless set), a fresh ephemeral P-256 key, counters at 0. */
  protected void beginMessage() {
    // A transaction id set by the caller is kept; only an empty one is replaced by a random UUID.
    if (sdkTransactionId.length() == 0) {
      sdkTransactionId = UUID.randomUUID().toString();
    }
    try {
      // A new key for each transaction; any failure of the generator is wrapped as ERR_CRYPTO.
      sdkKey = new ECKeyGenerator(Curve.P_256).generate();
    }
    catch (Exception e) {
      throw new EngineException(e, ERR_CRYPTO, "Cannot make the ephemeral key: " + e.getMessage());
    }
    // The counters, session key and results of any earlier transaction are cleared, so a challenge
    // cannot continue across a new AReq.
    sdkCounter = 0;
    acsCounter = 0;
    sessionKey = null;
    ares = null;
    acsUrl = "";
    transactionStatus = "";
    authenticationValue = "";
    serverTransactionId = "";
    challengeComplete = false;
    cres.clear();
    challengeSelectInfo.clear();
    // beginMessage must run before writeMessage, which writes into this map.
    outgoing = new LinkedHashMap<String, Object>();
  }

  /** Checks the inputs and builds the device information (DV, DD, DPNA, SW) from DeviceParams. */
  protected void prepareMessage() {
    // Both checks run before any device data is read; each missing input fails with ERR_INPUT.
    if (sdkAppId.length() == 0) {
      throw new EngineException(ERR_INPUT, "SDKAppId is not set.");
    }
    if (directoryServerCert == null) {
      throw new EngineException(ERR_INPUT, "DirectoryServerCert is not set.");
    }
    Map<String, Object> info = new LinkedHashMap<String, Object>();
    Map<String, Object> data = new LinkedHashMap<String, Object>();
    Map<String, Object> missing = new LinkedHashMap<String, Object>();
    List<Object> warnings = new ArrayList<Object>();
    // Each value is turned into JSON by its value type; a value that is not valid JSON for its
    // type throws ERR_INPUT from jsonValue.
    for (int i = 0; i < deviceParams.size(); i++) {
      DeviceParamData p = (DeviceParamData) deviceParams.get(i);
      if (p.getCategory() == CAT_WARNING) {
        warnings.add(p.getFieldName());
      }
      else {
        (p.getCategory() == CAT_NOT_AVAILABLE ? missing : data).put(p.getFieldName(),
            jsonValue(p.getValue(), p.getValueType()));
      }
    }
    // DD is always present, even when empty; DPNA and SW appear only when they have entries.
    // Example: a data parameter a with string "x" and an unavailable parameter b with string "y"
    // give {"DV":"1.0","DD":{"a":"x"},"DPNA":{"b":"y"}}.
    info.put("DV", "1.0");
    info.put("DD", data);
    if (missing.size() > 0) {
      info.put("DPNA", missing);
    }
    if (warnings.size() > 0) {
      info.put("SW", warnings);
    }
    deviceInfo = JSONObjectUtils.toJSONString(info);
  }

  /**
   * The device information as a JWE to DirectoryServerCert's key: RSA-OAEP-256, or ECDH-ES with
   * DirectoryServerId as PartyVInfo, both with A128CBC-HS256.
   */
  protected void encryptData(HexTextBuilder out) {
    try {
      // The certificate's key type chooses the algorithm: an RSA key gets RSA-OAEP-256, and any
      // other key is cast to an EC key, so a different key type fails with ERR_CRYPTO.
      PublicKey key = x509(directoryServerCert).getPublicKey();
      JWEObject jwe;
      if (key instanceof RSAPublicKey) {
        jwe = new JWEObject(new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256),
            new Payload(deviceInfo));
        jwe.encrypt(new RSAEncrypter((RSAPublicKey) key));
      }
      else {
        // PartyVInfo carries the directory server id as base64url.
        jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.ECDH_ES, EncryptionMethod.A128CBC_HS256)
            .agreementPartyVInfo(Base64URL.encode(directoryServerId)).build(), new Payload(deviceInfo));
        jwe.encrypt(new ECDHEncrypter((ECPublicKey) key));
      }
      out.setValue(jwe.serialize());
    }
    catch (EngineException e) {
      throw e;
    }
    catch (Exception e) {
      throw new EngineException(e, ERR_CRYPTO, "Cannot encrypt the device information: " + e.getMessage());
    }
  }

  /** The JSON that the 3DS Server merges into its AReq, with AReq field names. */
  protected void writeMessage(HexTextBuilder out) {
    // The map's insertion order gives the JSON order of the fields.
    Map<String, Object> m = outgoing;
    m.put("messageVersion", protocolVersion());
    m.put("deviceChannel", "01");
    m.put("sdkAppID", sdkAppId);
    m.put("sdkTransID", sdkTransactionId);
    m.put("sdkReferenceNumber", sdkReferenceNumber);
    // encryptData must have written sdkEncryptedData first; otherwise the builder's current text
    // is sent.
    m.put("sdkEncData", sdkEncryptedData.getValue());
    // Only the public half of the ephemeral key is sent, as a JWK object.
    m.put("sdkEphemPubKey", sdkKey.toPublicJWK().toJSONObject());
    m.put("sdkMaxTimeout", sdkMaxTimeout);
    Map<String, Object> render = new LinkedHashMap<String, Object>();
    render.put("sdkInterface", "03");
    List<Object> types = new ArrayList<Object>();
    // The loop yields the UI types "01" to "05".
    for (int i = 1; i <= 5; i++) {
      types.add("0" + i);
    }
    render.put("sdkUiType", types);
    m.put("deviceRenderOptions", render);
    addCommonFields(m);
    // send records the JSON as DataPacketOut and logs it as an AReq before it is written out.
    out.setValue(send(m, "AReq"));
    http.checkEventError();
  }

  // The ARes: validateMessage, parseMessage, finishMessage.

  /** 1 for an ARes, 2 for an Erro, 0 for anything else. */
  protected int validateMessage(String text) {
    // incoming is cleared first, so a message rejected here cannot be finished by finishMessage; a
    // text that is not JSON returns 0 instead of throwing.
    incoming = null;
    String type;
    try {
      type = str(parse(text), "messageType");
    }
    catch (EngineException e) {
      return 0;
    }
    // Example: {"messageType":"Erro"} gives 2, while a CRes gives 0.
    return type.equals("ARes") ? 1 : type.equals("Erro") ? 2 : 0;
  }

  /** Reads the ARes (its sdkTransID must be this transaction's) or the Erro. */
  protected void parseMessage(String text) {
    // A text that is not a JSON object throws ERR_MESSAGE from parse.
    Map<String, Object> m = parse(text);
    onLog(2, text, str(m, "messageType"));
    incoming = m;
    // An Erro is kept as ErrorPacket and left in incoming, so finishMessage turns it into the
    // exception.
    if (str(m, "messageType").equals("Erro")) {
      errorPacket = text;
      return;
    }
    // An ARes for another sdkTransID sets no results; incoming is cleared before the 301 is
    // thrown, so finishMessage also fails.
    if (!str(m, "sdkTransID").equals(sdkTransactionId)) {
      incoming = null;
      throw new EngineException(301, "The ARes is for another SDK transaction: \"" + str(m, "sdkTransID") + "\".");
    }
    ares = m;
    serverTransactionId = str(m, "threeDSServerTransID");
    transactionStatus = str(m, "transStatus");
    authenticationValue = str(m, "authenticationValue");
    // Only the acsUiTemplate of acsRenderingType is kept, under acsUiType, until a CRes replaces
    // the map.
    Object rendering = m.get("acsRenderingType");
    if (rendering instanceof Map) {
      cres.put("acsUiType", str((Map<String, Object>) rendering, "acsUiTemplate"));
    }
    // Extensions in the ARes replace the ones the caller added.
    readExtensions(m);
  }

  /**
   * Fails on an Erro or when no ARes was read. For a challenge (C or D) it checks acsSignedContent
   * (PS256 or ES256, x5c chain up to one of ACSRootCerts, the sdkEphemPubKey sent), takes the ACS
   * URL and derives the session key: ECDH, then Concat KDF (SHA-256, 256 bits, PartyVInfo the
   * SDK reference number).
   */
  protected void finishMessage() {
    // incoming is taken and cleared at once, so a read message can be finished only once; a second
    // call throws ERR_MESSAGE.
    Map<String, Object> m = incoming;
    incoming = null;
    if (m == null) {
      throw new EngineException(ERR_MESSAGE, "No valid ARes was received.");
    }
    if (str(m, "messageType").equals("Erro")) {
      throw erroException(m);
    }
    // Any status other than C or D ends here with the results that parseMessage already read, and
    // no session key is made.
    if (!(transactionStatus.equals("C") || transactionStatus.equals("D"))) {
      http.checkEventError();
      return;
    }
    Map<String, Object> content;
    try {
      JWSObject jws = JWSObject.parse(str(m, "acsSignedContent"));
      JWSAlgorithm alg = jws.getHeader().getAlgorithm();
      // Only PS256 or ES256 with an x5c header passes; anything else is refused before any
      // certificate work.
      if (!(alg.equals(JWSAlgorithm.PS256) || alg.equals(JWSAlgorithm.ES256)) || jws.getHeader().getX509CertChain() == null) {
        throw new EngineException(ERR_SIGNATURE, "acsSignedContent is not signed with PS256 or ES256 under an x5c chain.");
      }
      List<X509Certificate> chain = X509CertChainUtils.parse(jws.getHeader().getX509CertChain());
      Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
      for (int i = 0; i < acsRootCerts.size(); i++) {
        anchors.add(new TrustAnchor(x509((CertificateInfo) acsRootCerts.get(i)), null));
      }
      if (anchors.isEmpty()) {
        throw new EngineException(ERR_SIGNATURE, "ACSRootCerts is empty: acsSignedContent cannot be checked.");
      }
      // Revocation checking is off, so only the certificates themselves and their path to one of
      // the roots decide.
      PKIXParameters params = new PKIXParameters(anchors);
      params.setRevocationEnabled(false);
      CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(chain),
          params);
      // The signature is checked with the key of the chain's first certificate, which the path
      // validation has just tied to a root.
      if (!jws.verify(new DefaultJWSVerifierFactory().createJWSVerifier(jws.getHeader(), chain.get(0).getPublicKey()))) {
        throw new EngineException(ERR_SIGNATURE, "The signature of acsSignedContent is not valid.");
      }
      content = jws.getPayload().toJSONObject();
      ECKey sent = ECKey.parse((Map<String, Object>) content.get("sdkEphemPubKey"));
      // Comparing the x and y coordinates ties the signed content to this transaction's ephemeral
      // key; content naming another key is refused.
      if (!sent.getX().equals(sdkKey.getX()) || !sent.getY().equals(sdkKey.getY())) {
        throw new EngineException(ERR_SIGNATURE, "acsSignedContent names another sdkEphemPubKey.");
      }
      ECKey acsKey = ECKey.parse((Map<String, Object>) content.get("acsEphemPubKey"));
      // OtherInfo: empty AlgorithmID and PartyUInfo, PartyVInfo the UTF-8 SDK reference number,
      // SuppPubInfo the key length 256, and no SuppPrivInfo; each data part carries its 4-byte
      // length prefix.
      byte[] other = ConcatKDF.composeOtherInfo(ConcatKDF.encodeDataWithLength(new byte[0]),
          ConcatKDF.encodeDataWithLength(new byte[0]),
          ConcatKDF.encodeDataWithLength(sdkReferenceNumber.getBytes(StandardCharsets.UTF_8)),
          ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData());
      // The ECDH secret of the ACS public key and the private ephemeral key, run through Concat
      // KDF with SHA-256 to 256 bits, gives the 32-byte session key.
      sessionKey = new ConcatKDF("SHA-256").deriveKey(
          ECDH.deriveSharedSecret(acsKey.toECPublicKey(), sdkKey.toECPrivateKey(), null), 256, other).getEncoded();
    }
    catch (EngineException e) {
      throw e;
    }
    catch (Exception e) {
      throw new EngineException(e, ERR_SIGNATURE, "acsSignedContent is not valid: " + e.getMessage());
    }
    // The ACS URL is read from the signed payload, not from the ARes itself; initialState is set
    // so the first CReq carries no user data.
    acsUrl = str(content, "acsURL");
    initialState = true;
    challengeComplete = false;
    http.checkEventError();
  }

  // The challenge.

  /** Posts the CReq, encrypted under the session key, to the ACS and reads its CRes. */
  public void sendChallengeRequest() {
    // Both are set only by finishMessage for a C or D ARes; without them the CReq can neither be
    // encrypted nor addressed.
    if (sessionKey == null || acsUrl.length() == 0) {
      throw new EngineException(ERR_INPUT, "No challenge: checkAuthResponse has not read an ARes with acsSignedContent.");
    }
    Map<String, Object> creq = new LinkedHashMap<String, Object>();
    creq.put("threeDSServerTransID", serverTransactionId);
    creq.put("acsTransID", str(ares, "acsTransID"));
    creq.put("messageType", "CReq");
    creq.put("messageVersion", str(ares, "messageVersion"));
    creq.put("sdkTransID", sdkTransactionId);
    // The counter in three digits: "000" for the first CReq, "001" after one accepted CRes.
    creq.put("sdkCounterStoA", String.format("%03d", sdkCounter));
    // A cancellation is sent alone and takes the place of the data entry, OOB and whitelisting
    // fields, even after the first CRes.
    if (challengeCancellationIndicator.length() > 0) {
      creq.put("challengeCancel", challengeCancellationIndicator);
    }
    else if (!initialState) {
      if (challengeDataEntry.length() > 0) {
        // Example: with acsUiType "05" the entry goes out as challengeHTMLDataEntry, and with any
        // other type as challengeDataEntry.
        creq.put(getACSUIType().equals("05") ? "challengeHTMLDataEntry" : "challengeDataEntry", challengeDataEntry);
      }
      if (oobContinuationIndicator) {
        creq.put("oobContinue", Boolean.TRUE);
      }
      if (whitelistingDataEntry) {
        creq.put("whitelistingDataEntry", "Y");
      }
    }
    addCommonFields(creq);
    String text;
    try {
      // DIR with A128CBC-HS256 uses the 32-byte session key directly as the content key; the key
      // id names the acsTransID.
      JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
          .keyID(str(ares, "acsTransID")).build(), new Payload(send(creq, "CReq")));
      jwe.encrypt(new DirectEncrypter(sessionKey));
      text = post(jwe.serialize(), "application/jose; charset=UTF-8");
    }
    catch (EngineException e) {
      throw e;
    }
    catch (Exception e) {
      throw new EngineException(e, ERR_CRYPTO, "Cannot encrypt the CReq: " + e.getMessage());
    }
    // A reply starting with "{" is read as an Erro; JSON without a numeric errorCode ends as
    // ERR_MESSAGE through erroException, and text that is not JSON throws ERR_MESSAGE from parse.
    if (text.startsWith("{")) {
      errorPacket = text;
      throw erroException(parse(text));
    }
    String json;
    try {
      JWEObject jwe = JWEObject.parse(text);
      boolean gcm = jwe.getHeader().getEncryptionMethod().equals(EncryptionMethod.A128GCM);
      // A128GCM takes a 16-byte key, so the last 16 bytes of the session key are used; any other
      // method gets all 32.
      byte[] key = gcm ? java.util.Arrays.copyOfRange(sessionKey, 16, 32) : sessionKey;
      jwe.decrypt(new DirectDecrypter(key));
      json = jwe.getPayload().toString();
    }
    catch (Exception e) {
      // Any parse or decryption failure sends Erro 302 to the ACS and throws it.
      throw sendError("302", "Data could not be decrypted by the receiving system.", "CRes");
    }
    Map<String, Object> m = parse(json);
    if (!str(m, "messageType").equals("CRes")) {
      throw sendError("101", "Message not recognised.", "messageType");
    }
    // Each of the three ids must equal what this CReq carried; a mismatch sends Erro 301 naming
    // the field.
    for (int i = 0; i < CRES_IDS.length; i++) {
      if (!str(m, CRES_IDS[i]).equals(str(creq, CRES_IDS[i]))) {
        throw sendError("301", "Transaction ID received is not valid for the receiving component.", CRES_IDS[i]);
      }
    }
    // The ACS counter must equal the number of CRes already accepted, for example "000" for the
    // first; the counters move only after every check passes, so a rejected CRes leaves them
    // unchanged.
    if (!str(m, "acsCounterAtoS").equals(String.format("%03d", acsCounter))) {
      throw sendError("302", "The ACS counter is not the one expected.", "acsCounterAtoS");
    }
    acsCounter++;
    sdkCounter++;
    initialState = false;
    // parseChallengeResponse parses the decrypted JSON again to fill the UI properties.
    parseChallengeResponse(json);
    http.checkEventError();
  }

  /** Fills the UI properties, ChallengeComplete and TransactionStatus from a CRes. */
  protected void parseChallengeResponse(String json) {
    Map<String, Object> m = parse(json);
    onLog(2, json, str(m, "messageType"));
    // An Erro is kept as ErrorPacket and thrown with its own code.
    if (str(m, "messageType").equals("Erro")) {
      errorPacket = json;
      throw erroException(m);
    }
    if (!str(m, "messageType").equals("CRes")) {
      throw new EngineException(ERR_MESSAGE, "Not a CRes message.");
    }
    // The map is cleared, so nothing from an earlier CRes or the ARes's acsUiType survives; every
    // listed text gets an entry, "" when absent.
    cres.clear();
    for (int i = 0; i < CRES_TEXTS.length; i++) {
      cres.put(CRES_TEXTS[i], str(m, CRES_TEXTS[i]));
    }
    // acsHTML and acsHTMLRefresh arrive base64url-encoded and are stored decoded; an absent value
    // stays "".
    cres.put("acsHTML", base64urlText(str(m, "acsHTML")));
    cres.put("acsHTMLRefresh", base64urlText(str(m, "acsHTMLRefresh")));
    String[] images = {"issuerImage", "psImage"};
    String[] sizes = {"medium", "high", "extraHigh"};
    // Each image yields three entries such as "issuerImage.high"; a missing or non-object image
    // gives "" for all three sizes.
    for (int i = 0; i < images.length; i++) {
      Object image = m.get(images[i]);
      for (int j = 0; j < sizes.length; j++) {
        cres.put(images[i] + "." + sizes[j], image instanceof Map ? str((Map<String, Object>) image, sizes[j]) : "");
      }
    }
    challengeSelectInfo.clear();
    // Every key of every object in the list becomes one StringPair with its value as text; entries
    // that are not objects are skipped.
    Object select = m.get("challengeSelectInfo");
    if (select instanceof List) {
      for (Object o : (List) select) {
        if (o instanceof Map) {
          for (Map.Entry e : ((Map<String, Object>) o).entrySet()) {
            challengeSelectInfo.add(new StringPair((String) e.getKey(), String.valueOf(e.getValue())));
          }
        }
      }
    }
    // Complete only on exactly "Y"; transStatus changes only when the CRes carries it, otherwise
    // the ARes status stays.
    challengeComplete = str(m, "challengeCompletionInd").equals("Y");
    if (m.containsKey("transStatus")) {
      transactionStatus = str(m, "transStatus");
    }
    readExtensions(m);
  }

  // Helpers.

  /** messageExtension and the request fields, in every outgoing message. */
  private void addCommonFields(Map<String, Object> m) {
    // Extensions are written only when there are some; each data text is parsed as JSON, so it
    // must be valid JSON, and an empty one is left out.
    if (extensions.size() > 0) {
      List<Object> list = new ArrayList<Object>();
      for (int i = 0; i < extensions.size(); i++) {
        ExtensionData x = (ExtensionData) extensions.get(i);
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("name", x.getName());
        e.put("id", x.getId());
        e.put("criticalityIndicator", Boolean.valueOf(x.getCritical()));
        if (text(x.getData()).length() > 0) {
          e.put("data", jsonValue(x.getData(), 0));
        }
        list.add(e);
      }
      m.put("messageExtension", list);
    }
    // Request fields come last, so they replace any same-named field already in the message.
    for (int i = 0; i < requestFields.size(); i++) {
      DeviceParamData f = (DeviceParamData) requestFields.get(i);
      m.put(f.getFieldName(), jsonValue(f.getValue(), f.getValueType()));
    }
  }

  /** The incoming messageExtension entries replace Extensions. */
  private void readExtensions(Map<String, Object> m) {
    // Only a messageExtension list replaces the extensions; a message without one leaves them as
    // they are. Object data is kept as JSON text, and other data as its string form.
    Object list = m.get("messageExtension");
    if (list instanceof List) {
      extensions.clear();
      for (Object o : (List) list) {
        Map<String, Object> e = (Map<String, Object>) o;
        Object data = e.get("data");
        extensions.add(new ExtensionData(str(e, "id"), str(e, "name"), Boolean.TRUE.equals(e.get("criticalityIndicator")),
            data instanceof Map ? JSONObjectUtils.toJSONString((Map<String, Object>) data) : data == null ? "" : String.valueOf(data)));
      }
    }
  }

  /** The message as DataPacketOut and in the Log event; returns its text. */
  private String send(Map<String, Object> m, String type) {
    dataPacketOut = JSONObjectUtils.toJSONString(m);
    onLog(2, dataPacketOut, type);
    return dataPacketOut;
  }

  /** POSTs the body to the ACS URL and returns the response body. */
  private String post(String body, String contentType) {
    // received is emptied first, so the returned text holds only this response; the trim removes
    // surrounding white space before the JWE or JSON check.
    received.reset();
    http.setContentType(contentType);
    http.setPostData(body.getBytes(StandardCharsets.UTF_8));
    http.postTo(acsUrl);
    return new String(received.toByteArray(), StandardCharsets.UTF_8).trim();
  }

  /** Sends an Erro (errorComponent C) for a CRes that fails its checks, and returns the failure to throw. */
  private EngineException sendError(String code, String description, String detail) {
    Map<String, Object> e = new LinkedHashMap<String, Object>();
    e.put("threeDSServerTransID", serverTransactionId);
    e.put("acsTransID", str(ares, "acsTransID"));
    e.put("sdkTransID", sdkTransactionId);
    e.put("errorCode", code);
    e.put("errorComponent", "C");
    e.put("errorDescription", description);
    e.put("errorDetail", detail);
    e.put("errorMessageType", "CRes");
    e.put("messageType", "Erro");
    e.put("messageVersion", str(ares, "messageVersion"));
    errorPacket = JSONObjectUtils.toJSONString(e);
    onLog(2, errorPacket, "Erro");
    // A failure to post the Erro is ignored, so the caller gets the CRes failure built below.
    try {
      post(errorPacket, "application/json; charset=UTF-8");
    }
    catch (EngineException ignored) {
      // The CRes failure is what the caller learns.
    }
    return erroException(e);
  }

  /**
   * A missing or non-numeric errorCode falls back to ERR_MESSAGE; example: errorCode "302" from
   * component C gives code 302 and text beginning "Erro 302 (C): ".
   */
  private static EngineException erroException(Map<String, Object> erro) {
    int code;
    try {
      code = Integer.parseInt(str(erro, "errorCode"));
    }
    catch (NumberFormatException e) {
      code = ERR_MESSAGE;
    }
    return new EngineException(code, "Erro " + str(erro, "errorCode") + " (" + str(erro, "errorComponent") + "): "
        + str(erro, "errorDescription") + " " + str(erro, "errorDetail"));
  }

  private static Map<String, Object> parse(String text) {
    try {
      // null is parsed as an empty text and fails; JSON that is not an object fails as well, both
      // as ERR_MESSAGE.
      return JSONObjectUtils.parse(text == null ? "" : text.trim());
    }
    catch (Exception e) {
      throw new EngineException(e, ERR_MESSAGE, "The message is not a JSON object: " + e.getMessage());
    }
  }

  /** The value as JSON by DeviceParam's value types: 2 a string, 5 null, the others JSON text. */
  private static Object jsonValue(String value, int valueType) {
    // Wrapping the value as {"v":value} lets any JSON value be parsed, not only an object: "42"
    // becomes a number and "[1,2]" a list, while type 2 keeps "42" as a string.
    if (valueType == 2) {
      return text(value);
    }
    if (valueType == 5) {
      return null;
    }
    try {
      return JSONObjectUtils.parse("{\"v\":" + value + "}").get("v");
    }
    catch (Exception e) {
      throw new EngineException(e, ERR_INPUT, "Not a JSON value: " + value);
    }
  }

  private static X509Certificate x509(CertificateInfo c) throws java.security.cert.CertificateException {
    // The raw certificate bytes are parsed again on every call; bad bytes throw
    // CertificateException, which the callers wrap.
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(c.getRawCert()));
  }

  private static String base64urlText(String s) {
    // An empty value stays "", and anything else is decoded from base64url to text.
    return s.length() == 0 ? "" : new Base64URL(s).decodeToString();
  }

  private String cres(String name) {
    String v = cres.get(name);
    return v == null ? "" : v;
  }

  private static String str(Map<String, Object> m, String name) {
    // A missing map or field reads as ""; any other value becomes its string form, so Boolean true
    // becomes "true".
    Object v = m == null ? null : m.get(name);
    return v == null ? "" : String.valueOf(v);
  }

  private static String text(String s) {
    return s == null ? "" : s;
  }
}
