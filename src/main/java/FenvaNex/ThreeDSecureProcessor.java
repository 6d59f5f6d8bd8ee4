/*
 * Builds 3-D Secure XML requests, sends them over HTTP, and checks the XML replies against the
 * values that went into each request. Callers fill the request fields through the setters. Then
 * sendVerifyEnrollmentRequest, createPaRequest with checkAuthenticationResponse, or
 * sendRawCardRangeRequest builds a VEReq, PAReq or CRReq inside a ThreeDSecure/Message envelope.
 * parseResponse loads each reply into xmlReader and checks it, and the read values are copied into
 * output fields. When a check fails, throwResponseError writes an Error message into errorXml and
 * throws; the public entry points may then post that XML to an error URL. The PARes checks compare
 * the reply against the merchant, amount, currency, date and transaction id fields, so those must
 * still hold the values used to build the PAReq.
 */
package FenvaNex;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * HttpComponent supplies the transport (setUrl, setPostData, sendRequest), the lock and the config
 * dispatch that getOrSetSetting extends. All request and response values live in TextBuilder
 * buffers, so the getters return their current text.
 */
public class ThreeDSecureProcessor extends HttpComponent {

    /**
     * Stays null unless the constructor's listener argument is an EventSource. Every fire method
     * and onError check it first, so with no listener the events are silently skipped.
     */
    EventSource listener;

    private TextBuilder acsUrl;
    private TextBuilder browserAccept;
    private TextBuilder deviceCategory;
    private TextBuilder browserUserAgent;
    private TextBuilder cardExpMonth;
    private TextBuilder cardExpYear;
    private TextBuilder cardNumber;
    private TextBuilder currencyCode;
    private TextBuilder currencyExponent;
    private TextBuilder extensions;
    private TextBuilder acquirerBin;
    private TextBuilder merchantNumber;
    private TextBuilder merchantName;
    private TextBuilder merchantCountry;
    private TextBuilder merchantPassword;
    private TextBuilder merchantUrl;
    private TextBuilder messageId;
    private TextBuilder messageVersion;
    private TextBuilder recurringEndDate;
    private TextBuilder recurringFrequency;
    private TextBuilder installments;
    private TextBuilder serialNumber;
    private TextBuilder purchaseAmount;
    private TextBuilder purchaseDescription;
    private TextBuilder displayAmount;
    private TextBuilder transactionId;
    private TextBuilder transactionDate;
    private TextBuilder paresErrorUrl;
    private TextBuilder enrollmentErrorUrl;
    private TextBuilder authCavv;
    private TextBuilder cavvAlgorithm;
    private TextBuilder eci;
    private TextBuilder authTime;
    private TextBuilder authStatus;
    private TextBuilder responseXid;
    private TextBuilder cardholderEnrolled;
    private TextBuilder vendorCode;
    private TextBuilder requestPacket;
    private TextBuilder responsePacket;
    private TextBuilder paRequest;
    private TextBuilder xmlRequest;
    private TextBuilder errorXml;
    /**
     * Null until the first parseResponse, which replaces it with a new reader on every call.
     * getPropertyInto reads the last response from it, including a response that then failed
     * validation.
     */
    private XmlReader xmlReader;
    /**
     * Off after initialize. When off, writeElement appends content as it is, and only the merchant
     * id and the two browser headers are escaped by their builders. When on, the builders skip
     * their own escaping and writeElement escapes every element value, so no value is escaped
     * twice.
     */
    private boolean escapeFields;
    private TextBuilder iReqCode;
    private boolean ignoreInvalidCavvAlgorithms;
    private boolean ignoreLeadingZeros;
    private boolean preserveWhitespace;
    private boolean trimErrorMessageId;
    private boolean canonicalizationBeforeDigest;
    private boolean transformBeforeDigest;
    private boolean ignoreInvalidExtensionAttributes;
    private boolean enableMcTokenization;
    private boolean fireErrorEvent;
    private TextBuilder errorCode;
    private TextBuilder errorMessage;
    private TextBuilder errorDetail;
    private TextBuilder errorVendorCode;
    private TextBuilder reservedBufferA;
    private TextBuilder reservedBufferB;
    private TextBuilder reservedBufferC;
    /**
     * resetCardRanges sizes these two lists and xmlBuffer to the same count.
     */
    public TransformList requestBuffer;
    public TransformList responseBuffer;
    public TextBuilder xmlBuffer;
    /**
     * Each entry is a byte[] holding one certificate body without its PEM marker lines.
     * addCertificate fills the vector, getCertificateBytes joins the entries, and verifySignature
     * passes the vector to both verifiers.
     */
    private Vector certificateBlocks;
    /**
     * Null until a signature check runs. Each verifier receives the previous value and returns the
     * new one, and getSignedMessage exposes the result.
     */
    private byte[] signedMessage;
    /**
     * Replaced with an empty Vector at the start of each CRRes card-range parse. getCardRangeList
     * hands out this vector itself, so a reference kept from an earlier call no longer sees new
     * ranges.
     */
    protected Vector cardRangeList;
    /**
     * A new DataCodec is created for every encodePacket and decodePacket call, so no codec state
     * carries over between packets.
     */
    private DataCodec packetCodec;
    boolean ignoreCertExpiration;
    boolean useResponseCaChain;

    /**
     * Every buffer must exist before initialize runs, because initialize clears them and calls
     * setters on them. Any EngineException from initialize is discarded, so construction itself
     * never fails for that reason.
     */
    public ThreeDSecureProcessor(Object listener, Object lock) {
        super(listener, lock);
        this.listener = null;

        this.acsUrl = new TextBuilder();
        this.browserAccept = new TextBuilder();
        this.deviceCategory = new TextBuilder();
        this.browserUserAgent = new TextBuilder();
        this.cardExpMonth = new TextBuilder();
        this.cardExpYear = new TextBuilder();
        this.cardNumber = new TextBuilder();
        this.currencyCode = new TextBuilder();
        this.currencyExponent = new TextBuilder();
        this.extensions = new TextBuilder();
        this.acquirerBin = new TextBuilder();
        this.merchantNumber = new TextBuilder();
        this.merchantName = new TextBuilder();
        this.merchantCountry = new TextBuilder();
        this.merchantPassword = new TextBuilder();
        this.merchantUrl = new TextBuilder();
        this.messageId = new TextBuilder();
        this.messageVersion = new TextBuilder();
        this.recurringEndDate = new TextBuilder();
        this.recurringFrequency = new TextBuilder();
        this.installments = new TextBuilder();
        this.serialNumber = new TextBuilder();
        this.purchaseAmount = new TextBuilder();
        this.purchaseDescription = new TextBuilder();
        this.displayAmount = new TextBuilder();
        this.transactionId = new TextBuilder();
        this.transactionDate = new TextBuilder();
        this.paresErrorUrl = new TextBuilder();
        this.enrollmentErrorUrl = new TextBuilder();
        this.authCavv = new TextBuilder();
        this.cavvAlgorithm = new TextBuilder();
        this.eci = new TextBuilder();
        this.authTime = new TextBuilder();
        this.authStatus = new TextBuilder();
        this.responseXid = new TextBuilder();
        this.cardholderEnrolled = new TextBuilder();
        this.vendorCode = new TextBuilder();

        this.requestPacket = new TextBuilder();
        this.responsePacket = new TextBuilder();
        this.paRequest = new TextBuilder();
        this.xmlRequest = new TextBuilder();
        this.errorXml = new TextBuilder();

        this.iReqCode = new TextBuilder();

        this.errorCode = new TextBuilder();
        this.errorMessage = new TextBuilder();
        this.errorDetail = new TextBuilder();
        this.errorVendorCode = new TextBuilder();

        this.reservedBufferA = new TextBuilder();
        this.reservedBufferB = new TextBuilder();
        this.reservedBufferC = new TextBuilder();

        this.requestBuffer = new TransformList();
        this.responseBuffer = new TransformList();
        this.xmlBuffer = new TextBuilder();

        this.certificateBlocks = new Vector();

        this.signedMessage = null;

        this.cardRangeList = new Vector();

        this.packetCodec = null;

        this.ignoreCertExpiration = false;
        this.useResponseCaChain = true;

        // The listener is kept and attached to the base component only when it is an EventSource.
        // Any other object leaves this.listener null, and every event is then skipped.
        if (listener instanceof EventSource) {
            this.listener = (EventSource) listener;
            super.attachListener(this.listener);
        }

        try {
            initialize();
        }
        catch (EngineException ex) {
        }
    }

    public int setParesErrorUrl(String param) throws EngineException {
        return paresErrorUrl.setValue(param);
    }

    public int setBrowserAccept(String param) throws EngineException {
        return browserAccept.setValue(param);
    }

    public int setDeviceCategory(String param) throws EngineException {
        return deviceCategory.setValue(param);
    }

    public int setBrowserUserAgent(String param) throws EngineException {
        return browserUserAgent.setValue(param);
    }

    public int setCardExpMonth(String param) throws EngineException {
        return cardExpMonth.setValue(param);
    }

    public int setCardExpYear(String param) throws EngineException {
        return cardExpYear.setValue(param);
    }

    public int setCardNumber(String param) throws EngineException {
        return cardNumber.setValue(param);
    }

    public int setCurrencyCode(String param) throws EngineException {
        return currencyCode.setValue(param);
    }

    public int setCurrencyExponent(String param) throws EngineException {
        return currencyExponent.setValue(param);
    }

    public int setEnrollmentErrorUrl(String param) throws EngineException {
        return enrollmentErrorUrl.setValue(param);
    }

    public int setExtensions(String param) throws EngineException {
        return extensions.setValue(param);
    }

    public int setAcquirerBin(String param) throws EngineException {
        return acquirerBin.setValue(param);
    }

    public int setMerchantNumber(String param) throws EngineException {
        return merchantNumber.setValue(param);
    }

    public int setMerchantName(String param) throws EngineException {
        return merchantName.setValue(param);
    }

    public int setMerchantCountry(String param) throws EngineException {
        return merchantCountry.setValue(param);
    }

    public int setMerchantPassword(String param) throws EngineException {
        return merchantPassword.setValue(param);
    }

    public int setMerchantUrl(String param) throws EngineException {
        return merchantUrl.setValue(param);
    }

    public int setMessageId(String param) throws EngineException {
        return messageId.setValue(param);
    }

    public int setMessageVersion(String param) throws EngineException {
        return messageVersion.setValue(param);
    }

    public int setRecurringEndDate(String param) throws EngineException {
        return recurringEndDate.setValue(param);
    }

    public int setRecurringFrequency(String param) throws EngineException {
        return recurringFrequency.setValue(param);
    }

    public int setInstallments(String param) throws EngineException {
        return installments.setValue(param);
    }

    public int setSerialNumber(String param) throws EngineException {
        return serialNumber.setValue(param);
    }

    public int setPurchaseAmount(String param) throws EngineException {
        return purchaseAmount.setValue(param);
    }

    public int setPurchaseDescription(String param) throws EngineException {
        return purchaseDescription.setValue(param);
    }

    public int setDisplayAmount(String param) throws EngineException {
        return displayAmount.setValue(param);
    }

    public int setTransactionDate(String param) throws EngineException {
        return transactionDate.setValue(param);
    }

    /**
     * Points both the HTTP URL and the enrollment error URL at the same address, so VERes error
     * packets go back to this server unless setEnrollmentErrorUrl is called afterwards. The result
     * is always 0.
     */
    public int setServerUrl(String param) throws EngineException {
        setUrl(param);
        setEnrollmentErrorUrl(param);
        return 0;
    }

