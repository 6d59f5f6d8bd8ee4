/*
 * Wraps one FenvaNex.ThreeDsTransaction engine as a bean-style component. The constructor builds
 * the engine with this object and a private lock, then loads default property values while the
 * engine's initializing flag is raised. Property getters and setters forward to the engine,
 * converting its AddressData, ProxyData and CertificateInfo objects to and from AddressInfo, Proxy
 * and Certificate wrappers. Every operation, apart from dispose and three special config keys,
 * first runs a runtime license check once per instance and then calls the engine. The fire methods
 * turn their arguments into event objects for the single registered ServerEventListener. They copy
 * any flag a handler changes back through a one-element array, and they route handler failures to
 * the error event and engine.handleError.
 */
package alvaria;

import FenvaNex.EngineException;
import FenvaNex.ServerEngineListener;

import java.util.TooManyListenersException;

/**
 * Property facade over one ThreeDsTransaction engine. Getters call the engine directly, while
 * setters and operations turn the engine's EngineException into AlvaRiaException. On serialization
 * the listener is transient, so a deserialized instance has no listener.
 */
public class Server implements ServerEngineListener, java.io.Serializable {

  /**
   * A no-op setter paired with getAbout, so About shows as a read/write bean property; any value
   * passed in is discarded.
   */
  public void setAbout(String s) { }

  public String getAbout() 
  {
    // The text comes from AboutPropertyEditor, not from stored state, so setAbout has no effect on
    // what is returned.
    return AboutPropertyEditor.getAboutText();
  }

  /**
   * The je constants are the values of BrowserJavaEnabledVal and the bje constants those of
   * BrowserJavaScriptEnabledVal. The constructor sets both properties to NotPresent.
   */
  public static final int jeNotPresent = 0;
  public static final int jeTrue = 1;
  public static final int jeFalse = 2;

  public static final int bjeNotPresent = 0;
  public static final int bjeTrue = 1;
  public static final int bjeFalse = 2;


  
  
  

  /**
   * Holds all transaction property state. The accessors, operations and fire methods dereference
   * it without a null check, and dispose is the only method here that tests it for null.
   */
  private FenvaNex.ThreeDsTransaction engine = null;
  /**
   * Created before the engine because the ThreeDsTransaction constructor takes it; no other method
   * in this class reads it.
   */
  private Object lock = null;

  /**
   * Holds at most one listener. Each fire method returns at once when it is null, so no event
   * object is built and any in/out array is left untouched.
   */
  private transient ServerEventListener eventListener = null;
  /**
   * Comes from the constructor or setRuntimeLicense, or is filled in by getRuntimeLicense. Its
   * current value is passed to every runtime key check and to the LicenseInfo query in config.
   */
  private String licenseKey = null;
  /**
   * Becomes true after the first runtime key check that returns normally, so later operations on
   * this instance skip the check. setRuntimeLicense does not reset it, so a key changed after that
   * first check is not checked again.
   */
  private boolean licenseChecked = false;
  
  /**
   * Builds an instance with no license key; getRuntimeLicense can still fill one in later through
   * the machine key lookup.
   */
  public Server() {
      this(null);
  }

