package FenvaNex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/** DER writer (DerNode()) and cursor reader (DerNode(byte[])). */
class DerNode {
  private ByteArrayOutputStream out = new ByteArrayOutputStream();
  private boolean sequence;

  private byte[] data;
  private int pos;
  private int end;
  private int tag;

  DerNode() {
  }

  DerNode(byte[] data) {
    this(data, 0, data.length, data.length > 0 ? data[0] & 0xff : 0);
  }

  private DerNode(byte[] data, int pos, int end, int tag) {
    this.data = data;
    this.pos = pos;
    this.end = end;
    this.tag = tag;
  }

  /** toByteArray wraps the content in a SEQUENCE. */
  void beginSequence() {
    sequence = true;
  }

  void addOid(String dotted) {
    addTagged(DerEncoder.encodeOid(dotted), 6);
  }

  void addEncoded(byte[] encoded) {
    out.write(encoded, 0, encoded.length);
  }

  /** A BIT STRING with no unused bits. */
  void addBitString(byte[] value, int tag) {
    byte[] bits = new byte[value == null ? 1 : value.length + 1];
    if (value != null) System.arraycopy(value, 0, bits, 1, value.length);
    addTagged(bits, tag);
  }

  void addTagged(byte[] content, int tag) {
    addEncoded(DerEncoder.tlv(tag, content));
  }

  /** Wraps the content written so far in one element. */
  void wrap(int tag) {
    byte[] body = out.toByteArray();
    out = new ByteArrayOutputStream();
    addTagged(body, tag);
  }

  byte[] toByteArray() {
    return sequence ? DerEncoder.tlv(0x30, out.toByteArray()) : out.toByteArray();
  }

  /** Enters the element at the cursor. */
  int readHeader() {
    int[] header = header();
    pos = header[1];
    end = header[1] + header[2];
    return header[0];
  }

  String readOid() {
    return DerEncoder.oidText(readBytes());
  }

  /** The element at the cursor, positioned at its content; the cursor moves past it. */
  DerNode readNode() {
    int[] header = header();
    pos = header[1] + header[2];
    return new DerNode(data, header[1], pos, header[0]);
  }

  int getTag() {
    return tag;
  }

  boolean isEnd() {
    return pos >= end;
  }

  /** The content of the element at the cursor. */
  byte[] readBytes() {
    int[] header = header();
    pos = header[1] + header[2];
    return Arrays.copyOfRange(data, header[1], pos);
  }

  int readByte() {
    if (pos >= end) throw new EngineException("Unexpected end of DER data.");
    return data[pos++] & 0xff;
  }

  int readInt() {
    return new BigInteger(readBytes()).intValue();
  }

  private int[] header() {
    int[] header = pos < end ? DerEncoder.readHeader(data, pos) : null;
    if (header == null || header[1] + header[2] > end) {
      throw new EngineException("Invalid or truncated DER data.");
    }
    return header;
  }
}
