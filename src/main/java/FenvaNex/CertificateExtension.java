package FenvaNex;

/** One X.509 extension: its OID and the DER of its value (inside the OCTET STRING). */
class CertificateExtension {
  private final String oid;
  private byte[] value;
  private final boolean critical;

  CertificateExtension(String oid, byte[] value, boolean critical) {
    this.oid = oid;
    this.value = value;
    this.critical = critical;
  }

  String getOid() {
    return oid;
  }

  byte[] getValue() {
    return value;
  }

  void setValue(byte[] value) {
    this.value = value;
  }
}
