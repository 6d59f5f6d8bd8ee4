/*
 * Wraps one ConnectionHandler engine as a bean. Property getters and setters forward to the
 * engine. Most action methods run a runtime license check once before forwarding. The constructor
 * creates the engine and applies defaults, and dispose releases it; finalize also calls dispose.
 * The public fire methods turn callback data into event objects for the one registered
 * ClientEventListener. A handler that throws is reported through that listener's error handler and
 * recorded on the engine with setEventError.
 */
package alvaria;

import FenvaNex.EngineException;
import FenvaNex.CertificateInfo;
import FenvaNex.ConnectionHandler;
import FenvaNex.ClientEngineListener;
import FenvaNex.LicenseChecker;
import FenvaNex.MachineInfo;
import FenvaNex.ProxySettings;

import java.beans.Beans;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Thin wrapper around one ConnectionHandler. Setters turn EngineException into AlvaRiaException.
 * Getters that return objects wrap the engine's value, and a null from the engine stays null.
 */
public class Client implements ClientEngineListener, Serializable
{

  /**
   * The about text comes from AboutPropertyEditor, not from the engine. setAbout ignores its
   * argument, so this property reads the same whatever is assigned to it.
   */
  public String getAbout()
  {
    return AboutPropertyEditor.getAboutText();
  }
  public void setAbout(String newValue) {}

  /**
   * Created in the constructor and never reassigned in this class. Every property and action below
   * forwards to it, so it must exist before any of them runs.
   */
  private ConnectionHandler engine = null;
  /**
   * A new object handed to the engine at construction. Nothing in this class synchronizes on it;
   * whatever the engine does with it is up to the engine.
   */
  private Object lock = null;
  /**
   * A single slot, so at most one listener receives events. Because it is transient, it is null
   * after deserialization, and every fire method does nothing until a listener is added again.
   */
  private transient ClientEventListener eventListener = null;

  /**
   * Null or empty means no key was supplied. getRuntimeLicense may fill this field from the
   * machine key, and setRuntimeLicense may set or clear it.
   */
  private String runtimeLicense = null;
  /**
   * Shared by all action methods. It becomes true only after checkRuntimeKey returns without
   * throwing, so a check that throws leaves it false and the next action checks again.
   */
  private boolean runtimeKeyChecked = false;

  public Client()
  {
    // Leaves runtimeLicense null. Action methods then pass null to checkRuntimeKey, unless
    // setRuntimeLicense or getRuntimeLicense fills the field first.
    this(null);
  }
  
  public Client(String runtimeLicense)
  {
    this.runtimeLicense = runtimeLicense;

    try {
      lock = new Object();
      engine = new ConnectionHandler(this, lock);
      // Raised only while the defaults below are applied. It is lowered after the try block, which
      // runs both after success and after a swallowed failure, so the flag is cleared whenever the
      // engine exists.
      engine.initializing = true;
      // Beans.isGuiAvailable is consulted only when the engine asks for it. The engine then
      // receives the java.beans view of whether a GUI is present.
      if (engine.needsGuiCheck()) {
        engine.setGuiAvailable(Beans.isGuiAvailable());
      }
      // begin setting defaults
      engine.setChallengeCancellationIndicator("");
      engine.setChallengeDataEntry("");
      engine.setDirectoryServerId("");
      engine.setOOBContinuationIndicator(false);
      engine.setSDKAppId("");
      engine.setSDKTransactionId("");
      engine.setTimeout(30);
      engine.setWhitelistingDataEntry(false);
      engine.setWhitelistingInformationText("");
      // end setting defaults
    }
    catch (EngineException e) {
      // The constructor declares no checked exceptions, so EngineException must be unchecked. A
      // failure while applying a default is dropped once the engine exists, leaving that property
      // at the engine's own value. It is rethrown only when the engine itself was not created.
      if (engine == null)
        throw e;
    }
    // This line is reached only when the engine exists: a failure before the engine is created is
    // rethrown above. Dereferencing engine here therefore cannot fail on null.
    engine.initializing = false;
  }

  // All Fields

  public String getACSHTML()
  {
    return engine.getACSHTML();
  }

  public String getACSHTMLRefresh()
  {
    return engine.getACSHTMLRefresh();
  }

