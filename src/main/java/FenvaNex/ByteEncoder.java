package FenvaNex;

/** Hex text of bytes, for logs. */
final class ByteEncoder {

  private ByteEncoder() {
  }

  /** The hex digits of data as ASCII bytes, upper case when upperCase. */
  static byte[] encode(byte[] data, boolean upperCase) {
    return ByteUtil.toHex(data, upperCase);
  }
}
