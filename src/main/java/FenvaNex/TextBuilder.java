package FenvaNex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * A mutable text buffer that is as tolerant as a C string: null is taken as "" and an index out of
 * range reads '\0'. Binary values (Base64 input and output) are held one byte per character.
 */
public class TextBuilder {

  private final StringBuilder text = new StringBuilder();
  /** The start of a UTF-8 sequence that the last appended block cut off. */
  private byte[] pending = BaseObject.EMPTY_BYTES;

  public TextBuilder() {
  }

  public int setValue(String value) {
    clear();
    return append(value);
  }

  /** Sets the first len characters of value. */
  public int setValue(String value, int len) {
    clear();
    if (value != null) {
      text.append(value, 0, Math.max(0, Math.min(len, value.length())));
    }
    return 0;
  }

  public String getValue() {
    return text.toString();
  }

  public void clear() {
    text.setLength(0);
    pending = BaseObject.EMPTY_BYTES;
  }

  public int append(String value) {
    if (value != null) {
      text.append(value);
    }
    return 0;
  }

  public int append(char c) {
    text.append(c);
    return 0;
  }

  /** Appends UTF-8 bytes; a sequence cut off at the end of a block waits for the next block. */
  public int append(byte[] data) {
    if (data == null) {
      return 0;
    }
    byte[] all = new byte[pending.length + data.length];
    System.arraycopy(pending, 0, all, 0, pending.length);
    System.arraycopy(data, 0, all, pending.length, data.length);
    int end = all.length;
    int lead = end - 1;
    while (lead > 0 && end - lead < 4 && (all[lead] & 0xc0) == 0x80) {
      lead--;
    }
    if (lead >= 0) {
      int b = all[lead] & 0xff;
      int need = b >= 0xf0 ? 4 : b >= 0xe0 ? 3 : b >= 0xc0 ? 2 : 1;
      if (end - lead < need) {
        end = lead;
      }
    }
    text.append(new String(all, 0, end, StandardCharsets.UTF_8));
    pending = Arrays.copyOfRange(all, end, all.length);
    return 0;
  }

  public int length() {
    return text.length();
  }

  public char charAt(int index) {
    return index >= 0 && index < text.length() ? text.charAt(index) : '\0';
  }

  public int indexOf(String s) {
    return text.indexOf(s);
  }

  public int indexOf(char c) {
    return indexOf(c, 0);
  }

  public int indexOf(char c, int from) {
    return text.indexOf(String.valueOf(c), from);
  }

  /** Keeps the text from index on. */
  public void substringFrom(int index) {
    deleteFirst(index);
  }

  /** Keeps the characters [start, end). */
  public void keepRange(int start, int end) {
    setLength(end);
    deleteFirst(start);
  }

  /** Cuts the text to len characters; a longer len leaves it as it is. */
  public void setLength(int len) {
    if (len < text.length()) {
      text.setLength(Math.max(0, len));
    }
  }

  public void trim() {
    setValue(getValue().trim());
  }

  public void deleteFirst(int count) {
    text.delete(0, Math.max(0, Math.min(count, text.length())));
  }

  /** Replaces every occurrence of from with to. */
  public void replace(String from, String to) {
    setValue(getValue().replace(from, to));
  }

  public boolean valueEquals(String value) {
    return getValue().equals(value == null ? "" : value);
  }

  /** The number that the leading digits make, 0 if there are none; "0.50" gives 0. */
  public int toInt() {
    long n = 0;
    for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)) && n <= Integer.MAX_VALUE; i++) {
      n = n * 10 + (text.charAt(i) - '0');
    }
    return (int) Math.min(n, Integer.MAX_VALUE);
  }

  /** Sets the Base64 of the first len characters of s, each character taken as one byte. */
  public void setBase64(String s, int len) {
    setBase64(s == null ? BaseObject.EMPTY_BYTES : s.getBytes(StandardCharsets.ISO_8859_1), len);
  }

  /** Sets the Base64 of the first len bytes, with no line breaks. */
  public void setBase64(byte[] data, int len) {
    setValue(Base64.getEncoder().encodeToString(Arrays.copyOf(data, Math.min(len, data.length))));
  }

  /** Replaces the Base64 text (whitespace ignored) with its bytes, one character each. */
  public void decodeBase64() {
    try {
      setValue(new String(Base64.getDecoder().decode(getValue().replaceAll("\\s", "")), StandardCharsets.ISO_8859_1));
    }
    catch (IllegalArgumentException e) {
      throw new EngineException(e);
    }
  }

  /** The text one byte per character, the inverse of decodeBase64. */
  public byte[] getBytes() {
    return getValue().getBytes(StandardCharsets.ISO_8859_1);
  }

  public String toString() {
    return getValue();
  }
}
