package FenvaNex;

/** The callbacks of the 3-D Secure 2 server engine, implemented by its bean. */
public interface ServerEngineListener {

  /** valid[0] goes back with the handler's answer. */
  void fireCardRange(String rangeStart, String rangeEnd, String rangeAction, String ACSStartProtocolVersion,
      String ACSEndProtocolVersion, String DSStartProtocolVersion, String DSEndProtocolVersion,
      String threeDSMethodURL, String ACSInformationIndicator, boolean[] valid);

  void fireDataPacketIn(byte[] dataPacket);

  void fireDataPacketOut(byte[] dataPacket);

  void fireError(int errorCode, String description);

  void fireLog(int logLevel, String message, String logType);

  /** recognized[0] goes back with the handler's answer. */
  void fireMessageExtension(String name, String id, String data, boolean criticalityIndicator, boolean[] recognized);

  /** accept[0] comes in with the engine's verdict and goes back with the handler's. */
  void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status,
      boolean[] accept);

  void fireSSLStatus(String message);
}
