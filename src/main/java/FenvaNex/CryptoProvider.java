package FenvaNex;

import java.security.PublicKey;
import java.security.SecureRandom;

/** The crypto entry points of the engines: ciphers, digests, random bytes and RSA keys and signatures. */
final class CryptoProvider {

  private static final SecureRandom RANDOM = new SecureRandom();

  private CryptoProvider() {
  }

  /** A cipher by name: "rc4" or "des". */
  static CipherSetup createCipher(String name) throws CryptoException {
    return new CipherSetup(name);
  }

  static void setKey(CipherSetup cipher, byte[] key) throws CryptoException {
    cipher.setKey(key);
  }

  /** Sets the mode: 1 CBC, 2 ECB, 3 OFB, 4 CFB. */
  static void setMode(CipherSetup cipher, int mode) {
    cipher.mode = mode;
  }

  /** Sets the direction: 1 encrypt. */
  static void setDirection(CipherSetup cipher, int direction) {
    cipher.direction = direction;
  }

  static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  /** A digest by name: "md4", "md5", "sha1", "sha256"... */
  static Digest createDigest(String name) throws CryptoException {
    return new Digest(name);
  }

  static byte[] hash(String name, byte[] data) throws CryptoException {
    return createDigest(name).digest(data);
  }

  /** An algorithm by name; "RSA" gives a SignatureEngine. */
  static Object createAlgorithm(String name) throws CryptoException {
    if (name.equalsIgnoreCase("RSA")) {
      return new SignatureEngine();
    }
    throw new CryptoException("Unsupported algorithm: " + name + ".");
  }

  /** Builds the public key of k; an invalid key throws CertException. */
  static PublicKey loadKey(RsaKeyParams k) {
    try {
      return k.load();
    } catch (CryptoException e) {
      throw new CertException(535, e.getMessage());
    }
  }

  /** Checks a PKCS#1 v1.5 signature over signedData with digest "sha1" or "sha256". */
  static boolean verifySignature(RsaKeyParams k, byte[] signature, byte[] signedData, String digest) {
    try {
      SignatureEngine engine = new SignatureEngine();
      engine.setPublicKey(k);
      return engine.verify(signedData, digest, signature, false, digest, -1);
    } catch (CryptoException e) {
      throw new CertException(535, e.getMessage());
    }
  }
}
