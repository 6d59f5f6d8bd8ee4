package FenvaNex;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-MD5 (RFC 2104). */
class HmacMd5 {

  private final Mac mac;

  HmacMd5(byte[] key) throws CryptoException {
    try {
      mac = Mac.getInstance("HmacMD5");
      // An empty key gives the same HMAC as one zero byte, and the platform refuses empty keys.
      mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacMD5"));
    } catch (GeneralSecurityException e) {
      throw new CryptoException("Could not create HMAC-MD5: " + EngineException.describe(e), e);
    }
  }

  /** The 16-byte HMAC of data. */
  byte[] compute(byte[] data) {
    return mac.doFinal(data);
  }
}
