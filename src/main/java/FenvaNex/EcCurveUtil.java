/*
 * Maps five named curves between their ids, SSH names, OIDs and JCA names, and converts between a
 * curve and its parameters through the platform's "EC" AlgorithmParameters. Lookups that match
 * nothing throw EngineException, and platform failures are wrapped in EngineException too.
 */
package FenvaNex;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/** The named curves: SshKeyData.curve ids, SSH names, OIDs and field sizes. */
final class EcCurveUtil {

  /** One named curve. */
  static final class Curve {
    final int id;
    final String name;
    final String oid;
    final String jcaName;
    /**
     * The byte length of a field element, rounded up from bits: P-521 has 521 bits, which need 66
     * bytes.
     */
    final int fieldSize;

    Curve(int id, String name, String oid, String jcaName, int fieldSize) {
      this.id = id;
      this.name = name;
      this.oid = oid;
      this.jcaName = jcaName;
      this.fieldSize = fieldSize;
    }

    int getId() {
      return id;
    }
  }

  /**
   * Each curve sits at the index equal to its id, which get relies on to index the array directly.
   */
  static final Curve[] CURVES = {
    new Curve(0, "nistp256", "1.2.840.10045.3.1.7", "secp256r1", 32),
    new Curve(1, "nistp384", "1.3.132.0.34", "secp384r1", 48),
    new Curve(2, "nistp521", "1.3.132.0.35", "secp521r1", 66),
    new Curve(3, "ed25519", "1.3.101.112", "Ed25519", 32),
    new Curve(4, "ed448", "1.3.101.113", "Ed448", 57)};

  private EcCurveUtil() {
  }

  static Curve get(int id) {
    if (id < 0 || id >= CURVES.length) throw new EngineException("Unsupported curve.");
    return CURVES[id];
  }

  /** The curve with this SSH name, OID or JCA name. */
  static Curve find(String name) {
    for (int i = 0; i < CURVES.length; i++) {
      Curve c = CURVES[i];
      // SSH names and OIDs must match exactly, while JCA names ignore case; the first match in
      // array order wins.
      if (c.name.equals(name) || c.oid.equals(name) || c.jcaName.equalsIgnoreCase(name)) return c;
    }
    throw new EngineException("Unsupported curve \"" + name + "\".");
  }

  static int getCurveId(ECParameterSpec spec) {
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(spec);
      // The platform names the curve from the explicit parameters, and find accepts that name
      // whether it is a JCA name or an OID; for example, "secp256r1" gives id 0.
      return find(params.getParameterSpec(ECGenParameterSpec.class).getName()).id;
    }
    catch (EngineException ex) {
      // Rethrown as it is, so find's "Unsupported curve" message is not wrapped a second time.
      throw ex;
    }
    catch (Exception ex) {
      throw new EngineException(ex);
    }
  }

  static ECParameterSpec getParameterSpec(Curve curve) {
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(new ECGenParameterSpec(curve.jcaName));
      return params.getParameterSpec(ECParameterSpec.class);
    }
    catch (Exception ex) {
      throw new EngineException(ex);
    }
  }

  /** The unsigned big-endian magnitude. */
  static byte[] toBytes(BigInteger value) {
    byte[] b = value.toByteArray();
    // BigInteger adds a zero sign byte when the top bit is set; for example, 255 gives {0x00,
    // 0xFF}, which is trimmed to {0xFF}. Zero stays {0x00}.
    if (b.length > 1 && b[0] == 0) {
      byte[] out = new byte[b.length - 1];
      System.arraycopy(b, 1, out, 0, out.length);
      return out;
    }
    return b;
  }

  /** The SSH identifier, e.g. "nistp256". */
  static String getCurveName(int id) {
    return get(id).name;
  }
}
