package FenvaNex;

/** The callbacks of the 3-D Secure 1.0.2 engine and its HTTP layer, implemented by its bean. */
public interface EventSource {

  void fireCardRange(String rangeStart, String rangeEnd, String rangeAction);

  void fireDataPacketIn(byte[] dataPacket);

  void fireDataPacketOut(byte[] dataPacket);

  void fireError(int errorCode, String description);

  /** accept[0] comes in with the engine's verdict and goes back with the handler's. */
  void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status,
      boolean[] accept);

  void fireSSLStatus(String message);
}
