/*
 * Turns text into bytes and bytes into text, each direction with its own charset, UTF-8 until set;
 * a null or empty name also selects UTF-8.
 */
package FenvaNex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Converts between text and bytes in named charsets; UTF-8 when no name is set. */
class CharsetConverter {

  private Charset encodeCharset = StandardCharsets.UTF_8;
  private Charset decodeCharset = StandardCharsets.UTF_8;

  void setEncodeCharset(String name) {
    encodeCharset = forName(name);
  }

  void setDecodeCharset(String name) {
    decodeCharset = forName(name);
  }

  byte[] encode(String text) {
    // Null text encodes as the empty string, giving no bytes.
    return (text == null ? "" : text).getBytes(encodeCharset);
  }

  String decode(byte[] data) {
    return new String(data, decodeCharset);
  }

  private static Charset forName(String name) {
    if (name == null || name.length() == 0) {
      return StandardCharsets.UTF_8;
    }
    try {
      return Charset.forName(name);
    }
    catch (IllegalArgumentException e) {
      // An unknown or illegal charset name comes out as EngineException.
      throw new EngineException(e);
    }
  }
}
