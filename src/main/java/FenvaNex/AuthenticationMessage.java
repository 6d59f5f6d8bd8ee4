package FenvaNex;

/*
 * Encodes a sequence made of a version, a sequence holding the merchant id,
 * the payload as a tagged octet string and, when present, the extra data.
 * The version is 1 when extra data is present, else 0.
 */
class AuthenticationMessage extends Asn1Node
{

  public AuthenticationMessage() 
  {
    // 0x10 is the universal SEQUENCE number and 0x20 the constructed bit, so the tag is 0x30.
    this.tag = 0x10 + 0x20;
  }

  @Override
  public void encode(DerEncoder encoder) throws EngineException
  {
    // Null and zero-length extraData both count as absent, giving version 0 and leaving out the
    // 0x81 field.
    boolean content = this.extraData != null && this.extraData.length > 0;
    int version = content ? 1 : 0;

    //Create a DerEncoder and encode the values
    DerEncoder de = new DerEncoder();

    //Start the outer sequence
    de.startSequence(); //header
    de.writeInt(version);
    de.startSequence(); //parties sequence
    de.writeString(this.merchantId);
    de.endSequence(); //parties sequence
    de.startTagged((short) 4); //message content
    // The payload goes inside the tagged wrapper, so endTagged must close it before the optional
    // extra data is added.
    de.writeBytes(this.payload, (short) 4);
    de.endTagged();

    if(content)
      de.writeBytes(this.extraData, (short) 0x81);

    //End the outer sequence
    de.endSequence();

    //Add our encoded data to the main encoder
    encoder.append(de.toByteArray());
  }

  byte[] payload;
  byte[] extraData;
  String merchantId;
}
