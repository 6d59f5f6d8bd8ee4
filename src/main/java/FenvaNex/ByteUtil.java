package FenvaNex;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Byte array and text helpers. Null input counts as empty. Text is UTF-8 unless a name says
 * otherwise; toText/fromText map one byte to one char (ISO-8859-1).
 */
public class ByteUtil {

  /** Format codes of transform/encode. */
  static final int MD5 = 6, SHA1 = 7, HEX = 8, SHA256 = 15;

  protected ByteUtil() {
  }

  // byte arrays

  /** A fresh copy; null gives an empty array. */
  public static byte[] copy(byte[] a) {
    return a == null ? new byte[0] : a.clone();
  }

  /** length bytes from offset, clamped to the array. */
  public static byte[] copyRange(byte[] src, int offset, int length) {
    if (src == null) {
      return new byte[0];
    }
    offset = Math.max(0, Math.min(offset, src.length));
    length = Math.max(0, Math.min(length, src.length - offset));
    byte[] out = new byte[length];
    System.arraycopy(src, offset, out, 0, length);
    return out;
  }

  public static byte[] subArray(byte[] src, int offset, int length) {
    return copyRange(src, offset, length);
  }

  public static byte[] concat(byte[] a, byte[] b) {
    a = copy(a);
    b = copy(b);
    byte[] out = new byte[a.length + b.length];
    System.arraycopy(a, 0, out, 0, a.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  // strings

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** Like String.substring(begin, end), clamped to the text. */
  public static String substring(String s, int begin, int end) {
    if (s == null) {
      return "";
    }
    end = Math.max(0, Math.min(end, s.length()));
    begin = Math.max(0, Math.min(begin, end));
    return s.substring(begin, end);
  }

  /** Splits at each literal delim; entries are trimmed of spaces and tabs. */
  public static String[] split(String text, String delim, boolean omitEmpty) {
    return split(text, delim, omitEmpty, true);
  }

  public static String[] split(String text, String delim, boolean omitEmpty, boolean trim) {
    ArrayList<String> parts = new ArrayList<String>();
    if (text == null) {
      text = "";
    }
    int start = 0;
    while (true) {
      int end = text.indexOf(delim, start);
      String part = text.substring(start, end < 0 ? text.length() : end);
      if (trim) {
        int b = 0;
        int e = part.length();
        while (b < e && (part.charAt(b) == ' ' || part.charAt(b) == '\t')) b++;
        while (e > b && (part.charAt(e - 1) == ' ' || part.charAt(e - 1) == '\t')) e--;
        part = part.substring(b, e);
      }
      if (!omitEmpty || part.length() > 0) {
        parts.add(part);
      }
      if (end < 0) {
        break;
      }
      start = end + delim.length();
    }
    return parts.toArray(new String[0]);
  }

  // string to bytes

  public static byte[] getBytes(String s) {
    return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] toBytes(String s) {
    return getBytes(s);
  }

  /** The text in the named charset; null or "" means UTF-8. */
  public static byte[] toBytes(String s, String charset) {
    if (isEmpty(charset)) {
      return getBytes(s);
    }
    try {
      return s == null ? new byte[0] : s.getBytes(charset);
    }
    catch (UnsupportedEncodingException e) {
      throw new EngineException(e);
    }
  }

  public static byte[] toByteArray(String s) {
    return getBytes(s);
  }

  public static byte[] toUtf8Bytes(String s) {
    return getBytes(s);
  }

  public static byte[] toAsciiBytes(String s) {
    return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
  }

  public static byte[] asciiBytes(String s) {
    return toAsciiBytes(s);
  }

  public static byte[] stringToBytes(String s) {
    return toAsciiBytes(s);
  }

  /** One byte a char (the inverse of toText). */
  public static byte[] fromText(String s) {
    return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** Base64 text, whitespace ignored; bad input gives an empty array. */
  public static byte[] parseBytes(String token) {
    try {
      return Base64.getMimeDecoder().decode(token == null ? "" : token.trim());
    }
    catch (IllegalArgumentException e) {
      return new byte[0];
    }
  }

  // bytes to string

  /** One char a byte (ISO-8859-1), so that text indexes are byte offsets. */
  public static String toText(byte[] b) {
    return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
  }

  public static String decodeText(byte[] b) {
    return toText(b);
  }

  public static String fromBytes(byte[] b) {
    return b == null ? "" : new String(b, StandardCharsets.UTF_8);
  }

  public static String fromUtf8Bytes(byte[] b) {
    return fromBytes(b);
  }

  public static String bytesToString(byte[] b) {
    return fromBytes(b);
  }

  public static String decode(byte[] b, String charset) {
    try {
      return b == null ? "" : new String(b, charset);
    }
    catch (UnsupportedEncodingException e) {
      throw new EngineException(e);
    }
  }

  // format codes and integers

  /** Applies a format code: 6 MD5, 7 SHA-1, 15 SHA-256, 8 lowercase hex text. */
  public static byte[] transform(int format, byte[] data) {
    data = copy(data);
    String alg;
    switch (format) {
      case HEX:
        return toHex(data, false);
      case MD5:
        alg = "MD5";
        break;
      case SHA1:
        alg = "SHA-1";
        break;
      case SHA256:
        alg = "SHA-256";
        break;
      default:
        throw new EngineException(0, "Unsupported format: " + format);
    }
    try {
      return MessageDigest.getInstance(alg).digest(data);
    }
    catch (Exception e) {
      throw new EngineException(e);
    }
  }

  public static byte[] encode(int format, byte[] data) {
    return transform(format, data);
  }

  /** The low n bytes of value, big-endian. */
  public static byte[] intToBytes(int value, int n) {
    byte[] out = new byte[n];
    for (int i = n - 1; i >= 0; i--, value >>>= 8) {
      out[i] = (byte) value;
    }
    return out;
  }

  public static byte[] fromInt(int value, int n) {
    return intToBytes(value, n);
  }

  /** len bytes from off, read as an unsigned big-endian number. */
  public static int toInt(byte[] b, int off, int len) {
    int value = 0;
    for (int i = off; i < off + len && i < b.length; i++) {
      value = (value << 8) | (b[i] & 0xff);
    }
    return value;
  }

  // hex, PEM and base64 text

  public static String intToHex(int v) {
    return String.format("0x%08X", v);
  }

  public static byte[] toHex(byte[] b, boolean upperCase) {
    return toHexBlock(0, b, upperCase);
  }

  /** Hex text with a space after every group of bytes (no groups when bytesPerGroup is 0). */
  public static byte[] toHexBlock(int bytesPerGroup, byte[] b, boolean upperCase) {
    String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
    StringBuilder out = new StringBuilder();
    b = copy(b);
    for (int i = 0; i < b.length; i++) {
      if (bytesPerGroup > 0 && i > 0 && i % bytesPerGroup == 0) {
        out.append(' ');
      }
      out.append(digits.charAt((b[i] >> 4) & 0xf)).append(digits.charAt(b[i] & 0xf));
    }
    return toAsciiBytes(out.toString());
  }

  /** PEM armour (RFC 7468) around the base64 of der, in 64-char CRLF lines. */
  public static byte[] toPem(byte[] der, String label) {
    der = copy(der);
    return toAsciiBytes("-----BEGIN " + label + "-----\r\n"
        + toText(base64Encode(der, 0, der.length, true, 64)) + "\r\n-----END " + label + "-----\r\n");
  }

  /** Base64 of len bytes from off, as ASCII bytes, with CRLF every lineLength chars when wrapLines. */
  public static byte[] base64Encode(byte[] data, int off, int len, boolean wrapLines, int lineLength) {
    byte[] b64 = Base64.getEncoder().encode(copyRange(data, off, len));
    if (!wrapLines || lineLength <= 0) {
      return b64;
    }
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < b64.length; i += lineLength) {
      if (i > 0) {
        out.append("\r\n");
      }
      out.append(toText(copyRange(b64, i, lineLength)));
    }
    return toAsciiBytes(out.toString());
  }
}
