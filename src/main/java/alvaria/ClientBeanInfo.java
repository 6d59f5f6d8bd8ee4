/*
 * Describes the Client bean to JavaBeans introspection. getIcon maps each of the four standard
 * icon kinds to a GIF resource. getPropertyDescriptors builds one PropertyDescriptor per exposed
 * Client property, binds it to an explicit getter and optional setter name, and attaches a short
 * description and, for some, a hidden flag or a custom property editor. Builder tools and
 * java.beans.Introspector call these methods on demand, and the class caches nothing, so each call
 * loads images and rebuilds the array afresh. A single failed method lookup turns the whole
 * descriptor set into null, which sends introspection back to plain reflection over Client.
 */
package alvaria;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The bean descriptor for client.
 */
public class ClientBeanInfo extends SimpleBeanInfo {
  
  /**
   * Every descriptor below targets this class. PropertyDescriptor resolves each getter and setter
   * name on it by reflection when getPropertyDescriptors runs. Renaming or removing one of those
   * Client methods therefore shows up there as an IntrospectionException, not as a compile error.
   */
  Class clientClass = Client.class;
  
  /**
   * Tools call this with one of the BeanInfo icon-kind constants. The paths have no leading slash,
   * so SimpleBeanInfo.loadImage resolves them relative to this class's package on the classpath,
   * and it yields null when the resource cannot be loaded. Both mono kinds get the same colour
   * GIFs as the colour kind of the same size, e.g. ICON_MONO_16x16 loads img/gif16c/client.gif.
   */
  public Image getIcon(int iconKind) {
    switch (iconKind) {
      case BeanInfo.ICON_COLOR_16x16:
        return loadImage("img/gif16c/client.gif");
      case BeanInfo.ICON_COLOR_32x32:
        return loadImage("img/gif32c/client.gif");
      case BeanInfo.ICON_MONO_16x16:
        return loadImage("img/gif16c/client.gif");
      case BeanInfo.ICON_MONO_32x32:
        return loadImage("img/gif32c/client.gif");
    }
    // Any kind other than the four constants, such as an arbitrary int, falls through to null,
    // which BeanInfo treats as no icon available.
    return null;
  }

  /**
   * Descriptors are built in a fixed sequence inside one try block. Each constructor call checks
   * that the named methods exist on Client with suitable types, so the first failure skips every
   * later descriptor and a partial array is never returned. A null setter name makes a property
   * read-only: builders display it but offer no editing.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // About and RuntimeLicense have no short description but get dedicated editor classes, which
      // a property sheet uses to render and edit the value in place of the default editor for the
      // property's type.
      PropertyDescriptor aboutPD = new PropertyDescriptor("About", clientClass, 
                                       "getAbout", "setAbout");
      aboutPD.setPropertyEditorClass(ClientAboutPropertyEditor.class);
      // ClientRuntimeLicensePropertyEditor resets its value from LicenseChecker inside getAsText,
      // so the sheet shows a freshly computed value each time it asks for the text.
      PropertyDescriptor runtimeLicensePD = new PropertyDescriptor("RuntimeLicense", clientClass, 
                                              "getRuntimeLicense", "setRuntimeLicense");
      runtimeLicensePD.setPropertyEditorClass(ClientRuntimeLicensePropertyEditor.class);
      
      /* Properties */

      PropertyDescriptor aCSHTMLPD = new PropertyDescriptor("ACSHTML", clientClass, 
                                        "getACSHTML", null);
      // setShortDescription supplies the explanatory text a builder shows beside the property; it
      // changes nothing about how Client behaves.
      aCSHTMLPD.setShortDescription("HTML provided by the ACS.");

      PropertyDescriptor aCSHTMLRefreshPD = new PropertyDescriptor("ACSHTMLRefresh", clientClass, 
                                              "getACSHTMLRefresh", null);
      aCSHTMLRefreshPD.setShortDescription("ACS HTML refresh.");

      PropertyDescriptor aCSRootCertsPD = new PropertyDescriptor("ACSRootCerts", clientClass, 
                                            "getACSRootCerts", null);
      aCSRootCertsPD.setShortDescription("A collection of trusted CA certificates.");
      // setHidden marks the property as meant for tools rather than people, so property sheets
      // normally omit it while Introspector still reports it and code can still read it.
      aCSRootCertsPD.setHidden(true);

