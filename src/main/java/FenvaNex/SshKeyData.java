package FenvaNex;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

/** The public part of an EC or EdDSA key as SSH encodes it. */
class SshKeyData {
  /** An EcCurveUtil curve id, -1 for other keys. */
  int curve = -1;
  byte[] x;
  byte[] y;
  byte[] publicKey;

  SshKeyData() {
  }

  /** The curve of an EC or EdDSA key (what isEcc and isEdDsa read); other keys give curve -1. */
  static SshKeyData of(PublicKey key) {
    SshKeyData data = new SshKeyData();
    if (key instanceof ECPublicKey) {
      data.curve = EcCurveUtil.getCurveId(((ECPublicKey) key).getParams());
    }
    else if (key instanceof EdKeyData) {
      data.curve = ((EdKeyData) key).getCurve().getId();
    }
    return data;
  }

  boolean isEcc() {
    return curve >= 0 && curve < 3;
  }

  boolean isEdDsa() {
    return curve >= 3;
  }

  /** The coordinate length in bytes. */
  int getFieldSize() {
    return EcCurveUtil.get(curve).fieldSize;
  }

  /** The SEC1 point: 04 x y, or 02/03 x when compressed. */
  byte[] encodePoint(boolean compressed) {
    byte[] out = new byte[1 + x.length + (compressed ? 0 : y.length)];
    out[0] = (byte) (compressed ? 2 + (y[y.length - 1] & 1) : 4);
    System.arraycopy(x, 0, out, 1, x.length);
    if (!compressed) System.arraycopy(y, 0, out, 1 + x.length, y.length);
    return out;
  }

  static byte[] padLeft(byte[] data, int length) {
    if (data.length >= length) return data;
    byte[] out = new byte[length];
    System.arraycopy(data, 0, out, length - data.length, data.length);
    return out;
  }
}