    /**
     * A null or empty argument clears all stored certificates. Data that starts with '+' is
     * appended after that character is dropped; any other data replaces the whole set with this
     * one certificate. Text between the first BEGIN marker and the last END marker is kept. With
     * no BEGIN marker the data is used from its start, and with no END marker it runs to the end.
     */
    public int addCertificate(byte[] data) throws EngineException {
        if (data == null || data.length == 0) {
            certificateBlocks = new Vector();
            return 0;
        }

        boolean reset = true;
        if (data[0] == '+') {
            reset = false;
            data = ByteUtil.copyRange(data, 1, data.length - 1);
        }

        String beginTag = "-----BEGIN CERTIFICATE-----";
        String endTag = "-----END CERTIFICATE-----";
        String text = ByteUtil.toText(data);

        // The end index becomes a length counted from the start. For "-----BEGIN
        // CERTIFICATE-----\r\nMIIB\r\n-----END CERTIFICATE-----", the start is 0 + 27 = 27 and END
        // is found at 35, giving a length of 8 for "\r\nMIIB\r\n". The trimming loops below then
        // reduce that to "MIIB".
        int startIdx = text.indexOf(beginTag);
        int endIdx = text.lastIndexOf(endTag);
        if (startIdx < 0) {
            startIdx = 0;
        }
        else {
            startIdx += beginTag.length();
        }
        if (endIdx < 0) {
            endIdx = data.length - startIdx;
        }
        else {
            endIdx -= startIdx;
        }

        byte[] certBytes = ByteUtil.copyRange(data, startIdx, endIdx);
        // Only whole CRLF pairs are removed from each end. A bare "\n" or a trailing space stays
        // in the stored bytes.
        while (ByteUtil.toText(certBytes).startsWith("\r\n")) {
            certBytes = ByteUtil.copyRange(certBytes, 2, certBytes.length - 2);
        }
        while (ByteUtil.toText(certBytes).endsWith("\r\n")) {
            certBytes = ByteUtil.copyRange(certBytes, 0, certBytes.length - 2);
        }

        if (reset) {
            certificateBlocks = new Vector();
        }
        certificateBlocks.add(certBytes);

        return 0;
    }

    public byte[] getSignedMessage() {
        return this.signedMessage;
    }

    /**
     * Writes each stored certificate followed by a blank line (CRLF CRLF). With no certificates
     * the result is an empty array.
     */
    public byte[] getCertificateBytes() {
        ByteStream certStream = new ByteStream();
        for (int i = 0; i < certificateBlocks.size(); i++) {
            certStream.write((byte[]) certificateBlocks.elementAt(i));
            certStream.write(ByteUtil.toBytes("\r\n\r\n"));
        }
        return certStream.toByteArray();
    }

    public String getParesErrorUrl() {
        return paresErrorUrl.getValue();
    }

    public String getBrowserAccept() {
        return browserAccept.getValue();
    }

    public String getDeviceCategory() {
        return deviceCategory.getValue();
    }

    public String getBrowserUserAgent() {
        return browserUserAgent.getValue();
    }

    public String getCardNumber() {
        return this.cardNumber.getValue();
    }

    public String getCardExpMonth() {
        return this.cardExpMonth.getValue();
    }

    public String getCardExpYear() {
        return this.cardExpYear.getValue();
    }

    public String getCurrencyCode() {
        return this.currencyCode.getValue();
    }

    public String getCurrencyExponent() {
        return this.currencyExponent.getValue();
    }

    public String getRequestPacket() {
        return this.requestPacket.getValue();
    }

    public String getEnrollmentErrorUrl() {
        return enrollmentErrorUrl.getValue();
    }

    public String getExtensions() {
        return extensions.getValue();
    }

    public String getMessageId() {
        return messageId.getValue();
    }

    public String getAcquirerBin() {
        return acquirerBin.getValue();
    }

    public String getMerchantNumber() {
        return merchantNumber.getValue();
    }

    public String getMerchantName() {
        return merchantName.getValue();
    }

    public String getMerchantCountry() {
        return merchantCountry.getValue();
    }

    public String getMerchantPassword() {
        return merchantPassword.getValue();
    }

    public String getMerchantUrl() {
        return merchantUrl.getValue();
    }

    public String getMessageVersion() {
        return this.messageVersion.getValue();
    }

    public String getRecurringEndDate() {
        return this.recurringEndDate.getValue();
    }

    public String getRecurringFrequency() {
        return this.recurringFrequency.getValue();
    }

    public String getInstallments() {
        return this.installments.getValue();
    }

    public String getSerialNumber() {
        return this.serialNumber.getValue();
    }

    public String getPurchaseAmount() {
        return this.purchaseAmount.getValue();
    }

    public String getPurchaseDescription() {
        return this.purchaseDescription.getValue();
    }

    public String getDisplayAmount() {
        return this.displayAmount.getValue();
    }

    public String getTransactionId() {
        return this.transactionId.getValue();
    }

    public String getTransactionDate() {
        return this.transactionDate.getValue();
    }

    public String getServerUrl() {
        return getUrl();
    }

    public String getAcsUrl() {
        return acsUrl.getValue();
    }

    public String getAuthTime() {
        return this.authTime.getValue();
    }

    public String getAuthStatus() {
        return this.authStatus.getValue();
    }

    public String getAuthCavv() {
        return this.authCavv.getValue();
    }

    public String getEci() {
        return this.eci.getValue();
    }

    public String getCavvAlgorithm() {
        return this.cavvAlgorithm.getValue();
    }

    public String getResponseXid() {
        return this.responseXid.getValue();
    }

    public String getCardholderEnrolled() {
        return this.cardholderEnrolled.getValue();
    }

    public String getResponsePacket() {
        return this.responsePacket.getValue();
    }

    public String getVendorCode() {
        return this.vendorCode.getValue();
    }

    public String getErrorXml() {
        return this.errorXml.getValue();
    }

    /**
     * Returns the live vector rather than a copy, so callers see and share any later change to
     * this same vector.
     */
    public Vector getCardRangeList() {
        return this.cardRangeList;
    }

    public int setAcsUrl(String param) {
        return acsUrl.setValue(param);
    }

    public int setCardholderEnrolled(String param) {
        return cardholderEnrolled.setValue(param);
    }

    public int setVendorCode(String param) {
        return vendorCode.setValue(param);
    }

    public int setAuthTime(String param) {
        return authTime.setValue(param);
    }

    public int setAuthStatus(String param) {
        return authStatus.setValue(param);
    }

    public int setAuthCavv(String param) {
        return authCavv.setValue(param);
    }

    public int setEci(String param) {
        return eci.setValue(param);
    }

    public int setCavvAlgorithm(String param) {
        return cavvAlgorithm.setValue(param);
    }

    public int setResponseXid(String param) {
        return responseXid.setValue(param);
    }

    /**
     * Direction 1 data is appended to responsePacket, which parseResponse later reads.
     * sendXmlPacket clears that buffer before sending, so it starts empty for each reply.
     * Direction 0 data only raises the outgoing packet event, and any other direction value is
     * ignored.
     */
    @Override
    public void onData(int direction, long length, byte[] data) {
        if (direction == 1) {
            fireDataPacketIn(data);
            responsePacket.append(data);
        }
        else if (direction == 0) {
            fireDataPacketOut(data);
        }
    }

    /**
     * Empties the range list and sets the two lists and xmlBuffer to the given count. initialize
     * and sendRawCardRangeRequest pass 0.
     */
    public int resetCardRanges(int count) throws EngineException {
        cardRangeList.clear();

        requestBuffer.setCount(count);
        responseBuffer.setCount(count);
        xmlBuffer.setLength(count);

        return 0;
    }

    private boolean isIgnoreLeadingZeros() {
        return ignoreLeadingZeros;
    }

    /**
     * Returns the component to its defaults: all request and result fields are emptied and every
     * option flag is turned off except preserveWhitespace. The merchant number is emptied too, so
     * checkLicenseForMerchant returns at once until a merchant number is set again.
     */
    @Override
    public void initialize() throws EngineException {
        escapeFields = false;

        paresErrorUrl.clear();
        acsUrl.clear();
        browserAccept.clear();
        deviceCategory.clear();
        browserUserAgent.clear();
        cardExpMonth.clear();
        cardExpYear.clear();
        cardNumber.clear();
        currencyCode.clear();
        currencyExponent.clear();
        enrollmentErrorUrl.clear();
        extensions.clear();
        acquirerBin.clear();
        merchantNumber.clear();
        merchantName.clear();
        merchantCountry.clear();
        merchantPassword.clear();
        merchantUrl.clear();
        messageId.clear();
        recurringEndDate.clear();
        recurringFrequency.clear();
        installments.clear();
        serialNumber.clear();
        purchaseAmount.clear();
        purchaseDescription.clear();
        displayAmount.clear();
        transactionId.clear();
        transactionDate.clear();
        authCavv.clear();
        cavvAlgorithm.clear();
        eci.clear();
        authTime.clear();
        authStatus.clear();
        responseXid.clear();
        cardholderEnrolled.clear();
        vendorCode.clear();
        responsePacket.clear();
        paRequest.clear();
        xmlRequest.clear();
        errorXml.clear();

        ensureBuffersReady();

        errorXml.clear();
        iReqCode.clear();

        ignoreInvalidCavvAlgorithms = false;
        ignoreLeadingZeros = false;
        preserveWhitespace = true;
        trimErrorMessageId = false;
        ignoreInvalidExtensionAttributes = false;
        enableMcTokenization = false;
        canonicalizationBeforeDigest = false;
        transformBeforeDigest = false;
        fireErrorEvent = false;

        errorCode.clear();
        errorMessage.clear();
        errorDetail.clear();
        errorVendorCode.clear();

        // Defaults after a reset: expiry month "01" and year "00", currency "840" with exponent
        // "2", merchant country "840", acquirer BIN "000000", a timeout of 30 and message version
        // "1.0.2". The version is written into every request by writeMessageStart.
        // validateResponseMessage may later replace it with the version the server answered with.
        setUrl("");
        setCardExpMonth("01");
        setCardExpYear("00");
        resetCardRanges(0);
        setCurrencyCode("840");
        setCurrencyExponent("2");
        setMerchantCountry("840");
        setAcquirerBin("000000");
        setTimeout(30);
        messageVersion.setValue("1.0.2");

        resetConnection(false, false);

        ignoreCertExpiration = false;
        useResponseCaChain = true;
        // Passed through the base component's config parser; 524288 is 512 × 1024.
        super.config("MaxTransferredData=524288 ");
    }

    /**
     * Builds the PAReq but sends nothing; the caller gets the encoded form, a Base64 string
     * produced by encodePacket. requestPacket keeps the readable XML, and the outgoing packet
     * event is raised with that XML.
     */
    public String createPaRequest() throws EngineException {
        checkLicenseForMerchant(getMerchantNumber());
        clearBuffers();
        buildAuthenticationXml();

        // This copy must be taken before encodePacket, because encodePacket replaces the content
        // of paRequest with the encoded text.
        requestPacket.setValue(paRequest.getValue());
        encodePacket(paRequest);
        fireDataPacketOutText(this.requestPacket.getValue(), this.requestPacket.length());

        return paRequest.getValue();
    }

