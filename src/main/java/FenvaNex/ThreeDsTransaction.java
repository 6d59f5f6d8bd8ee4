/*
 * Implements the 3DS Server side of 3-D Secure 2. It builds PReq and AReq JSON from a map of
 * fields keyed by protocol name, posts them to the directory server through exchange, validates
 * the PRes or ARes, and stores the results. For the merchant's page it builds base64url 3DS Method
 * data and the CReq. checkResponse parses an incoming RReq, CRes, Erro or method notice, and
 * getResultsResponse answers the RReq. transactionId creates the transaction id lazily and shares
 * it across these calls, while methodRequested and methodCompleted decide threeDSCompInd. An
 * invalid received message becomes an Erro in ErrorPacket through reject, and a directory server
 * reply is also answered with that Erro through rejectToDS.
 */
package FenvaNex;

import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

/**
 * The 3-D Secure 2 "3DS Server" engine behind alvaria.Server: PReq/PRes card ranges, 3DS Method
 * data, AReq/ARes with the directory server, the browser CReq, RReq/RRes and CRes, as JSON over
 * HttpComponent. Properties are kept under their protocol field names; empty means "not sent".
 * Events reach the bean only when it is a ServerEngineListener.
 */
public class ThreeDsTransaction extends HttpComponent {

  /** addRequestField message flags; 0 means AReq. */
  public static final int MSG_AREQ = 1;
  /**
   * The flags are single bits, so one addRequestField call can target several messages; for
   * example MSG_PREQ | MSG_CREQ is 6.
   */
  public static final int MSG_PREQ = 2;
  public static final int MSG_CREQ = 4;
  public static final int MSG_RRES = 8;

  /** Config settings and read-backs, by protocol name. */
  static final String[] SETTINGS = {"messageVersion", "threeDSServerRefNumber", "threeDSServerOperatorID",
      "threeDSCompInd", "threeRIInd", "acsTransID", "dsTransID", "sdkTransID", "transStatusReason",
      "acsChallengeMandated", "authenticationType", "cardholderInfo"};
  /** AReq fields sent on every channel when set. */
  static final String[] AREQ_FIELDS = {"threeDSRequestorAuthenticationInd", "threeDSRequestorID",
      "threeDSRequestorName", "threeDSRequestorURL", "threeDSServerOperatorID", "threeDSServerRefNumber",
      "threeDSServerTransID", "threeDSServerURL", "acctType", "acquirerBIN", "acquirerMerchantID",
      "cardExpiryDate", "acctNumber", "deviceChannel", "email", "cardholderName", "mcc", "merchantCountryCode",
      "merchantName", "messageCategory", "messageVersion", "purchaseAmount", "purchaseCurrency",
      "purchaseExponent", "purchaseDate", "recurringExpiry", "recurringFrequency"};
  /**
   * These are sent only on deviceChannel "02". resetTransactionInfo clears all of them except
   * notificationURL.
   */
  static final String[] BROWSER_FIELDS = {"threeDSCompInd", "notificationURL", "browserAcceptHeader", "browserIP",
      "browserLanguage", "browserColorDepth", "browserScreenHeight", "browserScreenWidth", "browserTZ",
      "browserUserAgent"};
  /**
   * The suffixes are appended to "billAddr" or "shipAddr", and their order must match the values
   * array in address(). Index 5 pairs PostCode with getPostalCode, giving "billAddrPostCode".
   */
  static final String[] ADDRESS_FIELDS = {"City", "Country", "Line1", "Line2", "Line3", "PostCode", "State"};
  /**
   * Order matters: an AReq at version 2.1.0 accepts only the first six statuses, Y through R, and
   * other versions accept all eight. An RReq is checked against all eight whatever its version.
   */
  static final List<String> STATUSES = Arrays.asList("Y", "N", "U", "A", "C", "R", "D", "I");

  /**
   * This stays null when the constructor's listener is not a ServerEngineListener, and every fire
   * call checks for that.
   */
  private ServerEngineListener listener = null;

  /**
   * An absent name and "" both read as "" through get, and put never writes an empty value into a
   * message.
   */
  private final Map<String, String> fields = new HashMap<>();
  /**
   * Any nonzero value other than 1 also sends false.
   */
  private int browserJavaEnabled;
  private int browserJavascriptEnabled;
  /**
   * This is written into the CReq as two digits, so 5 becomes "05".
   */
  private int challengeWindowSize;
  /**
   * 0 is sent in the RRes as "01".
   */
  private int resultsStatus;
  private AddressData billingAddress;
  private AddressData shippingAddress;
  /**
   * Each PRes replaces this list, and only the ranges that pass validation are kept.
   */
  private final Vector cardRanges = new Vector();
  private final Vector extensions = new Vector();
  /**
   * Each entry is an Object[] holding the name, the value and an Integer of message flags, applied
   * in the order they were added.
   */
  private final Vector requestFields = new Vector();

  private String transactionStatus = "";
  private String authenticationValue = "";
  private String authenticationECI = "";
  private String clientAuthResponse = "";
  /**
   * This holds the last JSON sent to the directory server or built for the merchant to send on.
   */
  private String dataPacketOut = "";
  /**
   * This holds the last Erro received, or the last one built by reject.
   */
  private String errorPacket = "";
  private boolean challengeComplete;
  /** The Erro answering an invalid RReq, sent back by getResultsResponse. */
  private String resultsError;
  /**
   * The RReq is kept so that getResultsResponse can copy its ids and version.
   */
  private Map<String, Object> rreq;
  /** The transaction whose 3DS Method was requested, and the one whose completion notice came. */
  private String methodRequested = "";
  private String methodCompleted = "";
  /**
   * Collects the incoming bytes delivered through onData during exchange; it is reset before each
   * request.
   */
  private final ByteArrayOutputStream response = new ByteArrayOutputStream();

