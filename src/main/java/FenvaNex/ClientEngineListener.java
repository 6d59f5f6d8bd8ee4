package FenvaNex;

/** The callbacks of the 3-D Secure 2 client engine, implemented by its bean. */
public interface ClientEngineListener {

  void fireDataPacketIn(byte[] dataPacket);

  void fireDataPacketOut(byte[] dataPacket);

  void fireError(int errorCode, String description);

  void fireLog(int logLevel, String message, String logType);

  /** accept[0] comes in with the engine's verdict and goes back with the handler's. */
  void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status,
      boolean[] accept);

  void fireSSLStatus(String message);
}