  /**
   * EngineException must be unchecked, since it is rethrown below without a throws clause. For the
   * same reason, any EngineException a getter raised would reach the caller unwrapped rather than
   * as AlvaRiaException.
   */
  public Server(String licenseKey) {
    this.licenseKey = licenseKey;

    try {
      lock = new Object();
      engine = new FenvaNex.ThreeDsTransaction(this, lock);

      // Raised for the whole run of default setters and lowered only after the try block. Once the
      // engine exists, it is lowered whether or not a default setter threw.
      engine.initializing = true;
      // GUI availability is pushed into the engine only when the engine reports that it needs it,
      // using java.beans.Beans.isGuiAvailable().
      if (engine.isGuiCheckRequired()) {
        engine.setGuiAvailable(java.beans.Beans.isGuiAvailable());
      }

      // Default property values
      engine.setAccountType("");
      engine.setAcquirerBIN("");
      engine.setAcquirerMerchantId("");
      engine.setACSURL("");
      engine.setAuthenticationIndicator("01");
      engine.setBrowserAcceptHeader("");
      engine.setBrowserIPAddress("");
      engine.setBrowserJavaEnabledVal(jeNotPresent);
      engine.setBrowserJavaScriptEnabledVal(bjeNotPresent);
      engine.setBrowserLanguage("");
      engine.setBrowserScreenColorDepth("");
      engine.setBrowserScreenHeight("");
      engine.setBrowserScreenWidth("");
      engine.setBrowserTimeZone("");
      engine.setBrowserUserAgent("");
      engine.setCardExpDate("");
      engine.setCardholderEmail("");
      engine.setCardholderHomePhone("");
      engine.setCardholderMobilePhone("");
      engine.setCardholderName("");
      engine.setCardholderWorkPhone("");
      engine.setCardNumber("");
      engine.setChallengeWindowSize(1);
      engine.setClientAuthRequest("");
      engine.setDeviceChannel("02");
      engine.setDirectoryServerURL("");
      engine.setMerchantCategoryCode("");
      engine.setMerchantCountryCode("");
      engine.setMerchantName("");
      engine.setMessageCategory("");
      engine.setMethodNotificationURL("");
      engine.setNotificationURL("");
      engine.setPurchaseAmount("");
      engine.setPurchaseCurrency("840");
      engine.setPurchaseDate("");
      engine.setPurchaseExponent("2");
      engine.setRecurringExpDate("");
      engine.setRecurringFrequency("");
      engine.setRequestorId("");
      engine.setRequestorName("");
      engine.setRequestorURL("");
      engine.setResultsStatus(0);
      engine.setResultsURL("");
      engine.setSerialNumber("");
      engine.setServerTransactionId("");
      engine.setTimeout(30);

    } catch (EngineException e) {
      // A null engine means the ThreeDsTransaction constructor itself failed, so the exception
      // propagates and no instance is produced. A failure in a default setter is absorbed instead.
      // That skips every default after the failing one, and construction continues.
      if (engine == null) {
        throw e;
      }
    }
    
    // Reached only with a non-null engine, because the one path that leaves engine null rethrows
    // above.
    engine.initializing = false;
  }

  public java.lang.String getAccountType() {
    return engine.getAccountType();
  }

