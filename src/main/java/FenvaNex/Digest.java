package FenvaNex;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import org.bouncycastle.crypto.digests.MD4Digest;

/** A message digest by name: "md4" (Bouncy Castle), or "md5", "sha1", "sha256" and the like (the platform). */
class Digest {

  private final MessageDigest platform;
  private final MD4Digest md4;

  Digest(String name) throws CryptoException {
    if (name.equalsIgnoreCase("md4")) {
      md4 = new MD4Digest();
      platform = null;
    } else {
      md4 = null;
      try {
        platform = MessageDigest.getInstance(platformName(name));
      } catch (GeneralSecurityException e) {
        throw new CryptoException("Unsupported digest: " + name + ".", e);
      }
    }
  }

  /** The platform name of a digest: "sha256" gives "SHA-256". */
  static String platformName(String name) {
    return name.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1");
  }

  /** Starts a new digest. */
  void init() {
    if (md4 != null) {
      md4.reset();
    } else {
      platform.reset();
    }
  }

  /** Digests data and starts anew. */
  byte[] digest(byte[] data) {
    if (md4 == null) {
      return platform.digest(data);
    }
    byte[] out = new byte[md4.getDigestSize()];
    md4.update(data, 0, data.length);
    md4.doFinal(out, 0);
    return out;
  }
}
