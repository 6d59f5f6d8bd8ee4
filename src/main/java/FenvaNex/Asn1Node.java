package FenvaNex;

import java.util.Arrays;

/**
 * One DER element. Subclasses decode either through parse/decodeContent
 * (complete, endContent) or through decode(byte[],int) (decoded, decodeEnd);
 * both end in the same state. A decode that runs out of bytes returns the
 * offset it was given and leaves the node incomplete.
 */
class Asn1Node {
  /** The identifier octet written by encode. */
  int tag;
  /** The identifier octet read by parse. */
  int parsedTag;
  /** The content octets. */
  byte[] content;
  /** The whole element as read. */
  byte[] encoded;
  boolean decoded;
  boolean complete;
  int contentEnd;
  private boolean constructed = true;

  Asn1Node() {
  }

  void setConstructed(boolean constructed) {
    this.constructed = constructed;
  }

  /** Reads the element at offset, descending into it when it is constructed. */
  int parse(byte[] buf, int offset) {
    complete = decoded = false;
    int[] header = DerEncoder.readHeader(buf, offset);
    if (header == null) return offset;
    parsedTag = header[0];
    contentEnd = header[1] + header[2];
    content = Arrays.copyOfRange(buf, header[1], contentEnd);
    encoded = Arrays.copyOfRange(buf, offset, contentEnd);
    if (constructed && (parsedTag & 0x20) != 0) {
      return decodeContent(buf, header[1]);
    }
    decode();
    return endContent(buf, contentEnd);
  }

  /** Decodes the content of a constructed element that starts at offset. */
  protected int decodeContent(byte[] buf, int offset) {
    return decode(buf, offset);
  }

  /** Decodes the fields that start at offset; by default skips the content. */
  protected int decode(byte[] data, int offset) {
    return decodeEnd(data, contentEnd);
  }

  /** Called once the content of a primitive element has been read. */
  protected void decode() {
  }

  /** Marks the node complete and returns offset. */
  int decodeEnd(byte[] data, int offset) {
    complete = decoded = true;
    return offset;
  }

  int endContent(byte[] buf, int offset) {
    return decodeEnd(buf, offset);
  }

  /** The identifier octet at offset, or -1 past the end. */
  short peekTag(byte[] data, int offset) {
    return offset < data.length ? (short) (data[offset] & 0xff) : -1;
  }

  public void encode(DerEncoder encoder) throws EngineException {
    if (content != null) encoder.writeBytes(content, (short) tag);
  }

  public void encode(DerNode node) throws CertException {
    node.addTagged(content, tag);
  }

  /** The element as read, else as encode writes it. */
  byte[] getEncoded() {
    if (encoded != null) return encoded;
    DerEncoder encoder = new DerEncoder();
    encode(encoder);
    return encoder.toByteArray();
  }
}
