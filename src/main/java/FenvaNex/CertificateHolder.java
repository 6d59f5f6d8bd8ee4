package FenvaNex;

/**
 * A sequence of a start field and an end field.
 */
class CertificateHolder extends Asn1Node
{
  public CertificateHolder() 
  {
    // Tag 0x30, the constructed SEQUENCE, which endWithTag uses to wrap both fields.
    tag = 0x10 + 0x20;
  }

  @Override
  public void encode(DerEncoder encoder) throws Asn1Exception
  {
    DerEncoder de = new DerEncoder();

    // Start is written before end, the same order decode reads them in.
    this.startField.encode(de);
    this.endField.encode(de);

    de.endWithTag(tag);
    encoder.append(de.toByteArray());
  }

  /**
   * Deserialize an encoded instance of this class.
   * 
   * @param data   The byte[] to deserialize.
   * @param offset The offset within the buffer to begin at.
   * 
   * @return The offset - reflecting the number of bytes read as well as
   *         indicating if we have additional data to deserialize.
   */
  @Override
  protected int decode(byte[] data, int offset)
  {
    offset = this.startField.decode(data, offset); //start
    //bail if decoding failed or we still need more data.  
    if(!this.startField.decoded)
      return offset; 

    // endField is tried only once startField is fully decoded, so offset here already points past
    // the start field.
    offset = this.endField.decode(data, offset); //end
    //bail if decoding failed or we still need more data.  
    if(!this.endField.decoded)
      return offset; 
    //finalize decoding - returning the new offset
    return decodeEnd(data, offset);
  }
  
  Asn1Field startField = new Asn1Field();
  Asn1Field endField   = new Asn1Field();
}