      PropertyDescriptor aCSUITypePD = new PropertyDescriptor("ACSUIType", clientClass, 
                                           "getACSUIType", null);
      aCSUITypePD.setShortDescription("UI type rendered by the 3DS SDK.");

      PropertyDescriptor challengeAdditionalInformationPD = new PropertyDescriptor("challengeAdditionalInformation", clientClass, 
                                                              "getChallengeAdditionalInformation", null);
      challengeAdditionalInformationPD.setShortDescription("Challenge additional information text.");

      // This one, challengeDataEntry and the two whitelisting properties are the only
      // challenge-related descriptors with setters, so they are the ones a builder lets a user
      // edit.
      PropertyDescriptor challengeCancellationIndicatorPD = new PropertyDescriptor("challengeCancellationIndicator", clientClass, 
                                                              "getChallengeCancellationIndicator", "setChallengeCancellationIndicator");
      challengeCancellationIndicatorPD.setShortDescription("Challenge Cancellation Indicator.");

      // This is a boolean property whose read method uses the is prefix; because the method name
      // is given explicitly, no naming convention is involved. OOBContinuationIndicator and
      // whitelistingDataEntry follow the same pattern but also have setters.
      PropertyDescriptor challengeCompletePD = new PropertyDescriptor("challengeComplete", clientClass, 
                                                   "isChallengeComplete", null);
      challengeCompletePD.setShortDescription("Whether or not the challenge cycle is complete.");

      PropertyDescriptor challengeDataEntryPD = new PropertyDescriptor("challengeDataEntry", clientClass, 
                                                  "getChallengeDataEntry", "setChallengeDataEntry");
      challengeDataEntryPD.setShortDescription("Cardholder entered data.");

      PropertyDescriptor challengeInfoHeaderPD = new PropertyDescriptor("challengeInfoHeader", clientClass, 
                                                   "getChallengeInfoHeader", null);
      challengeInfoHeaderPD.setShortDescription("Challenge information screen header.");

      PropertyDescriptor challengeInfoLabelPD = new PropertyDescriptor("challengeInfoLabel", clientClass, 
                                                  "getChallengeInfoLabel", null);
      challengeInfoLabelPD.setShortDescription("Challenge information label.");

      PropertyDescriptor challengeInfoTextPD = new PropertyDescriptor("challengeInfoText", clientClass, 
                                                 "getChallengeInfoText", null);
      challengeInfoTextPD.setShortDescription("Challenge information text.");

      PropertyDescriptor challengeInfoTextIndicatorPD = new PropertyDescriptor("challengeInfoTextIndicator", clientClass, 
                                                          "getChallengeInfoTextIndicator", null);
      challengeInfoTextIndicatorPD.setShortDescription("Challenge information text indicator.");

      PropertyDescriptor challengeSelectInfoPD = new PropertyDescriptor("challengeSelectInfo", clientClass, 
                                                   "getChallengeSelectInfo", null);
      challengeSelectInfoPD.setShortDescription("Challenge selection information.");
      challengeSelectInfoPD.setHidden(true);

      PropertyDescriptor dataPacketOutPD = new PropertyDescriptor("dataPacketOut", clientClass, 
                                             "getDataPacketOut", null);
      dataPacketOutPD.setShortDescription("Contains the data packet sent to the server.");
      dataPacketOutPD.setHidden(true);

      PropertyDescriptor deviceParamsPD = new PropertyDescriptor("deviceParams", clientClass, 
                                            "getDeviceParams", null);
      deviceParamsPD.setShortDescription("Device information parameters.");

      // The directory server certificate and ID are both writable, unlike results such as
      // SSLServerCert and transactionStatus, which only have getters here.
      PropertyDescriptor directoryServerCertPD = new PropertyDescriptor("directoryServerCert", clientClass, 
                                                   "getDirectoryServerCert", "setDirectoryServerCert");
      directoryServerCertPD.setShortDescription("Directory Server public key certificate.");

      PropertyDescriptor directoryServerIdPD = new PropertyDescriptor("directoryServerId", clientClass, 
                                                 "getDirectoryServerId", "setDirectoryServerId");
      directoryServerIdPD.setShortDescription("Value of the Registered Application Provider Identifier (RID) unique to the payment system.");

      PropertyDescriptor errorPacketPD = new PropertyDescriptor("errorPacket", clientClass, 
                                           "getErrorPacket", null);
      errorPacketPD.setShortDescription("The error packet.");

