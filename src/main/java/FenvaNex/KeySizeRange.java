package FenvaNex;

/** A range of legal key or block sizes in bits: min to max in steps of skip (0: min only). */
class KeySizeRange {

  private final int minSize;
  private final int maxSize;
  private final int skipSize;

  KeySizeRange(int minSize, int maxSize, int skipSize) {
    this.minSize = minSize;
    this.maxSize = maxSize;
    this.skipSize = skipSize;
  }

  /** Whether the range holds the given size in bits. */
  boolean allows(int bits) {
    if (skipSize == 0) {
      return bits == minSize;
    }
    return bits >= minSize && bits <= maxSize && (bits - minSize) % skipSize == 0;
  }
}
