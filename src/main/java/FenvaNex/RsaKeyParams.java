package FenvaNex;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/** An RSA public key given as its big-endian modulus and exponent. */
class RsaKeyParams extends KeyHolder {

  byte[] modulus;
  byte[] exponent;

  /** 1: RSA. */
  @Override
  public int getKeyType() {
    return 1;
  }

  /** Builds the public key from modulus and exponent, and sets the key size. */
  PublicKey load() throws CryptoException {
    try {
      BigInteger n = new BigInteger(1, modulus);
      publicKey = getKeyFactory("RSA", null).generatePublic(new RSAPublicKeySpec(n, new BigInteger(1, exponent)));
      keySize = n.bitLength();
      return publicKey;
    } catch (Exception e) {
      throw new CryptoException("Invalid RSA key: " + EngineException.describe(e), e);
    }
  }
}
