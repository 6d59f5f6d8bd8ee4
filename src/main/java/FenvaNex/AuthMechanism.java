package FenvaNex;

/** An HTTP authentication scheme that answers a server token with the next token of its own. */
abstract class AuthMechanism {

  /** No token: empty, so a security buffer given it stays empty. */
  static final byte[] NO_TOKEN = new byte[0];

  public abstract byte[] getAuthToken(String protocol, String user, String domain, String password,
      String serverName, byte[] serverToken, Object channel);
}