    /**
     * Accepts either plain XML (first character '<') or the encoded form, which decodePacket turns
     * back into XML. The five authentication outputs are cleared first, so a failed check never
     * leaves values from an earlier response. Any parse error is held in result and errorBuffer
     * until the error-packet step below has run.
     */
    public int checkAuthenticationResponse(String data) throws EngineException {
        TextBuilder errorBuffer = new TextBuilder();

        ensureBuffersReady();

        errorXml.clear();

        checkLicenseForMerchant(getMerchantNumber());

        setAuthTime("");
        setAuthStatus("");
        setAuthCavv("");
        setEci("");
        setCavvAlgorithm("");

        responsePacket.setValue(data);

        // Raised before decoding with the data as given, and raised again after parsing with the
        // decoded, trimmed XML.
        fireDataPacketInText(responsePacket.getValue(), responsePacket.length());

        // The empty check runs before charAt(0), which would otherwise fail on an empty buffer.
        if (responsePacket.length() == 0) {
            throw new EngineException(513, "ResponseData parameter empty. Cannot check an empty response.");
        }

        if (responsePacket.charAt(0) != '<') {
            decodePacket(responsePacket);
        }

        int result;
        try {
            result = parseResponse("PARes");
        }
        catch (EngineException ex) {
            result = ex.getCode();
            errorBuffer.setValue(ex.getMessage());
        }

        fireDataPacketInText(responsePacket.getValue(), responsePacket.length());

        // errorXml is filled only by throwResponseError, because it was cleared above. Server
        // Error replies (524), IReq failures (542) and unmapped codes therefore skip this block
        // and throw directly. With fireErrorEvent on, the event fires first. Then errorXml is
        // rebuilt from the current error fields, so any change made to them during the event is
        // what gets posted. That rebuild throws with code -1, so result becomes -1 and the message
        // becomes the error vendor code text.
        if (errorXml.length() > 0) {
            if (this.fireErrorEvent) {
                onError(result, errorMessage.getValue());
                try {
                    throwResponseError(-1, errorVendorCode.getValue(), errorDetail.getValue());
                }
                catch (EngineException ex) {
                    result = ex.getCode();
                    errorBuffer.setValue(ex.getMessage());
                }
            }
            // true selects the PARes error URL. The post happens only when that URL is set.
            sendErrorPacket(true);
            throw new EngineException(result, errorBuffer.getValue());
        }
        if (result != 0) {
            throw new EngineException(result, errorBuffer.getValue());
        }

        return 0;
    }

    /**
     * Builds and posts a CRReq, then parses the CRRes. Unlike the VERes and PARes entry points it
     * sends no error packet, and any EngineException from parsing passes straight to the caller.
     */
    public int sendRawCardRangeRequest() throws EngineException {
        checkLicenseForMerchant(getMerchantNumber());
        clearBuffers();
        resetCardRanges(0);
        buildCardRangeXml();
        sendXmlPacket(xmlRequest.getValue(), xmlRequest.length());
        parseResponse("CRRes");

        return 0;
    }

    /**
     * Follows the same steps as checkAuthenticationResponse, but for a VEReq this method also
     * sends. cardholderEnrolled is cleared first. If validateResponseMessage rejects the reply, it
     * stays empty, because the VERes fields are read only after that check passes.
     */
    public int sendVerifyEnrollmentRequest() throws EngineException {
        TextBuilder errorBuffer = new TextBuilder();
        errorXml.clear();

        checkLicenseForMerchant(getMerchantNumber());

        setCardholderEnrolled("");
        clearBuffers();
        buildVerifyEnrollmentXml();

        sendXmlPacket(xmlRequest.getValue(), xmlRequest.length());

        int result;
        try {
            result = parseResponse("VERes");
        }
        catch (EngineException ex) {
            result = ex.getCode();
            errorBuffer.setValue(ex.getMessage());
        }

        if (errorXml.length() > 0) {
            if (this.fireErrorEvent) {
                onError(result, errorMessage.getValue());
                try {
                    throwResponseError(-1, errorVendorCode.getValue(), errorDetail.getValue());
                }
                catch (EngineException ex) {
                    result = ex.getCode();
                    errorBuffer.setValue(ex.getMessage());
                }
            }
            // VERes errors go to the enrollment error URL rather than the PARes error URL.
            sendErrorPacket(false);
            throw new EngineException(result, errorBuffer.getValue());
        }
        if (result != 0) {
            throw new EngineException(result, errorBuffer.getValue());
        }

        return 0;
    }

    public String getProperty(String name) {
        // EngineException passes through here undeclared, so it must be an unchecked exception; the
        // same holds in checkLicenseForMerchant.
        TextBuilder builder = new TextBuilder();
        // Reads from the XML of the last parsed response. The name format is described at
        // getPropertyInto.
        getPropertyInto(name, builder);
        return builder.getValue();
    }

    /**
     * The property is a reader path, optionally followed by '@' and an attribute name. For
     * example, "/ThreeDSecure/Message@id" returns the id attribute of Message, and
     * "/ThreeDSecure/Message/VERes/url" returns that element's text. An '@' at index 0 causes no
     * split, so the whole name is used as the path. Any failure from the reader is reported as
     * 599.
     */
    public int getPropertyInto(String property, TextBuilder output) throws EngineException {
        checkLicenseForMerchant(getMerchantNumber());

        // xmlReader is still null when no response has been parsed since the object was created.
        if (xmlReader == null) {
            throw new EngineException(540, "Empty response or this feature is has not available for this gateway.");
        }

        TextBuilder keyBuilder = new TextBuilder();
        TextBuilder attrBuilder = new TextBuilder();

        keyBuilder.setValue(property);
        int i = keyBuilder.indexOf("@");

        // Splits the name into the path before the first '@' and the attribute name after it.
        if (i > 0) {
            keyBuilder.substringFrom(i + 1);
            attrBuilder.setValue(keyBuilder.getValue());
            keyBuilder.setValue(property);
            keyBuilder.keepRange(0, i);
        }

        try {
            xmlReader.moveTo(keyBuilder.getValue());
            if (attrBuilder.length() > 0) {
                output.setValue(xmlReader.getAttribute(attrBuilder.getValue()));
                return 0;
            }
            output.setValue(xmlReader.getText());
            return 0;
        }
        catch (Exception ex) {
            throw new EngineException(599, "Invalid property name");
        }
    }

    /**
     * The request XML is stored in requestPacket for getRequestPacket and handed to the base
     * component as the POST body. The length argument limits only the stored copy. responsePacket
     * is cleared first so that incoming data from onData builds a fresh reply.
     */
    private int sendXmlPacket(String xml, int length) throws EngineException {
        ensureBuffersReady();

        responsePacket.clear();
        setContentType("application/xml; charset=\"utf-8\"");
        requestPacket.setValue(xml, length);
        sendRawPacket(xml, length);

        // The request and the connection reset run together under the shared lock, so other code
        // holding the same lock cannot interleave with them.
        synchronized (lock) {
            sendRequest(2);
            resetConnection(false, false);
        }

        return 0;
    }

    /**
     * Does nothing when errorXml is empty. The chosen error URL receives the Error XML only when
     * that URL is set. Either way, requestPacket and the POST body now hold the Error XML.
     * responsePacket is saved and then restored, so the reply to the error post never replaces the
     * response that caused it.
     */
    private int sendErrorPacket(boolean pares) throws EngineException {
        TextBuilder savedResponse = new TextBuilder();

        ensureBuffersReady();

        if (lengthOf(getErrorXml()) == 0) {
            return 0;
        }

        savedResponse.setValue(responsePacket.getValue());
        setContentType("application/xml; charset=\"utf-8\"");
        requestPacket.setValue(getErrorXml());
        sendRawPacket(getErrorXml(), lengthOf(getErrorXml()));

        responsePacket.clear();
        if (pares) {
            if (lengthOf(getParesErrorUrl()) > 0) {
                postTo(getParesErrorUrl());
            }
        }
        else {
            if (lengthOf(getEnrollmentErrorUrl()) > 0) {
                postTo(getEnrollmentErrorUrl());
            }
        }

        responsePacket.setValue(savedResponse.getValue());
        return 0;
    }

    /**
     * Produces ThreeDSecure/Message/CRReq with version, the merchant block with password, and
     * serialNumber. writeElement leaves out any empty value.
     */
    private int buildCardRangeXml() throws EngineException {
        xmlRequest.clear();
        writeMessageStart(xmlRequest, "<CRReq>");
        writeMerchantWithPassword(xmlRequest);
        writeElement(xmlRequest, "serialNumber", getSerialNumber());
        xmlRequest.append("</CRReq>");
        writeMessageEnd(xmlRequest);
        return 0;
    }

    // Truncates to the limit without splitting an entity reference
    private void truncateBuffer(TextBuilder buf, int limit) {
        // Walks each '&' before the limit. If its ';' also falls before the limit the entity is
        // whole and the walk moves on; otherwise the cut moves back to that '&'. For example, with
        // a limit of 10 and "&amp;" starting at 8, the ';' is at 12, so the buffer is cut to 8
        // characters. An '&' with no ';' after it starts no entity, and the walk moves on too.
        int ampIdx = buf.indexOf('&');

        while (ampIdx >= 0) {
            if (ampIdx < limit) {
                int semiIdx = buf.indexOf(';', ampIdx);
                if (semiIdx < limit) {
                    ampIdx = buf.indexOf('&', ampIdx + 1);
                    continue;
                } else {
                    limit = ampIdx;
                }
            }
            break;
        }

        buf.setLength(limit);
    }

    /**
     * The browser headers are escaped here when escapeFields is off, because writeElement will not
     * escape them in that mode. The length limits are checked after escaping, so they count
     * escaped characters. A header over its limit is cut by truncateBuffer, and onError reports
     * code 676 as a warning; the request is still built and sent.
     */
    private int buildVerifyEnrollmentXml() throws EngineException {
        TextBuilder deviceInfo = new TextBuilder();
        TextBuilder browserAcceptHeader = new TextBuilder();
        TextBuilder browserUserAgentHeader = new TextBuilder();

        browserAcceptHeader.setValue(getBrowserAccept());
        browserUserAgentHeader.setValue(getBrowserUserAgent());

        if (!escapeFields) {
            XmlReader.escape(browserAcceptHeader);
            XmlReader.escape(browserUserAgentHeader);
        }

        if (browserAcceptHeader.length() > 2048) {
            truncateBuffer(browserAcceptHeader, 2048);
            onError(676, "Warning: BrowserAcceptHeader truncated to 2048 characters.");
        }

        if (browserUserAgentHeader.length() > 256) {
            truncateBuffer(browserUserAgentHeader, 256);
            onError(676, "Warning: BrowserUserAgentHeader truncated to 256 characters.");
        }

        xmlRequest.clear();

        writeMessageStart(xmlRequest, "<VEReq>");
        // The card number is written as it is, with no escaping unless escapeFields is on, and is
        // left out when empty.
        writeElement(xmlRequest, "pan", getCardNumber());

        writeMerchantWithPassword(xmlRequest);

        writeElement(deviceInfo, "deviceCategory", getDeviceCategory());
        writeElement(deviceInfo, "accept", browserAcceptHeader.getValue());
        writeElement(deviceInfo, "userAgent", browserUserAgentHeader.getValue());

        // Browser and Recur hold elements already written (and escaped) by writeElement.
        if (deviceInfo.length() > 0) {
            xmlRequest.append("<Browser>" + deviceInfo.getValue() + "</Browser>");
        }

        // The same flag also lets parseAuthenticationResponse accept any pan in the PARes without
        // comparing it to the card number.
        if (enableMcTokenization) {
            xmlRequest.append("<Extension id=\"MasterCard Tokenization\" critical=\"false\" />");
        }

        // The extensions text is appended raw, with no escaping in either escapeFields mode, so it
        // must already be well-formed XML.
        xmlRequest.append(getExtensions());

        xmlRequest.append("</VEReq>");

        writeMessageEnd(xmlRequest);
        return 0;
    }