      PropertyDescriptor expandableInformationLabelPD = new PropertyDescriptor("expandableInformationLabel", clientClass, 
                                                          "getExpandableInformationLabel", null);
      expandableInformationLabelPD.setShortDescription("Expandable information label.");

      PropertyDescriptor expandableInformationTextPD = new PropertyDescriptor("expandableInformationText", clientClass, 
                                                         "getExpandableInformationText", null);
      expandableInformationTextPD.setShortDescription("Expandable information text.");

      PropertyDescriptor extensionsPD = new PropertyDescriptor("extensions", clientClass, 
                                          "getExtensions", null);
      extensionsPD.setShortDescription("Extensions to be included in the next outgoing packet.");

      // Issuer and payment system images each come as three hidden, read-only URL properties, one
      // per screen density: extra high, high and medium.
      PropertyDescriptor issuerImageExtraHighPD = new PropertyDescriptor("issuerImageExtraHigh", clientClass, 
                                          "getIssuerImageExtraHigh", null);
      issuerImageExtraHighPD.setShortDescription("Issuer image URL (extra high density).");
      issuerImageExtraHighPD.setHidden(true);

      PropertyDescriptor issuerImageHighPD = new PropertyDescriptor("issuerImageHigh", clientClass, 
                                          "getIssuerImageHigh", null);
      issuerImageHighPD.setShortDescription("Issuer image URL (high density).");
      issuerImageHighPD.setHidden(true);

      PropertyDescriptor issuerImageMediumPD = new PropertyDescriptor("issuerImageMedium", clientClass, 
                                          "getIssuerImageMedium", null);
      issuerImageMediumPD.setShortDescription("Issuer image URL (medium density).");
      issuerImageMediumPD.setHidden(true);

      PropertyDescriptor oOBContinuationIndicatorPD = new PropertyDescriptor("OOBContinuationIndicator", clientClass, 
                                                        "isOOBContinuationIndicator", "setOOBContinuationIndicator");
      oOBContinuationIndicatorPD.setShortDescription("OOB continuation indicator.");

      PropertyDescriptor oOBContinueLabelPD = new PropertyDescriptor("OOBContinueLabel", clientClass, 
                                                "getOOBContinueLabel", null);
      oOBContinueLabelPD.setShortDescription("OOB continuation label.");

      PropertyDescriptor paymentSystemImageExtraHighPD = new PropertyDescriptor("paymentSystemImageExtraHigh", clientClass, 
                                          "getPaymentSystemImageExtraHigh", null);
      paymentSystemImageExtraHighPD.setShortDescription("Payment system image URL (extra high density).");
      paymentSystemImageExtraHighPD.setHidden(true);

      PropertyDescriptor paymentSystemImageHighPD = new PropertyDescriptor("paymentSystemImageHigh", clientClass, 
                                          "getPaymentSystemImageHigh", null);
      paymentSystemImageHighPD.setShortDescription("Payment system image URL (high density).");
      paymentSystemImageHighPD.setHidden(true);

      PropertyDescriptor paymentSystemImageMediumPD = new PropertyDescriptor("paymentSystemImageMedium", clientClass, 
                                          "getPaymentSystemImageMedium", null);
      paymentSystemImageMediumPD.setShortDescription("Payment system image URL (medium density).");
      paymentSystemImageMediumPD.setHidden(true);

      PropertyDescriptor proxyPD = new PropertyDescriptor("proxy", clientClass, 
                                       "getProxy", "setProxy");
      proxyPD.setShortDescription("A set of properties related to proxy access.");

      PropertyDescriptor resendInformationLabelPD = new PropertyDescriptor("resendInformationLabel", clientClass, 
                                                      "getResendInformationLabel", null);
      resendInformationLabelPD.setShortDescription("Label for UI button allowing users to request that authentication information be resent.");

      // SDKAppId and SDKTransactionId are both read-write, so a property sheet can edit them
      // directly.
      PropertyDescriptor sDKAppIdPD = new PropertyDescriptor("SDKAppId", clientClass, 
                                          "getSDKAppId", "setSDKAppId");
      sDKAppIdPD.setShortDescription("The unique SDK App Id.");

      PropertyDescriptor sDKTransactionIdPD = new PropertyDescriptor("SDKTransactionId", clientClass, 
                                                "getSDKTransactionId", "setSDKTransactionId");
      sDKTransactionIdPD.setShortDescription("SDK Transaction ID.");

