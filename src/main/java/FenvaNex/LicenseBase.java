package FenvaNex;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Stand-in for the licence verifier that LicenseChecker runs on. No licence key can be made for
 * this build, so it refuses every runtime key and every licence file: it decodes no key and
 * verifies no signature. Only the machine's node id is real.
 */
abstract class LicenseBase {

  /** The 8-character id of this machine, a checksum of its host name. Never throws. */
  public static String LIC_GETNODEID() {
    CRC32 crc = new CRC32();
    try {
      crc.update(getBytes(InetAddress.getLocalHost().getHostName()));
    } catch (Exception e) { }
    return String.format("%08X", crc.getValue());
  }

  /** The verifier reads no names, so the name bytes are left as they are. */
  static void transformBytes(byte[] arr, byte k1, byte k2) {
  }

  /** One byte per character (ISO-8859-1), no terminator added. */
  static byte[] getBytes(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  static String getString(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.ISO_8859_1);
  }

  /** Decodes nothing: the key is left undecodable (its first byte cleared). */
  static void decodeKey(byte[] key, int mode) {
    key[0] = 0;
  }

  /** Converts nothing: no licence can carry a merchant number here. */
  static void transform(byte[] data, int mode) {
  }

  /** Never 0: no runtime key is valid. */
  static int LIC_VERIFY_RTKEY(byte[] key, byte[] name, int lm) {
    return 8;
  }

  static int LIC_CHECK_RTKEY_VERSION(byte[] key, char major) {
    return 8;
  }

  static int LIC_CHECK_RTKEY_BLDDATE(byte[] key, int build) {
    return 8;
  }

  static int LIC_DATE_TO_BUILD_NUM(byte[] key) {
    return 0;
  }

  static boolean LIC_CLASS_VALID(byte cls) {
    return false;
  }

  static boolean LIC_CLASS_NOACTIVATION(byte cls) {
    return false;
  }

  /** Never 0: no licence signature verifies. */
  static int LIC_VERSIG(byte[] key, byte[] nodeid, byte[] verifier, byte[] name) {
    return 8;
  }

  static int LIC_CHECK_DTKEY_VERSION(byte[] key, char major) {
    return 8;
  }

  static int LIC_CHECK_DTKEY_BLDDATE(byte[] key, int build) {
    return 8;
  }

  /** 9: every licence counts as expired. */
  static int LIC_CHECK_EXPIRATION(byte[] key) {
    return 9;
  }

  static boolean LIC_CLASS_SINGLECONTROL(byte cls) {
    return false;
  }

  /** False, so an unactivated licence is never taken for a trial. */
  static boolean LIC_CLASS_EXPIRING(byte cls) {
    return false;
  }

  static int LIC_DAYS_TO_EXPIRATION(byte[] key) {
    return 0;
  }

  static boolean LIC_CLASS_EMBEDDABLE(byte cls) {
    return false;
  }

  static void LIC_MAKE_RTKEY(byte[] out, byte[] licenseKey, byte[] name) {
    throw new IllegalStateException("No runtime license can be made.");
  }

  /** Decodes nothing: an empty key of n/2+1 bytes (at least 65), so no licence class is shown. */
  static byte[] LIC_HEX2RAW(byte[] hex, int n) {
    return new byte[Math.max(65, n / 2 + 1)];
  }

  static String LIC_CLASS_TYPE(byte cls) {
    return "Unknown";
  }
}
