package FenvaNex;

/** A KeyIdentifier (OCTET STRING), the value of a subject key identifier extension. */
class KeyIdentifier extends Asn1Base {
  byte[] value;

  KeyIdentifier() {
  }

  void decode(byte[] der) {
    decode(der, 0);
    if (!decoded || parsedTag != 4) throw new EngineException("Unrecognized subject key identifier");
    value = content;
  }
}
