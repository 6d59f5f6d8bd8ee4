package FenvaNex;

/**
 * Stand-in for the Windows security support provider (SSPI) that gives Kerberos tokens for
 * Negotiate. It is not on this platform, so every call fails and the caller falls back to NTLM.
 */
class NativeSspi {

  private NativeSspi() {
  }

  static byte[] getToken(String user, String domain, String password, String serverName,
      String realm, String kdcAddress, String serviceName, boolean delegate, StringBuffer debugLog) {
    debugLog.append("Kerberos through the Windows SSPI is not available on this platform.\r\n");
    throw new EngineException(0, "Kerberos through the Windows SSPI is not available on this platform.");
  }
}
