/*
 * Collects bytes in memory and offers static, null-tolerant searches for a byte pattern at any
 * index or at the start.
 */
package FenvaNex;

import java.io.ByteArrayOutputStream;

/** A growable byte sink, with searches over byte arrays. */
class ByteStream extends ByteArrayOutputStream {

  /**
   * Overridden without IOException, so callers can write a whole array without handling it.
   */
  @Override
  public void write(byte[] data) {
    write(data, 0, data.length);
  }

  /** The first index of pattern in data, or -1. */
  static int indexOf(byte[] data, byte[] pattern) {
    // Null input gives -1, and an empty pattern matches at 0.
    for (int i = 0; data != null && pattern != null && i + pattern.length <= data.length; i++) {
      if (regionMatches(data, i, pattern)) {
        return i;
      }
    }
    return -1;
  }

  static boolean startsWith(byte[] data, byte[] prefix) {
    return data != null && prefix != null && prefix.length <= data.length && regionMatches(data, 0, prefix);
  }

  private static boolean regionMatches(byte[] data, int offset, byte[] pattern) {
    for (int j = 0; j < pattern.length; j++) {
      if (data[offset + j] != pattern[j]) {
        return false;
      }
    }
    return true;
  }
}