      PropertyDescriptor sSLAcceptServerCertPD = new PropertyDescriptor("SSLAcceptServerCert", clientClass, 
                                                   "getSSLAcceptServerCert", "setSSLAcceptServerCert");
      sSLAcceptServerCertPD.setShortDescription("Instructs the class to unconditionally accept the server certificate that matches the supplied certificate.");

      PropertyDescriptor sSLCertPD = new PropertyDescriptor("SSLCert", clientClass, 
                                         "getSSLCert", "setSSLCert");
      sSLCertPD.setShortDescription("The certificate to be used during SSL negotiation.");

      PropertyDescriptor sSLServerCertPD = new PropertyDescriptor("SSLServerCert", clientClass, 
                                             "getSSLServerCert", null);
      sSLServerCertPD.setShortDescription("The server certificate for the last established connection.");

      PropertyDescriptor submitAuthenticationLabelPD = new PropertyDescriptor("submitAuthenticationLabel", clientClass, 
                                                         "getSubmitAuthenticationLabel", null);
      submitAuthenticationLabelPD.setShortDescription("Label for UI button users select to submit authentication.");

      PropertyDescriptor timeoutPD = new PropertyDescriptor("timeout", clientClass, 
                                         "getTimeout", "setTimeout");
      timeoutPD.setShortDescription("A timeout for the class.");

      PropertyDescriptor transactionStatusPD = new PropertyDescriptor("transactionStatus", clientClass, 
                                                 "getTransactionStatus", null);
      transactionStatusPD.setShortDescription("The transaction status from the last parsed message (ARes, RReq, or CRes).");

      PropertyDescriptor whitelistingDataEntryPD = new PropertyDescriptor("whitelistingDataEntry", clientClass, 
                                                     "isWhitelistingDataEntry", "setWhitelistingDataEntry");
      whitelistingDataEntryPD.setShortDescription("Whitelisting Data Entry.");

      PropertyDescriptor whitelistingInformationTextPD = new PropertyDescriptor("whitelistingInformationText", clientClass, 
                                                           "getWhitelistingInformationText", "setWhitelistingInformationText");
      whitelistingInformationTextPD.setShortDescription("Whitelisting information text.");

      PropertyDescriptor whyInformationLabelPD = new PropertyDescriptor("whyInformationLabel", clientClass, 
                                                    "getWhyInformationLabel", null);
      whyInformationLabelPD.setShortDescription("Label for why information section.");

      PropertyDescriptor whyInformationTextPD = new PropertyDescriptor("whyInformationText", clientClass, 
                                                   "getWhyInformationText", null);
      whyInformationTextPD.setShortDescription("Text to explain the authentication task to the user.");

      // The order of the array has no effect on lookup by property name. About and RuntimeLicense
      // come last even though they were built first. A descriptor built above but left out of this
      // list is never reported.
      return new PropertyDescriptor[] { aCSHTMLPD,aCSHTMLRefreshPD,aCSRootCertsPD,aCSUITypePD,challengeAdditionalInformationPD,challengeCancellationIndicatorPD,challengeCompletePD,challengeDataEntryPD,challengeInfoHeaderPD,challengeInfoLabelPD,challengeInfoTextPD,challengeInfoTextIndicatorPD,challengeSelectInfoPD,dataPacketOutPD,deviceParamsPD,directoryServerCertPD,directoryServerIdPD,errorPacketPD,expandableInformationLabelPD,expandableInformationTextPD,extensionsPD,issuerImageExtraHighPD,issuerImageHighPD,issuerImageMediumPD,oOBContinuationIndicatorPD,oOBContinueLabelPD,paymentSystemImageExtraHighPD,paymentSystemImageHighPD,paymentSystemImageMediumPD,proxyPD,resendInformationLabelPD,sDKAppIdPD,sDKTransactionIdPD,sSLAcceptServerCertPD,sSLCertPD,sSLServerCertPD,submitAuthenticationLabelPD,timeoutPD,transactionStatusPD,whitelistingDataEntryPD,whitelistingInformationTextPD,whyInformationLabelPD,whyInformationTextPD,aboutPD,runtimeLicensePD  };
      
    } catch (IntrospectionException exc) {
      // IntrospectionException is caught here because the inherited signature declares no checked
      // exceptions. Returning null makes Introspector derive properties by reflection instead,
      // which drops the descriptions, the hidden flags and both custom editors.
      exc.printStackTrace();
      return null;
    }
  }
  
}
