/*
 * Describes the Mpi bean to visual builder tools through the standard JavaBeans introspection
 * hooks. getIcon picks a 16- or 32-pixel image, and getPropertyDescriptors lists each exposed
 * property with its getter, its optional setter, tooltip text, and whether tools should hide it.
 * Every descriptor is bound to the class held in beanClass, so each method name given here must
 * exist on that class with a bean-compatible signature. The About and RuntimeLicense properties
 * get custom editors instead of descriptions. If any descriptor can't be built, no partial list is
 * returned.
 */
package alvaria;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Extends SimpleBeanInfo, so every BeanInfo method not overridden here returns null or -1, which
 * tells the Introspector to fall back to reflection for events, methods and the rest.
 */
public class MpiBeanInfo extends SimpleBeanInfo  {

	/**
	 * Every descriptor is resolved against this class. It is a plain instance field, so changing
	 * it after construction would make later getPropertyDescriptors calls look up the same method
	 * names on another class.
	 */
	Class beanClass = Mpi.class;

  /**
   * The Introspector creates BeanInfo classes reflectively, which needs this public no-argument
   * constructor.
   */
  public MpiBeanInfo() { }

	/**
	 * Maps the four standard icon kinds to two images and ignores color versus monochrome; for
	 * example, ICON_MONO_32x32 loads the same 32-pixel color file as ICON_COLOR_32x32.
	 */
	@Override
	public Image getIcon(int iconType) {
		if (iconType == BeanInfo.ICON_COLOR_16x16 || iconType == BeanInfo.ICON_MONO_16x16) {
			// loadImage resolves the path as a resource relative to this class and yields null if
			// it can't be found, so a missing file shows up as no icon rather than as an error.
			return loadImage("img/gif16c/mpi.gif");
		}
		if (iconType == BeanInfo.ICON_COLOR_32x32 || iconType == BeanInfo.ICON_MONO_32x32) {
			return loadImage("img/gif32c/mpi.gif");
		}
    // Any other icon kind gets null, which BeanInfo treats as no icon available.
    return null;
	}

