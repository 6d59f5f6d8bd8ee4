package FenvaNex;

/** An element kept whole: decode reads one TLV without descending into it. */
class Asn1Base extends Asn1Node {

  @Override
  protected int decode(byte[] data, int offset) {
    int end = parse(data, offset);
    if (decoded) tag = parsedTag;
    return end;
  }

  @Override
  protected int decodeContent(byte[] buf, int offset) {
    return endContent(buf, contentEnd);
  }
}
