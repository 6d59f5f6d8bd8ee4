package FenvaNex;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/** RSA signature verification: PKCS#1 v1.5, or PSS with MGF1. */
class SignatureEngine {

  private PublicKey publicKey;

  void setPublicKey(RsaKeyParams key) throws CryptoException {
    publicKey = key.load();
  }

  /**
   * Checks signature over data with hashAlg ("SHA1", "SHA256"...). With pss, MGF1 uses mgfHashAlg and
   * a saltLength of -1 means the hash length. A mismatch gives false.
   */
  boolean verify(byte[] data, String hashAlg, byte[] signature, boolean pss, String mgfHashAlg, int saltLength)
      throws CryptoException {
    try {
      String hash = Digest.platformName(hashAlg);
      Signature verifier;
      if (pss) {
        verifier = Signature.getInstance("RSASSA-PSS");
        int salt = saltLength < 0 ? MessageDigest.getInstance(hash).getDigestLength() : saltLength;
        verifier.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(Digest.platformName(mgfHashAlg)), salt, 1));
      } else {
        verifier = Signature.getInstance(hash.replace("-", "") + "withRSA");
      }
      verifier.initVerify(publicKey);
      verifier.update(data);
      return verifier.verify(signature);
    } catch (SignatureException e) {
      return false;
    } catch (GeneralSecurityException e) {
      throw new CryptoException("Could not verify the signature: " + EngineException.describe(e), e);
    }
  }
}