    /**
     * Builds the PAReq into paRequest. The expiry is year then month, so the defaults give "00" +
     * "01" = "0001". The date defaults to the current GMT time in "yyyyMMdd HH:mm:ss" form, which
     * is the 17-character shape that validateDateTime checks. The xid is the Base64 form of the 20
     * stored transactionId bytes, which is 28 characters.
     */
    private int buildAuthenticationXml() throws EngineException {
        TextBuilder recurBuf = new TextBuilder();
        TextBuilder expiryBuf = new TextBuilder();
        TextBuilder dateBuf = new TextBuilder();
        TextBuilder xidBuf = new TextBuilder();

        expiryBuf.setValue(getCardExpYear());
        expiryBuf.append(getCardExpMonth());

        Calendar gmtCal = (Calendar) Calendar.getInstance().clone();
        gmtCal.setTime(Calendar.getInstance().getTime());

        // GMT date
        SimpleDateFormat dateGmtFormatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        dateGmtFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateBuf.setValue(dateGmtFormatter.format(gmtCal.getTime()));

        // A set transactionDate replaces the generated date. parseAuthenticationResponse later
        // requires the PARes date to equal this exact text.
        if (transactionDate.length() > 0) {
            dateBuf.setValue(transactionDate.getValue());
        }

        xidBuf.setBase64(transactionId.getValue(), transactionId.length());

        paRequest.clear();

        writeMessageStart(paRequest, "<PAReq>");
        writeMerchant(paRequest, false);

        paRequest.append("<Purchase>");

        writeElement(paRequest, "xid", xidBuf.getValue());
        writeElement(paRequest, "date", dateBuf.getValue());
        writeElement(paRequest, "amount", getDisplayAmount());
        writeElement(paRequest, "purchAmount", getPurchaseAmount());
        writeElement(paRequest, "currency", getCurrencyCode());
        writeElement(paRequest, "exponent", getCurrencyExponent());
        writeElement(paRequest, "desc", getPurchaseDescription());
        // Frequency and end date go into a separate buffer, so the Recur wrapper is written only
        // when at least one of them is non-empty.
        writeElement(recurBuf, "frequency", getRecurringFrequency());
        writeElement(recurBuf, "endRecur", getRecurringEndDate());
        if (recurBuf.length() > 0) {
            paRequest.append("<Recur>" + recurBuf.getValue() + "</Recur>");
        }
        writeElement(paRequest, "install", getInstallments());

        paRequest.append("</Purchase>");

        paRequest.append("<CH>");

        writeElement(paRequest, "acctID", getCardNumber());
        writeElement(paRequest, "expiry", expiryBuf.getValue());

        paRequest.append("</CH>");

        paRequest.append(getExtensions());

        paRequest.append("</PAReq>");

        writeMessageEnd(paRequest);

        return 0;
    }

    /**
     * Every path ends in a throw; the int return type only lets callers write "return
     * throwResponseError(...)". Known codes map to protocol error codes: 536→1, 537→2, 538→3,
     * 539→4, 513 and 540→5, 541→6. errorXml is rebuilt, and the exception carries the code with
     * extraMessage as its text.
     */
    private int throwResponseError(int code, String extraMessage, String tagLocation) throws EngineException {
        errorXml.clear();

        // A code of -1 keeps the error fields already set
        if (code != -1) {
            errorCode.clear();
            errorMessage.clear();

            errorDetail.setValue(tagLocation);
            errorVendorCode.setValue(extraMessage);

            // A code outside this table throws before any Error XML is written. errorXml stays
            // empty, so the callers that check it send no error packet.
            switch (code) {
                case 513:
                case 540:
                    errorCode.setValue("5");
                    errorMessage.setValue("Format of one or more elements is invalid according to the specification.");
                    break;

                case 536:
                    errorCode.setValue("1");
                    errorMessage.setValue("Root element invalid.");
                    break;

                case 537:
                    errorCode.setValue("2");
                    errorMessage.setValue("Message element not a defined message.");
                    break;

                case 538:
                    errorCode.setValue("3");
                    errorMessage.setValue("Required element missing.");
                    break;

                case 539:
                    errorCode.setValue("4");
                    errorMessage.setValue("Critical element not recognized.");
                    break;

                case 541:
                    errorCode.setValue("6");
                    errorMessage.setValue("Protocol version too old.");
                    break;

                default:
                    throw new EngineException(code, errorMessage.getValue());
            }
        }

        writeMessageStart(errorXml, "<Error>");
        writeElement(errorXml, "errorCode", errorCode.getValue());
        writeElement(errorXml, "errorMessage", errorMessage.getValue());
        // The XML always takes the detail and vendor code from the arguments. Callers using -1
        // pass errorDetail and errorVendorCode themselves so the packet matches the stored fields.
        writeElement(errorXml, "errorDetail", tagLocation);
        writeElement(errorXml, "vendorCode", extraMessage);
        errorXml.append("</Error>");
        writeMessageEnd(errorXml);

        throw new EngineException(code, extraMessage);
    }

    /**
     * Opens the envelope and the message-type element and writes the version. The caller closes
     * the type element, then calls writeMessageEnd. For example, "<ThreeDSecure><Message
     * id=\"m1\"><VEReq><version>1.0.2</version>". The id goes into the attribute as it stands;
     * writeElement's escaping does not apply to it.
     */
    private int writeMessageStart(TextBuilder outBuf, String messageType) throws EngineException {
        TextBuilder messageIdText = new TextBuilder();
        messageIdText.setValue(getMessageId());

        if (trimErrorMessageId && messageIdText.length() > 128) {
            messageIdText.keepRange(0, 128);
        }

        outBuf.append("<ThreeDSecure>");
        outBuf.append("<Message id=\"");
        outBuf.append(messageIdText.getValue());
        outBuf.append("\">");
        outBuf.append(messageType);
        writeElement(outBuf, "version", getMessageVersion());
        return 0;
    }

    private int writeMessageEnd(TextBuilder outBuf) throws EngineException {
        outBuf.append("</Message>");
        outBuf.append("</ThreeDSecure>");
        return 0;
    }

    private int writeMerchantWithPassword(TextBuilder outBuf) throws EngineException {
        return writeMerchant(outBuf, true);
    }

    /**
     * With a password (VEReq, CRReq) the block holds acqBIN, merID and password; without one
     * (PAReq) it holds acqBIN, merID, name, country and url. The merchant id is escaped here when
     * escapeFields is off, so it is escaped exactly once in either mode.
     */
    private int writeMerchant(TextBuilder outBuf, boolean withPassword) throws EngineException {
        TextBuilder merId = new TextBuilder();
        merId.setValue(getMerchantNumber());

        if (!escapeFields) {
            XmlReader.escape(merId);
        }

        outBuf.append("<Merchant>");
        writeElement(outBuf, "acqBIN", getAcquirerBin());
        writeElement(outBuf, "merID", merId.getValue());

        if (withPassword) {
            writeElement(outBuf, "password", getMerchantPassword());
        }
        else {
            writeElement(outBuf, "name", getMerchantName());
            writeElement(outBuf, "country", getMerchantCountry());
            writeElement(outBuf, "url", getMerchantUrl());
        }

        outBuf.append("</Merchant>");
        return 0;
    }

    /**
     * An empty value writes nothing at all, not even an empty element. Optional fields can
     * therefore be passed unconditionally, and a wrapper such as Browser or Recur can test the
     * length of its buffer.
     */
    private int writeElement(TextBuilder outBuf, String element, String content) throws EngineException {
        if (lengthOf(content) == 0) {
            return 0;
        }

        outBuf.append('<');
        outBuf.append(element);
        outBuf.append('>');

        // Content is escaped only with escapeFields on. Callers that escape in advance depend on
        // this switch.
        if (escapeFields) {
            TextBuilder escaped = new TextBuilder();
            escaped.setValue(content);
            XmlReader.escape(escaped);
            outBuf.append(escaped.getValue());
        }
        else {
            outBuf.append(content);
        }

        outBuf.append("</");
        outBuf.append(element);
        outBuf.append(">");
        return 0;
    }

    /**
     * Trims the reply, requires it to start with '<', parses it into a new validating tree reader
     * and dispatches on the expected type. An Error message in the reply takes priority over the
     * expected type and turns into a 524 exception.
     */
    private int parseResponse(String messageType) throws EngineException {
        iReqCode.clear();
        responsePacket.trim();

        if (responsePacket.length() == 0) {
            throw new EngineException(513, "Response Packet Empty.");
        }

        // Check that we have XML data
        if (responsePacket.charAt(0) != '<') {
            throw new EngineException(513, "Response packet does not contain XML data.");
        }

        // The reader is assigned before parsing, so a reply that fails a later check can still be
        // queried through getProperty.
        xmlReader = new XmlReader(this.listener, this.lock);

        xmlReader.reset();
        xmlReader.setBuildTree(true);
        xmlReader.setValidate(true);
        xmlReader.setPreserveWhitespace(preserveWhitespace);
        xmlReader.parse(responsePacket.getValue());

        if (xmlReader.hasPath("/ThreeDSecure/Message/Error/")) {
            return throwServerError();
        }
        else if (compareText(messageType, "CRRes") == 0) {
            return parseCardRangeResponse();
        }
        else if (compareText(messageType, "VERes") == 0) {
            return parseVerifyEnrollmentResponse();
        }
        else if (compareText(messageType, "PARes") == 0) {
            return parseAuthenticationResponse();
        }
        else {
            throw new EngineException(513, "Unknown or invalid response packet format.");
        }
    }

    /**
     * A serial number, when present, must be 1 to 20 ASCII digits. A second, non-tree parse of the
     * same XML runs through CardRangeParser with this object as owner, after cardRangeList has
     * been replaced with an empty vector.
     */
    private int parseCardRangeResponse() throws EngineException {
        validateResponseMessage("CRRes");

        if (xmlReader.hasPath("/ThreeDSecure/Message/CRRes/serialNumber")) {
            xmlReader.moveTo("/ThreeDSecure/Message/CRRes/serialNumber");
            if (lengthOf(xmlReader.getText()) < 1) {
                throw new EngineException(540, "Invalid value for begin card range in CRRes (Less than 13 characters)");
            }
            if (lengthOf(xmlReader.getText()) > 20) {
                throw new EngineException(540, "Invalid value for serial number in CRRes (Exceeds 20 characters)");
            }
            if (!isNumeric(xmlReader.getText())) {
                throw new EngineException(540, "Invalid value for serial number in CRRes");
            }
            setSerialNumber(xmlReader.getText());
        }
        else {
            setSerialNumber("");
        }

        CardRangeParser reader = new CardRangeParser(this.lock);
        reader.reset();
        reader.setOwner(this);
        cardRangeList = new Vector();

        reader.setBuildTree(false);
        reader.setPreserveWhitespace(preserveWhitespace);
        reader.parse(responsePacket.getValue());

        parseIReqCode("CRRes");

        // The serial check comes after parseIReqCode, so an IReq error in the reply is reported
        // before a missing serial number.
        if (lengthOf(getSerialNumber()) == 0) {
            throw new EngineException(538, "Serial number missing from CRRes");
        }

        if (reader.hasExtensions()) {
            parseExtensions("CRRes");
        }
        return 0;
    }

