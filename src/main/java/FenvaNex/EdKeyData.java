package FenvaNex;

import java.security.PublicKey;
import java.util.Arrays;

/** An Ed25519 or Ed448 public key, with its curve and raw RFC 8032 bytes. */
class EdKeyData implements PublicKey {
  private final PublicKey key;

  EdKeyData(PublicKey key) {
    this.key = key;
  }

  static boolean isEdDsa(java.security.Key key) {
    String alg = key.getAlgorithm();
    return alg.equals("EdDSA") || alg.equals("Ed25519") || alg.equals("Ed448");
  }

  /** EcCurveUtil's Ed25519 (3) or Ed448 (4). */
  EcCurveUtil.Curve getCurve() {
    return EcCurveUtil.get(getPublicBytes().length == 32 ? 3 : 4);
  }

  /** The raw key, the BIT STRING at the end of the X.509 encoding. */
  byte[] getPublicBytes() {
    byte[] spki = key.getEncoded();
    return Arrays.copyOfRange(spki, 12, spki.length);
  }

  @Override
  public String getAlgorithm() {
    return key.getAlgorithm();
  }

  @Override
  public String getFormat() {
    return key.getFormat();
  }

  @Override
  public byte[] getEncoded() {
    return key.getEncoded();
  }
}
