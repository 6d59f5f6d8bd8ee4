package FenvaNex;

import java.nio.charset.StandardCharsets;

/** A TextBuilder under the set/getText spelling, with byte access one byte per character. */
class TextBuffer extends TextBuilder {

  void set(String value) {
    setValue(value);
  }

  String getText() {
    return getValue();
  }

  /** Appends the decimal text of value. */
  void appendInt(int value) {
    append(Integer.toString(value));
  }

  void setBytes(byte[] data) {
    setBytes(data, data == null ? 0 : data.length);
  }

  /** Keeps the first len bytes of data. */
  void setBytes(byte[] data, int len) {
    setValue(data == null ? "" : new String(data, 0, Math.min(len, data.length), StandardCharsets.ISO_8859_1));
  }

  void copyFrom(TextBuffer other) {
    setValue(other.getValue());
  }
}
