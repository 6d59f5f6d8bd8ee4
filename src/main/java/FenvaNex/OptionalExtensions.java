/*
 * An ASN.1 element that starts absent and that encode writes only after setPresent(true); setTag
 * chooses the tag it is written with.
 */
package FenvaNex;

/** An optional trailing element, written only when present. */
class OptionalExtensions extends Asn1Base {
  private boolean present;

  boolean isPresent() {
    return present;
  }

  void setPresent(boolean present) {
    this.present = present;
  }

  void setTag(int tag) {
    this.tag = tag;
  }

  @Override
  public void encode(DerEncoder encoder) throws EngineException {
    if (present) super.encode(encoder);
  }
}