  public ThreeDsTransaction(Object listener, Object lock) {
    super(listener, lock);
    if (listener instanceof ServerEngineListener) {
      this.listener = (ServerEngineListener) listener;
    }
    // setDefaults runs after the parent constructor, so its timeout and field defaults are the
    // ones that take effect.
    setDefaults();
  }

  // ---- properties

  private String get(String name) {
    String value = fields.get(name);
    return (value == null) ? "" : value;
  }

  /**
   * null is stored as "", so clearing a property makes get and put treat it as unset.
   */
  private void set(String name, String value) {
    fields.put(name, (value == null) ? "" : value);
  }

  /**
   * Each property stores its value under a protocol field name, and that name is what outgoing
   * messages carry; for example setCardNumber writes "acctNumber".
   */
  public String getAccountType() { return get("acctType"); }
  public void setAccountType(String value) { set("acctType", value); }
  public String getAcquirerBIN() { return get("acquirerBIN"); }
  public void setAcquirerBIN(String value) { set("acquirerBIN", value); }
  public String getAcquirerMerchantId() { return get("acquirerMerchantID"); }
  public void setAcquirerMerchantId(String value) { set("acquirerMerchantID", value); }
  public String getACSURL() { return get("acsURL"); }
  public void setACSURL(String value) { set("acsURL", value); }
  public String getAuthenticationIndicator() { return get("threeDSRequestorAuthenticationInd"); }
  public void setAuthenticationIndicator(String value) { set("threeDSRequestorAuthenticationInd", value); }
  public String getBrowserAcceptHeader() { return get("browserAcceptHeader"); }
  public void setBrowserAcceptHeader(String value) { set("browserAcceptHeader", value); }
  public String getBrowserIPAddress() { return get("browserIP"); }
  public void setBrowserIPAddress(String value) { set("browserIP", value); }
  public String getBrowserLanguage() { return get("browserLanguage"); }
  public void setBrowserLanguage(String value) { set("browserLanguage", value); }
  public String getBrowserScreenColorDepth() { return get("browserColorDepth"); }
  public void setBrowserScreenColorDepth(String value) { set("browserColorDepth", value); }
  public String getBrowserScreenHeight() { return get("browserScreenHeight"); }
  public void setBrowserScreenHeight(String value) { set("browserScreenHeight", value); }
  public String getBrowserScreenWidth() { return get("browserScreenWidth"); }
  public void setBrowserScreenWidth(String value) { set("browserScreenWidth", value); }
  public String getBrowserTimeZone() { return get("browserTZ"); }
  public void setBrowserTimeZone(String value) { set("browserTZ", value); }
  public String getBrowserUserAgent() { return get("browserUserAgent"); }
  public void setBrowserUserAgent(String value) { set("browserUserAgent", value); }
  public String getCardExpDate() { return get("cardExpiryDate"); }
  public void setCardExpDate(String value) { set("cardExpiryDate", value); }
  public String getCardholderEmail() { return get("email"); }
  public void setCardholderEmail(String value) { set("email", value); }
  public String getCardholderHomePhone() { return get("homePhone"); }
  public void setCardholderHomePhone(String value) { set("homePhone", value); }
  public String getCardholderMobilePhone() { return get("mobilePhone"); }
  public void setCardholderMobilePhone(String value) { set("mobilePhone", value); }
  public String getCardholderName() { return get("cardholderName"); }
  public void setCardholderName(String value) { set("cardholderName", value); }
  public String getCardholderWorkPhone() { return get("workPhone"); }
  public void setCardholderWorkPhone(String value) { set("workPhone", value); }
  public String getCardNumber() { return get("acctNumber"); }
  public void setCardNumber(String value) { set("acctNumber", value); }
  public String getDeviceChannel() { return get("deviceChannel"); }
  public void setDeviceChannel(String value) { set("deviceChannel", value); }
  /**
   * This is held in the same map but never copied into a message; exchange and rejectToDS post to
   * it.
   */
  public String getDirectoryServerURL() { return get("directoryServerURL"); }
  public void setDirectoryServerURL(String value) { set("directoryServerURL", value); }
  public String getMerchantCategoryCode() { return get("mcc"); }
  public void setMerchantCategoryCode(String value) { set("mcc", value); }
  public String getMerchantCountryCode() { return get("merchantCountryCode"); }
  public void setMerchantCountryCode(String value) { set("merchantCountryCode", value); }
  public String getMerchantName() { return get("merchantName"); }
  public void setMerchantName(String value) { set("merchantName", value); }
  public String getMessageCategory() { return get("messageCategory"); }
  public void setMessageCategory(String value) { set("messageCategory", value); }
  public String getMethodNotificationURL() { return get("threeDSMethodNotificationURL"); }
  public void setMethodNotificationURL(String value) { set("threeDSMethodNotificationURL", value); }
  public String getNotificationURL() { return get("notificationURL"); }
  public void setNotificationURL(String value) { set("notificationURL", value); }
  public String getPurchaseAmount() { return get("purchaseAmount"); }
  public void setPurchaseAmount(String value) { set("purchaseAmount", value); }
  public String getPurchaseCurrency() { return get("purchaseCurrency"); }
  public void setPurchaseCurrency(String value) { set("purchaseCurrency", value); }
  public String getPurchaseDate() { return get("purchaseDate"); }
  public void setPurchaseDate(String value) { set("purchaseDate", value); }
  public String getPurchaseExponent() { return get("purchaseExponent"); }
  public void setPurchaseExponent(String value) { set("purchaseExponent", value); }
  public String getRecurringExpDate() { return get("recurringExpiry"); }
  public void setRecurringExpDate(String value) { set("recurringExpiry", value); }
  public String getRecurringFrequency() { return get("recurringFrequency"); }
  public void setRecurringFrequency(String value) { set("recurringFrequency", value); }
  public String getRequestorId() { return get("threeDSRequestorID"); }
  public void setRequestorId(String value) { set("threeDSRequestorID", value); }
  public String getRequestorName() { return get("threeDSRequestorName"); }
  public void setRequestorName(String value) { set("threeDSRequestorName", value); }
  public String getRequestorURL() { return get("threeDSRequestorURL"); }
  public void setRequestorURL(String value) { set("threeDSRequestorURL", value); }
  public String getResultsURL() { return get("threeDSServerURL"); }
  public void setResultsURL(String value) { set("threeDSServerURL", value); }
  /**
   * The serial number is overwritten by each PRes and sent back in the next PReq.
   */
  public String getSerialNumber() { return get("serialNum"); }
  public void setSerialNumber(String value) { set("serialNum", value); }
  public String getServerTransactionId() { return get("threeDSServerTransID"); }
  public void setServerTransactionId(String value) { set("threeDSServerTransID", value); }

