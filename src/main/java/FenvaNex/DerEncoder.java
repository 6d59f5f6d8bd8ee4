package FenvaNex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/**
 * DER writer with nested sequences and tags, and a tree reader over an
 * encoded element (DerEncoder(byte[]) then decode()).
 */
class DerEncoder {
  private ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final Vector stack = new Vector();

  private byte[] data;
  private int tag;
  private int start;
  private int end;
  private Vector children;

  DerEncoder() {
  }

  DerEncoder(byte[] der) {
    this(der, 0);
  }

  private DerEncoder(byte[] der, int start) {
    this.data = der;
    this.start = start;
  }

  void startSequence() {
    push(0x30);
  }

  void endSequence() {
    pop();
  }

  /** Starts an explicit constructed context tag [n]. */
  void startTagged(short n) {
    push(0xA0 | n);
  }

  void endTagged() {
    pop();
  }

  void writeInt(int value) {
    writeBytes(BigInteger.valueOf(value).toByteArray(), (short) 2);
  }

  /** A UTF8String. */
  void writeString(String value) {
    writeBytes(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8), (short) 12);
  }

  void writeBytes(byte[] value, short tag) {
    append(tlv(tag & 0xff, value));
  }

  /** A BIT STRING with no unused bits. */
  void writeBits(byte[] value, short tag) {
    byte[] bits = new byte[value == null ? 1 : value.length + 1];
    if (value != null) System.arraycopy(value, 0, bits, 1, value.length);
    writeBytes(bits, tag);
  }

  void append(byte[] encoded) {
    out.write(encoded, 0, encoded.length);
  }

  /** Wraps everything written so far in one element with the given tag. */
  void endWithTag(int tag) {
    byte[] body = out.toByteArray();
    out = new ByteArrayOutputStream();
    append(tlv(tag, body));
  }

  byte[] toByteArray() {
    while (!stack.isEmpty()) pop();
    return out.toByteArray();
  }

  private void push(int tag) {
    stack.add(new Object[]{out, Integer.valueOf(tag)});
    out = new ByteArrayOutputStream();
  }

  private void pop() {
    Object[] outer = (Object[]) stack.remove(stack.size() - 1);
    byte[] body = out.toByteArray();
    out = (ByteArrayOutputStream) outer[0];
    append(tlv(((Integer) outer[1]).intValue(), body));
  }

  /** Parses the element and, for constructed ones, every element inside. */
  void decode() {
    int[] header = readHeader(data, start);
    if (header == null) throw new EngineException("Invalid or truncated DER data.");
    tag = header[0];
    end = header[1] + header[2];
    children = new Vector();
    if ((tag & 0x20) != 0) {
      for (int pos = header[1]; pos < end;) {
        DerEncoder child = new DerEncoder(data, pos);
        child.decode();
        children.add(child);
        pos = child.end;
      }
    }
  }

  int childCount() {
    return children.size();
  }

  DerEncoder child(int index) {
    return (DerEncoder) children.get(index);
  }

  /** The identifier octet, unsigned. */
  int tag() {
    return tag;
  }

  /** The content octets from offset on. */
  byte[] getData(int offset) {
    int[] header = readHeader(data, start);
    return Arrays.copyOfRange(data, header[1] + offset, end);
  }

  /** The whole element. */
  byte[] getEncoded() {
    return Arrays.copyOfRange(data, start, end);
  }

  /** A DER element: identifier, length and content. */
  static byte[] tlv(int tag, byte[] content) {
    if (content == null) content = new byte[0];
    int len = content.length;
    int lenBytes = len < 0x80 ? 0 : len < 0x100 ? 1 : len < 0x10000 ? 2 : len < 0x1000000 ? 3 : 4;
    byte[] out = new byte[2 + lenBytes + len];
    out[0] = (byte) tag;
    out[1] = (byte) (lenBytes == 0 ? len : 0x80 | lenBytes);
    for (int i = 0; i < lenBytes; i++) {
      out[1 + lenBytes - i] = (byte) (len >> (8 * i));
    }
    System.arraycopy(content, 0, out, 2 + lenBytes, len);
    return out;
  }

  /** {tag, content offset, content length} of the element at offset, or null if incomplete. */
  static int[] readHeader(byte[] buf, int offset) {
    if (buf == null || offset + 2 > buf.length) return null;
    int len = buf[offset + 1] & 0xff;
    int pos = offset + 2;
    if (len > 0x80) {
      int n = len & 0x7f;
      if (n > 4 || pos + n > buf.length) return null;
      len = 0;
      for (int i = 0; i < n; i++) len = (len << 8) | (buf[pos++] & 0xff);
    }
    else if (len == 0x80) {
      return null;
    }
    if (len < 0 || pos + len > buf.length) return null;
    return new int[]{buf[offset] & 0xff, pos, len};
  }

  /** The content octets of an OBJECT IDENTIFIER in dotted form. */
  static byte[] encodeOid(String dotted) {
    String[] parts = dotted.trim().split("\\.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 1; i < parts.length; i++) {
      BigInteger value = new BigInteger(parts[i]);
      if (i == 1) value = value.add(BigInteger.valueOf(40L * Integer.parseInt(parts[0])));
      int groups = Math.max(1, (value.bitLength() + 6) / 7);
      for (int g = groups - 1; g >= 0; g--) {
        int b = value.shiftRight(7 * g).intValue() & 0x7f;
        out.write(g > 0 ? b | 0x80 : b);
      }
    }
    return out.toByteArray();
  }

  /** The dotted form of OBJECT IDENTIFIER content octets. */
  static String oidText(byte[] content) {
    StringBuilder sb = new StringBuilder();
    BigInteger value = BigInteger.ZERO;
    for (int i = 0; i < content.length; i++) {
      value = value.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7f));
      if ((content[i] & 0x80) == 0) {
        if (sb.length() == 0) {
          int first = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : value.intValue() / 40;
          sb.append(first).append('.').append(value.subtract(BigInteger.valueOf(40L * first)));
        }
        else {
          sb.append('.').append(value);
        }
        value = BigInteger.ZERO;
      }
    }
    return sb.toString();
  }
}
