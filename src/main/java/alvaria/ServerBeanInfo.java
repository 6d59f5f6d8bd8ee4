/*
 * Supplies JavaBeans metadata for Server so builder tools show a curated property sheet and an
 * icon. getIcon maps each BeanInfo icon constant to a GIF loaded through SimpleBeanInfo.loadImage.
 * getPropertyDescriptors builds one PropertyDescriptor per exposed property against the shared
 * serverClass field. Each descriptor gets a short description, a custom editor class or a hidden
 * flag, and all of them are returned in one array. Methods not overridden here keep
 * SimpleBeanInfo's null defaults, which leave events, methods and the bean descriptor to the
 * Introspector's own reflection.
 */
package alvaria;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ServerBeanInfo extends SimpleBeanInfo {

	/**
	 * Every descriptor below is bound to this class, so each getter and setter name must exist on
	 * it with matching types. The PropertyDescriptor constructor checks this and throws
	 * IntrospectionException otherwise. The field is package-private and not final, so a change
	 * made before getPropertyDescriptors runs would point all descriptors at another class.
	 */
	Class serverClass = Server.class;

    /**
     * The Introspector finds this class by appending BeanInfo to the bean's class name in the same
     * package and creates it through a public no-argument constructor, so this constructor must
     * stay public and parameterless.
     */
    public ServerBeanInfo() {
    	super();
    }

	/**
	 * Mono requests get the same color GIFs as the color request of the same size. loadImage
	 * resolves these paths relative to this class's package, so the img folders must sit under
	 * alvaria on the classpath.
	 */
	public Image getIcon(int iconType) {

		// Any iconType other than the four constants falls through to the null at the end, meaning
		// no icon. loadImage also yields null when the GIF resource cannot be found or read.
		switch(iconType) {
			case BeanInfo.ICON_COLOR_16x16 : return loadImage("img/gif16c/server.gif");
			case BeanInfo.ICON_COLOR_32x32 : return loadImage("img/gif32c/server.gif");
			case BeanInfo.ICON_MONO_16x16 : return loadImage("img/gif16c/server.gif");
			case BeanInfo.ICON_MONO_32x32 : return loadImage("img/gif32c/server.gif");
		}
		return null;
	}


	/**
	 * Builds a fresh array on every call. The four-argument constructor takes explicit getter and
	 * setter names rather than deriving them, so the names must match Server's methods exactly,
	 * and a null setter name makes the property read-only. The Introspector uses this array in
	 * place of reflection for Server's own properties, so a property left out here does not appear
	 * in tools even if Server has accessors for it.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		// All descriptors are built inside one try, so a single bad method name aborts the whole
		// list rather than just that property.
		try {

			// About and RuntimeLicense carry custom editors instead of a short description.
			PropertyDescriptor _about = new PropertyDescriptor("About", serverClass, "getAbout", "setAbout");
			// Only the editor's class is stored and no editor instance is created here, so
			// problems in the editor itself show up only when a tool opens the property.
			_about.setPropertyEditorClass(ServerAboutPropertyEditor.class);
			PropertyDescriptor _runtimeLicense = new PropertyDescriptor("RuntimeLicense", serverClass, "getRuntimeLicense", "setRuntimeLicense");
			// ServerRuntimeLicensePropertyEditor refreshes its value from a license check each
			// time its text is read, so the shown value is recomputed rather than taken from the
			// bean.
			_runtimeLicense.setPropertyEditorClass(ServerRuntimeLicensePropertyEditor.class);
			PropertyDescriptor _accountType = new PropertyDescriptor("accountType", serverClass, "getAccountType", "setAccountType");
			// Short descriptions are plain text for tools to display and do not affect how the
			// property is read or written.
			_accountType.setShortDescription("Indicates the type of account.");
			PropertyDescriptor _acquirerBIN = new PropertyDescriptor("acquirerBIN", serverClass, "getAcquirerBIN", "setAcquirerBIN");
			_acquirerBIN.setShortDescription("Acquiring institution identification code.");
			PropertyDescriptor _acquirerMerchantId = new PropertyDescriptor("acquirerMerchantId", serverClass, "getAcquirerMerchantId", "setAcquirerMerchantId");
			_acquirerMerchantId.setShortDescription("Acquirer-assigned merchant identifier.");
			// The name is passed as ACSURL with its capitals kept; since the method names are
			// explicit, no decapitalizing rule applies and tools list the property under this
			// exact name.
			PropertyDescriptor _aCSURL = new PropertyDescriptor("ACSURL", serverClass, "getACSURL", "setACSURL");
			_aCSURL.setShortDescription("URL of the ACS to be used for the challenge.");
			// A null write method name leaves this descriptor read-only, so tools show
			// authenticationECI but cannot set it. authenticationValue, challengeComplete,
			// clientAuthResponse, transactionStatus and the other null-setter entries below behave
			// the same way.
			PropertyDescriptor _authenticationECI = new PropertyDescriptor("authenticationECI", serverClass, "getAuthenticationECI", null);
			_authenticationECI.setShortDescription("Value to be passed in the authorization message.");
			PropertyDescriptor _authenticationIndicator = new PropertyDescriptor("authenticationIndicator", serverClass, "getAuthenticationIndicator", "setAuthenticationIndicator");
			_authenticationIndicator.setShortDescription("3DS Requestor Authentication Indicator.");
			PropertyDescriptor _authenticationValue = new PropertyDescriptor("authenticationValue", serverClass, "getAuthenticationValue", null);
			_authenticationValue.setShortDescription("Used to provide proof of authentication.");
			PropertyDescriptor _billingAddress = new PropertyDescriptor("billingAddress", serverClass, "getBillingAddress", "setBillingAddress");
			_billingAddress.setShortDescription("The customer's billing address.");
			PropertyDescriptor _browserAcceptHeader = new PropertyDescriptor("browserAcceptHeader", serverClass, "getBrowserAcceptHeader", "setBrowserAcceptHeader");
			_browserAcceptHeader.setShortDescription("HTTP accept header sent from the cardholder's browser.");
			PropertyDescriptor _browserIPAddress = new PropertyDescriptor("browserIPAddress", serverClass, "getBrowserIPAddress", "setBrowserIPAddress");
			_browserIPAddress.setShortDescription("IP address of the cardholder's browser.");
			// browserJavaEnabledVal gets both a description and a tag-based editor, so tools offer
			// jeNotPresent, jeTrue and jeFalse instead of the raw int.
			PropertyDescriptor _browserJavaEnabledVal = new PropertyDescriptor("browserJavaEnabledVal", serverClass, "getBrowserJavaEnabledVal", "setBrowserJavaEnabledVal");
			_browserJavaEnabledVal.setShortDescription("Ability of the cardholder's browser to execute Java.");
			_browserJavaEnabledVal.setPropertyEditorClass(ServerBrowserJavaEnabledValPropertyEditor.class);
			// The editor set below maps the bje-prefixed tags to Server's bjeNotPresent, bjeTrue
			// and bjeFalse values in the same index-based way.
			PropertyDescriptor _browserJavaScriptEnabledVal = new PropertyDescriptor("browserJavaScriptEnabledVal", serverClass, "getBrowserJavaScriptEnabledVal", "setBrowserJavaScriptEnabledVal");
			_browserJavaScriptEnabledVal.setShortDescription("Ability of the cardholder's browser to execute JavaScript.");
			_browserJavaScriptEnabledVal.setPropertyEditorClass(ServerBrowserJavaScriptEnabledValPropertyEditor.class);
			PropertyDescriptor _browserLanguage = new PropertyDescriptor("browserLanguage", serverClass, "getBrowserLanguage", "setBrowserLanguage");
			_browserLanguage.setShortDescription("The cardholder's browser language.");
			PropertyDescriptor _browserScreenColorDepth = new PropertyDescriptor("browserScreenColorDepth", serverClass, "getBrowserScreenColorDepth", "setBrowserScreenColorDepth");
			_browserScreenColorDepth.setShortDescription("The screen color depth of the cardholder's browser.");
			PropertyDescriptor _browserScreenHeight = new PropertyDescriptor("browserScreenHeight", serverClass, "getBrowserScreenHeight", "setBrowserScreenHeight");
			_browserScreenHeight.setShortDescription("The screen height of the cardholder's browser.");
			PropertyDescriptor _browserScreenWidth = new PropertyDescriptor("browserScreenWidth", serverClass, "getBrowserScreenWidth", "setBrowserScreenWidth");
			_browserScreenWidth.setShortDescription("The screen width of the cardholder's browser.");
			PropertyDescriptor _browserTimeZone = new PropertyDescriptor("browserTimeZone", serverClass, "getBrowserTimeZone", "setBrowserTimeZone");
			_browserTimeZone.setShortDescription("The timezone offset of the cardholder's browser.");
			PropertyDescriptor _browserUserAgent = new PropertyDescriptor("browserUserAgent", serverClass, "getBrowserUserAgent", "setBrowserUserAgent");
			_browserUserAgent.setShortDescription("The User-Agent provided by the cardholder's browser.");
			PropertyDescriptor _cardExpDate = new PropertyDescriptor("cardExpDate", serverClass, "getCardExpDate", "setCardExpDate");
			_cardExpDate.setShortDescription("Expiration date of the PAN or Token.");
			PropertyDescriptor _cardholderEmail = new PropertyDescriptor("cardholderEmail", serverClass, "getCardholderEmail", "setCardholderEmail");
			_cardholderEmail.setShortDescription("The cardholder email address.");
			PropertyDescriptor _cardholderHomePhone = new PropertyDescriptor("cardholderHomePhone", serverClass, "getCardholderHomePhone", "setCardholderHomePhone");
			_cardholderHomePhone.setShortDescription("The cardholder home phone number.");
			PropertyDescriptor _cardholderMobilePhone = new PropertyDescriptor("cardholderMobilePhone", serverClass, "getCardholderMobilePhone", "setCardholderMobilePhone");
			_cardholderMobilePhone.setShortDescription("The cardholder mobile phone number.");
			PropertyDescriptor _cardholderName = new PropertyDescriptor("cardholderName", serverClass, "getCardholderName", "setCardholderName");
			_cardholderName.setShortDescription("Name of the cardholder.");
			PropertyDescriptor _cardholderWorkPhone = new PropertyDescriptor("cardholderWorkPhone", serverClass, "getCardholderWorkPhone", "setCardholderWorkPhone");
			_cardholderWorkPhone.setShortDescription("The cardholder work phone number.");
			PropertyDescriptor _cardNumber = new PropertyDescriptor("cardNumber", serverClass, "getCardNumber", "setCardNumber");
			_cardNumber.setShortDescription("Customer's account number that will be authenticated.");
			// cardRanges has no setter and is flagged hidden below, which marks it for tool use
			// only and keeps it off ordinary property sheets.
			PropertyDescriptor _cardRanges = new PropertyDescriptor("cardRanges", serverClass, "getCardRanges", null);
			_cardRanges.setShortDescription("A collection of card ranges to be added to or removed from the cache.");
			// setHidden only marks the descriptor; the getter still works and code that walks the
			// descriptors still sees the property.
			_cardRanges.setHidden(true);
			// For this boolean property the read method is named isChallengeComplete. Because the
			// name is given explicitly, the constructor looks for exactly that method and would
			// fail if Server offered only getChallengeComplete.
			PropertyDescriptor _challengeComplete = new PropertyDescriptor("challengeComplete", serverClass, "isChallengeComplete", null);
			_challengeComplete.setShortDescription("Whether or not the challenge cycle is complete.");
			PropertyDescriptor _challengeWindowSize = new PropertyDescriptor("challengeWindowSize", serverClass, "getChallengeWindowSize", "setChallengeWindowSize");
			_challengeWindowSize.setShortDescription("Challenge window size.");
			PropertyDescriptor _clientAuthRequest = new PropertyDescriptor("clientAuthRequest", serverClass, "getClientAuthRequest", "setClientAuthRequest");
			_clientAuthRequest.setShortDescription("The data received by the class to be sent in the authentication request.");
			PropertyDescriptor _clientAuthResponse = new PropertyDescriptor("clientAuthResponse", serverClass, "getClientAuthResponse", null);
			_clientAuthResponse.setShortDescription("The authentication response for an app-based flow.");
			PropertyDescriptor _dataPacketOut = new PropertyDescriptor("dataPacketOut", serverClass, "getDataPacketOut", null);
			_dataPacketOut.setShortDescription("Contains the data packet sent to the server.");
			// dataPacketOut is both read-only and hidden, like cardRanges.
			_dataPacketOut.setHidden(true);
			PropertyDescriptor _deviceChannel = new PropertyDescriptor("deviceChannel", serverClass, "getDeviceChannel", "setDeviceChannel");
			_deviceChannel.setShortDescription("Device channel.");
			PropertyDescriptor _directoryServerURL = new PropertyDescriptor("directoryServerURL", serverClass, "getDirectoryServerURL", "setDirectoryServerURL");
			_directoryServerURL.setShortDescription("The address of the Directory Server.");
			PropertyDescriptor _errorPacket = new PropertyDescriptor("errorPacket", serverClass, "getErrorPacket", null);
			_errorPacket.setShortDescription("The error packet.");
			PropertyDescriptor _extensions = new PropertyDescriptor("extensions", serverClass, "getExtensions", null);
			_extensions.setShortDescription("Extensions to be included in the next outgoing packet.");
			PropertyDescriptor _merchantCategoryCode = new PropertyDescriptor("merchantCategoryCode", serverClass, "getMerchantCategoryCode", "setMerchantCategoryCode");
			_merchantCategoryCode.setShortDescription("Merchant category code.");
			PropertyDescriptor _merchantCountryCode = new PropertyDescriptor("merchantCountryCode", serverClass, "getMerchantCountryCode", "setMerchantCountryCode");
			_merchantCountryCode.setShortDescription("Country code of the merchant.");
			PropertyDescriptor _merchantName = new PropertyDescriptor("merchantName", serverClass, "getMerchantName", "setMerchantName");
			_merchantName.setShortDescription("Merchant name.");
			PropertyDescriptor _messageCategory = new PropertyDescriptor("messageCategory", serverClass, "getMessageCategory", "setMessageCategory");
			_messageCategory.setShortDescription("The category of the message.");
			PropertyDescriptor _methodNotificationURL = new PropertyDescriptor("methodNotificationURL", serverClass, "getMethodNotificationURL", "setMethodNotificationURL");
			_methodNotificationURL.setShortDescription("The URL to which the method notification will be posted.");
			PropertyDescriptor _notificationURL = new PropertyDescriptor("notificationURL", serverClass, "getNotificationURL", "setNotificationURL");
			_notificationURL.setShortDescription("The notification URL to which the challenge response is sent.");
			// No editor class is set for proxy, so editing it in a tool depends on an editor being
			// registered for its type.
			PropertyDescriptor _proxy = new PropertyDescriptor("proxy", serverClass, "getProxy", "setProxy");
			_proxy.setShortDescription("A set of properties related to proxy access.");
			PropertyDescriptor _purchaseAmount = new PropertyDescriptor("purchaseAmount", serverClass, "getPurchaseAmount", "setPurchaseAmount");
			_purchaseAmount.setShortDescription("Purchase amount to be authorized.");
			PropertyDescriptor _purchaseCurrency = new PropertyDescriptor("purchaseCurrency", serverClass, "getPurchaseCurrency", "setPurchaseCurrency");
			_purchaseCurrency.setShortDescription("Identifies the type of currency used by the merchant.");
			PropertyDescriptor _purchaseDate = new PropertyDescriptor("purchaseDate", serverClass, "getPurchaseDate", "setPurchaseDate");
			_purchaseDate.setShortDescription("The date of the transaction.");
			PropertyDescriptor _purchaseExponent = new PropertyDescriptor("purchaseExponent", serverClass, "getPurchaseExponent", "setPurchaseExponent");
			_purchaseExponent.setShortDescription("Minor units of currency.");
			PropertyDescriptor _recurringExpDate = new PropertyDescriptor("recurringExpDate", serverClass, "getRecurringExpDate", "setRecurringExpDate");
			_recurringExpDate.setShortDescription("Recurring expiration date.");
			PropertyDescriptor _recurringFrequency = new PropertyDescriptor("recurringFrequency", serverClass, "getRecurringFrequency", "setRecurringFrequency");
			_recurringFrequency.setShortDescription("The number of days between recurring payments.");
			PropertyDescriptor _requestorId = new PropertyDescriptor("requestorId", serverClass, "getRequestorId", "setRequestorId");
			_requestorId.setShortDescription("Directory server assigned 3DS Requestor identifier.");
			PropertyDescriptor _requestorName = new PropertyDescriptor("requestorName", serverClass, "getRequestorName", "setRequestorName");
			_requestorName.setShortDescription("Directory server assigned 3DS Requestor name.");
			PropertyDescriptor _requestorURL = new PropertyDescriptor("requestorURL", serverClass, "getRequestorURL", "setRequestorURL");
			_requestorURL.setShortDescription("3DS Requestor website or customer care site.");
			PropertyDescriptor _resultsStatus = new PropertyDescriptor("resultsStatus", serverClass, "getResultsStatus", "setResultsStatus");
			_resultsStatus.setShortDescription("The status of the Results Request.");
			PropertyDescriptor _resultsURL = new PropertyDescriptor("resultsURL", serverClass, "getResultsURL", "setResultsURL");
			_resultsURL.setShortDescription("3DS Server URL.");
			PropertyDescriptor _serialNumber = new PropertyDescriptor("serialNumber", serverClass, "getSerialNumber", "setSerialNumber");
			_serialNumber.setShortDescription("Serial number indicating the state of the current card range cache.");
			PropertyDescriptor _serverTransactionId = new PropertyDescriptor("serverTransactionId", serverClass, "getServerTransactionId", "setServerTransactionId");
			_serverTransactionId.setShortDescription("Server transaction identifier.");
			PropertyDescriptor _shippingAddress = new PropertyDescriptor("shippingAddress", serverClass, "getShippingAddress", "setShippingAddress");
			_shippingAddress.setShortDescription("The customer's shipping address.");
			PropertyDescriptor _SSLAcceptServerCert = new PropertyDescriptor("SSLAcceptServerCert", serverClass, "getSSLAcceptServerCert", "setSSLAcceptServerCert");
			_SSLAcceptServerCert.setShortDescription("Instructs the class to unconditionally accept the server certificate that matches the supplied certificate.");
			PropertyDescriptor _SSLCert = new PropertyDescriptor("SSLCert", serverClass, "getSSLCert", "setSSLCert");
			_SSLCert.setShortDescription("The certificate to be used during SSL negotiation.");
			PropertyDescriptor _SSLServerCert = new PropertyDescriptor("SSLServerCert", serverClass, "getSSLServerCert", null);
			_SSLServerCert.setShortDescription("The server certificate for the last established connection.");
			PropertyDescriptor _timeout = new PropertyDescriptor("timeout", serverClass, "getTimeout", "setTimeout");
			_timeout.setShortDescription("A timeout for the class.");
			PropertyDescriptor _transactionStatus = new PropertyDescriptor("transactionStatus", serverClass, "getTransactionStatus", null);
			_transactionStatus.setShortDescription("The transaction status from the last parsed message (ARes, RReq, or CRes).");

			// Descriptors appear in the order they were built, except About and RuntimeLicense,
			// which are created first but placed at the end, so tools that keep array order list
			// them last. A descriptor created above but left out of this array would never reach a
			// tool.
			return new PropertyDescriptor[] {_accountType, _acquirerBIN, _acquirerMerchantId, _aCSURL, _authenticationECI, _authenticationIndicator, _authenticationValue, _billingAddress, _browserAcceptHeader, _browserIPAddress, _browserJavaEnabledVal, _browserJavaScriptEnabledVal, _browserLanguage, _browserScreenColorDepth, _browserScreenHeight, _browserScreenWidth, _browserTimeZone, _browserUserAgent, _cardExpDate, _cardholderEmail, _cardholderHomePhone, _cardholderMobilePhone, _cardholderName, _cardholderWorkPhone, _cardNumber, _cardRanges, _challengeComplete, _challengeWindowSize, _clientAuthRequest, _clientAuthResponse, _dataPacketOut, _deviceChannel, _directoryServerURL, _errorPacket, _extensions, _merchantCategoryCode, _merchantCountryCode, _merchantName, _messageCategory, _methodNotificationURL, _notificationURL, _proxy, _purchaseAmount, _purchaseCurrency, _purchaseDate, _purchaseExponent, _recurringExpDate, _recurringFrequency, _requestorId, _requestorName, _requestorURL, _resultsStatus, _resultsURL, _serialNumber, _serverTransactionId, _shippingAddress, _SSLAcceptServerCert, _SSLCert, _SSLServerCert, _timeout, _transactionStatus, _about, _runtimeLicense};
		}
		catch (IntrospectionException ex) {
			// On failure the trace goes to standard error and null is returned. SimpleBeanInfo's
			// contract treats null as no explicit information, so the Introspector then derives
			// Server's properties by reflection, losing the descriptions, editors and hidden
			// flags.
			ex.printStackTrace();
        return null;
		}
	}
}