  public String getClientAuthRequest() { return get("clientAuthRequest"); }

  /** The Client's auth request JSON, merged into an app AReq. */
  public void setClientAuthRequest(String value) { set("clientAuthRequest", value); }

  /** 0 leaves browserJavaEnabled out, 1 sends true, 2 false. */
  public int getBrowserJavaEnabledVal() { return browserJavaEnabled; }
  public void setBrowserJavaEnabledVal(int value) { browserJavaEnabled = value; }
  public int getBrowserJavaScriptEnabledVal() { return browserJavascriptEnabled; }
  public void setBrowserJavaScriptEnabledVal(int value) { browserJavascriptEnabled = value; }
  public int getChallengeWindowSize() { return challengeWindowSize; }
  public void setChallengeWindowSize(int value) { challengeWindowSize = value; }
  public int getResultsStatus() { return resultsStatus; }
  public void setResultsStatus(int value) { resultsStatus = value; }

  /**
   * A null address is allowed, and address() then leaves that block out of the AReq.
   */
  public AddressData getBillingAddress() { return billingAddress; }
  public void setBillingAddress(AddressData value) { billingAddress = value; }
  public AddressData getShippingAddress() { return shippingAddress; }
  public void setShippingAddress(AddressData value) { shippingAddress = value; }

  public String getAuthenticationECI() { return authenticationECI; }
  public String getAuthenticationValue() { return authenticationValue; }
  public String getClientAuthResponse() { return clientAuthResponse; }
  public String getDataPacketOut() { return dataPacketOut; }
  public String getErrorPacket() { return errorPacket; }
  public String getTransactionStatus() { return transactionStatus; }
  /**
   * This becomes true after a CRes whose challengeCompletionInd is "Y", or after any RReq that
   * passes validation.
   */
  public boolean isSdkTransactionCompleted() { return challengeComplete; }

  /** The CardRangeInfoData entries of the last PRes. */
  public List getCardRanges() { return cardRanges; }

  /** The ExtensionData entries written into every outgoing message. */
  public List getExtensions() { return extensions; }

  // ---- operations

  public void addExtension(String name, String id, boolean critical, String json) {
    // The data text goes through raw when sent, so text starting with '{' or '[' is sent as JSON
    // rather than as a string.
    extensions.add(new ExtensionData(id, name, critical, json));
  }

  /**
   * Writes the field into the messages that messageFlag names (MSG_ flags, 0 the AReq), over a
   * standard field of that name; an empty value removes it. A value starting with '{' or '[' goes
   * in as JSON.
   */
  public void addRequestField(String name, String value, int messageFlag) {
    // Flag 0 is stored as MSG_AREQ so that the bit test in finish matches it. When several entries
    // share a name and a message, the last one applied wins.
    requestFields.add(new Object[] {name, value, messageFlag == 0 ? MSG_AREQ : messageFlag});
  }

  /** Clears every property and list back to the bean's defaults. */
  public void reset() {
    // fields is cleared before setDefaults, which adds the defaults back. The extensions and
    // request fields are cleared through resetTransactionInfo, which setDefaults calls.
    initialize();
    setProxy(new ProxyData());
    setSSLCert(null);
    setSSLAcceptServerCert(null);
    fields.clear();
    cardRanges.clear();
    setDefaults();
  }

  /** Clears one transaction's data, keeping the merchant, the URLs and the connection settings. */
  public void resetTransactionInfo() {
    // acsURL and threeDSCompInd are included, so the previous transaction's challenge URL or
    // method result cannot carry into the next AReq.
    for (String name : new String[] {"threeDSServerTransID", "acctType", "cardExpiryDate", "acctNumber",
        "email", "homePhone", "mobilePhone", "workPhone", "cardholderName", "purchaseAmount", "purchaseDate",
        "recurringExpiry", "recurringFrequency", "clientAuthRequest", "acsURL", "threeDSCompInd"}) {
      fields.remove(name);
    }
    for (String name : BROWSER_FIELDS) {
      // notificationURL is kept, like the merchant and URL properties.
      if (!name.equals("notificationURL")) {
        fields.remove(name);
      }
    }
    browserJavaEnabled = 0;
    browserJavascriptEnabled = 0;
    // The addresses become new empty objects rather than null.
    billingAddress = new AddressData();
    shippingAddress = new AddressData();
    extensions.clear();
    requestFields.clear();
    clearResults();
  }

