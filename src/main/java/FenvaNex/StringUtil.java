package FenvaNex;

import java.util.Base64;

/** ByteUtil's text helpers, with trimming, lenient base64 and DER normalisation. */
final class StringUtil extends ByteUtil {

  private StringUtil() {
  }

  /** Removes any of chars from both ends of s. */
  public static String trimChars(String s, char[] chars) {
    if (s == null) {
      return "";
    }
    String set = new String(chars);
    int b = 0;
    int e = s.length();
    while (b < e && set.indexOf(s.charAt(b)) >= 0) b++;
    while (e > b && set.indexOf(s.charAt(e - 1)) >= 0) e--;
    return s.substring(b, e);
  }

  /**
   * Decodes base64 text, skipping whitespace. Bytes that are not base64 text (such as DER given
   * without armour) come back unchanged; bad base64 gives an empty array.
   */
  public static byte[] base64Decode(byte[] b) {
    b = copy(b);
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      char c = (char) (b[i] & 0xff);
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
        continue;
      }
      if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
          || c == '+' || c == '/' || c == '=')) {
        return b;
      }
      text.append(c);
    }
    try {
      return Base64.getDecoder().decode(text.toString());
    }
    catch (IllegalArgumentException e) {
      return new byte[0];
    }
  }

  /** PEM text becomes its DER body; a DER SEQUENCE loses any bytes after its end. */
  public static byte[] toDer(byte[] b) {
    b = copy(b);
    String text = toText(b);
    int begin = text.indexOf("-----BEGIN");
    if (begin >= 0) {
      int bodyStart = text.indexOf('\n', begin) + 1;
      int end = text.indexOf("-----END", bodyStart);
      return base64Decode(fromText(text.substring(bodyStart, end < 0 ? text.length() : end)));
    }
    if (b.length < 2 || b[0] != 0x30) {
      return b;
    }
    int[] header = DerEncoder.readHeader(b, 0);
    return header != null && header[1] + header[2] < b.length ? copyRange(b, 0, header[1] + header[2]) : b;
  }
}
