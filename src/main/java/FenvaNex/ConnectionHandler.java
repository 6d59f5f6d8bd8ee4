/*
 * Connects the engine's authentication message flow to a ClientEngineListener: getAuthRequest
 * builds and encrypts an outgoing message, checkAuthResponse parses a reply, and parseLine serves
 * named config get and set requests. Log, error and data events are forwarded to the listener only
 * when the constructor received a ClientEngineListener; otherwise they are dropped.
 */
package FenvaNex;

public class ConnectionHandler extends BaseHandler {

  private HexTextBuilder buffer = new HexTextBuilder();
  private ClientEngineListener listener;

  public ConnectionHandler(Object eventListener, Object lock) {
    super(eventListener, lock);

    if (eventListener instanceof ClientEngineListener) {
      this.listener = (ClientEngineListener)eventListener;
      resetState();
    }
  }

  @Override
  public void reset() {
    super.reset();

    resetState();
  }

  /**
   * The order matters: the message is begun and prepared, the encrypted data buffer is cleared,
   * and the data is encrypted before the message is written into the cleared text buffer.
   */
  public String getAuthRequest() {
    buffer.clear();

    beginMessage();
    prepareMessage();

    this.sdkEncryptedData.clear();

    encryptData(this.sdkEncryptedData);
    writeMessage(buffer);

    return buffer.getValue();
  }

  /**
   * The response is parsed only when it is non-null and validates with a positive result, but
   * finishMessage always runs.
   */
  public void checkAuthResponse(String response) {
    if (response != null && validateMessage(response) > 0) {
      parseMessage(response);
    }

    finishMessage();
  }

  /**
   * A set of ServerTransactionId falls through and returns "", while StoreDataValidation encrypts
   * its value and returns the text result; unmatched names go to the base class.
   */
  @Override
  protected String parseLine(ConfigLine config) throws EngineException {
    if (config.is("ParseCRes") && !config.isGet()) {
      parseChallengeResponse(config.value());
    }
    else if (config.is("DeviceInfo") && config.isGet()) {
      return getDeviceInfo();
    }
    else if (config.isGet() && config.is("ACSURL")) {
      return getAcsUrl();
    }
    else if (config.is("ServerTransactionId")) {
      if (config.isGet()) {
        return getServerTransactionId();
      }

      setServerTransactionId(config.value());
    }
    else if (config.is("AuthenticationValue") && config.isGet()) {
      return getAuthenticationValue();
    }
    else if (config.is("StoreDataValidation")) {
      HexTextBuilder buf = new HexTextBuilder();
      encryptText(config.stringValue(), buf);
      return buf.getValue();
    }
    else {
      return super.parseLine(config);
    }

    return "";
  }

  /**
   * Clears the output buffer, marks the initial state and sets message version "01".
   */
  private void resetState() throws EngineException {
    buffer.clear();
    this.setInitialState(true);
    setMessageVersion("01");
  }

  // The key is derived from the text itself before the cipher runs.
  public static int encryptText(String text, final HexTextBuilder result) {
    final CipherEngine engine = new CipherEngine(null, new Object());

    byte [] data = ByteUtil.getBytes(text);
    int len = data.length;
    int blockSize = 16;
    byte [] key = new byte[blockSize];

    // Each byte plus its index is XORed into the key cyclically; for example, text "AB" puts 65
    // into key[0] and 67 into key[1], leaving the rest zero.
    for (int i = 0; i < len; i++) {
      key[i % blockSize] ^= (byte)(data[i] + i);
    }

    engine.setInput(data);
    engine.setEncrypt(true);
    engine.setKey(key);
    engine.setAlgorithm(13);
    engine.process();

    result.setData(engine.getOutput());

    return 0;
  }

  @Override
  public void onLog(int logLevel, String message, String logType) {
    if (listener != null) {
      String text = formatLogMessage(message);
      listener.fireLog(logLevel, text, logType);
    }
  }

  @Override
  public void onData(int direction, long length, byte[] data) {
    // Direction 1 is inbound and 0 is outbound; any other value is ignored.
    if (direction == 1) {
      onDataIn(data);
    }
    else if (direction == 0) {
      onDataOut(data);
    }
  }

  @Override
  public void onError(int errorCode, String errorDescription) {
    if (listener != null) {
      listener.fireError(errorCode, errorDescription);
    }
  }

  @Override
  public void onDataIn(byte[] data) {
    if (listener != null) {
      listener.fireDataPacketIn(data);
    }
  }

  @Override
  public void onDataOut(byte[] data) {
    if (listener != null) {
      listener.fireDataPacketOut(data);
    }
  }
}