  /**
   * deviceChannel "02" sends sendAuthRequest down its browser branch by default.
   */
  private void setDefaults() {
    set("threeDSRequestorAuthenticationInd", "01");
    set("deviceChannel", "02");
    set("purchaseCurrency", "840");
    set("purchaseExponent", "2");
    set("messageVersion", "2.1.0");
    challengeWindowSize = 1;
    resultsStatus = 0;
    setTimeout(30);
    // resetTransactionInfo runs last, so a new bean starts with empty addresses, extensions and
    // request fields.
    resetTransactionInfo();
  }

  private void clearResults() {
    // Starting at 5 keeps the first five SETTINGS (messageVersion through threeRIInd) as
    // configuration. The names from acsTransID onward are read-backs that each new result
    // replaces.
    for (int i = 5; i < SETTINGS.length; i++) {
      fields.remove(SETTINGS[i]);
    }
    transactionStatus = "";
    authenticationValue = "";
    authenticationECI = "";
    clientAuthResponse = "";
    errorPacket = "";
    challengeComplete = false;
    resultsError = null;
    // With rreq null, getResultsResponse fails until the next RReq arrives.
    rreq = null;
  }

  /** PReq to the directory server; the PRes fills CardRanges and SerialNumber. */
  public void requestCardRanges() {
    Map<String, Object> preq = new LinkedHashMap<>();
    preq.put("messageType", "PReq");
    put(preq, "messageVersion", get("messageVersion"));
    put(preq, "threeDSServerRefNumber", get("threeDSServerRefNumber"));
    put(preq, "threeDSServerOperatorID", get("threeDSServerOperatorID"));
    // Each PReq gets its own random id, separate from the transaction id, and only this check uses
    // it.
    preq.put("threeDSServerTransID", UUID.randomUUID().toString());
    put(preq, "serialNum", get("serialNum"));
    finish(preq, MSG_PREQ);
    Map<String, Object> pres = exchange(preq, "PRes");
    // The id mismatch is tested first and gives 301; a missing serialNum gives 201. Only an Erro
    // is built here; nothing is posted back.
    String bad = !preq.get("threeDSServerTransID").equals(pres.get("threeDSServerTransID")) ? "threeDSServerTransID"
        : str(pres, "serialNum").isEmpty() ? "serialNum" : null;
    if (bad != null) {
      throw reject(pres, bad.equals("serialNum") ? 201 : 301, bad);
    }
    readExtensions(pres);
    cardRanges.clear();
    Object list = pres.get("cardRangeData");
    // If cardRangeData is not a list, no ranges come out. An entry that is not an object becomes
    // an empty map, which then fails validation.
    for (Object o : (list instanceof List) ? (List) list : new Vector()) {
      Map<String, Object> c = (o instanceof Map) ? (Map<String, Object>) o : new HashMap<>();
      CardRangeInfoData range = new CardRangeInfoData();
      range.setStart(str(c, "startRange"));
      range.setEnd(str(c, "endRange"));
      range.setAction(str(c, "actionInd").isEmpty() ? "A" : str(c, "actionInd"));
      range.setACSStartProtocolVersion(str(c, "acsStartProtocolVersion"));
      range.setACSEndProtocolVersion(str(c, "acsEndProtocolVersion"));
      // A range-level DS version overrides the one at message level.
      range.setDSStartProtocolVersion(str(c.containsKey("dsStartProtocolVersion") ? c : pres, "dsStartProtocolVersion"));
      range.setDSEndProtocolVersion(str(c.containsKey("dsEndProtocolVersion") ? c : pres, "dsEndProtocolVersion"));
      range.setMethodURL(str(c, "threeDSMethodURL"));
      // The acsInfoInd list is joined with commas, so ["01","02"] becomes "01,02".
      range.setACSInformationIndicator(String.join(",", strings(c.get("acsInfoInd"))));
      String start = range.getStart();
      String end = range.getEnd();
      // The result is wrapped in a one-element array so that the CardRange event can overrule it.
      // A range such as "4000000000000" to "4000000000999" with action "A" passes. Because the
      // lengths must be equal, the string comparison orders the numbers correctly. An action such
      // as "AD" fails the length test.
      boolean[] valid = {start.matches("\\d{13,19}") && start.length() == end.length() && start.compareTo(end) <= 0
          && "ADM".contains(range.getAction()) && range.getAction().length() == 1};
      if (listener != null) {
        listener.fireCardRange(start, end, range.getAction(), range.getACSStartProtocolVersion(),
            range.getACSEndProtocolVersion(), range.getDSStartProtocolVersion(), range.getDSEndProtocolVersion(),
            range.getMethodURL(), range.getACSInformationIndicator(), valid);
        checkEventError();
      }
      if (valid[0]) {
        cardRanges.add(range);
      } else if (listener != null) {
        // An invalid range is dropped with a 203 event rather than thrown; with no listener it is
        // dropped silently.
        listener.fireError(203, "Card range " + start + "-" + end + " is not valid and was left out.");
        checkEventError();
      }
    }
    set("serialNum", str(pres, "serialNum"));
  }

  /** The 3DS Method data, base64url: posted by the merchant's page to the card range's method URL. */
  public String getMethodData() {
    // transactionId creates the id if none exists, so calling this before sendAuthRequest fixes
    // the id that the AReq reuses. methodRequested lets the AReq report "N" if no completion
    // notice arrives.
    require("threeDSMethodNotificationURL", "MethodNotificationURL");
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("threeDSServerTransID", transactionId());
    data.put("threeDSMethodNotificationURL", get("threeDSMethodNotificationURL"));
    methodRequested = transactionId();
    return base64url(output(data));
  }