  public CertificateList getACSRootCerts()
  {
    // Each call builds a new wrapper around the engine's current value. A caller holding an older
    // list does not see later engine changes through this method.
    return new CertificateList(engine.getACSRootCerts(), false);
  }

  public String getACSUIType()
  {
    return engine.getACSUIType();
  }

  public String getChallengeAdditionalInformation()
  {
    return engine.getChallengeAdditionalInformation();
  }

  public String getChallengeCancellationIndicator()
  {
    return engine.getChallengeCancellationIndicator();
  }

  public void setChallengeCancellationIndicator(String ChallengeCancellationIndicator) throws AlvaRiaException
  {
    try {
      engine.setChallengeCancellationIndicator(ChallengeCancellationIndicator);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public boolean isChallengeComplete()
  {
    return engine.isChallengeComplete();
  }

  public String getChallengeDataEntry()
  {
    return engine.getChallengeDataEntry();
  }

  public void setChallengeDataEntry(String ChallengeDataEntry) throws AlvaRiaException
  {
    try {
      engine.setChallengeDataEntry(ChallengeDataEntry);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getChallengeInfoHeader()
  {
    return engine.getChallengeInfoHeader();
  }

  public String getChallengeInfoLabel()
  {
    return engine.getChallengeInfoLabel();
  }

  public String getChallengeInfoText()
  {
    return engine.getChallengeInfoText();
  }

  public String getChallengeInfoTextIndicator()
  {
    return engine.getChallengeInfoTextIndicator();
  }

  public ChallengeSelectInfoList getChallengeSelectInfo()
  {
    // ChallengeSelectInfoList is built with true, where the other lists in this class get false.
    // Keep this argument as it is when changing the call.
    return new ChallengeSelectInfoList(engine.getChallengeSelectInfo(), true);
  }

  public String getDataPacketOut()
  {
    return engine.getDataPacketOut();
  }

  public DeviceParamList getDeviceParams()
  {
    return new DeviceParamList(engine.getDeviceParams(), false);
  }

  public Certificate getDirectoryServerCert()
  {
    CertificateInfo cinfo = engine.getDirectoryServerCert();
    // Each call wraps the engine's current CertificateInfo in a new Certificate, so two calls give
    // distinct objects.
    return (cinfo != null) ? new Certificate(cinfo) : null;
  }

  public void setDirectoryServerCert(Certificate DirectoryServerCert) throws AlvaRiaException
  {
    try {
      // A null certificate goes to the engine as null. Otherwise only its delegate CertificateInfo
      // is handed over, not the wrapper.
      engine.setDirectoryServerCert(DirectoryServerCert != null ? DirectoryServerCert.getDelegate() : null);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getDirectoryServerId()
  {
    return engine.getDirectoryServerId();
  }

  public void setDirectoryServerId(String DirectoryServerId) throws AlvaRiaException
  {
    try {
      engine.setDirectoryServerId(DirectoryServerId);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getErrorPacket()
  {
    return engine.getErrorPacket();
  }

  public String getExpandableInformationLabel()
  {
    return engine.getExpandableInformationLabel();
  }

  public String getExpandableInformationText()
  {
    return engine.getExpandableInformationText();
  }

  public ExtensionList getExtensions()
  {
    return new ExtensionList(engine.getExtensions(), false);
  }

  public String getIssuerImageExtraHigh()
  {
    return engine.getIssuerImageExtraHigh();
  }

  public String getIssuerImageHigh()
  {
    return engine.getIssuerImageHigh();
  }

  public String getIssuerImageMedium()
  {
    return engine.getIssuerImageMedium();
  }

  public boolean isOOBContinuationIndicator()
  {
    return engine.isOOBContinuationIndicator();
  }

  public void setOOBContinuationIndicator(boolean OOBContinuationIndicator) throws AlvaRiaException
  {
    try {
      engine.setOOBContinuationIndicator(OOBContinuationIndicator);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getOOBContinueLabel()
  {
    return engine.getOOBContinueLabel();
  }

  public String getPaymentSystemImageExtraHigh()
  {
    return engine.getPaymentSystemImageExtraHigh();
  }

  public String getPaymentSystemImageHigh()
  {
    return engine.getPaymentSystemImageHigh();
  }

  public String getPaymentSystemImageMedium()
  {
    return engine.getPaymentSystemImageMedium();
  }

  public Proxy getProxy()
  {
    ProxySettings delegate = engine.getProxy();
    return (delegate != null) ? new Proxy(delegate) : null;
  }

  public void setProxy(Proxy Proxy) throws AlvaRiaException
  {
    try {
      // The parameter named Proxy hides the Proxy type inside this method, so Proxy.getDelegate()
      // is called on the argument. A null argument reaches the engine as null.
      engine.setProxy(Proxy != null ? Proxy.getDelegate() : null);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getResendInformationLabel()
  {
    return engine.getResendInformationLabel();
  }

  public String getSDKAppId()
  {
    return engine.getSDKAppId();
  }

  public void setSDKAppId(String SDKAppId) throws AlvaRiaException
  {
    try {
      engine.setSDKAppId(SDKAppId);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getSDKTransactionId()
  {
    return engine.getSDKTransactionId();
  }

  public void setSDKTransactionId(String SDKTransactionId) throws AlvaRiaException
  {
    try {
      engine.setSDKTransactionId(SDKTransactionId);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public Certificate getSSLAcceptServerCert()
  {
    CertificateInfo cinfo = engine.getSSLAcceptServerCert();
    return (cinfo != null) ? new Certificate(cinfo) : null;
  }

  public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert) throws AlvaRiaException
  {
    try {
      // Same pass-through as the other certificate setters: null stays null, and otherwise the
      // wrapped CertificateInfo is sent to the engine.
      engine.setSSLAcceptServerCert(SSLAcceptServerCert != null ? SSLAcceptServerCert.getDelegate() : null);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public Certificate getSSLCert()
  {
    CertificateInfo cinfo = engine.getSSLCert();
    return (cinfo != null) ? new Certificate(cinfo) : null;
  }

  public void setSSLCert(Certificate SSLCert) throws AlvaRiaException
  {
    try {
      engine.setSSLCert(SSLCert != null ? SSLCert.getDelegate() : null);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public Certificate getSSLServerCert()
  {
    CertificateInfo cinfo = engine.getSSLServerCert();
    return (cinfo != null) ? new Certificate(cinfo) : null;
  }

  public String getSubmitAuthenticationLabel()
  {
    return engine.getSubmitAuthenticationLabel();
  }

  public int getTimeout()
  {
    // Starts at 30, set in the constructor.
    return engine.getTimeout();
  }

  public void setTimeout(int Timeout) throws AlvaRiaException
  {
    try {
      // No range check is made here. Any limit on the value, and the resulting AlvaRiaException,
      // comes from the engine.
      engine.setTimeout(Timeout);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getTransactionStatus()
  {
    return engine.getTransactionStatus();
  }

  public boolean isWhitelistingDataEntry()
  {
    return engine.isWhitelistingDataEntry();
  }

  public void setWhitelistingDataEntry(boolean WhitelistingDataEntry) throws AlvaRiaException
  {
    try {
      engine.setWhitelistingDataEntry(WhitelistingDataEntry);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getWhitelistingInformationText()
  {
    return engine.getWhitelistingInformationText();
  }

  public void setWhitelistingInformationText(String WhitelistingInformationText) throws AlvaRiaException
  {
    try {
      engine.setWhitelistingInformationText(WhitelistingInformationText);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getWhyInformationLabel()
  {
    return engine.getWhyInformationLabel();
  }

  public String getWhyInformationText()
  {
    return engine.getWhyInformationText();
  }

  // All Methods

  public String getRuntimeLicense()
  {
  	// A stored non-empty key wins. For example, a client built with "" or with null falls through
  	// to the machine-key lookup below.
  	if (null != runtimeLicense && runtimeLicense.length() > 0) return runtimeLicense;

    try {
      // The lookup result overwrites the field, even when that result is null. Any exception is
      // swallowed, which leaves the earlier value (null or "") in place.
      runtimeLicense = LicenseChecker.checkMachineKey(14, Client.class, new int[1]);
    }
    catch (Exception e) {}
    
    // Never returns null. For example, a client built with "" whose lookup throws keeps "" in the
    // field and returns "". A lookup that returns null makes this method return "".
    return (null != runtimeLicense) ? runtimeLicense :  "";
  }

  public void setRuntimeLicense(String key)
  {
  	// A null or empty key leaves the stored key unchanged, so clearing needs the marker below.
  	// Example: "-" has length 1, so it is first stored by this line and then replaced with null by
  	// the next.
  	if (null != key && key.length() > 0) runtimeLicense = key;

  	if ("-".equals(key)) runtimeLicense = null;
  }

  public void addDeviceParam(String pName, String pValue, int pAlgo, int pScheme) throws AlvaRiaException
  {
    try {
      // The first action that passes the check sets the flag, which skips the check for every
      // later action method. Changing runtimeLicense afterwards does not trigger a new check.
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      engine.addDeviceParam(pName, pValue, pAlgo, pScheme);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void addExtension(String pId, String pType, boolean pCritical, String pData) throws AlvaRiaException
  {
    try {
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      engine.addExtension(pId, pType, pCritical, pData);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void addRequestField(String pName, String pValue, int pTag) throws AlvaRiaException
  {
    try {
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      engine.addRequestField(pName, pValue, pTag);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void checkAuthResponse(String pResponse) throws AlvaRiaException
  {
    try {
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      // The response text goes to the engine through checkAuthResponse. Nothing is returned here.
      engine.checkAuthResponse(pResponse);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String config(String pConfigurationString) throws AlvaRiaException
  {
    try {
      // These three keywords are answered here and matched ignoring case. For example, "nodeid"
      // returns the node id without any runtime key check. Every other string is checked and then
      // passed to engine.config.
      if ("NodeID".equalsIgnoreCase(pConfigurationString)) return MachineInfo.LIC_GETNODEID();
      else if ("BuildInfo".equalsIgnoreCase(pConfigurationString)) return "2.2.7876";
      else if ("LicenseInfo".equalsIgnoreCase(pConfigurationString)) return LicenseChecker.getLicenseInfo(14, Client.class, runtimeLicense, "");
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      // Whatever the engine returns for the configuration string is passed back unchanged.
      return engine.config(pConfigurationString);
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getAuthRequest() throws AlvaRiaException
  {
    try {
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      // Each call builds a new request with a new ephemeral key.
      return engine.getAuthRequest();
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void interrupt() throws AlvaRiaException
  {
    try {
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      // Like the other actions, this runs only after the runtime key check has passed once.
      engine.interrupt();
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void reset() throws AlvaRiaException
  {
    try {
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      // reset and resetTransactionInfo are separate engine calls. What each one clears is decided
      // by the engine.
      engine.reset();
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void resetTransactionInfo() throws AlvaRiaException
  {
    try {
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      engine.resetTransactionInfo();
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  public void sendChallengeRequest() throws AlvaRiaException
  {
    try {
      if (!runtimeKeyChecked) {
        LicenseChecker.checkRuntimeKey(14, Client.class, runtimeLicense);
        runtimeKeyChecked = true;
      }
      engine.sendChallengeRequest();
    }
    catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  // END All Methods

  public void dispose() throws AlvaRiaException
  {
    try {
      // The null check keeps dispose from failing on a client whose engine was never created.
      if (engine != null) engine.dispose();
    } catch(EngineException e) {
      throw new AlvaRiaException(e);
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    // The finally block makes super.finalize run even when dispose throws AlvaRiaException.
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  public void fireDataPacketIn(byte[] dataPacket)
  {
    // With no listener, the packet is dropped and the engine is not given any error.
    if (eventListener != null) {
      ClientDataPacketInEvent dataPacketInEvent = new ClientDataPacketInEvent(this);
      dataPacketInEvent.dataPacket = dataPacket;
      try {
        eventListener.dataPacketIn(dataPacketInEvent);
      }
      catch (Throwable t) {
        // Code -1 and the message prefix tell the engine that the failure came from this event
        // handler and not from the engine itself.
        EngineException e = new EngineException(t,
            -1,
            "An unhandled error occurred in the DataPacketIn event handler: " + t.getMessage());

        ClientErrorEvent errorEvent = new ClientErrorEvent(this);
        errorEvent.errorCode = e.getCode();
        errorEvent.description = e.getMessage();
        // The listener's error handler runs before setEventError. If that handler throws, the
        // exception leaves this method before the engine records the failure.
        eventListener.error(errorEvent);
        engine.setEventError(e);
      }
    }
  }

  public void fireDataPacketOut(byte[] dataPacket)
  {
    if (eventListener != null) {
      ClientDataPacketOutEvent dataPacketOutEvent = new ClientDataPacketOutEvent(this);
      dataPacketOutEvent.dataPacket = dataPacket;
      try {
        eventListener.dataPacketOut(dataPacketOutEvent);
      }
      catch (Throwable t) {
        EngineException e = new EngineException(t,
            -1,
            "An unhandled error occurred in the DataPacketOut event handler: " + t.getMessage());

        ClientErrorEvent errorEvent = new ClientErrorEvent(this);
        errorEvent.errorCode = e.getCode();
        errorEvent.description = e.getMessage();
        // Same order as the other fire methods: the listener hears about its own failure first,
        // and then the engine is told.
        eventListener.error(errorEvent);
        engine.setEventError(e);
      }
    }
  }

  public void fireError(int errorCode, String description)
  {
    if (eventListener != null) {
      ClientErrorEvent errorEvent = new ClientErrorEvent(this);
      errorEvent.errorCode = errorCode;
      errorEvent.description = description;
      try {
        // A failing error handler is not reported back to itself. The failure is only recorded on
        // the engine, so errors cannot loop through error().
        eventListener.error(errorEvent);
      }
      catch (Throwable t) {
        EngineException e = new EngineException(t,
            -1,
            "An unhandled error occurred in the Error event handler: " + t.getMessage());

        engine.setEventError(e);
      }
    }
  }

  public void fireLog(int logLevel, String message, String logType)
  {
    if (eventListener != null) {
      ClientLogEvent logEvent = new ClientLogEvent(this);
      logEvent.logLevel = logLevel;
      logEvent.message = message;
      logEvent.logType = logType;
      try {
        // The log level, message and type are passed through unchanged.
        eventListener.log(logEvent);
      }
      catch (Throwable t) {
        EngineException e = new EngineException(t,
            -1,
            "An unhandled error occurred in the Log event handler: " + t.getMessage());

        ClientErrorEvent errorEvent = new ClientErrorEvent(this);
        errorEvent.errorCode = e.getCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        engine.setEventError(e);
      }
    }
  }

  public void fireSSLServerAuthentication(byte[] certEncoded,
      String certSubject,
      String certIssuer,
      String status,
      boolean[] accept)
  {
    // With no listener, accept[0] is left as it arrived, so the caller keeps its own default
    // decision.
    if (eventListener != null) {
      ClientSSLServerAuthenticationEvent sslServerAuthenticationEvent = new ClientSSLServerAuthenticationEvent(this);
      sslServerAuthenticationEvent.certEncoded = certEncoded;
      sslServerAuthenticationEvent.certSubject = certSubject;
      sslServerAuthenticationEvent.certIssuer = certIssuer;
      sslServerAuthenticationEvent.status = status;
      // accept is an in/out slot. The handler sees the incoming value and may change it. It is
      // copied back below even when the handler threw, so a change made before the throw is kept.
      sslServerAuthenticationEvent.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(sslServerAuthenticationEvent);
      }
      catch (Throwable t) {
        EngineException e = new EngineException(t,
            -1,
            "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());

        ClientErrorEvent errorEvent = new ClientErrorEvent(this);
        errorEvent.errorCode = e.getCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        engine.setEventError(e);
      }
      accept[0] = sslServerAuthenticationEvent.accept;
    }
  }

  public void fireSSLStatus(String message)
  {
    if (eventListener != null) {
      ClientSSLStatusEvent sslStatusEvent = new ClientSSLStatusEvent(this);
      sslStatusEvent.message = message;
      try {
        // Only the message text is carried. A throwing handler is handled the same way as in the
        // other fire methods.
        eventListener.SSLStatus(sslStatusEvent);
      }
      catch (Throwable t) {
        EngineException e = new EngineException(t,
            -1,
            "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());

        ClientErrorEvent errorEvent = new ClientErrorEvent(this);
        errorEvent.errorCode = e.getCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        engine.setEventError(e);
      }
    }
  }

  public synchronized void addClientEventListener(ClientEventListener listener) throws TooManyListenersException
  {
    // Replaces any earlier listener without a warning. The declared TooManyListenersException is
    // never thrown by this body.
    this.eventListener = listener;
  }

  public synchronized void removeClientEventListener(ClientEventListener listener)
  {
    // Clears the slot whatever listener is passed. The argument is not compared with the one
    // currently stored.
    this.eventListener = null;
  }

}