  /**
   * Like every setter here, it passes the value through unchanged and wraps an EngineException in
   * AlvaRiaException, so callers handle a single exception type from setters.
   */
  public void setAccountType(String accountType) throws AlvaRiaException {
    try {
      engine.setAccountType(accountType);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getAcquirerBIN() {
    return engine.getAcquirerBIN();
  }

  public void setAcquirerBIN(String acquirerBIN) throws AlvaRiaException {
    try {
      engine.setAcquirerBIN(acquirerBIN);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getAcquirerMerchantId() {
    return engine.getAcquirerMerchantId();
  }

  public void setAcquirerMerchantId(String acquirerMerchantId) throws AlvaRiaException {
    try {
      engine.setAcquirerMerchantId(acquirerMerchantId);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getACSURL() {
    return engine.getACSURL();
  }

  public void setACSURL(String acsurl) throws AlvaRiaException {
    try {
      engine.setACSURL(acsurl);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Read-only: this class has no setter for it, so only the engine changes the value.
   */
  public java.lang.String getAuthenticationECI() {
    return engine.getAuthenticationECI();
  }

  /**
   * Starts as "01" from the constructor.
   */
  public java.lang.String getAuthenticationIndicator() {
    return engine.getAuthenticationIndicator();
  }

  public void setAuthenticationIndicator(String authenticationIndicator) throws AlvaRiaException {
    try {
      engine.setAuthenticationIndicator(authenticationIndicator);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Read-only, like getAuthenticationECI: only the engine supplies this value.
   */
  public java.lang.String getAuthenticationValue() {
    return engine.getAuthenticationValue();
  }

  /**
   * Wraps the engine's AddressData in a new AddressInfo on each call and maps null to null, so two
   * calls return distinct wrapper objects.
   */
  public AddressInfo getBillingAddress() {
    FenvaNex.AddressData addressData = engine.getBillingAddress();
    return (addressData != null) ? new AddressInfo(addressData) : null;
  }

  /**
   * Sends the wrapper's delegate to the engine, or null when given null. The shipping address uses
   * the same mapping.
   */
  public void setBillingAddress(AddressInfo addressInfo) throws AlvaRiaException {
    try {
      engine.setBillingAddress((addressInfo != null) ? addressInfo.getDelegate() : null);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getBrowserAcceptHeader() {
    return engine.getBrowserAcceptHeader();
  }

  public void setBrowserAcceptHeader(String browserAcceptHeader) throws AlvaRiaException {
    try {
      engine.setBrowserAcceptHeader(browserAcceptHeader);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getBrowserIPAddress() {
    return engine.getBrowserIPAddress();
  }

  public void setBrowserIPAddress(String browserIPAddress) throws AlvaRiaException {
    try {
      engine.setBrowserIPAddress(browserIPAddress);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public int getBrowserJavaEnabledVal() {
    return engine.getBrowserJavaEnabledVal();
  }

  /**
   * The int is forwarded as is, with no check against the je constants here. Any rejection comes
   * from the engine and surfaces as AlvaRiaException; the JavaScript variant below behaves the
   * same way.
   */
  public void setBrowserJavaEnabledVal(int browserJavaEnabledVal) throws AlvaRiaException {
    try {
      engine.setBrowserJavaEnabledVal(browserJavaEnabledVal);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public int getBrowserJavaScriptEnabledVal() {
    return engine.getBrowserJavaScriptEnabledVal();
  }

  public void setBrowserJavaScriptEnabledVal(int browserJavaScriptEnabledVal) throws AlvaRiaException {
    try {
      engine.setBrowserJavaScriptEnabledVal(browserJavaScriptEnabledVal);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getBrowserLanguage() {
    return engine.getBrowserLanguage();
  }

  public void setBrowserLanguage(String browserLanguage) throws AlvaRiaException {
    try {
      engine.setBrowserLanguage(browserLanguage);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getBrowserScreenColorDepth() {
    return engine.getBrowserScreenColorDepth();
  }

  public void setBrowserScreenColorDepth(String browserScreenColorDepth) throws AlvaRiaException {
    try {
      engine.setBrowserScreenColorDepth(browserScreenColorDepth);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getBrowserScreenHeight() {
    return engine.getBrowserScreenHeight();
  }

  public void setBrowserScreenHeight(String browserScreenHeight) throws AlvaRiaException {
    try {
      engine.setBrowserScreenHeight(browserScreenHeight);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getBrowserScreenWidth() {
    return engine.getBrowserScreenWidth();
  }

  public void setBrowserScreenWidth(String browserScreenWidth) throws AlvaRiaException {
    try {
      engine.setBrowserScreenWidth(browserScreenWidth);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getBrowserTimeZone() {
    return engine.getBrowserTimeZone();
  }

  public void setBrowserTimeZone(String browserTimeZone) throws AlvaRiaException {
    try {
      engine.setBrowserTimeZone(browserTimeZone);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getBrowserUserAgent() {
    return engine.getBrowserUserAgent();
  }

  public void setBrowserUserAgent(String browserUserAgent) throws AlvaRiaException {
    try {
      engine.setBrowserUserAgent(browserUserAgent);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getCardExpDate() {
    return engine.getCardExpDate();
  }

  public void setCardExpDate(String cardExpDate) throws AlvaRiaException {
    try {
      engine.setCardExpDate(cardExpDate);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getCardholderEmail() {
    return engine.getCardholderEmail();
  }

  public void setCardholderEmail(String cardholderEmail) throws AlvaRiaException {
    try {
      engine.setCardholderEmail(cardholderEmail);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getCardholderHomePhone() {
    return engine.getCardholderHomePhone();
  }

  public void setCardholderHomePhone(String cardholderHomePhone) throws AlvaRiaException {
    try {
      engine.setCardholderHomePhone(cardholderHomePhone);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getCardholderMobilePhone() {
    return engine.getCardholderMobilePhone();
  }

  public void setCardholderMobilePhone(String cardholderMobilePhone) throws AlvaRiaException {
    try {
      engine.setCardholderMobilePhone(cardholderMobilePhone);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getCardholderName() {
    return engine.getCardholderName();
  }

  public void setCardholderName(String cardholderName) throws AlvaRiaException {
    try {
      engine.setCardholderName(cardholderName);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getCardholderWorkPhone() {
    return engine.getCardholderWorkPhone();
  }

  public void setCardholderWorkPhone(String cardholderWorkPhone) throws AlvaRiaException {
    try {
      engine.setCardholderWorkPhone(cardholderWorkPhone);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getCardNumber() {
    return engine.getCardNumber();
  }

  public void setCardNumber(String cardNumber) throws AlvaRiaException {
    try {
      engine.setCardNumber(cardNumber);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * A new CardRangeInfoList is built around the engine's ranges on every call, so callers should
   * not rely on getting the same wrapper object twice.
   */
  public CardRangeInfoList getCardRanges() {
    return new CardRangeInfoList(engine.getCardRanges(), true);
  }

  /**
   * Reports the engine's SDK-transaction-completed flag under the challenge-complete property
   * name; there is no setter.
   */
  public boolean isChallengeComplete() {
    return engine.isSdkTransactionCompleted();
  }

  /**
   * Starts at 1 from the constructor.
   */
  public int getChallengeWindowSize() {
    return engine.getChallengeWindowSize();
  }

  public void setChallengeWindowSize(int challengeWindowSize) throws AlvaRiaException {
    try {
      engine.setChallengeWindowSize(challengeWindowSize);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getClientAuthRequest() {
    return engine.getClientAuthRequest();
  }

  public void setClientAuthRequest(String clientAuthRequest) throws AlvaRiaException {
    try {
      engine.setClientAuthRequest(clientAuthRequest);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Read-only, like getDataPacketOut and getErrorPacket below: this class offers no way to set
   * these values.
   */
  public java.lang.String getClientAuthResponse() {
    return engine.getClientAuthResponse();
  }

  public java.lang.String getDataPacketOut() {
    return engine.getDataPacketOut();
  }

  /**
   * Starts as "02" from the constructor.
   */
  public java.lang.String getDeviceChannel() {
    return engine.getDeviceChannel();
  }

  public void setDeviceChannel(String deviceChannel) throws AlvaRiaException {
    try {
      engine.setDeviceChannel(deviceChannel);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getDirectoryServerURL() {
    return engine.getDirectoryServerURL();
  }

  public void setDirectoryServerURL(String directoryServerURL) throws AlvaRiaException {
    try {
      engine.setDirectoryServerURL(directoryServerURL);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getErrorPacket() {
    return engine.getErrorPacket();
  }

  /**
   * A new ExtensionList wrapper is built per call. Entries are added through addExtension, which
   * runs the license check first.
   */
  public ExtensionList getExtensions() {
    return new ExtensionList(engine.getExtensions(), false);
  }

  public java.lang.String getMerchantCategoryCode() {
    return engine.getMerchantCategoryCode();
  }

  public void setMerchantCategoryCode(String merchantCategoryCode) throws AlvaRiaException {
    try {
      engine.setMerchantCategoryCode(merchantCategoryCode);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getMerchantCountryCode() {
    return engine.getMerchantCountryCode();
  }

  public void setMerchantCountryCode(String merchantCountryCode) throws AlvaRiaException {
    try {
      engine.setMerchantCountryCode(merchantCountryCode);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getMerchantName() {
    return engine.getMerchantName();
  }

  public void setMerchantName(String merchantName) throws AlvaRiaException {
    try {
      engine.setMerchantName(merchantName);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getMessageCategory() {
    return engine.getMessageCategory();
  }

  public void setMessageCategory(String messageCategory) throws AlvaRiaException {
    try {
      engine.setMessageCategory(messageCategory);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getMethodNotificationURL() {
    return engine.getMethodNotificationURL();
  }

  public void setMethodNotificationURL(String methodNotificationURL) throws AlvaRiaException {
    try {
      engine.setMethodNotificationURL(methodNotificationURL);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getNotificationURL() {
    return engine.getNotificationURL();
  }

  public void setNotificationURL(String notificationURL) throws AlvaRiaException {
    try {
      engine.setNotificationURL(notificationURL);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Same null mapping as the address properties: a null ProxyData gives null, and setProxy sends
   * null when given null.
   */
  public Proxy getProxy() {
    FenvaNex.ProxyData proxyData = engine.getProxy();
    return (proxyData != null) ? new Proxy(proxyData) : null;
  }

  public void setProxy(Proxy proxy) throws AlvaRiaException {
    try {
      engine.setProxy((proxy != null) ? proxy.getDelegate() : null);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getPurchaseAmount() {
    return engine.getPurchaseAmount();
  }

  public void setPurchaseAmount(String purchaseAmount) throws AlvaRiaException {
    try {
      engine.setPurchaseAmount(purchaseAmount);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Starts as "840", and the purchase exponent starts as "2".
   */
  public java.lang.String getPurchaseCurrency() {
    return engine.getPurchaseCurrency();
  }

  public void setPurchaseCurrency(String purchaseCurrency) throws AlvaRiaException {
    try {
      engine.setPurchaseCurrency(purchaseCurrency);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getPurchaseDate() {
    return engine.getPurchaseDate();
  }

  public void setPurchaseDate(String purchaseDate) throws AlvaRiaException {
    try {
      engine.setPurchaseDate(purchaseDate);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getPurchaseExponent() {
    return engine.getPurchaseExponent();
  }

  public void setPurchaseExponent(String purchaseExponent) throws AlvaRiaException {
    try {
      engine.setPurchaseExponent(purchaseExponent);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getRecurringExpDate() {
    return engine.getRecurringExpDate();
  }

  public void setRecurringExpDate(String recurringExpDate) throws AlvaRiaException {
    try {
      engine.setRecurringExpDate(recurringExpDate);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getRecurringFrequency() {
    return engine.getRecurringFrequency();
  }

  public void setRecurringFrequency(String recurringFrequency) throws AlvaRiaException {
    try {
      engine.setRecurringFrequency(recurringFrequency);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getRequestorId() {
    return engine.getRequestorId();
  }

  public void setRequestorId(String requestorId) throws AlvaRiaException {
    try {
      engine.setRequestorId(requestorId);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getRequestorName() {
    return engine.getRequestorName();
  }

  public void setRequestorName(String requestorName) throws AlvaRiaException {
    try {
      engine.setRequestorName(requestorName);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getRequestorURL() {
    return engine.getRequestorURL();
  }

  public void setRequestorURL(String requestorURL) throws AlvaRiaException {
    try {
      engine.setRequestorURL(requestorURL);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Starts at 0 from the constructor and is forwarded without range checks here.
   */
  public int getResultsStatus() {
    return engine.getResultsStatus();
  }

  public void setResultsStatus(int resultsStatus) throws AlvaRiaException {
    try {
      engine.setResultsStatus(resultsStatus);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getResultsURL() {
    return engine.getResultsURL();
  }

  public void setResultsURL(String resultsURL) throws AlvaRiaException {
    try {
      engine.setResultsURL(resultsURL);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getSerialNumber() {
    return engine.getSerialNumber();
  }

  public void setSerialNumber(String serialNumber) throws AlvaRiaException {
    try {
      engine.setSerialNumber(serialNumber);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getServerTransactionId() {
    return engine.getServerTransactionId();
  }

  public void setServerTransactionId(String serverTransactionId) throws AlvaRiaException {
    try {
      engine.setServerTransactionId(serverTransactionId);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public AddressInfo getShippingAddress() {
    FenvaNex.AddressData addressData = engine.getShippingAddress();
    return (addressData != null) ? new AddressInfo(addressData) : null;
  }

  public void setShippingAddress(AddressInfo addressInfo) throws AlvaRiaException {
    try {
      engine.setShippingAddress((addressInfo != null) ? addressInfo.getDelegate() : null);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * SSLAcceptServerCert and SSLCert can be read and set, while getSSLServerCert below has no
   * setter. All three wrap CertificateInfo in a new Certificate and map null to null.
   */
  public Certificate getSSLAcceptServerCert() {
    FenvaNex.CertificateInfo certificateInfo = engine.getSSLAcceptServerCert();
    return (certificateInfo != null) ? new Certificate(certificateInfo) : null;
  }

  public void setSSLAcceptServerCert(Certificate cert) throws AlvaRiaException {
    try {
      engine.setSSLAcceptServerCert((cert != null) ? cert.getDelegate() : null);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public Certificate getSSLCert() {
    FenvaNex.CertificateInfo certificateInfo = engine.getSSLCert();
    return (certificateInfo != null) ? new Certificate(certificateInfo) : null;
  }

  public void setSSLCert(Certificate cert) throws AlvaRiaException {
    try {
      engine.setSSLCert((cert != null) ? cert.getDelegate() : null);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public Certificate getSSLServerCert() {
    FenvaNex.CertificateInfo certificateInfo = engine.getSSLServerCert();
    return (certificateInfo != null) ? new Certificate(certificateInfo) : null;
  }

  /**
   * Starts at 30 from the constructor.
   */
  public int getTimeout() {
    return engine.getTimeout();
  }

  public void setTimeout(int timeoutInSecs) throws AlvaRiaException {
    try {
      engine.setTimeout(timeoutInSecs);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Read-only: this class has no setter for it, so only the engine changes the value.
   */
  public java.lang.String getTransactionStatus() {
    return engine.getTransactionStatus();
  }

  /**
   * A non-empty stored key is returned as is. Otherwise a machine key lookup runs and its result
   * is cached in licenseKey, so later calls and runtime checks use it. Any exception from the
   * lookup is swallowed, and with no key the method returns "". The runCount array is handed to
   * the lookup, but its contents are never read here.
   */
  public String getRuntimeLicense() {
    if (this.licenseKey != null && this.licenseKey.length() > 0)
      return this.licenseKey;

    try {
      int[] runCount = new int[1];
      this.licenseKey = FenvaNex.LicenseChecker.checkMachineKey(12, Server.class, runCount);
    } catch (Exception e) {}

    if (this.licenseKey == null)
      return "";
    else
      return this.licenseKey;
  }

  /**
   * Ignores null and "" and keeps any other value. "-" forgets the key: it is stored first, then
   * the next test sets licenseKey to null. Example: setRuntimeLicense("-") leaves null, so a
   * following getRuntimeLicense runs the machine key lookup.
   */
  public void setRuntimeLicense(String licenseKey) {
    if (licenseKey != null && licenseKey.length() > 0)
      this.licenseKey = licenseKey;
    if ("-".equals(licenseKey))
      this.licenseKey = null;
  }

  /**
   * The license check comes before the engine call. If checkRuntimeKey throws, licenseChecked
   * stays false and the next operation checks again. Every operation below follows this pattern
   * except dispose and the three special config keys.
   */
  public void addExtension(String extensionName, String extensionType, boolean critical, String extensionJSON) throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      engine.addExtension(extensionName, extensionType, critical, extensionJSON);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * messageFlag is forwarded unchanged; its meaning is decided by the engine.
   */
  public void addRequestField(String fieldName, String fieldValue, int messageFlag) throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      engine.addRequestField(fieldName, fieldValue, messageFlag);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void checkResponse(String response) throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      engine.checkResponse(response);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Three keys are answered here before any license check, compared ignoring case: NodeID from the
   * license helper, BuildInfo as a fixed string, and LicenseInfo from the license checker using
   * the current key. Example: "nodeid" returns early, while "Foo=1" goes through the license check
   * and then to engine.config, whose result is returned.
   */
  public String config(String configurationString) throws AlvaRiaException {
    try {
      if ("NodeID".equalsIgnoreCase(configurationString)) {
        return FenvaNex.LicenseHelper.LIC_GETNODEID();
      }
      if ("BuildInfo".equalsIgnoreCase(configurationString)) {
        return "2.2.7876";
      }
      if ("LicenseInfo".equalsIgnoreCase(configurationString)) {
        return FenvaNex.LicenseChecker.getLicenseInfo(12, Server.class, licenseKey, "");
      }
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      return engine.config(configurationString);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * Despite the getter name, this goes through the license check and wraps engine errors like an
   * operation, as do getMethodData and getResultsResponse below.
   */
  public java.lang.String getChallengeRequest() throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      return engine.getChallengeRequest();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getMethodData() throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      return engine.getMethodData();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public java.lang.String getResultsResponse() throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      return engine.getResultsResponse();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void interrupt() throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      engine.interrupt();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void requestCardRanges() throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      engine.requestCardRanges();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * reset and resetTransactionInfo are forwarded unchanged. How much state each one clears is
   * decided inside the engine.
   */
  public void reset() throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      engine.reset();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void resetTransactionInfo() throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      engine.resetTransactionInfo();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void sendAuthRequest() throws AlvaRiaException {
    try {
      if (!licenseChecked) {
        FenvaNex.LicenseChecker.checkRuntimeKey(12, Server.class, licenseKey);
        licenseChecked = true;
      }
      engine.sendAuthRequest();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * No license check runs here. Calling dispose directly and later letting finalize run calls
   * engine.dispose twice on the same engine.
   */
  public void dispose() throws AlvaRiaException {
    try {
      if (engine != null)
          engine.dispose();
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * super.finalize sits in finally, so it still runs when dispose throws AlvaRiaException; that
   * exception then leaves finalize.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  /**
   * Copies the range arguments into one event, lets the handler change e.valid, then writes it
   * back to valid[0], so valid must have at least one element. Example: valid[0] is true on entry,
   * the handler sets e.valid false, and valid[0] is false on return. The write-back also runs
   * after a handler throws.
   */
  public void fireCardRange(String rangeStart, String rangeEnd, String rangeAction, String ACSStartProtocolVersion, String ACSEndProtocolVersion, String DSStartProtocolVersion, String DSEndProtocolVersion, String threeDSMethodURL, String ACSInformationIndicator, boolean[] valid) {
    if (eventListener != null) {
      ServerCardRangeEvent e = new ServerCardRangeEvent(this);
      e.rangeStart = rangeStart;
      e.rangeEnd = rangeEnd;
      e.rangeAction = rangeAction;
      e.ACSStartProtocolVersion = ACSStartProtocolVersion;
      e.ACSEndProtocolVersion = ACSEndProtocolVersion;
      e.DSStartProtocolVersion = DSStartProtocolVersion;
      e.DSEndProtocolVersion = DSEndProtocolVersion;
      e.threeDSMethodURL = threeDSMethodURL;
      e.ACSInformationIndicator = ACSInformationIndicator;
      e.valid = valid[0];
      try {
        this.eventListener.cardRange(e);
      } catch (Throwable t) {
        // A handler failure becomes an EngineException with code -1 whose message names the event.
        // It is reported first to the same listener's error handler and then to
        // engine.handleError; the other fire methods follow the same pattern.
        EngineException ex = new EngineException(t, -1, "An unhandled error occurred in the CardRange event handler: " + t.getMessage());
        ServerErrorEvent error = new ServerErrorEvent(this);
        error.errorCode = ex.getCode();
        error.description = ex.getMessage();
        this.eventListener.error(error);
        engine.handleError(ex);
      }
      valid[0] = e.valid;
    }
  }

  /**
   * The packet array is handed over by reference, so a handler that edits its contents edits the
   * caller's array too. fireDataPacketOut below works the same way.
   */
  public void fireDataPacketIn(byte[] dataPacket) {
    if (eventListener != null) {
      ServerDataPacketInEvent e = new ServerDataPacketInEvent(this);
      e.dataPacket = dataPacket;
      try {
        this.eventListener.dataPacketIn(e);
      } catch (Throwable t) {
        EngineException ex = new EngineException(t, -1, "An unhandled error occurred in the DataPacketIn event handler: " + t.getMessage());
        ServerErrorEvent error = new ServerErrorEvent(this);
        error.errorCode = ex.getCode();
        error.description = ex.getMessage();
        this.eventListener.error(error);
        engine.handleError(ex);
      }
    }
  }

  public void fireDataPacketOut(byte[] dataPacket) {
    if (eventListener != null) {
      ServerDataPacketOutEvent e = new ServerDataPacketOutEvent(this);
      e.dataPacket = dataPacket;
      try {
        this.eventListener.dataPacketOut(e);
      } catch (Throwable t) {
        EngineException ex = new EngineException(t, -1, "An unhandled error occurred in the DataPacketOut event handler: " + t.getMessage());
        ServerErrorEvent error = new ServerErrorEvent(this);
        error.errorCode = ex.getCode();
        error.description = ex.getMessage();
        this.eventListener.error(error);
        engine.handleError(ex);
      }
    }
  }

  /**
   * When the error handler itself fails, only engine.handleError is told. Calling error() again
   * would send the failure back to the handler that just failed.
   */
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      ServerErrorEvent e = new ServerErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        this.eventListener.error(e);
      } catch (Throwable t) {
        EngineException ex = new EngineException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
        engine.handleError(ex);
      }
    }
  }

  /**
   * Level, message and type pass straight through; no filtering by level happens here.
   */
  public void fireLog(int logLevel, String message, String logType) {
    if (eventListener != null) {
      ServerLogEvent e = new ServerLogEvent(this);
      e.logLevel = logLevel;
      e.message = message;
      e.logType = logType;
      try {
        this.eventListener.log(e);
      } catch (Throwable t) {
        EngineException ex = new EngineException(t, -1, "An unhandled error occurred in the Log event handler: " + t.getMessage());
        ServerErrorEvent error = new ServerErrorEvent(this);
        error.errorCode = ex.getCode();
        error.description = ex.getMessage();
        this.eventListener.error(error);
        engine.handleError(ex);
      }
    }
  }

  /**
   * recognized works like valid in fireCardRange: e.recognized starts from recognized[0] and is
   * copied back after the handler returns or throws.
   */
  public void fireMessageExtension(String name, String id, String data, boolean criticalityIndicator, boolean[] recognized) {
    if (eventListener != null) {
      ServerMessageExtensionEvent e = new ServerMessageExtensionEvent(this);
      e.name = name;
      e.id = id;
      e.data = data;
      e.critical = criticalityIndicator;
      e.recognized = recognized[0];
      try {
        this.eventListener.messageExtension(e);
      } catch (Throwable t) {
        EngineException ex = new EngineException(t, -1, "An unhandled error occurred in the MessageExtension event handler: " + t.getMessage());
        ServerErrorEvent error = new ServerErrorEvent(this);
        error.errorCode = ex.getCode();
        error.description = ex.getMessage();
        this.eventListener.error(error);
        engine.handleError(ex);
      }
      recognized[0] = e.recognized;
    }
  }

  /**
   * accept[0] seeds e.accept and receives the handler's decision afterwards. With no listener,
   * accept[0] keeps its incoming value.
   */
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      ServerSSLServerAuthenticationEvent e = new ServerSSLServerAuthenticationEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      e.accept = accept[0];
      try {
        this.eventListener.SSLServerAuthentication(e);
      } catch (Throwable t) {
        EngineException ex = new EngineException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
        ServerErrorEvent error = new ServerErrorEvent(this);
        error.errorCode = ex.getCode();
        error.description = ex.getMessage();
        this.eventListener.error(error);
        engine.handleError(ex);
      }
      accept[0] = e.accept;
    }
  }

  /**
   * Only the message is passed on; a failing handler takes the usual error route.
   */
  public void fireSSLStatus(String message) {
    if (eventListener != null) {
      ServerSSLStatusEvent e = new ServerSSLStatusEvent(this);
      e.message = message;
      try {
        this.eventListener.SSLStatus(e);
      } catch (Throwable t) {
        EngineException ex = new EngineException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
        ServerErrorEvent error = new ServerErrorEvent(this);
        error.errorCode = ex.getCode();
        error.description = ex.getMessage();
        this.eventListener.error(error);
        engine.handleError(ex);
      }
    }
  }

  /**
   * Replaces any existing listener rather than adding a second one; nothing in this method throws
   * TooManyListenersException.
   */
  public synchronized void addServerEventListener(ServerEventListener serverEventListener) throws TooManyListenersException {
    eventListener = serverEventListener;
  }

  /**
   * Clears the listener slot whatever argument is passed.
   */
  public synchronized void removeServerEventListener(ServerEventListener serverEventListener) {
    eventListener = null;
  }

}