  /** AReq to the directory server; the ARes (or Erro) fills the results. */
  public void sendAuthRequest() {
    // The requirements are checked before clearResults, so a missing property leaves the previous
    // results in place.
    require("directoryServerURL", "DirectoryServerURL");
    require("acctNumber", "CardNumber");
    clearResults();
    String channel = get("deviceChannel");
    Map<String, Object> areq = new LinkedHashMap<>();
    for (String name : AREQ_FIELDS) {
      // put skips empty values, so unset fields are left out of the message.
      put(areq, name, get(name));
    }
    // This runs after the loop, so the id is present even when the property was empty.
    areq.put("threeDSServerTransID", transactionId());
    areq.put("messageType", "AReq");
    // The "01" default goes only into the message; the property stays empty.
    if (get("messageCategory").isEmpty()) {
      areq.put("messageCategory", "01");
    }
    // purchaseDate is generated as UTC yyyyMMddHHmmss, and only for messageCategory "01".
    if (get("purchaseDate").isEmpty() && "01".equals(areq.get("messageCategory"))) {
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      areq.put("purchaseDate", format.format(new Date()));
    }
    for (String name : new String[] {"homePhone", "mobilePhone", "workPhone"}) {
      String phone = get(name);
      // The phone is split at the first dash: "44-2071234567" gives cc "44" and subscriber
      // "2071234567". With no dash, dash is -1, substring(0) keeps the whole number, and put
      // leaves cc out.
      int dash = phone.indexOf('-');
      if (!phone.isEmpty()) {
        Map<String, Object> number = new LinkedHashMap<>();
        put(number, "cc", dash < 0 ? "" : phone.substring(0, dash));
        number.put("subscriber", phone.substring(dash + 1));
        areq.put(name, number);
      }
    }
    address(areq, "billAddr", billingAddress);
    address(areq, "shipAddr", shippingAddress);
    if ("02".equals(channel)) {
      for (String name : BROWSER_FIELDS) {
        put(areq, name, get(name));
      }
      if (get("threeDSCompInd").isEmpty()) {
        // When not set, this is "Y" if a completion notice came for this id, "N" if method data
        // was built without a notice, and "U" otherwise.
        areq.put("threeDSCompInd", transactionId().equals(methodCompleted) ? "Y"
            : transactionId().equals(methodRequested) ? "N" : "U");
      }
      if (browserJavaEnabled != 0) {
        areq.put("browserJavaEnabled", browserJavaEnabled == 1);
      }
      if (browserJavascriptEnabled != 0) {
        areq.put("browserJavascriptEnabled", browserJavascriptEnabled == 1);
      }
    } else if ("01".equals(channel)) {
      try {
        // putAll lets the client's JSON overwrite any field built so far, including
        // threeDSServerTransID, which the ARes is later checked against.
        areq.putAll(JSONObjectUtils.parse(get("clientAuthRequest")));
      } catch (ParseException e) {
        throw new EngineException(e, 515, "ClientAuthRequest is not the Client's auth request JSON: " + e.getMessage());
      }
    } else {
      put(areq, "threeRIInd", get("threeRIInd"));
    }
    // finish runs after all standard fields, so extensions and request fields take precedence.
    finish(areq, MSG_AREQ);
    Map<String, Object> ares = exchange(areq, "ARes");
    // The version is read from the AReq as sent, after request fields may have changed it.
    String version = str(areq, "messageVersion");
    String status = str(ares, "transStatus");
    // The checks run in a fixed order: missing field 201, version 102, id 301, status 203,
    // status-specific field 201, then extension 202. The first to fail posts its Erro through
    // rejectToDS.
    for (String name : new String[] {"threeDSServerTransID", "acsTransID", "dsTransID", "acsReferenceNumber",
        "dsReferenceNumber", "messageVersion", "transStatus"}) {
      if (str(ares, name).isEmpty()) {
        throw rejectToDS(ares, 201, name);
      }
    }
    if (!version.equals(ares.get("messageVersion"))) {
      throw rejectToDS(ares, 102, "messageVersion");
    }
    if (!areq.get("threeDSServerTransID").equals(ares.get("threeDSServerTransID"))) {
      throw rejectToDS(ares, 301, "threeDSServerTransID");
    }
    // For example, version "2.1.0" with status "D" is rejected with 203.
    if (!STATUSES.subList(0, version.equals("2.1.0") ? 6 : 8).contains(status)) {
      throw rejectToDS(ares, 203, "transStatus");
    }
    // Status C needs acsSignedContent, acsRenderingType and sdkTransID on the app channel "01",
    // and acsURL otherwise. Y and A need authenticationValue and eci. containsKey accepts a field
    // that is present but empty.
    String[] needed = "C".equals(status) ? ("01".equals(channel) ? new String[] {"acsSignedContent",
        "acsRenderingType", "sdkTransID"} : new String[] {"acsURL"})
        : "Y".equals(status) || "A".equals(status) ? new String[] {"authenticationValue", "eci"} : new String[0];
    for (String name : needed) {
      if (!ares.containsKey(name)) {
        throw rejectToDS(ares, 201, name);
      }
    }
    try {
      readExtensions(ares);
    } catch (EngineException e) {
      // Only the 202 from an unrecognised critical extension becomes an Erro to the directory
      // server; other errors propagate unchanged.
      if (e.getCode() == 202) {
        throw rejectToDS(ares, 202, e.getMessage());
      }
      throw e;
    }
    for (int i = 5; i < SETTINGS.length; i++) {
      // put skips empty values, so a read-back the ARes lacks stays removed by clearResults.
      put(fields, SETTINGS[i], str(ares, SETTINGS[i]));
    }
    transactionStatus = status;
    authenticationValue = str(ares, "authenticationValue");
    authenticationECI = str(ares, "eci");
    // The whole ARes is kept as JSON for the app-channel Client.
    clientAuthResponse = JSONObjectUtils.toJSONString(ares);
    if ("C".equals(status) && "02".equals(channel)) {
      set("acsURL", str(ares, "acsURL"));
    }
  }

