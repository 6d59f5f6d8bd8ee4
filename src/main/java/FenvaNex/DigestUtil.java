/*
 * Forwards to CryptoProvider.hash by digest name, with sha1 as a fixed shortcut; unknown names
 * throw CryptoException.
 */
package FenvaNex;

/** Digest shortcuts over CryptoProvider.hash. */
final class DigestUtil {

  private DigestUtil() {
  }

  static byte[] sha1(byte[] data) throws CryptoException {
    return CryptoProvider.hash("sha1", data);
  }

  static byte[] hash(String alg, byte[] data) throws CryptoException {
    return CryptoProvider.hash(alg, data);
  }
}
