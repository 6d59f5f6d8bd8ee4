package FenvaNex;

/** An NTLM AV_PAIR (MS-NLMP 2.2.2.1): type and length (16 bits each, little-endian), value. */
class AvPair {

  int type;
  byte[] value;

  /** The terminating pair, MsvAvEOL. */
  AvPair() {
    this(0, new byte[0]);
  }

  AvPair(int type, byte[] value) {
    this.type = type;
    this.value = value;
  }

  /** Reads one pair; fewer than 4 bytes left reads as the terminator. */
  AvPair(NtlmBuffer buf) {
    if (buf.remaining() < 4) {
      type = 0;
      value = new byte[0];
      return;
    }
    type = buf.readShort() & 0xffff;
    value = buf.readBytes(buf.readShort() & 0xffff);
  }

  byte[] encode() {
    NtlmBuffer buf = new NtlmBuffer();
    buf.writeShort(type);
    buf.writeShort(value.length);
    buf.writeBytes(value);
    return buf.toByteArray();
  }
}