  /** The browser CReq, base64url: posted by the merchant's page to ACSURL as creq. */
  public String getChallengeRequest() {
    // acsTransID is a read-back that a successful ARes stored.
    require("acsTransID", "the ARes's acsTransID");
    require("threeDSServerTransID", "ServerTransactionId");
    Map<String, Object> creq = new LinkedHashMap<>();
    creq.put("threeDSServerTransID", get("threeDSServerTransID"));
    creq.put("acsTransID", get("acsTransID"));
    // 1 is written as "01".
    creq.put("challengeWindowSize", String.format("%02d", challengeWindowSize));
    creq.put("messageType", "CReq");
    // The version comes from the property, not from the ARes.
    creq.put("messageVersion", get("messageVersion"));
    finish(creq, MSG_CREQ);
    return base64url(output(creq));
  }

  /** An RReq, a final CRes, an Erro or a 3DS Method completion notice, plain or base64url. */
  public void checkResponse(String text) {
    text = (text == null) ? "" : text.trim();
    // Text not starting with '{' is taken as base64. Mapping '+' and '/' lets standard base64
    // decode too, and the URL decoder accepts missing padding.
    if (!text.startsWith("{")) {
      try {
        text = new String(Base64.getUrlDecoder().decode(text.replace('+', '-').replace('/', '_')),
            StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        throw new EngineException(e, 513, "The response is neither JSON nor base64url.");
      }
    }
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    if (listener != null) {
      // The event receives the decoded JSON bytes.
      listener.fireDataPacketIn(bytes);
      checkEventError();
    }
    Map<String, Object> msg = parse(text);
    String type = str(msg, "messageType");
    String id = get("threeDSServerTransID");
    // A message with no messageType but with an id is treated as the method completion notice.
    // Recording its id makes the next AReq send threeDSCompInd "Y".
    if (type.isEmpty() && msg.containsKey("threeDSServerTransID")) {
      methodCompleted = str(msg, "threeDSServerTransID");
    } else if (type.equals("Erro")) {
      errorPacket = text;
      throw erroException(msg);
    } else if (type.equals("CRes")) {
      // Each id is compared only when this bean holds one. A mismatch throws 301 without building
      // an Erro.
      if (!id.isEmpty() && !id.equals(msg.get("threeDSServerTransID"))
          || !get("acsTransID").isEmpty() && !get("acsTransID").equals(msg.get("acsTransID"))) {
        throw new EngineException(301, "The CRes belongs to another transaction.");
      }
      readExtensions(msg);
      // The CRes sets no authenticationValue or ECI; only completion and status change.
      challengeComplete = "Y".equals(msg.get("challengeCompletionInd"));
      transactionStatus = str(msg, "transStatus");
    } else if (type.equals("RReq")) {
      // Clearing first means an invalid RReq leaves no stale results, and it resets resultsError.
      clearResults();
      rreq = msg;
      String status = str(msg, "transStatus");
      String bad = null;
      for (String name : new String[] {"threeDSServerTransID", "acsTransID", "dsTransID", "messageCategory",
          "messageVersion", "transStatus"}) {
        // bad keeps the first missing name, so the Erro names the earliest field in this order.
        bad = (bad == null && str(msg, name).isEmpty()) ? name : bad;
      }
      for (String name : ("Y".equals(status) || "A".equals(status)) ? new String[] {"eci", "authenticationValue"}
          : new String[0]) {
        bad = (bad == null && str(msg, name).isEmpty()) ? name : bad;
      }
      int code = (bad != null) ? 201 : 0;
      // Missing fields (201) take precedence over a wrong id (301), which takes precedence over an
      // unknown status (203), which takes precedence over extensions (202).
      if (code == 0 && !id.isEmpty() && !id.equals(msg.get("threeDSServerTransID"))) {
        code = 301;
        bad = "threeDSServerTransID";
      } else if (code == 0 && !STATUSES.contains(status)) {
        code = 203;
        bad = "transStatus";
      }
      if (code == 0) {
        try {
          readExtensions(msg);
        } catch (EngineException e) {
          if (e.getCode() != 202) {
            throw e;
          }
          code = 202;
          bad = e.getMessage();
        }
      }
      if (code != 0) {
        EngineException e = reject(msg, code, bad);
        // The Erro is saved so that getResultsResponse can return it for the page to send back;
        // nothing is posted from here.
        resultsError = errorPacket;
        throw e;
      }
      for (String name : new String[] {"acsTransID", "dsTransID", "sdkTransID", "transStatusReason",
          "authenticationType"}) {
        put(fields, name, str(msg, name));
      }
      transactionStatus = status;
      authenticationValue = str(msg, "authenticationValue");
      authenticationECI = str(msg, "eci");
      // A valid RReq marks the challenge complete whatever its transStatus.
      challengeComplete = true;
    } else {
      throw new EngineException(101, "Message not recognised: \"" + type + "\".");
    }
  }

  /** The RRes for the last RReq, with ResultsStatus; or the Erro for an invalid one. */
  public String getResultsResponse() {
    if (resultsError != null) {
      // Parsing and re-emitting the Erro through output refreshes DataPacketOut and fires the
      // event again.
      return output(parse(resultsError));
    }
    if (rreq == null) {
      throw new EngineException(515, "No RReq was received.");
    }
    Map<String, Object> rres = new LinkedHashMap<>();
    for (String name : new String[] {"threeDSServerTransID", "acsTransID", "dsTransID", "sdkTransID"}) {
      put(rres, name, str(rreq, name));
    }
    rres.put("messageType", "RRes");
    rres.put("messageVersion", rreq.get("messageVersion"));
    // For example, 3 becomes "03".
    rres.put("resultsStatus", String.format("%02d", resultsStatus == 0 ? 1 : resultsStatus));
    finish(rres, MSG_RRES);
    return output(rres);
  }

  // ---- config and hooks

  /** The protocol settings and read-backs of SETTINGS, by name; the rest go to HttpComponent. */
  @Override
  protected String getOrSetSetting(ConfigLine line) {
    for (String name : SETTINGS) {
      if (line.is(name)) {
        // A query returns the current value, read-backs included; a set stores the text and
        // returns "".
        if (line.isQuery()) {
          return get(name);
        }
        set(name, line.getString());
        return "";
      }
    }
    return super.getOrSetSetting(line);
  }

  @Override
  public void onData(int direction, long length, byte[] data) {
    // Incoming bytes (direction 1) are collected for exchange and fired as DataPacketIn, and
    // direction 0 is fired as DataPacketOut.
    if (direction == 1) {
      response.write(data, 0, data.length);
    }
    if (listener != null) {
      if (direction == 1) {
        listener.fireDataPacketIn(data);
      } else if (direction == 0) {
        listener.fireDataPacketOut(data);
      }
    }
  }

  @Override
  public void onError(int errorCode, String message) {
    if (listener != null) {
      listener.fireError(errorCode, message);
    }
  }

  @Override
  public void onLog(int logLevel, String message, String logType) {
    if (listener != null) {
      listener.fireLog(logLevel, message, logType);
    }
  }

  @Override
  protected void onSSLStatus(String message) {
    if (listener != null) {
      listener.fireSSLStatus(message);
    }
  }

  @Override
  protected void onSSLServerAuthentication(byte[] certEncoded, String subject, String issuer, String status,
      boolean[] accept) {
    if (listener != null) {
      listener.fireSSLServerAuthentication(certEncoded, subject, issuer, status, accept);
    }
  }

  // ---- messages

  private String transactionId() {
    // The id is created once and reused until resetTransactionInfo removes it.
    if (get("threeDSServerTransID").isEmpty()) {
      set("threeDSServerTransID", UUID.randomUUID().toString());
    }
    return get("threeDSServerTransID");
  }

  private void require(String name, String property) {
    if (get(name).isEmpty()) {
      throw new EngineException(515, property + " is required.");
    }
  }

  private static void put(Map map, String name, String value) {
    // Skipping null and empty values is what makes an empty property mean "not sent".
    if (value != null && !value.isEmpty()) {
      map.put(name, value);
    }
  }

  private static String str(Map<String, Object> map, String name) {
    Object value = map.get(name);
    // Nested objects and arrays come back as JSON text, and other values through String.valueOf,
    // so true becomes "true".
    return (value == null) ? "" : (value instanceof Map) ? JSONObjectUtils.toJSONString((Map) value)
        : (value instanceof List) ? JSONArrayUtils.toJSONString((List) value) : String.valueOf(value);
  }

  private static String[] strings(Object list) {
    if (!(list instanceof List)) {
      return new String[0];
    }
    String[] out = new String[((List) list).size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = String.valueOf(((List) list).get(i));
    }
    return out;
  }

  private static Map<String, Object> parse(String text) {
    try {
      return JSONObjectUtils.parse(text);
    } catch (ParseException e) {
      throw new EngineException(e, 513, "The message is not a JSON object: " + e.getMessage());
    }
  }

  /** A JSON value when the text starts with '{' or '[', else the text. */
  private static Object raw(String text) {
    try {
      // An object or array text is parsed, and invalid JSON gives 203; any other text is kept as a
      // string.
      return text.startsWith("{") ? JSONObjectUtils.parse(text)
          : text.startsWith("[") ? JSONArrayUtils.parse(text) : text;
    } catch (ParseException e) {
      throw new EngineException(e, 203, "Not valid JSON: " + text);
    }
  }

  private static void address(Map<String, Object> message, String prefix, AddressData a) {
    if (a != null) {
      String[] values = {a.getCity(), a.getCountry(), a.getLine1(), a.getLine2(), a.getLine3(), a.getPostalCode(),
          a.getState()};
      for (int i = 0; i < values.length; i++) {
        put(message, prefix + ADDRESS_FIELDS[i], values[i]);
      }
    }
  }

  /** Adds the extensions and the request fields meant for this message. */
  private void finish(Map<String, Object> message, int flag) {
    // Every message built through finish carries the extensions: PReq, AReq, CReq and RRes. An
    // Erro does not.
    if (!extensions.isEmpty()) {
      Vector list = new Vector();
      for (Object o : extensions) {
        ExtensionData e = (ExtensionData) o;
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", e.getName());
        item.put("id", e.getId());
        item.put("criticalityIndicator", e.getCritical());
        item.put("data", raw(e.getData()));
        list.add(item);
      }
      message.put("messageExtension", list);
    }
    for (Object o : requestFields) {
      Object[] field = (Object[]) o;
      if (((Integer) field[2] & flag) != 0) {
        String value = (field[1] == null) ? "" : (String) field[1];
        // An empty value removes the standard field of that name.
        if (value.isEmpty()) {
          message.remove(field[0]);
        } else {
          message.put((String) field[0], raw(value));
        }
      }
    }
  }

  /** Fires MessageExtension for each received extension; a critical one left unrecognised gives 202. */
  private void readExtensions(Map<String, Object> message) {
    Object list = message.get("messageExtension");
    for (Object o : (list instanceof List) ? (List) list : new Vector()) {
      Map<String, Object> e = (o instanceof Map) ? (Map<String, Object>) o : new HashMap<>();
      // Only a Boolean true counts as critical; the string "true" does not.
      boolean critical = Boolean.TRUE.equals(e.get("criticalityIndicator"));
      // The array lets the event mark the extension as recognised. With no listener, every
      // critical extension gives 202.
      boolean[] recognized = {false};
      if (listener != null) {
        listener.fireMessageExtension(str(e, "name"), str(e, "id"), str(e, "data"), critical, recognized);
        checkEventError();
      }
      if (critical && !recognized[0]) {
        // The exception message is the extension id, which callers pass on as the Erro detail.
        throw new EngineException(202, str(e, "id"));
      }
    }
  }

  /** Sets DataPacketOut and fires the event for a message the merchant sends on. */
  private String output(Map<String, Object> message) {
    dataPacketOut = JSONObjectUtils.toJSONString(message);
    if (listener != null) {
      listener.fireDataPacketOut(dataPacketOut.getBytes(StandardCharsets.UTF_8));
      checkEventError();
    }
    return dataPacketOut;
  }

  private static String base64url(String text) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /** POSTs the message to the directory server; the reply, an Erro reply thrown. */
  private Map<String, Object> exchange(Map<String, Object> message, String expected) {
    String text = JSONObjectUtils.toJSONString(message);
    String url = get("directoryServerURL");
    dataPacketOut = text;
    onLog(1, "Sending " + message.get("messageType") + " to " + url + ".", "Info");
    // Resetting here means only this request's reply is collected.
    response.reset();
    // The URL, content type and post data are shared HttpComponent state, so they are set and used
    // under lock.
    synchronized (lock) {
      setUrl(url);
      setContentType("application/json;charset=utf-8");
      setPostData(text.getBytes(StandardCharsets.UTF_8));
      sendRequest(2);
      resetConnection(false, false);
    }
    checkEventError();
    String body = new String(response.toByteArray(), StandardCharsets.UTF_8).trim();
    if (body.isEmpty()) {
      throw new EngineException(513, "Response packet empty.");
    }
    Map<String, Object> reply = parse(body);
    String type = str(reply, "messageType");
    onLog(1, "Received " + type + " (" + body.length() + " bytes).", "Info");
    // A received Erro is stored and thrown with its own code, and nothing is posted back.
    if (type.equals("Erro")) {
      errorPacket = body;
      throw erroException(reply);
    }
    // A reply of the wrong type is answered with a 101 Erro to the directory server.
    if (!type.equals(expected)) {
      throw rejectToDS(reply, 101, "messageType");
    }
    return reply;
  }

  private static EngineException erroException(Map<String, Object> erro) {
    int code;
    try {
      code = Integer.parseInt(str(erro, "errorCode"));
    } catch (NumberFormatException e) {
      // An errorCode that is not a number gives 513.
      code = 513;
    }
    return new EngineException(code, "Erro " + str(erro, "errorCode") + ": " + str(erro, "errorDescription")
        + " (" + str(erro, "errorDetail") + ")");
  }

  /** Builds the Erro for an invalid received message into ErrorPacket, and the exception to throw. */
  private EngineException reject(Map<String, Object> message, int code, String detail) {
    // Any other code, such as 203, gets the format-error description.
    String description = code == 101 ? "Message not recognised."
        : code == 102 ? "Message version number not supported."
        : code == 201 ? "A message element required as defined in Table A.1 is missing from the message."
        : code == 202 ? "Critical message extension not recognised."
        : code == 301 ? "Transaction ID received is not valid for the receiving component."
        : "Format of one or more data elements is invalid according to the specification.";
    Map<String, Object> erro = new LinkedHashMap<>();
    // The ids are copied from the offending message, so the Erro refers to the same transaction.
    for (String name : new String[] {"threeDSServerTransID", "acsTransID", "dsTransID", "sdkTransID"}) {
      put(erro, name, str(message, name));
    }
    erro.put("errorCode", String.valueOf(code));
    erro.put("errorComponent", "S");
    erro.put("errorDescription", description);
    erro.put("errorDetail", detail);
    put(erro, "errorMessageType", str(message, "messageType"));
    erro.put("messageType", "Erro");
    erro.put("messageVersion", get("messageVersion"));
    errorPacket = JSONObjectUtils.toJSONString(erro);
    return new EngineException(code, description + " (" + detail + ")");
  }

  /** reject, with the Erro posted to the directory server (its reply ignored). */
  private EngineException rejectToDS(Map<String, Object> message, int code, String detail) {
    EngineException e = reject(message, code, detail);
    // DataPacketOut shows the Erro that is being posted.
    dataPacketOut = errorPacket;
    try {
      synchronized (lock) {
        setPostData(errorPacket.getBytes(StandardCharsets.UTF_8));
        postTo(get("directoryServerURL"));
        resetConnection(false, false);
      }
    } catch (EngineException ignored) {
      // The invalid message is the error to report; a failed Erro post does not replace it.
    }
    return e;
  }
}
