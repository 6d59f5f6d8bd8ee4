package FenvaNex;

/*
 * Encodes a sequence made of a sequence holding the transaction id and
 * the challenge data as a bit string.
 */
class ChallengeMessage extends Asn1Node
{
  
  public ChallengeMessage()
  {
    this.tag = 0x10 + 0x20; //sequence
  }
  
  @Override
  public void encode(DerEncoder encoder) throws EngineException
  {
    //Create a DerEncoder and encode the values
    DerEncoder de = new DerEncoder();

    //Start the outer sequence
    de.startSequence();
    // This inner sequence holds only the transaction id. It must close before the challenge bits,
    // which then sit beside it in the outer sequence.
    de.startSequence();
    de.writeString(this.transactionId);
    de.endSequence();
    de.writeBits(this.challengeData, (short) 3);
    
    //End the outer sequence
    de.endSequence();
    //Add our encoded data to the main encoder
    encoder.append(de.toByteArray());
  }
  
  String transactionId;
  byte[] challengeData;
}