    /**
     * Copies enrolled, acctID and url from the VERes into cardholderEnrolled, cardNumber and
     * acsUrl, clearing any that are absent. The card number set for the request is therefore
     * replaced by the response's acctID, and a PAReq built afterwards carries that value.
     */
    private int parseVerifyEnrollmentResponse() throws EngineException {
        int code = 0;
        validateResponseMessage("VERes");

        if (xmlReader.hasPath("/ThreeDSecure/Message/VERes/CH/enrolled")) {
            xmlReader.moveTo("/ThreeDSecure/Message/VERes/CH/enrolled");
            setCardholderEnrolled(xmlReader.getText());
        }
        else {
            setCardholderEnrolled("");
        }

        if (xmlReader.hasPath("/ThreeDSecure/Message/VERes/CH/acctID")) {
            xmlReader.moveTo("/ThreeDSecure/Message/VERes/CH/acctID");
            setCardNumber(xmlReader.getText());
        }
        else {
            setCardNumber("");
        }

        if (xmlReader.hasPath("/ThreeDSecure/Message/VERes/url")) {
            xmlReader.moveTo("/ThreeDSecure/Message/VERes/url");
            setAcsUrl(xmlReader.getText());
        }
        else {
            setAcsUrl("");
        }

        if (lengthOf(getCardholderEnrolled()) == 0) {
            return throwResponseError(538, "Missing value for CardEnrolled in VERes.", "CH.enrolled");
        }
        // An enrolled value must be one of N, U or Y. A wrong length gives 540 unless its first
        // character is also invalid, in which case 513 wins. "YES" gives 540, "X" gives 513 and
        // "XX" gives 513.
        if (lengthOf(getCardholderEnrolled()) != 1) {
            code = 540;
        }
        switch (cardholderEnrolled.charAt(0)) {
            case 'N':
            case 'U':
            case 'Y':
                break;
            default:
                code = 513;
                break;
        }
        if (code != 0) {
            return throwResponseError(code, "Invalid value for CardEnrolled in VERes.", "CH.enrolled");
        }
        if (cardholderEnrolled.charAt(0) == 'Y') {
            if (lengthOf(getCardNumber()) == 0) {
                return throwResponseError(538, "Missing acctID in VERes.", "CH.acctID");
            }
            if (lengthOf(getCardNumber()) > 28) {
                return throwResponseError(513, "CardNumber is of invalid length.", "CH.acctID");
            }
            if (lengthOf(getAcsUrl()) == 0) {
                return throwResponseError(538, "Missing ACSURL in VERes.", "url");
            }
            if (comparePrefix(getAcsUrl(), "https://", 8) != 0 && comparePrefix(getAcsUrl(), "http://", 7) != 0) {
                return throwResponseError(513, "ACS Url has invalid format.", "url");
            }
            if (lengthOf(getAcsUrl()) > 2048) {
                return throwResponseError(540, "ACS Url has invalid format (Maximum length exceeded).", "url");
            }
            if (xmlReader.hasPath("/ThreeDSecure/Message/VERes/protocol")) {
                xmlReader.moveTo("/ThreeDSecure/Message/VERes/protocol");
                if (compareText(xmlReader.getText(), "SET") == 0 || compareText(xmlReader.getText(), "ThreeDSecure") == 0) {
                    parseIReqCode("VERes");
                    parseExtensions("VERes");
                    return 0;
                } else if (lengthOf(xmlReader.getText()) == 0) {
                    return throwResponseError(538, "Invalid or missing protocol type.", "protocol");
                } else {
                    return throwResponseError(540, "Invalid or missing protocol type.", "protocol");
                }
            }
            else {
                return throwResponseError(538, "Invalid or missing protocol type.", "protocol");
            }
        }
        parseIReqCode("VERes");
        parseExtensions("VERes");
        return 0;
    }

