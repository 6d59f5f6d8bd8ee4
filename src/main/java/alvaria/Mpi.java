package alvaria;

import FenvaNex.CertificateInfo;
import FenvaNex.ThreeDSecureProcessor;
import FenvaNex.ProxyDelegate;
import FenvaNex.ByteUtil;
import FenvaNex.EngineException;
import FenvaNex.MpiEventSource;
import FenvaNex.LicenseChecker;
import FenvaNex.LicenseNodeUtil;

import java.beans.Beans;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Bean wrapper that forwards every property and method to one ThreeDSecureProcessor and raises its
 * callbacks as events to at most one registered listener.
 */
public class Mpi implements MpiEventSource, Serializable {
	// Declare attributes
	private ThreeDSecureProcessor engine = null;
	private Object lock = null;
	private transient MpiEventListener eventListener = null;
	private String runtimeLicense = null;
	private boolean runtimeKeyChecked = false;

	public String getAbout() {
		return AboutPropertyEditor.getAboutText();
	}

	/**
	 * Accepts and discards the value, so the about text can only come from the property editor.
	 */
	public void setAbout(String value) {
	}

	/**
	 * Creates an instance of the Mpi class with the default runtime license.
	 */
	public Mpi() {
		this(null);
	}

	/**
	 * Creates an instance of the Mpi class with the specified runtime license.
	 * @param rtl Key to unlock the control.
	 */
	public Mpi(String rtl) {
		runtimeLicense = rtl;

		// The defaults are applied with the engine flagged as initializing, and the flag is
		// cleared afterwards whether or not a default was rejected.
		try {
			lock = new Object();
			engine = new ThreeDSecureProcessor(this, lock);
			engine.initializing = true;
			// Only asks java.beans whether a GUI is present when the engine says it needs to know.
			if (engine.needsGuiCheck ()) {
				engine.setGuiAvailable (Beans.isGuiAvailable ());
			}
			engine.setParesErrorUrl ("");
			engine.setBrowserAccept ("");
			engine.setDeviceCategory ("");
			engine.setBrowserUserAgent ("");
			engine.setCardExpMonth ("01");
			engine.setCardExpYear ("00");
			engine.setCardNumber ("");
			engine.setCurrencyCode ("840");
			engine.setCurrencyExponent ("2");
			engine.setServerUrl ("");
			engine.setEnrollmentErrorUrl ("");
			engine.setExtensions ("");
			engine.setAcquirerBin ("000000");
			engine.setMerchantCountry ("840");
			engine.setMerchantName ("");
			engine.setMerchantNumber ("");
			engine.setMerchantPassword ("");
			engine.setMerchantUrl ("");
			engine.setMessageId ("");
			engine.addCertificate (new byte[0]);
			engine.setSerialNumber ("");
			engine.setTimeout (30);
			engine.setPurchaseAmount ("");
			engine.setTransactionDate ("");
			engine.setPurchaseDescription ("");
			engine.setDisplayAmount ("");
			engine.setTransactionId ("");
		} catch (EngineException e) {
			// A failure while applying defaults is ignored once the engine exists; only a failure
			// to create the engine leaves the constructor.
			if (engine == null) {
				throw e;
			}
		}
		engine.initializing = false;
	}

	// Property methods
	/**
	 * The URL provided by ACS to redirect customer's browser to.
	 */
	public String getACSURL() {
		return engine.getAcsUrl ();
	}

	/**
	 * Server-generated authentication value.
	 */
	public String getAuthenticationCAVV() {
		return engine.getAuthCavv ();
	}

	/**
	 * The algorithm used by the cardholder's ACS to generate the CAVV field.
	 */
	public String getAuthenticationCAVVAlgorithm() {
		return engine.getCavvAlgorithm ();
	}

	/**
	 * The digital signed authentication certificate message.
	 */
	public byte[] getAuthenticationCertificate() {
		return engine.getSignedMessage ();
	}

	/**
	 * Electronic Commerce Indicator.
	 */
	public String getAuthenticationECI() {
		return engine.getEci ();
	}

	/**
	 * The URL to which the cardholder is redirected in case of an error response.
	 */
	public String getAuthenticationErrorURL() {
		return engine.getParesErrorUrl ();
	}

