package FenvaNex;

/** A KeyUsage BIT STRING; value holds the bits, the first octet's in its last byte. */
class KeyUsageExtension extends Asn1Base {
  byte[] value;

  KeyUsageExtension() {
  }

  void decode(byte[] der) {
    decode(der, 0);
    if (!decoded || parsedTag != 3) throw new EngineException("Invalid key usage extension.");
    value = new byte[]{content.length > 1 ? content[1] : 0};
  }

  /** The BIT STRING of the low 8 bits of value, trailing zero bits left unused. */
  byte[] encode() {
    int bits = value == null || value.length == 0 ? 0 : value[value.length - 1] & 0xff;
    if (bits == 0) return DerEncoder.tlv(3, new byte[]{0});
    return DerEncoder.tlv(3, new byte[]{(byte) Integer.numberOfTrailingZeros(bits), (byte) bits});
  }
}
