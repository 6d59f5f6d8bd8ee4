/*
 * Tells whether a DES key is one of the listed weak or semi-weak keys. Both public checks share
 * one comparison that walks a hex list and ignores the low parity bit of each byte.
 */
package FenvaNex;

/** The weak and semi-weak DES keys (FIPS 74), compared without the parity bits. */
final class DesWeakKeys {

  private static final String[] WEAK = {"0101010101010101", "FEFEFEFEFEFEFEFE", "E0E0E0E0F1F1F1F1", "1F1F1F1F0E0E0E0E"};
  private static final String[] SEMI_WEAK = {"01FE01FE01FE01FE", "FE01FE01FE01FE01", "1FE01FE00EF10EF1", "E01FE01FF10EF10E",
    "01E001E001F101F1", "E001E001F101F101", "1FFE1FFE0EFE0EFE", "FE1FFE1FFE0EFE0E", "011F011F010E010E", "1F011F010E010E01",
    "E0FEE0FEF1FEF1FE", "FEE0FEE0FEF1FEF1"};

  private DesWeakKeys() {
  }

  static boolean isWeakKey(byte[] key) {
    return matches(key, WEAK);
  }

  static boolean isSemiWeakKey(byte[] key) {
    return matches(key, SEMI_WEAK);
  }

  // Keys shorter than 8 bytes match nothing.
  private static boolean matches(byte[] key, String[] list) {
    // Only the first 8 bytes are compared, so a longer key is judged by its prefix.
    if (key == null || key.length < 8) {
      return false;
    }
    next:
    for (String candidate : list) {
      for (int i = 0; i < 8; i++) {
        // Each pair of hex digits gives one byte; XOR then the 0xFE mask ignores bit 0, so 0x00
        // and 0x01 compare equal. Any other difference skips to the next candidate.
        if (((key[i] ^ Integer.parseInt(candidate.substring(2 * i, 2 * i + 2), 16)) & 0xFE) != 0) {
          continue next;
        }
      }
      return true;
    }
    return false;
  }
}