	/**
	 * The URL to which the cardholder is redirected in case of an error response.
	 */
	public void setAuthenticationErrorURL(String value) throws AlvaRiaException {
		try {
			engine.setParesErrorUrl(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Status of the payer's authentication attempt.
	 */
	public String getAuthenticationStatus() {
		return engine.getAuthStatus ();
	}

	/**
	 * The authentication time stamp.
	 */
	public String getAuthenticationTime() {
		return engine.getAuthTime ();
	}

	/**
	 * Internal 3-D Secure Transaction identifier returned to the merchant.
	 */
	public String getAuthenticationXID() {
		return engine.getResponseXid ();
	}

	/**
	 * The accept header from the customer's browser.
	 */
	public String getBrowserAcceptHeader() {
		return engine.getBrowserAccept ();
	}

	/**
	 * The accept header from the customer's browser.
	 */
	public void setBrowserAcceptHeader(String value) throws AlvaRiaException {
		try {
			engine.setBrowserAccept(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Indicates to the activeserver that merchant is accessing the s services using a 'mobile' device.
	 */
	public String getBrowserDeviceCategory() {
		return engine.getDeviceCategory ();
	}

	/**
	 * Indicates to the activeserver that merchant is accessing the s services using a 'mobile' device.
	 */
	public void setBrowserDeviceCategory(String value) throws AlvaRiaException {
		try {
			engine.setDeviceCategory(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The user-agent from the customer's browser.
	 */
	public String getBrowserUserAgentHeader() {
		return engine.getBrowserUserAgent ();
	}

	/**
	 * The user-agent from the customer's browser.
	 */
	public void setBrowserUserAgentHeader(String value) throws AlvaRiaException {
		try {
			engine.setBrowserUserAgent(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Card enrollment status.
	 */
	public String getCardEnrolled() {
		return engine.getCardholderEnrolled ();
	}

	/**
	 * The expiration month of the card as it appears on the card.
	 */
	public String getCardExpMonth() {
		return engine.getCardExpMonth ();
	}

	/**
	 * The expiration month of the card as it appears on the card.
	 */
	public void setCardExpMonth(String value) throws AlvaRiaException {
		try {
			engine.setCardExpMonth(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The expiration year of the card as it appears on the card.
	 */
	public String getCardExpYear() {
		return engine.getCardExpYear ();
	}

	/**
	 * The expiration year of the card as it appears on the card.
	 */
	public void setCardExpYear(String value) throws AlvaRiaException {
		try {
			engine.setCardExpYear(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The full card number as it appears on the card.
	 */
	public String getCardNumber() {
		return engine.getCardNumber ();
	}

	/**
	 * The full card number as it appears on the card.
	 */
	public void setCardNumber(String value) throws AlvaRiaException {
		try {
			engine.setCardNumber(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * This field contains objects representing all the ranges that were returned by the directory server.
	 */
	public CardRangeList getCardRanges() {
		// Builds a new wrapper on every call, so two calls do not return the same object.
		return new CardRangeList(engine.getCardRangeList(), true);
	}

	/**
	 * ISO Standard code for the currency of the transaction.
	 */
	public String getCurrencyCode() {
		return engine.getCurrencyCode ();
	}

	/**
	 * ISO Standard code for the currency of the transaction.
	 */
	public void setCurrencyCode(String value) throws AlvaRiaException {
		try {
			engine.setCurrencyCode(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Total number of decimal places between the standard unit of currency and the subunit of currency, for the monetary amount.  Example: $1.00 USD.  In this case the ISO currency exponent is 2, since the subunit is 1/100 (cents) of the standard unit of currency(dollars).
	 */
	public String getCurrencyExponent() {
		return engine.getCurrencyExponent ();
	}

	/**
	 * Total number of decimal places between the standard unit of currency and the subunit of currency, for the monetary amount.  Example: $1.00 USD.  In this case the ISO currency exponent is 2, since the subunit is 1/100 (cents) of the standard unit of currency(dollars).
	 */
	public void setCurrencyExponent(String value) throws AlvaRiaException {
		try {
			engine.setCurrencyExponent(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The data sent to the directory server from the Mpi.
	 */
	public String getDataPacketOut() {
		return engine.getRequestPacket ();
	}

	/**
	 * The DNS or IP address of the DS.
	 */
	public String getDirectoryServerURL() {
		return engine.getServerUrl ();
	}

	/**
	 * The DNS or IP address of the DS.
	 */
	public void setDirectoryServerURL(String value) throws AlvaRiaException {
		try {
			engine.setServerUrl(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * URL provided by MPI to redirect cardholder's browser to in case of an error response.
	 */
	public String getEnrollmentErrorURL() {
		return engine.getEnrollmentErrorUrl ();
	}

	/**
	 * URL provided by MPI to redirect cardholder's browser to in case of an error response.
	 */
	public void setEnrollmentErrorURL(String value) throws AlvaRiaException {
		try {
			engine.setEnrollmentErrorUrl(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Last reported error packet.
	 */
	public String getErrorPacket() {
		return engine.getErrorXml ();
	}

	public String getExtension() {
		return engine.getExtensions ();
	}

	public void setExtension(String value) throws AlvaRiaException {
		try {
			engine.setExtensions(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Merchant acquirer bin.
	 */
	public String getMerchantBankId() {
		return engine.getAcquirerBin ();
	}

	/**
	 * Merchant acquirer bin.
	 */
	public void setMerchantBankId(String value) throws AlvaRiaException {
		try {
			engine.setAcquirerBin(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Merchant's country (ISO CODE).
	 */
	public String getMerchantCountryCode() {
		return engine.getMerchantCountry ();
	}

	/**
	 * Merchant's country (ISO CODE).
	 */
	public void setMerchantCountryCode(String value) throws AlvaRiaException {
		try {
			engine.setMerchantCountry(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Name of the merchant.
	 */
	public String getMerchantName() {
		return engine.getMerchantName ();
	}

	/**
	 * Name of the merchant.
	 */
	public void setMerchantName(String value) throws AlvaRiaException {
		try {
			engine.setMerchantName(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The number associated to the merchant with the acquisition institution.
	 */
	public String getMerchantNumber() {
		return engine.getMerchantNumber ();
	}

	/**
	 * The number associated to the merchant with the acquisition institution.
	 */
	public void setMerchantNumber(String value) throws AlvaRiaException {
		try {
			engine.setMerchantNumber(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Merchant password used when configuring merchant server from MPI.
	 */
	public String getMerchantPassword() {
		return engine.getMerchantPassword ();
	}

	/**
	 * Merchant password used when configuring merchant server from MPI.
	 */
	public void setMerchantPassword(String value) throws AlvaRiaException {
		try {
			engine.setMerchantPassword(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Merchant URL.
	 */
	public String getMerchantURL() {
		return engine.getMerchantUrl ();
	}

	/**
	 * Merchant URL.
	 */
	public void setMerchantURL(String value) throws AlvaRiaException {
		try {
			engine.setMerchantUrl(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The unique message identifier for this response message.
	 */
	public String getMessageId() {
		return engine.getMessageId ();
	}

	/**
	 * The unique message identifier for this response message.
	 */
	public void setMessageId(String value) throws AlvaRiaException {
		try {
			engine.setMessageId(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Protocol version.
	 */
	public String getProtocolVersion() {
		return engine.getMessageVersion ();
	}

	/**
	 * Protocol version.
	 */
	public void setProtocolVersion(String value) throws AlvaRiaException {
		try {
			engine.setMessageVersion(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Used to provide a proxy for the connections.
	 */
	public Proxy getProxy() {
		ProxyDelegate proxyDelegate = engine.getProxy ();
		// A null delegate from the engine is returned as null rather than as an empty Proxy.
		return (proxyDelegate != null) ? new Proxy(proxyDelegate) : null;
	}

	/**
	 * Used to provide a proxy for the connections.
	 */
	public void setProxy(Proxy ps) throws AlvaRiaException {
		try {
			// Passing null clears the proxy in the engine.
			engine.setProxy ((null != ps) ? ps.getDelegate () : null);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Date of the end of a recurring payment.
	 */
	public String getRecurEndDate() {
		return engine.getRecurringEndDate ();
	}

	/**
	 * Date of the end of a recurring payment.
	 */
	public void setRecurEndDate(String value) throws AlvaRiaException {
		try {
			engine.setRecurringEndDate(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Minimum number of days between recurring payments.
	 */
	public String getRecurFrequency() {
		return engine.getRecurringFrequency ();
	}

	/**
	 * Minimum number of days between recurring payments.
	 */
	public void setRecurFrequency(String value) throws AlvaRiaException {
		try {
			engine.setRecurringFrequency(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Maximum number of payments of a recurring payment.
	 */
	public String getRecurInstallments() {
		return engine.getInstallments ();
	}

	/**
	 * Maximum number of payments of a recurring payment.
	 */
	public void setRecurInstallments(String value) throws AlvaRiaException {
		try {
			engine.setInstallments(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The last response message from the directory server.
	 */
	public String getResponsePacket() {
		return engine.getResponsePacket ();
	}

	/**
	 * The configured root certificate used for validating responses.
	 */
	public byte[] getRootCertificate() {
		return engine.getCertificateBytes ();
	}

	/**
	 * The configured root certificate used for validating responses.
	 */
	public void setRootCertificate(byte[] value) throws AlvaRiaException {
		try {
			// The array is cloned, so changes the caller makes to it afterwards do not reach the
			// engine; null is passed through.
			engine.addCertificate ((null != value) ? value.clone () : null);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Serial Number.
	 */
	public String getSerialNumber() {
		return engine.getSerialNumber ();
	}

	/**
	 * Serial Number.
	 */
	public void setSerialNumber(String value) throws AlvaRiaException {
		try {
			engine.setSerialNumber(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * A certificate that is to be accepted as valid, if its corresponding private key was used for SSL/TLS.
	 */
	public Certificate getSSLAcceptServerCert() {
		CertificateInfo certificateInfo = engine.getSSLAcceptServerCert ();
		// Null from the engine stays null; otherwise a new Certificate wraps the engine's data on
		// each call.
		return (certificateInfo != null) ? new Certificate(certificateInfo) : null;
	}

	/**
	 * A certificate that is to be accepted as valid, if its corresponding private key was used for SSL/TLS.
	 */
	public void setSSLAcceptServerCert(Certificate sc) throws AlvaRiaException {
		try {
			// Passing null clears the accepted server certificate.
			engine.setSSLAcceptServerCert ((null != sc) ? sc.getCertificateInfo () : null);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The certificate that can be used for SSL/TLS.
	 */
	public Certificate getSSLCert() {
		CertificateInfo certificateInfo = engine.getSSLCert ();
		return (certificateInfo != null) ? new Certificate(certificateInfo) : null;
	}

	/**
	 * The certificate that can be used for SSL/TLS.
	 */
	public void setSSLCert(Certificate sc) throws AlvaRiaException {
		try {
			// Passing null clears the certificate.
			engine.setSSLCert ((null != sc) ? sc.getCertificateInfo () : null);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The certificate used during SSL/TLS.
	 */
	public Certificate getSSLServerCert() {
		CertificateInfo certificateInfo = engine.getSSLServerCert ();
		return (certificateInfo != null) ? new Certificate(certificateInfo) : null;
	}

	/**
	 * A timeout for the control.
	 */
	public int getTimeout() {
		return engine.getTimeout ();
	}

	/**
	 * A timeout for the control.
	 */
	public void setTimeout(int value) throws AlvaRiaException {
		try {
			engine.setTimeout(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The transaction amount.
	 */
	public String getTransactionAmount() {
		return engine.getPurchaseAmount ();
	}

	/**
	 * The transaction amount.
	 */
	public void setTransactionAmount(String value) throws AlvaRiaException {
		try {
			engine.setPurchaseAmount(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The date of the transaction.
	 */
	public String getTransactionDate() {
		return engine.getTransactionDate ();
	}

	/**
	 * The date of the transaction.
	 */
	public void setTransactionDate(String value) throws AlvaRiaException {
		try {
			engine.setTransactionDate(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * A string describing the transaction.
	 */
	public String getTransactionDescription() {
		return engine.getPurchaseDescription ();
	}

	/**
	 * A string describing the transaction.
	 */
	public void setTransactionDescription(String value) throws AlvaRiaException {
		try {
			engine.setPurchaseDescription(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * The transaction display amount.
	 */
	public String getTransactionDisplayAmount() {
		return engine.getDisplayAmount ();
	}

	/**
	 * The transaction display amount.
	 */
	public void setTransactionDisplayAmount(String value) throws AlvaRiaException {
		try {
			engine.setDisplayAmount(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Internal 3-D Secure Transaction identifier.
	 */
	public String getTransactionId() {
		return engine.getTransactionId ();
	}

	/**
	 * Internal 3-D Secure Transaction identifier.
	 */
	public void setTransactionId(String value) throws AlvaRiaException {
		try {
			engine.setTransactionId(value);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Provider code.
	 */
	public String getVendorCode() {
		return engine.getVendorCode ();
	}

	/**
	 * Method for setting root certificates.
	 */
	public void setRootCertificate(byte[] aCertBuffer, int aOff, int aLen) throws AlvaRiaException {
		try {
			// Only the slice from aOff of length aLen is handed to the engine, as a separate copy.
			engine.addCertificate(ByteUtil.copyRange (aCertBuffer, aOff, aLen));
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Method for setting root certificates from a string.
	 */
	public void setRootCertificate(String aCertData) throws AlvaRiaException {
		try {
			// The text is turned into bytes using the engine's current encoding, so changing that
			// encoding changes what is stored.
			engine.addCertificate(ByteUtil.toBytes (aCertData, engine.getEncoding ()));
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Contains the runtime key.
	 */
	public String getRuntimeLicense() {
		// A non-empty key set by the caller or by the constructor takes priority over the machine
		// key.
		if ((runtimeLicense != null) && (runtimeLicense.length() > 0)) {
			return runtimeLicense;
		}
		try {
			// The machine key is looked up lazily and cached in the field; any failure is
			// swallowed and leaves the field unchanged.
			runtimeLicense = LicenseChecker.checkMachineKey(10, Mpi.class, new int[1]);
		}
		catch (Exception e){ }
		// Never returns null; an absent key is reported as an empty string.
		return (runtimeLicense == null) ? "" : runtimeLicense;
	}

	/**
	 * Contains the runtime key.
	 */
	public void setRuntimeLicense(String value) {
		// Null and empty values are ignored and leave the current key in place.
		if ((value != null) && (value.length() > 0)) {
			runtimeLicense = value;
		}
		// "-" is the one way to clear the key, so the next read falls back to the machine key.
		if ("-".equals(value)) {
			runtimeLicense = null;
		}
	}

	// Declare methods
	/**
	 * Processes the authentication response received from the ACS.
	 */
	public void checkAuthenticationResponse(String ACSAuthenticationData) throws AlvaRiaException {
		try {
			// The key is checked once per instance; the flag is set only after the check returns,
			// so a failed check is repeated on the next call.
			if (!runtimeKeyChecked) {
				LicenseChecker.checkRuntimeKey(10, Mpi.class, runtimeLicense);
				runtimeKeyChecked = true;
			}
			engine.checkAuthenticationResponse(ACSAuthenticationData);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Used to set configuration parameters.
	 */
	public String config(String configurationString) throws AlvaRiaException {
		try {
			// These three names are answered before the runtime key check, so they work even
			// without a valid key.
			if ("NodeID".equalsIgnoreCase(configurationString)) {
				return LicenseNodeUtil.LIC_GETNODEID();
			} else if ("BuildInfo".equalsIgnoreCase(configurationString)) {
				return "2.2.7876";
			} else if ("LicenseInfo".equalsIgnoreCase(configurationString)) {
				return LicenseChecker.getLicenseInfo(10, Mpi.class, runtimeLicense, "");
			}
			if (!runtimeKeyChecked) {
				LicenseChecker.checkRuntimeKey(10, Mpi.class, runtimeLicense);
				runtimeKeyChecked = true;
			}
			// Every other configuration string requires the runtime key check to have passed.
			return engine.config (configurationString);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Builds the payer authentication request packet.
	 */
	public String getAuthenticationPacket() throws AlvaRiaException {
		try {
			if (!runtimeKeyChecked) {
				LicenseChecker.checkRuntimeKey(10, Mpi.class, runtimeLicense);
				runtimeKeyChecked = true;
			}
			return engine.createPaRequest ();
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Returns specific response variable data based on the passed ID constant.
	 */
	public String getResponseVar(String name) throws AlvaRiaException {
		try {
			if (!runtimeKeyChecked) {
				LicenseChecker.checkRuntimeKey(10, Mpi.class, runtimeLicense);
				runtimeKeyChecked = true;
			}
			return engine.getProperty (name);
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Interrupt the currently active processing.
	 */
	public void interrupt() throws AlvaRiaException {
		try {
			if (!runtimeKeyChecked) {
				LicenseChecker.checkRuntimeKey(10, Mpi.class, runtimeLicense);
				runtimeKeyChecked = true;
			}
			engine.interrupt ();
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Sends a card range request to a directory server.
	 */
	public void requestCardRanges() throws AlvaRiaException {
		try {
			if (!runtimeKeyChecked) {
				LicenseChecker.checkRuntimeKey(10, Mpi.class, runtimeLicense);
				runtimeKeyChecked = true;
			}
			engine.sendRawCardRangeRequest ();
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Will reset all the values of the control.
	 */
	public void reset() throws AlvaRiaException {
		try {
			if (!runtimeKeyChecked) {
				LicenseChecker.checkRuntimeKey(10, Mpi.class, runtimeLicense);
				runtimeKeyChecked = true;
			}
			engine.initialize ();
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	/**
	 * Sends an enrollment verification request to a directory server.
	 */
	public void verifyEnrollment() throws AlvaRiaException {
		try {
			if (!runtimeKeyChecked) {
				LicenseChecker.checkRuntimeKey(10, Mpi.class, runtimeLicense);
				runtimeKeyChecked = true;
			}
			engine.sendVerifyEnrollmentRequest ();
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	public void dispose() throws AlvaRiaException {
		try {
			// Safe to call when the engine was never created.
			if (engine != null) {
				engine.dispose ();
			}
		} catch(EngineException e) {
			throw new AlvaRiaException(e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// super.finalize runs even if dispose throws.
			dispose();
		}
		finally {
			super.finalize();
		}
	}

	// Event-firing methods
	public void fireCardRange(String rangeStart, String rangeEnd, String rangeAction) {
		// With no listener registered nothing is built or reported, and the event is dropped.
		if (eventListener != null) {
			MpiCardRangeEvent mpiCardRangeEvent = new MpiCardRangeEvent(this);
			mpiCardRangeEvent.rangeStart= rangeStart;
			mpiCardRangeEvent.rangeEnd= rangeEnd;
			mpiCardRangeEvent.rangeAction= rangeAction;

			try {
				eventListener.cardRange(mpiCardRangeEvent);
			}
			catch(Throwable t) {
				// A handler failure is caught so it cannot escape into the engine; it is raised as
				// an Error event and reported to the engine with code -1.
				EngineException e = new EngineException(t, -1, "An unhandled error occurred in the CardRange event handler: " + t.getMessage());
				MpiErrorEvent mpiErrorEvent = new MpiErrorEvent(this);
				mpiErrorEvent.errorCode = e.getCode();
				mpiErrorEvent.description = e.getMessage();
				eventListener.error(mpiErrorEvent);
				engine.reportError(e);
			}
		}
	}

	public void fireDataPacketIn(byte[] dataPacket) {
		if (eventListener != null) {
			MpiDataPacketInEvent mpiDataPacketInEvent = new MpiDataPacketInEvent(this);
			mpiDataPacketInEvent.dataPacket= dataPacket;

			try {
				eventListener.dataPacketIn(mpiDataPacketInEvent);
			}
			catch(Throwable t) {
				EngineException e = new EngineException(t, -1, "An unhandled error occurred in the DataPacketIn event handler: " + t.getMessage());
				MpiErrorEvent mpiErrorEvent = new MpiErrorEvent(this);
				mpiErrorEvent.errorCode = e.getCode();
				mpiErrorEvent.description = e.getMessage();
				eventListener.error(mpiErrorEvent);
				engine.reportError(e);
			}
		}
	}

	public void fireDataPacketOut(byte[] dataPacket) {
		if (eventListener != null) {
			MpiDataPacketOutEvent mpiDataPacketOutEvent = new MpiDataPacketOutEvent(this);
			mpiDataPacketOutEvent.dataPacket= dataPacket;

			try {
				eventListener.dataPacketOut(mpiDataPacketOutEvent);
			}
			catch(Throwable t) {
				EngineException e = new EngineException(t, -1, "An unhandled error occurred in the DataPacketOut event handler: " + t.getMessage());
				MpiErrorEvent mpiErrorEvent = new MpiErrorEvent(this);
				mpiErrorEvent.errorCode = e.getCode();
				mpiErrorEvent.description = e.getMessage();
				eventListener.error(mpiErrorEvent);
				engine.reportError(e);
			}
		}
	}

	public void fireError(int errorCode, String description) {
		if (eventListener != null) {
			MpiErrorEvent mpiErrorEvent = new MpiErrorEvent(this);
			mpiErrorEvent.errorCode= errorCode;
			mpiErrorEvent.description= description;

			try {
				// A failing Error handler is only reported to the engine, not raised as another
				// Error event, so the error handler is never re-entered from itself.
				eventListener.error(mpiErrorEvent);
			}
			catch(Throwable t) {
				EngineException e = new EngineException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
				engine.reportError(e);
			}
		}
	}

	/**
	 * accept is an in/out holder: element 0 supplies the starting choice and receives the
	 * handler's decision, so it must have at least one element whenever a listener is registered.
	 */
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		if (eventListener != null) {
			MpiSSLServerAuthenticationEvent mpiSSLServerAuthenticationEvent = new MpiSSLServerAuthenticationEvent(this);
			mpiSSLServerAuthenticationEvent.certEncoded= certEncoded;
			mpiSSLServerAuthenticationEvent.certSubject= certSubject;
			mpiSSLServerAuthenticationEvent.certIssuer= certIssuer;
			mpiSSLServerAuthenticationEvent.status= status;
			mpiSSLServerAuthenticationEvent.accept= accept[0];

			try {
				eventListener.SSLServerAuthentication(mpiSSLServerAuthenticationEvent);
			}
			catch(Throwable t) {
				EngineException e = new EngineException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
				MpiErrorEvent mpiErrorEvent = new MpiErrorEvent(this);
				mpiErrorEvent.errorCode = e.getCode();
				mpiErrorEvent.description = e.getMessage();
				eventListener.error(mpiErrorEvent);
				engine.reportError(e);
			}
			// The decision is copied back even when the handler threw, keeping whatever it had set
			// before failing.
			accept[0] = mpiSSLServerAuthenticationEvent.accept;
		}
	}

	public void fireSSLStatus(String message) {
		if (eventListener != null) {
			MpiSSLStatusEvent mpiSSLStatusEvent = new MpiSSLStatusEvent(this);
			mpiSSLStatusEvent.message= message;

			try {
				eventListener.SSLStatus(mpiSSLStatusEvent);
			}
			catch(Throwable t) {
				EngineException e = new EngineException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
				MpiErrorEvent mpiErrorEvent = new MpiErrorEvent(this);
				mpiErrorEvent.errorCode = e.getCode();
				mpiErrorEvent.description = e.getMessage();
				eventListener.error(mpiErrorEvent);
				engine.reportError(e);
			}
		}
	}

	/**
	 * Register a MpiEventListener whose callback methods will be called for each MpiEvent event.
	 */
	public synchronized void addMpiEventListener(MpiEventListener mel)
	throws TooManyListenersException {
		// Only one listener is held; registering another replaces the previous one, and no
		// TooManyListenersException is raised here.
		this.eventListener = mel;
	}

	/**
	 * Unregister the current MpiEventListener.
	 */
	public synchronized void removeMpiEventListener(MpiEventListener mel) {
		// Clears the single listener whatever argument is passed.
		this.eventListener = null;
	}
}