  /**
   * Builds new descriptor objects on every call, so a caller that modifies the returned
   * descriptors does not affect later calls.
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // The four-argument constructor takes explicit getter and setter names, so the property name
      // keeps its capitalization as written (About, ACSURL) rather than having it derived from the
      // methods. A name that doesn't match a suitable public method on beanClass throws
      // IntrospectionException.
      PropertyDescriptor _About = new PropertyDescriptor("About", beanClass, "getAbout", "setAbout");
      // About and RuntimeLicense are edited through dedicated editor classes instead of the
      // default editor for their type; MpiRuntimeLicensePropertyEditor refreshes its text from a
      // license check each time its text is requested.
      _About.setPropertyEditorClass(MpiAboutPropertyEditor.class);

      PropertyDescriptor _RuntimeLicense = new PropertyDescriptor("RuntimeLicense", beanClass, "getRuntimeLicense", "setRuntimeLicense");
      _RuntimeLicense.setPropertyEditorClass(MpiRuntimeLicensePropertyEditor.class);

      // A null setter name makes the property read-only. Every read-only property here is also
      // marked hidden, except SSLServerCert.
      PropertyDescriptor _ACSURL = new PropertyDescriptor("ACSURL", beanClass, "getACSURL", null);
      _ACSURL.setShortDescription("Fully qualified URL of an Access Control Server.");
      // setHidden only flags the property for tools; the Introspector still reports it and the
      // getter still works.
      _ACSURL.setHidden(true);

      PropertyDescriptor _authenticationCAVV = new PropertyDescriptor("authenticationCAVV", beanClass, "getAuthenticationCAVV", null);
      _authenticationCAVV.setShortDescription("Cardholder Authentication Verification Value.");
      _authenticationCAVV.setHidden(true);

      PropertyDescriptor _authenticationCAVVAlgorithm = new PropertyDescriptor("authenticationCAVVAlgorithm", beanClass, "getAuthenticationCAVVAlgorithm", null);
      _authenticationCAVVAlgorithm.setShortDescription("Indicates the algorithm used to generate the AuthenticationCAVV value.");
      _authenticationCAVVAlgorithm.setHidden(true);

      PropertyDescriptor _authenticationCertificate = new PropertyDescriptor("authenticationCertificate", beanClass, "getAuthenticationCertificate", null);
      _authenticationCertificate.setShortDescription("Contains the signing certificate for the PARes message returned by the ACS.");
      _authenticationCertificate.setHidden(true);

      PropertyDescriptor _authenticationECI = new PropertyDescriptor("authenticationECI", beanClass, "getAuthenticationECI", null);
      _authenticationECI.setShortDescription("Value to be passed in the authorization message.");
      _authenticationECI.setHidden(true);

      // Writable and not hidden, so builder tools show it in their property sheet for the user to
      // set, unlike the read-only hidden values around it.
      PropertyDescriptor _authenticationErrorURL = new PropertyDescriptor("authenticationErrorURL", beanClass, "getAuthenticationErrorURL", "setAuthenticationErrorURL");
      _authenticationErrorURL.setShortDescription("Location where authentication errors are posted to.");

      PropertyDescriptor _authenticationStatus = new PropertyDescriptor("authenticationStatus", beanClass, "getAuthenticationStatus", null);
      _authenticationStatus.setShortDescription("Indicates whether a transaction qualifies as an authenticated transaction.");
      _authenticationStatus.setHidden(true);

      PropertyDescriptor _authenticationTime = new PropertyDescriptor("authenticationTime", beanClass, "getAuthenticationTime", null);
      _authenticationTime.setShortDescription("Date and time Payer Authentication Response message was signed by the ACS.");
      _authenticationTime.setHidden(true);

      PropertyDescriptor _authenticationXID = new PropertyDescriptor("authenticationXID", beanClass, "getAuthenticationXID", null);
      _authenticationXID.setShortDescription("The unique transaction identifier.");
      _authenticationXID.setHidden(true);

      PropertyDescriptor _browserAcceptHeader = new PropertyDescriptor("browserAcceptHeader", beanClass, "getBrowserAcceptHeader", "setBrowserAcceptHeader");
      _browserAcceptHeader.setShortDescription("HTTP accept header sent from the cardholder's browser.");

      PropertyDescriptor _browserDeviceCategory = new PropertyDescriptor("browserDeviceCategory", beanClass, "getBrowserDeviceCategory", "setBrowserDeviceCategory");
      _browserDeviceCategory.setShortDescription("Indicates the type of cardholder device.");

      PropertyDescriptor _browserUserAgentHeader = new PropertyDescriptor("browserUserAgentHeader", beanClass, "getBrowserUserAgentHeader", "setBrowserUserAgentHeader");
      _browserUserAgentHeader.setShortDescription("HTTP user-agent header sent from the customer's browser.");

      PropertyDescriptor _cardEnrolled = new PropertyDescriptor("cardEnrolled", beanClass, "getCardEnrolled", null);
      _cardEnrolled.setShortDescription("Indicates whether the CardNumber can be authenticated.");
      _cardEnrolled.setHidden(true);

      PropertyDescriptor _cardExpMonth = new PropertyDescriptor("cardExpMonth", beanClass, "getCardExpMonth", "setCardExpMonth");
      _cardExpMonth.setShortDescription("Expiration month of the credit card specified in CardNumber .");

      PropertyDescriptor _cardExpYear = new PropertyDescriptor("cardExpYear", beanClass, "getCardExpYear", "setCardExpYear");
      _cardExpYear.setShortDescription("Expiration year of the credit card specified in CardNumber .");

      PropertyDescriptor _cardNumber = new PropertyDescriptor("cardNumber", beanClass, "getCardNumber", "setCardNumber");
      _cardNumber.setShortDescription("Customer's credit card number to be authenticated.");

      PropertyDescriptor _cardRanges = new PropertyDescriptor("cardRanges", beanClass, "getCardRanges", null);
      _cardRanges.setShortDescription("A collection of card ranges to be added to or removed from the cache.");
      _cardRanges.setHidden(true);

      PropertyDescriptor _currencyCode = new PropertyDescriptor("currencyCode", beanClass, "getCurrencyCode", "setCurrencyCode");
      _currencyCode.setShortDescription("Identifies the type of currency used by the merchant.");

      PropertyDescriptor _currencyExponent = new PropertyDescriptor("currencyExponent", beanClass, "getCurrencyExponent", "setCurrencyExponent");
      _currencyExponent.setShortDescription("Minor units of currency.");

      // dataPacketOut, errorPacket and responsePacket have getters only and are hidden, so they
      // can be read from code but never edited in a tool.
      PropertyDescriptor _dataPacketOut = new PropertyDescriptor("dataPacketOut", beanClass, "getDataPacketOut", null);
      _dataPacketOut.setShortDescription("Contains the data packet sent to the server.");
      _dataPacketOut.setHidden(true);

      PropertyDescriptor _directoryServerURL = new PropertyDescriptor("directoryServerURL", beanClass, "getDirectoryServerURL", "setDirectoryServerURL");
      _directoryServerURL.setShortDescription("The address of the Directory Server.");

      PropertyDescriptor _enrollmentErrorURL = new PropertyDescriptor("enrollmentErrorURL", beanClass, "getEnrollmentErrorURL", "setEnrollmentErrorURL");
      _enrollmentErrorURL.setShortDescription("Location where card range and enrollment verification errors are posted to.");

      PropertyDescriptor _errorPacket = new PropertyDescriptor("errorPacket", beanClass, "getErrorPacket", null);
      _errorPacket.setShortDescription("Contains an XML-formatted error packet after receiving an invalid response from the Directory or Access Control Server.");
      _errorPacket.setHidden(true);

      PropertyDescriptor _extension = new PropertyDescriptor("extension", beanClass, "getExtension", "setExtension");
      _extension.setShortDescription("Any data necessary to support additional features.");

      PropertyDescriptor _merchantBankId = new PropertyDescriptor("merchantBankId", beanClass, "getMerchantBankId", "setMerchantBankId");
      _merchantBankId.setShortDescription("The number which identifies the merchant's bank or processor.");

      PropertyDescriptor _merchantCountryCode = new PropertyDescriptor("merchantCountryCode", beanClass, "getMerchantCountryCode", "setMerchantCountryCode");
      _merchantCountryCode.setShortDescription("Identifies the country where the merchant is located.");

      PropertyDescriptor _merchantName = new PropertyDescriptor("merchantName", beanClass, "getMerchantName", "setMerchantName");
      _merchantName.setShortDescription("Contains the name of the merchant.");

      PropertyDescriptor _merchantNumber = new PropertyDescriptor("merchantNumber", beanClass, "getMerchantNumber", "setMerchantNumber");
      _merchantNumber.setShortDescription("A unique number used to identify the merchant within the VisaNet system.");

      PropertyDescriptor _merchantPassword = new PropertyDescriptor("merchantPassword", beanClass, "getMerchantPassword", "setMerchantPassword");
      _merchantPassword.setShortDescription("Merchant's password.");

      PropertyDescriptor _merchantURL = new PropertyDescriptor("merchantURL", beanClass, "getMerchantURL", "setMerchantURL");
      _merchantURL.setShortDescription("Merchant's URL.");

      PropertyDescriptor _messageId = new PropertyDescriptor("messageId", beanClass, "getMessageId", "setMessageId");
      _messageId.setShortDescription("Unique identification number for each message.");

      // protocolVersion, the three recur properties and rootCertificate are writable but hidden,
      // so code can still set them while builder tools leave them out of the default property
      // sheet.
      PropertyDescriptor _protocolVersion = new PropertyDescriptor("protocolVersion", beanClass, "getProtocolVersion", "setProtocolVersion");
      _protocolVersion.setShortDescription("Indicates the 3-D Secure protocol version.");
      _protocolVersion.setHidden(true);

      PropertyDescriptor _proxy = new PropertyDescriptor("proxy", beanClass, "getProxy", "setProxy");
      _proxy.setShortDescription("A set of properties related to proxy access.");

      PropertyDescriptor _recurEndDate = new PropertyDescriptor("recurEndDate", beanClass, "getRecurEndDate", "setRecurEndDate");
      _recurEndDate.setShortDescription("The date after which no further authorizations should be performed.");
      _recurEndDate.setHidden(true);

      PropertyDescriptor _recurFrequency = new PropertyDescriptor("recurFrequency", beanClass, "getRecurFrequency", "setRecurFrequency");
      _recurFrequency.setShortDescription("An integer indicating the minimum number of days between authorizations.");
      _recurFrequency.setHidden(true);

      PropertyDescriptor _recurInstallments = new PropertyDescriptor("recurInstallments", beanClass, "getRecurInstallments", "setRecurInstallments");
      _recurInstallments.setShortDescription("An integer indicating the maximum number of permitted authorizations for installment payments.");
      _recurInstallments.setHidden(true);

      PropertyDescriptor _responsePacket = new PropertyDescriptor("responsePacket", beanClass, "getResponsePacket", null);
      _responsePacket.setShortDescription("Contains the response returned by the Directory Server or ACS.");
      _responsePacket.setHidden(true);

      PropertyDescriptor _rootCertificate = new PropertyDescriptor("rootCertificate", beanClass, "getRootCertificate", "setRootCertificate");
      _rootCertificate.setShortDescription("Contains the certificate used to verify the signature of the PARes message returned by the ACS.");
      _rootCertificate.setHidden(true);

      PropertyDescriptor _serialNumber = new PropertyDescriptor("serialNumber", beanClass, "getSerialNumber", "setSerialNumber");
      _serialNumber.setShortDescription("Serial number indicating the state of the current card range cache.");

      PropertyDescriptor _SSLAcceptServerCert = new PropertyDescriptor("SSLAcceptServerCert", beanClass, "getSSLAcceptServerCert", "setSSLAcceptServerCert");
      _SSLAcceptServerCert.setShortDescription("Instructs the class to unconditionally accept the server certificate that matches the supplied certificate.");

      PropertyDescriptor _SSLCert = new PropertyDescriptor("SSLCert", beanClass, "getSSLCert", "setSSLCert");
      _SSLCert.setShortDescription("The certificate to be used during SSL negotiation.");

      // SSLServerCert is the one read-only descriptor left visible, so tools display it but offer
      // no way to edit it.
      PropertyDescriptor _SSLServerCert = new PropertyDescriptor("SSLServerCert", beanClass, "getSSLServerCert", null);
      _SSLServerCert.setShortDescription("The server certificate for the last established connection.");

      PropertyDescriptor _timeout = new PropertyDescriptor("timeout", beanClass, "getTimeout", "setTimeout");
      _timeout.setShortDescription("A timeout for the class.");

      PropertyDescriptor _transactionAmount = new PropertyDescriptor("transactionAmount", beanClass, "getTransactionAmount", "setTransactionAmount");
      _transactionAmount.setShortDescription("Purchase amount to be authorized.");

      PropertyDescriptor _transactionDate = new PropertyDescriptor("transactionDate", beanClass, "getTransactionDate", "setTransactionDate");
      _transactionDate.setShortDescription("Optionally contains the date of the transaction.");

      PropertyDescriptor _transactionDescription = new PropertyDescriptor("transactionDescription", beanClass, "getTransactionDescription", "setTransactionDescription");
      _transactionDescription.setShortDescription("Brief description of goods to be purchased.");

      PropertyDescriptor _transactionDisplayAmount = new PropertyDescriptor("transactionDisplayAmount", beanClass, "getTransactionDisplayAmount", "setTransactionDisplayAmount");
      // The tooltip here is the same text used for transactionAmount, so the tooltips alone won't
      // tell the two properties apart.
      _transactionDisplayAmount.setShortDescription("Purchase amount to be authorized.");

      PropertyDescriptor _transactionId = new PropertyDescriptor("transactionId", beanClass, "getTransactionId", "setTransactionId");
      _transactionId.setShortDescription("Contains a unique transaction identifier.");

      PropertyDescriptor _vendorCode = new PropertyDescriptor("vendorCode", beanClass, "getVendorCode", null);
      _vendorCode.setShortDescription("Vendor-specific error code or explanatory text.");
      _vendorCode.setHidden(true);

      // Lists every descriptor built above in case-insensitive alphabetical order. About and
      // RuntimeLicense come last even though they were built first, so tools that keep this order
      // show them at the end.
      return new PropertyDescriptor[] { _ACSURL,_authenticationCAVV,_authenticationCAVVAlgorithm,_authenticationCertificate,_authenticationECI,_authenticationErrorURL,_authenticationStatus,_authenticationTime,_authenticationXID,_browserAcceptHeader,_browserDeviceCategory,_browserUserAgentHeader,_cardEnrolled,_cardExpMonth,_cardExpYear,_cardNumber,_cardRanges,_currencyCode,_currencyExponent,_dataPacketOut,_directoryServerURL,_enrollmentErrorURL,_errorPacket,_extension,_merchantBankId,_merchantCountryCode,_merchantName,_merchantNumber,_merchantPassword,_merchantURL,_messageId,_protocolVersion,_proxy,_recurEndDate,_recurFrequency,_recurInstallments,_responsePacket,_rootCertificate,_serialNumber,_SSLAcceptServerCert,_SSLCert,_SSLServerCert,_timeout,_transactionAmount,_transactionDate,_transactionDescription,_transactionDisplayAmount,_transactionId,_vendorCode,_About,_RuntimeLicense};

    }
    catch (IntrospectionException e) {
      // Any failed lookup lands here, so a single bad method name drops the whole list. The stack
      // trace goes to standard error and null is returned, which the Introspector takes as a
      // request to discover properties by reflection instead.
      e.printStackTrace();
      return null;
    }
  }



}