    /**
     * Checks the envelope, then the XML signature, then the TX fields. The echoed merchant and
     * purchase values must then match what this object holds. Each missing value raises 538 and
     * each wrong or mismatched value raises 540 or 513, always through throwResponseError so that
     * errorXml is filled. Only a reply that passes every check reaches parseExtensions and returns
     * 0.
     */
    private int parseAuthenticationResponse() throws EngineException {
        int code = 0;
        TextBuilder tempBuilder = new TextBuilder();
        validateResponseMessage("PARes");
        try {
            verifySignature();
        }
        catch (EngineException ex) {
            String message = ex.getMessage();
            int result;
            // The known verifier messages are turned into Error XML with the matching element path
            // as detail. Any other message is rethrown unchanged, so errorXml stays empty and no
            // error packet is sent for it.
            if (compareText(message, "Cannot find signing certificate.") == 0) {
                result = throwResponseError(538, message, "Signature.KeyInfo");
            }
            else if (compareText(message, "Cannot find signature value.") == 0) {
                result = throwResponseError(538, message, "Signature.SignatureValue");
            }
            else if (compareText(message, "Cannot find message digest.") == 0) {
                result = throwResponseError(538, message, "Signature.SignedInfo.Reference.DigestValue");
            }
            else if (compareText(message, "Invalid signature.") == 0) {
                // The detail is "parent.element" at the reader's current position, wherever the
                // verifier left it.
                tempBuilder.setValue(xmlReader.getParentName());
                tempBuilder.append('.');
                tempBuilder.append(xmlReader.getElementName());
                result = throwResponseError(513, message, tempBuilder.getValue());
            }
            else if (compareText(message, "Cannot find PARes element.") == 0) {
                result = throwResponseError(538, message, "PARes");
            }
            else {
                throw ex;
            }
            return result;
        }
        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/")) {
            xmlReader.moveTo("/ThreeDSecure/Message/PARes/");
            // Attribute 0 is the PARes id; validateResponseMessage has already required it to be a
            // non-empty id.
            if (lengthOf(xmlReader.getAttributeValue(0)) > 128) {
                return throwResponseError(540, "PARes Id is longer than 128 characters.", "PARes.id");
            }
        }
        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/TX/time/")) {
            xmlReader.moveTo("/ThreeDSecure/Message/PARes/TX/time/");
            setAuthTime(xmlReader.getText());
        }
        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/TX/status/")) {
            xmlReader.moveTo("/ThreeDSecure/Message/PARes/TX/status/");
            setAuthStatus(xmlReader.getText());
        }
        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/TX/cavv/")) {
            xmlReader.moveTo("/ThreeDSecure/Message/PARes/TX/cavv/");
            tempBuilder.clear();
            tempBuilder.setValue(xmlReader.getText());
            // Spaces are removed before storing, so a CAVV split by spaces still measures 28
            // characters below.
            tempBuilder.replace(" ", "");
            setAuthCavv(tempBuilder.getValue());
        }
        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/TX/eci/")) {
            xmlReader.moveTo("/ThreeDSecure/Message/PARes/TX/eci/");
            setEci(xmlReader.getText());
        }
        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/TX/cavvAlgorithm/")) {
            xmlReader.moveTo("/ThreeDSecure/Message/PARes/TX/cavvAlgorithm/");
            setCavvAlgorithm(xmlReader.getText());
        }
        // The time is checked whatever the status: empty gives 538 and a wrong shape gives 513.
        if ((code = validateDateTime(getAuthTime())) != 0) {
            return throwResponseError(code, "Invalid value returned for AuthenticationTime.", "TX.time");
        }

        if (lengthOf(getAuthStatus()) == 0) {
            return throwResponseError(538, "Missing data in response: AuthenticationStatus.", "TX.status");
        }
        if (lengthOf(getAuthStatus()) != 1) {
            return throwResponseError(513, "Invalid value returned for AuthenticationStatus", "TX.status");
        }
        // 'A' and 'Y' need the full CAVV, ECI, algorithm and pan checks; 'N' and 'U' skip them;
        // any other letter gives 540.
        switch (authStatus.charAt(0)) {
            case 'A':
            case 'Y':
                if (authCavv.length() == 0) {
                    return throwResponseError(538, "Missing data in response: AuthenticationCAVV.", "TX.cavv");
                }
                // 28 characters is the Base64 size of 20 bytes: 18 bytes make 24 characters and
                // the last 2 bytes make 3 more plus one '=' pad. The decode check below then
                // confirms the 20 bytes.
                if (authCavv.length() != 28) {
                    return throwResponseError(540, "Invalid value returned for AuthenticationCAVV.", "TX.cavv");
                }
                if (!isBase64(getAuthCavv())) {
                    return throwResponseError(540, "Invalid value returned for AuthenticationCAVV (Invalid Base64 data).", "TX.cavv");
                }
                if (decodedBase64Length(getAuthCavv()) != 20) {
                    return throwResponseError(540, "Invalid value returned for AuthenticationCAVV (Invalid decoded data length).", "TX.cavv");
                }
                if (lengthOf(getEci()) == 0) {
                    return throwResponseError(538, "Missing data in response: AuthenticationECI", "TX.eci");
                }
                // The ECI must be exactly two ASCII digits, for example "05".
                if (eci.length() != 2 || eci.charAt(0) < '0' || eci.charAt(0) > '9' || eci.charAt(1) < '0' || eci.charAt(1) > '9') {
                    return throwResponseError(540, "Invalid value returned for AuthenticationECI.", "TX.eci");
                }
                if (lengthOf(getCavvAlgorithm()) == 0) {
                    return throwResponseError(538, "Missing data in response: AuthenticationCAVVAlgorithm", "TX.cavvAlgorithm");
                }
                // The algorithm must be one character. With IgnoreInvalidCAVVAlgorithms off, a
                // character below '0' is also refused.
                if (cavvAlgorithm.length() != 1 || (!ignoreInvalidCavvAlgorithms && cavvAlgorithm.charAt(0) < '0')) {
                    return throwResponseError(540, "Invalid value returned for AuthenticationCAVVAlgorithm.", "TX.cavvAlgorithm");
                }
                if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/pan")) {
                    xmlReader.moveTo("/ThreeDSecure/Message/PARes/pan");
                    if (enableMcTokenization) {
                        break;
                    }
                    // Without tokenization the pan must have the same length as cardNumber, and
                    // its last four characters must match. For "1234567890123456" the compared
                    // range is 12 to 16, giving "3456". A card number shorter than four characters
                    // is compared whole, because the start is clamped to 0.
                    if (lengthOf(xmlReader.getText()) != lengthOf(getCardNumber())) {
                        return throwResponseError(540, "Mismatched data in response: CardNumber", "pan");
                    }
                    int start = lengthOf(getCardNumber()) - 4;
                    if (start < 0) {
                        start = 0;
                    }
                    int end = lengthOf(getCardNumber());
                    if (!ByteUtil.substring(xmlReader.getText(), start, end).equals(ByteUtil.substring(getCardNumber(), start, end))) {
                        return throwResponseError(540, "Mismatched data in response: CardNumber", "pan");
                    }
                    break;
                } else {
                    return throwResponseError(538, "Missing data in response: CardNumber", "pan");
                }
            case 'N':
            case 'U':
                break;
            default:
                return throwResponseError(540, "Invalid value returned for AuthenticationStatus", "TX.status");
        }
        parseIReqCode("PARes");
        // Each echoed value is checked in order: acqBIN, merID, xid, purchAmount, currency,
        // exponent, date. A missing element raises 538 and a different value raises 540, reported
        // at the first failing element. merID is compared with the unescaped merchant number.
        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/Merchant/acqBIN")) {
            xmlReader.moveTo("/ThreeDSecure/Message/PARes/Merchant/acqBIN");
            if (acquirerBin.valueEquals(xmlReader.getText())) {
                if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/Merchant/merID")) {
                    xmlReader.moveTo("/ThreeDSecure/Message/PARes/Merchant/merID");
                    if (merchantNumber.valueEquals(xmlReader.getText())) {
                        // The xid is compared with the Base64 form of transactionId, the same text
                        // buildAuthenticationXml wrote. On a match, the reply's xid is stored as
                        // responseXid.
                        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/Purchase/xid")) {
                            xmlReader.moveTo("/ThreeDSecure/Message/PARes/Purchase/xid");
                            tempBuilder.clear();
                            tempBuilder.setBase64(transactionId.getValue(), transactionId.length());
                            if (tempBuilder.valueEquals(xmlReader.getText())) {
                                setResponseXid(xmlReader.getText());
                                if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/Purchase/purchAmount")) {
                                    xmlReader.moveTo("/ThreeDSecure/Message/PARes/Purchase/purchAmount");
                                    // With IgnoreLeadingZeros on, both amounts are normalized
                                    // before comparing. When an amount's toInt value is 0, the
                                    // text up to and including its first '.' is dropped. Leading
                                    // '0' characters are then removed, so "000150" and "150"
                                    // compare equal. With the option off, the texts must match
                                    // exactly.
                                    if (isIgnoreLeadingZeros()) {
                                        TextBuilder expectedAmount = new TextBuilder();
                                        expectedAmount.setValue(purchaseAmount.getValue());
                                        if (expectedAmount.toInt() == 0) {
                                            expectedAmount.deleteFirst(expectedAmount.indexOf(".") + 1);
                                        }
                                        while (expectedAmount.charAt(0) == '0') {
                                            expectedAmount.deleteFirst(1);
                                        }
                                        TextBuilder receivedAmount = new TextBuilder();
                                        receivedAmount.setValue(xmlReader.getText());
                                        if (receivedAmount.toInt() == 0) {
                                            receivedAmount.deleteFirst(receivedAmount.indexOf(".") + 1);
                                        }
                                        while (receivedAmount.charAt(0) == '0') {
                                            receivedAmount.deleteFirst(1);
                                        }
                                        if (!expectedAmount.valueEquals(receivedAmount.getValue())) {
                                            return throwResponseError(540, "Mismatched data in response: TransactionAmount.", "Purchase.purchAmount");
                                        }
                                    } else if (!purchaseAmount.valueEquals(xmlReader.getText())) {
                                        return throwResponseError(540, "Mismatched data in response: TransactionAmount.", "Purchase.purchAmount");
                                    }
                                    if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/Purchase/currency")) {
                                        xmlReader.moveTo("/ThreeDSecure/Message/PARes/Purchase/currency");
                                        if (currencyCode.valueEquals(xmlReader.getText())) {
                                            if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/Purchase/exponent")) {
                                                xmlReader.moveTo("/ThreeDSecure/Message/PARes/Purchase/exponent");
                                                if (currencyExponent.valueEquals(xmlReader.getText())) {
                                                    if (xmlReader.hasPath("/ThreeDSecure/Message/PARes/Purchase/date/")) {
                                                        xmlReader.moveTo("/ThreeDSecure/Message/PARes/Purchase/date/");
                                                        // The purchase date must have the same 17-character
                                                        // shape as the time. It is compared with
                                                        // transactionDate only when that field was set
                                                        // before the PAReq was built.
                                                        if ((code = validateDateTime(xmlReader.getText())) != 0) {
                                                            if (code == 538) {
                                                                return throwResponseError(code, "Missing data in response: date and time.", "Purchase.Date");
                                                            }
                                                            return throwResponseError(code, "Formatting of date and time field is invalid.", "Purchase.date");
                                                        }
                                                        if (transactionDate.length() > 0) {
                                                            if (!transactionDate.valueEquals(xmlReader.getText())) {
                                                                return throwResponseError(540, "Mismatched data in response: TransactionDate", "Purchase.date");
                                                            }
                                                        }
                                                        parseExtensions("PARes");
                                                        return 0;
                                                    }
                                                    return throwResponseError(538, "Missing data in response: TransactionDate.", "Purchase.date");
                                                }
                                                return throwResponseError(540, "Mismatched data in response: CurrencyExponent.", "Purchase.exponent");
                                            }
                                            return throwResponseError(538, "Missing data in response: CurrencyExponent.", "Purchase.exponent");
                                        }
                                        return throwResponseError(540, "Mismatched data in response: CurrencyCode.", "Purchase.currency");
                                    }
                                    return throwResponseError(538, "Missing data in response: CurrencyCode.", "Purchase.currency");
                                }
                                return throwResponseError(538, "Missing data in response: TransactionAmount.", "Purchase.purchAmount");
                            }
                            return throwResponseError(540, "Mismatched data in response: TransactionId.", "Purchase.xid");
                        }
                        return throwResponseError(538, "Missing data in response: TransactionId.", "Purchase.xid");
                    }
                    return throwResponseError(540, "Mismatched data in response: MerchantNumber.", "Merchant.merID");
                }
                return throwResponseError(538, "Missing data in response: MerchantNumber.", "Merchant.merID");
            }
            return throwResponseError(540, "Mismatched data in response: MerchantBankId.", "Merchant.acqBIN");
        }
        return throwResponseError(538, "Missing data in response: MerchantBankId.", "Merchant.acqBIN");
    }

    /**
     * Turns a server Error message into one exception with code 524. For errorCode "3",
     * errorMessage "Required element missing." and errorDetail "pan", the text is "Server Error
     * Response 3: Required element missing. - pan". The vendor code is stored when present.
     * errorXml is left empty, so no error packet follows.
     */
    private int throwServerError() throws EngineException {
        TextBuilder message = new TextBuilder();
        if (xmlReader.hasPath("/ThreeDSecure/Message/Error/vendorCode")) {
            xmlReader.moveTo("/ThreeDSecure/Message/Error/vendorCode");
            setVendorCode(xmlReader.getText());
        }

        message.setValue("Server Error Response ");
        if (xmlReader.hasPath("/ThreeDSecure/Message/Error/errorCode")) {
            xmlReader.moveTo("/ThreeDSecure/Message/Error/errorCode");
            message.append(xmlReader.getText());
        }

        message.append(": ");
        if (xmlReader.hasPath("/ThreeDSecure/Message/Error/errorMessage")) {
            xmlReader.moveTo("/ThreeDSecure/Message/Error/errorMessage");
            message.append(xmlReader.getText());
        }

        if (xmlReader.hasPath("/ThreeDSecure/Message/Error/errorDetail")) {
            xmlReader.moveTo("/ThreeDSecure/Message/Error/errorDetail");
            if (lengthOf(xmlReader.getText()) > 0) {
                message.append(" - ");
                message.append(xmlReader.getText());
            }
        }

        throw new EngineException(524, message.getValue());
    }

    /**
     * Stores the IReq vendorCode (or clears it), at most 256 characters. An iReqCode of 1 to 3
     * characters is stored in iReqCode for the "iReqCode" setting, then thrown as 542 with its
     * text and any detail. For code 53 with detail "bad", the message is "53: Supplied password is
     * not valid.(bad)". An IReq element without iReqCode also throws 542, and a reply with no IReq
     * returns 0.
     */
    private int parseIReqCode(String messageType) throws EngineException {
        String ireqPath;
        String vendorCodePath;
        String ireqCodePath;
        TextBuilder errorText;

        ensureBuffersReady();

        // The callers pass five-character type names, well under this limit.
        if (lengthOf(messageType) > 10) {
            throw new EngineException(508, "Invalid variable passed to ParseIReq.");
        }

        ireqPath = "/ThreeDSecure/Message/" + messageType + "/IReq";
        vendorCodePath = "/ThreeDSecure/Message/" + messageType + "/IReq/vendorCode";
        ireqCodePath = "/ThreeDSecure/Message/" + messageType + "/IReq/iReqCode";
        String ireqDetailPath = "/ThreeDSecure/Message/" + messageType + "/IReq/iReqDetail";
        errorText = new TextBuilder();

        if (xmlReader.hasPath(vendorCodePath)) {
            xmlReader.moveTo(vendorCodePath);
            setVendorCode(xmlReader.getText());
            if (lengthOf(getVendorCode()) > 256) {
                return throwResponseError(513, "Vendor Code greater than 256 characters.", "IReq.vendorCode");
            }
        }
        else {
            setVendorCode("");
        }

        if (xmlReader.hasPath(ireqCodePath)) {
            xmlReader.moveTo(ireqCodePath);
            if (lengthOf(xmlReader.getText()) == 0) {
                return throwResponseError(538, "Invalid iReqCode in response.", "IReq.iReqCode");
            }
            if (lengthOf(xmlReader.getText()) > 3) {
                return throwResponseError(513, "Invalid iReqCode in response.", "IReq.iReqCode");
            }
            errorText.setValue(xmlReader.getText());
            iReqCode.setValue(xmlReader.getText());
            errorText.append(": ");
            switch (toInt(xmlReader.getText())) {
                case 50:
                    errorText.append("Acquirer not participating in 3-D Secure.");
                    break;
                case 51:
                    errorText.append("Merchant not participating in 3-D Secure.");
                    break;
                case 52:
                    errorText.append("Password required, but no password was supplied.");
                    break;
                case 53:
                    errorText.append("Supplied password is not valid.");
                    break;
                case 54:
                    errorText.append("ISO code not valid per ISO tables.");
                    break;
                case 55:
                    errorText.append("Transaction data not valid.");
                    break;
                case 56:
                    errorText.append("PAReq was incorrectly routed.");
                    break;
                case 57:
                    errorText.append("Serial Number cannot be located.");
                    break;
                case 98:
                    errorText.append("Transient system failure.");
                    break;
                case 99:
                    errorText.append("Permanent system failure.");
                    break;
                default:
                    errorText.append("Unknown error.");
                    break;
            }
            if (xmlReader.hasPath(ireqDetailPath)) {
                xmlReader.moveTo(ireqDetailPath);
                if (lengthOf(xmlReader.getText()) > 2048) {
                    return throwResponseError(540, "iReqDetail in response has invalid format (Maximum length exceeded).", "IReq.iReqDetail");
                }
                if (lengthOf(xmlReader.getText()) > 0) {
                    errorText.append("(");
                    errorText.append(xmlReader.getText());
                    errorText.append(")");
                }
            }
            throw new EngineException(542, errorText.getValue());
        }
        if (xmlReader.hasPath(ireqPath)) {
            errorText.setValue("iReqCode is missing from response: ");
            if (xmlReader.hasPath(ireqDetailPath)) {
                xmlReader.moveTo(ireqDetailPath);
                if (lengthOf(xmlReader.getText()) > 0) {
                    errorText.append("(");
                    errorText.append(xmlReader.getText());
                    errorText.append(")");
                }
            }
            throw new EngineException(542, errorText.getValue());
        }
        return 0;
    }

    /**
     * Walks the direct children of the message element by 1-based index, such as
     * "/ThreeDSecure/Message/VERes/[2]", and checks only those named Extension. With two or more
     * attributes, both id and critical must be present and id must be non-empty. Any other
     * attribute name is refused unless IgnoreInvalidExtensionAttributes is on.
     */
    private int parseExtensions(String messageType) throws EngineException {
        int count;

        String path = "/ThreeDSecure/Message/" + messageType + "/";

        if (!xmlReader.hasPath(path)) {
            count = 0;
        }
        else {
            xmlReader.moveTo(path);
            count = xmlReader.getChildCount();
        }

        for (int j = 1; j <= count; j++) {
            path = "/ThreeDSecure/Message/" + messageType + "/[" + j + "]";
            xmlReader.moveTo(path);
            if (compareText(xmlReader.getElementName(), "Extension") == 0) {
                if (xmlReader.getAttributeCount() == 0) {
                    return throwResponseError(538, "Missing attribute in Extension field.", "Extension.id");
                }
                else if (xmlReader.getAttributeCount() == 1) {
                    if (compareText(xmlReader.getAttributeName(0), "id") != 0) {
                        return throwResponseError(513, "Invalid attribute in Extension field.", "Extension.id");
                    }
                    else if (lengthOf(xmlReader.getAttributeValue(0)) == 0) {
                        return throwResponseError(513, "Missing id attribute in Extension field.", "Extension.id");
                    }
                    return 0;
                }

                int criticalIdx = -1;
                int idIdx = -1;
                for (int attr = 0; attr < xmlReader.getAttributeCount(); attr++) {
                    if (compareText(xmlReader.getAttributeName(attr), "critical") == 0) {
                        criticalIdx = attr;
                    }
                    else if (compareText(xmlReader.getAttributeName(attr), "id") == 0) {
                        idIdx = attr;
                    }
                    else if (!ignoreInvalidExtensionAttributes) {
                        return throwResponseError(513, "Invalid attribute in Extension field.", "Extension.critical");
                    }
                }
                if (criticalIdx < 0 || idIdx < 0) {
                    return throwResponseError(513, "Invalid attribute in Extension field.", "Extension.id");
                }
                else if (lengthOf(xmlReader.getAttributeValue(criticalIdx)) == 0 && lengthOf(xmlReader.getAttributeValue(idIdx)) == 0) {
                    return throwResponseError(513, "Missing id and critical attributes in Extension field.", "Extension.id, Extension.critical");
                }
                else if (lengthOf(xmlReader.getAttributeValue(idIdx)) == 0) {
                    return throwResponseError(513, "Missing id attribute in Extension field.", "Extension.id");
                }
                else if (compareText(xmlReader.getAttributeValue(criticalIdx), "true") == 0) {
                    return throwResponseError(539, "Unsupported critical extension.", "Extension");
                }
                else if (compareText(xmlReader.getAttributeValue(criticalIdx), "false") != 0) {
                    return throwResponseError(513, "Invalid critical attribute value in Extension field.", "Extension.critical");
                }
            }
        }
        return 0;
    }

    /**
     * Called before each request is built, so the packets and vendor code of the previous exchange
     * do not show in getters or events.
     */
    public int clearBuffers() {
        this.requestPacket.clear();
        vendorCode.clear();
        this.responsePacket.clear();
        return 0;
    }

    /**
     * A 28-character id is treated as Base64 and decoded to its bytes. Any other id longer than 20
     * characters, such as one of 21 to 27 characters, is refused with 501. A shorter id is
     * left-padded with spaces to 20. For example, "ABC" becomes 17 spaces then "ABC", and an empty
     * id becomes 20 spaces.
     */
    public int setTransactionId(String id) throws EngineException {
        // 28 characters is the Base64 form of a 20-byte id
        if (lengthOf(id) == 28) {
            transactionId.setValue(id);
            transactionId.decodeBase64();
            return 0;
        }
        else if (lengthOf(id) > 20) {
            throw new EngineException(501, "Invalid length. TransactionId is 20 bytes.");
        }
        transactionId.clear();

        for (int pad = 0; pad < 20 - lengthOf(id); pad++) {
            transactionId.append(' ');
        }

        return transactionId.append(id);
    }

    /**
     * Checks the envelope in order: root ThreeDSecure, a Message element and the expected type
     * under it. The Message id attribute must come first and equal messageId. The version must be
     * accepted, and the first child of Message must be CRRes, VERes, PARes or Error. A PARes must
     * also carry a non-empty id as its first attribute.
     */
    int validateResponseMessage(String messageType) throws EngineException {
        int code = 0;
        TextBuilder tempBuilder = new TextBuilder();
        xmlReader.moveTo("/");
        if (compareText(xmlReader.getElementName(), "ThreeDSecure") != 0) {
            return throwResponseError(536, "Root element is not ThreeDSecure", xmlReader.getElementName());
        }
        if (xmlReader.hasPath("/ThreeDSecure/Message")) {
            xmlReader.moveTo("/ThreeDSecure/Message");
            String messagePath = "/ThreeDSecure/Message/" + messageType;
            if (xmlReader.hasPath(messagePath)) {
                xmlReader.moveTo(messagePath);
                xmlReader.moveTo("/ThreeDSecure/Message");
                // An empty id value gives 538, even when the attribute name is also wrong. A wrong
                // name or an id different from messageId gives 513.
                if (xmlReader.getAttributeCount() == 0) {
                    return throwResponseError(538, "Missing data in response: id attribute of Message element.", "Message.id");
                }
                else if (compareText(xmlReader.getAttributeName(0), "id") != 0) {
                    code = 513;
                }

                if (lengthOf(xmlReader.getAttributeValue(0)) == 0) {
                    return throwResponseError(538, "Missing data in response: id attribute of Message element.", "Message.id");
                }
                else if (compareText(xmlReader.getAttributeValue(0), getMessageId()) != 0) {
                    code = 513;
                }
                if (code != 0) {
                    if (lengthOf(xmlReader.getAttributeValue(0)) > 0) {
                        // The server's id replaces messageId before the throw, so getMessageId
                        // then shows the id that was received.
                        setMessageId(xmlReader.getAttributeValue(0));
                    }
                    return throwResponseError(code, "Response Data Mismatch: MessageId", "Message.id");
                }

                // Only "1.0.2" and "1.0.1" pass, and the accepted version is stored into
                // messageVersion. "1.0.0" and any version starting "0." give 541, with the current
                // message version as detail. Any other version, such as "2.0.0", gives 513.
                String versionPath = "/ThreeDSecure/Message/" + messageType + "/version";
                if (xmlReader.hasPath(versionPath)) {
                    xmlReader.moveTo(versionPath);
                    if (lengthOf(xmlReader.getText()) == 0) {
                        return throwResponseError(538, "Missing version number in response.", "version");
                    }
                    else if (compareText(xmlReader.getText(), "1.0.2") != 0) {
                        if (compareText(xmlReader.getText(), "1.0.1") != 0) {
                            if (compareText(xmlReader.getText(), "1.0.0") != 0) {
                                if (compareLeading(xmlReader.getText(), "0.", 2) != 0) {
                                    tempBuilder.setValue("Incorrect version number in response: ");
                                    tempBuilder.append(xmlReader.getText());
                                    return throwResponseError(513, tempBuilder.getValue(), "version");
                                }
                                tempBuilder.setValue("Incorrect version number in response: ");
                                tempBuilder.append(xmlReader.getText());
                                return throwResponseError(541, tempBuilder.getValue(), getMessageVersion());
                            }
                            tempBuilder.setValue("Incorrect version number in response: ");
                            tempBuilder.append(xmlReader.getText());
                            return throwResponseError(541, tempBuilder.getValue(), getMessageVersion());
                        }
                    }

                    setMessageVersion(xmlReader.getText());
                    if (xmlReader.hasPath("/ThreeDSecure/Message/[1]")) {
                        xmlReader.moveTo("/ThreeDSecure/Message/[1]");
                        if (compareText(xmlReader.getElementName(), "CRRes") != 0 && compareText(xmlReader.getElementName(), "VERes") != 0 && compareText(xmlReader.getElementName(), "PARes") != 0 && compareText(xmlReader.getElementName(), "Error") != 0) {
                            tempBuilder.setValue("Undefined message type: ");
                            tempBuilder.append(xmlReader.getElementName());
                            return throwResponseError(537, tempBuilder.getValue(), xmlReader.getElementName());
                        }
                        if (xmlReader.hasPath("/ThreeDSecure/Message/PARes")) {
                            xmlReader.moveTo("/ThreeDSecure/Message/PARes");
                            if (xmlReader.getAttributeCount() == 0) {
                                return throwResponseError(538, "Missing data in response: id attribute of PARes element.", "PARes.id");
                            }
                            else if (compareText(xmlReader.getAttributeName(0), "id") != 0 || lengthOf(xmlReader.getAttributeValue(0)) == 0) {
                                return throwResponseError(513, "Missing data in response: id attribute of PARes element.", "PARes.id");
                            }
                        }
                        return 0;
                    }

                    return throwResponseError(513, "Missing xml under Message tag.", "Message");
                }

                return throwResponseError(538, "Missing version number in response.", "version");
            }
            // The expected type is missing here; the 537 detail names the first element that is
            // actually under Message.
            xmlReader.moveTo("/ThreeDSecure/Message/[1]");
            tempBuilder.setValue(messageType);
            tempBuilder.append(" element missing from response.");
            return throwResponseError(537, tempBuilder.getValue(), xmlReader.getElementName());
        } else {
            return throwResponseError(538, "Message element missing in response.", "Message");
        }
    }

    /**
     * Accepts only the shape "DDDDDDDD DD:DD:DD": 17 characters, with the space at index 8, colons
     * at 11 and 14, and ASCII digits elsewhere. Digit values are not range-checked, so "99999999
     * 99:99:99" passes. The result is 538 for empty, 513 for any other mismatch, and 0 when the
     * shape fits.
     */
    int validateDateTime(String dateTime) throws EngineException {
        if (lengthOf(dateTime) == 0) {
            return 538;
        }
        if (lengthOf(dateTime) != 17) {
            return 513;
        }
        for (int i = 0; i < lengthOf(dateTime); i++) {
            switch (dateTime.charAt(i)) {
                case ' ':
                    if (i == 8) {
                        break;
                    }
                    return 513;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    if (i == 8 || i == 11 || i == 14) {
                        return 513;
                    }
                    break;
                case ':':
                    if (i != 11 && i != 14) {
                        return 513;
                    }
                    break;
                default:
                    return 513;
            }
        }
        return 0;
    }

    /**
     * Allows A–Z, a–z, 0–9, '+' and '/', and '=' only in the last two positions. For 28 characters
     * that means '=' may appear only at index 26 or 27. An empty string passes.
     */
    boolean isBase64(String str) {
        TextBuilder text = new TextBuilder();
        text.setValue(str);
        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) < 'A' || text.charAt(i) > 'Z') && ((text.charAt(i) < 'a' || text.charAt(i) > 'z') && ((text.charAt(i) < '0' || text.charAt(i) > '9') && text.charAt(i) != '+' && text.charAt(i) != '/' && (text.charAt(i) != '=' || i <= text.length() - 3)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 when decoding throws, which never equals 20, so the CAVV check then fails with
     * 540.
     */
    int decodedBase64Length(String data) {
        DecodeBuffer buffer = new DecodeBuffer();

        try {
            buffer.setValue(data);
            buffer.decodeBase64();
        }
        catch (Exception e) {
            return -1;
        }
        return buffer.length();
    }

    /**
     * Only ASCII digits pass, and an empty string passes too. The CRRes serial check therefore
     * tests the length before calling this.
     */
    public boolean isNumeric(String strData) {
        TextBuilder text = new TextBuilder();
        text.setValue(strData);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the text to bytes in the component charset, runs them through a new DataCodec and
     * replaces the text with the Base64 of the result. decodePacket undoes these steps in reverse
     * order.
     */
    int encodePacket(TextBuilder text) throws EngineException {
        this.packetCodec = new DataCodec(this.listener, this.lock);
        this.packetCodec.setFormat(DataCodec.DEFAULT_FORMAT);
        CharsetConverter converter = new CharsetConverter();
        converter.setEncodeCharset(getCharset());
        this.packetCodec.setInput(converter.encode(text.getValue()));
        this.packetCodec.encode();
        byte[] encBytes = this.packetCodec.getOutput();
        text.clear();
        text.setBase64(encBytes, encBytes.length);
        return 0;
    }

    /**
     * Base64-decodes first, then runs the codec and converts the bytes back to text in the
     * component charset, reversing encodePacket.
     */
    int decodePacket(TextBuilder text) throws EngineException {
        text.decodeBase64();
        this.packetCodec = new DataCodec(this.listener, this.lock);
        this.packetCodec.setFormat(DataCodec.DEFAULT_FORMAT);
        CharsetConverter converter = new CharsetConverter();
        converter.setDecodeCharset(getCharset());
        this.packetCodec.setInput(text.getBytes());
        this.packetCodec.decode();
        byte[] decBytes = this.packetCodec.getOutput();
        text.clear();
        text.setValue(converter.decode(decBytes));
        return 0;
    }

    private void ensureBuffersReady() {
    }

    /**
     * Only sets the POST body; nothing is sent until sendRequest. The length argument is not used.
     */
    private void sendRawPacket(String data, int length) throws EngineException {
        super.setPostData(ByteUtil.toBytes(data));
    }

    /**
     * Each fire method converts text to bytes and does nothing without an EventSource listener.
     * The text events fire outside a request, so they throw what a failing handler reported here.
     */
    void fireDataPacketIn(byte[] data) {
        if (this.listener instanceof EventSource) {
            this.listener.fireDataPacketIn(data);
        }
    }

    void fireDataPacketOut(byte[] data) {
        if (this.listener instanceof EventSource) {
            this.listener.fireDataPacketOut(data);
        }
    }

    void fireDataPacketInText(String text, int size) {
        if (this.listener instanceof EventSource) {
            this.listener.fireDataPacketIn(ByteUtil.toBytes(text));
            checkEventError();
        }
    }

    void fireDataPacketOutText(String text, int size) {
        if (this.listener instanceof EventSource) {
            this.listener.fireDataPacketOut(ByteUtil.toBytes(text));
            checkEventError();
        }
    }

    /**
     * Forwards one range's begin, end and action to the listener, and does nothing without an
     * EventSource.
     */
    void fireCardRangeEvent(String rangeBegin, String rangeEnd, String action) {
        if (this.listener instanceof EventSource) {
            this.listener.fireCardRange(rangeBegin, rangeEnd, action);
        }
    }

    /**
     * Used both for the 676 truncation warnings and for the FireErrorEvent path; without a
     * listener it does nothing.
     */
    @Override
    public void onError(int errorCode, String message) {
        if (this.listener instanceof EventSource) {
            this.listener.fireError(errorCode, message);
        }
    }

    /**
     * Tries XmlSignatureVerifier with all the digest options first. If that throws,
     * SignatureChecker re-parses the raw response and tries again with fewer options, and its
     * success clears the first error. When both fail, the first verifier's exception is rethrown,
     * so the message mapping in parseAuthenticationResponse sees that verifier's text.
     */
    int verifySignature() throws EngineException {
        EngineException firstError = null;
        try {
            signedMessage = XmlSignatureVerifier.verifySignedMessage(xmlReader, certificateBlocks, signedMessage, ignoreCertExpiration, useResponseCaChain, canonicalizationBeforeDigest, preserveWhitespace, transformBeforeDigest);
        }
        catch (EngineException ex) {
            firstError = ex;
            try {
                SignatureChecker verifier = new SignatureChecker(this, new Object());
                verifier.setPreserveWhitespace(preserveWhitespace);
                verifier.setXml(responsePacket.getValue());
                signedMessage = verifier.verify(certificateBlocks, signedMessage, useResponseCaChain, ignoreCertExpiration);
                firstError = null;
            }
            catch (EngineException asn1Exception) {
            }
        }

        if (firstError != null) {
            throw firstError;
        }
        return 0;
    }

    /**
     * Each known name is a query or a set. Flags read back as "True"/"False", EscapeFields as
     * "On"/"Off", and the two digest flags as lowercase "true"/"false". Setting returns "".
     * Unknown names go to the base class.
     */
    @Override
    protected String getOrSetSetting(ConfigLine lineToken) throws EngineException {
        if (lineToken.is("IgnoreCertExpiration")) {
            if (lineToken.isQuery()) {
                if (this.ignoreCertExpiration) {
                    return "True";
                }
                return "False";
            }
            this.ignoreCertExpiration = lineToken.getBoolean();
            return "";
        }
        else if (lineToken.is("UseResponseCAChain")) {
            if (lineToken.isQuery()) {
                if (this.useResponseCaChain) {
                    return "True";
                }
                return "False";
            }
            this.useResponseCaChain = lineToken.getBoolean();
            return "";
        }
        else if (lineToken.is("FirewallAutoDetect")) {
            if (lineToken.isQuery()) {
                if (firewall.isAutoDetect()) {
                    return "True";
                }
                return "False";
            }
            firewall.setAutoDetect(lineToken.getBoolean());
            return "";
        }
        else if (lineToken.is("FirewallHost")) {
            if (lineToken.isQuery()) {
                return firewall.getHost();
            }
            firewall.setHost(lineToken.getString());
            return "";
        }
        else if (lineToken.is("FirewallPort")) {
            if (lineToken.isQuery()) {
                return new StringBuilder().append(firewall.getPort()).toString();
            }
            firewall.setPort(lineToken.getInt());
            return "";
        }
        else if (lineToken.is("FirewallType")) {
            if (lineToken.isQuery()) {
                return new StringBuilder().append(firewall.getType()).toString();
            }
            firewall.setType(lineToken.getInt());
            return "";
        }
        else if (lineToken.is("FirewallUser")) {
            if (lineToken.isQuery()) {
                return firewall.getUser();
            }
            firewall.setUser(lineToken.getString());
            return "";
        }
        else if (lineToken.is("FirewallPassword")) {
            if (lineToken.isQuery()) {
                return firewall.getPassword();
            }
            firewall.setPassword(lineToken.getString());
            return "";
        }
        else if (lineToken.is("EscapeFields")) {
            if (lineToken.isQuery()) {
                return this.escapeFields ? "On" : "Off";
            }
            this.escapeFields = lineToken.getBoolean();
            return "";
        }
        else if (lineToken.is("IgnoreInvalidCAVVAlgorithms")) {
            if (lineToken.isQuery()) {
                return this.ignoreInvalidCavvAlgorithms ? "True" : "False";
            }
            this.ignoreInvalidCavvAlgorithms = lineToken.getBoolean();
            return "";
        }
        else if (lineToken.is("IgnoreLeadingZeros")) {
            if (lineToken.isQuery()) {
                return this.ignoreLeadingZeros ? "True" : "False";
            }
            this.ignoreLeadingZeros = lineToken.getBoolean();
            return "";
        }
        else if (lineToken.is("PreserveWhitespace")) {
            if (lineToken.isQuery()) {
                return this.preserveWhitespace ? "True" : "False";
            }
            this.preserveWhitespace = lineToken.getBoolean();
            return "";
        }
        else if (lineToken.is("iReqCode")) {
            return iReqCode.getValue();
        } else if (lineToken.is("TrimErrorMessageId")) {
            if (lineToken.isQuery()) {
                return this.trimErrorMessageId ? "True" : "False";
            } else {
                this.trimErrorMessageId = lineToken.getBoolean();
                return "";
            }
        }
        else if (lineToken.is("IgnoreInvalidExtensionAttributes")) {
            if (lineToken.isQuery()) {
                return this.ignoreInvalidExtensionAttributes ? "True" : "False";
            } else {
                this.ignoreInvalidExtensionAttributes = lineToken.getBoolean();
                return "";
            }
        }
        else if (lineToken.is("EnableMCTokenization")) {
            if (lineToken.isQuery()) {
                return this.enableMcTokenization ? "True" : "False";
            } else {
                this.enableMcTokenization = lineToken.getBoolean();
                return "";
            }
        }
        else if (lineToken.is("FireErrorEvent")) {
            if (lineToken.isQuery()) {
                return this.fireErrorEvent ? "True" : "False";
            } else {
                this.fireErrorEvent = lineToken.getBoolean();
                return "";
            }
        }
        else if (lineToken.is("ErrorCode")) {
            if (lineToken.isQuery()) {
                return errorCode.getValue();
            } else {
                errorCode.setValue(lineToken.getValue());
                return "";
            }
        }
        else if (lineToken.is("ErrorMessage")) {
            if (lineToken.isQuery()) {
                return errorMessage.getValue();
            } else {
                errorMessage.setValue(lineToken.getValue());
                return "";
            }
        }
        else if (lineToken.is("ErrorDetail")) {
            if (lineToken.isQuery()) {
                return errorDetail.getValue();
            } else {
                errorDetail.setValue(lineToken.getValue());
                return "";
            }
        }
        else if (lineToken.is("ErrorVendorCode")) {
            if (lineToken.isQuery()) {
                return errorVendorCode.getValue();
            } else {
                errorVendorCode.setValue(lineToken.getValue());
                return "";
            }
        }
        else if (lineToken.is("SendErrorPacket")) {
            try {
                throwResponseError(-1, errorVendorCode.getValue(), errorDetail.getValue());
            } catch (EngineException ex) {
                // Discard any errors
            }
            sendErrorPacket(true);
            return "";
        }
        else if (lineToken.is("CanonicalizationBeforeDigest")) {
            if (lineToken.isQuery()) {
                return "" + canonicalizationBeforeDigest;
            } else {
                canonicalizationBeforeDigest = lineToken.getBoolean();
                return "";
            }
        }
        else if (lineToken.is("TransformBeforeDigest")) {
            if (lineToken.isQuery()) {
                return "" + transformBeforeDigest;
            } else {
                transformBeforeDigest = lineToken.getBoolean();
                return "";
            }
        }

        return super.getOrSetSetting(lineToken);
    }

    /**
     * Returns without a check when no merchant number is set or when the license lookup throws.
     * When the license details carry the marker, the last four characters of the merchant number,
     * or all of them if fewer, are transformed. The details must contain the result, or an
     * EngineException is thrown.
     */
    private void checkLicenseForMerchant(String merchantNumber) {
        if (ByteUtil.isEmpty(merchantNumber)) {
            return;
        }

        String[] licDetails = new String[1];
        int[] keyStatus = new int[1];
        try {
            LicenseChecker.checkMachineKey(0, null, keyStatus, licDetails, false);
        }
        catch (Exception ex) {
            return;
        }

        // If a license is present and carries the '1MER' marker, check the merchant number
        if (licDetails[0].length() > 0 && licDetails[0].substring(6, 10).equals("1MER")) {
            // "123456789" gives the suffix "6789", and "12" is used whole.
            String merNumSuffix = merchantNumber.substring(merchantNumber.length() > 4 ? merchantNumber.length() - 4 : 0);
            byte[] merBytes = ByteUtil.toAsciiBytes(merNumSuffix);
            // The extra zero byte ends the buffer; the copy loop below stops at the first zero
            // byte after the transform.
            byte[] convBytes = new byte[merBytes.length + 1];
            System.arraycopy(merBytes, 0, convBytes, 0, merBytes.length);
            convBytes[convBytes.length - 1] = 0;

            LicenseChecker.transform(convBytes, 0);

            StringBuffer check = new StringBuffer();
            for (int i = 0; i < convBytes.length; i++) {
                if (convBytes[i] == 0) {
                    break;
                }
                check.append((char) convBytes[i]);
            }

            // Check if the converted merchant number matches the supported last 4 digits
            if (licDetails[0].contains(check.toString())) {
                return;
            }

            // If not, license is invalid. Throw error.
            throw new EngineException("The current license cannot be used with the specified merchant number. This license is only applicable to the merchant number ending in '" + licDetails[0].substring(licDetails[0].length() - check.length()) + "'.");
        }
    }
}
