package FenvaNex;

/**
 * An RSA public key: a sequence of the modulus and the public exponent.
 */
class RsaPublicKey extends Asn1Node
{
  public RsaPublicKey() 
  {
    // Tag 0x30, the constructed SEQUENCE, which endWithTag uses to wrap both fields.
    tag = 0x10 + 0x20;
  }

  @Override
  public void encode(DerEncoder encoder) throws EngineException
  {
    DerEncoder de = new DerEncoder();

    // The modulus is written before the exponent, the same order decode reads them in.
    this.modulus.encode(de);
    this.exponent.encode(de);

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
    offset = this.modulus.decode(data, offset); //start
    //bail if decoding failed or we still need more data.  
    if(!this.modulus.decoded)
      return offset; 

    // exponent is tried only once modulus is fully decoded, so offset here already points past
    // the modulus.
    offset = this.exponent.decode(data, offset); //end
    //bail if decoding failed or we still need more data.  
    if(!this.exponent.decoded)
      return offset; 
    //finalize decoding - returning the new offset
    return decodeEnd(data, offset);
  }
  
  Asn1Field modulus  = new Asn1Field();
  Asn1Field exponent = new Asn1Field();
}
