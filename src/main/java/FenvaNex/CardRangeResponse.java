package FenvaNex;

/*
 * Sequence of a header, the range start and end, the ACS and DS start and end
 * versions, the method URL, the action and optional extensions.
 */
class CardRangeResponse extends Asn1Node
{
  public CardRangeResponse()
  {
    // Tag 0x30 (SEQUENCE 0x10 plus constructed 0x20) is passed to endWithTag, which wraps the
    // fields written below.
    this.tag = 0x10 + 0x20;
  }
  
  @Override
  public void encode(DerEncoder encoder) throws EngineException
  {
    //Create a DerEncoder and encode the values
    DerEncoder de = new DerEncoder();

    // Fields are written in the same order decode reads them, so reordering either side breaks the
    // round trip.
    this.header.encode(de);
    this.rangeStart.encode(de);
    this.rangeEnd.encode(de);
    this.acsStart.encode(de);
    this.acsEnd.encode(de);
    this.dsStart.encode(de);
    this.dsEnd.encode(de);
    this.methodUrl.encode(de);
    this.actionField.encode(de);
    
    if(this.extensions.isPresent())
    {
      this.extensions.setTag(0xa0); //context-specific constructed tag
      this.extensions.encode(de);
    }    
    
    de.endWithTag(this.tag);
    //Add our encoded data to the main encoder
    encoder.append(de.toByteArray());
  }
  
  /**
   * Used when deserializing to an object
   */
  @Override
  protected int decode(byte[] data, int offset)
  {
    offset = this.header.decode(data, offset); //header
    //bail if decoding failed or we still need more data.  
    if(!header.decoded)
      return offset; 
    
    offset = this.rangeStart.decode(data, offset); //rangeStart
    if(!rangeStart.decoded)
      return offset; 
    
    offset = this.rangeEnd.decode(data, offset); //rangeEnd
    if(!rangeEnd.decoded)
      return offset; 
    
    offset = this.acsStart.decode(data, offset); //acsStart
    if(!acsStart.decoded)
      return offset; 
    
    offset = this.acsEnd.decode(data, offset); //acsEnd
    if(!acsEnd.decoded)
      return offset; 
    
    offset = this.dsStart.decode(data, offset); //dsStart
    if(!dsStart.decoded)
      return offset; 
    
    offset = this.dsEnd.decode(data, offset); //dsEnd
    if(!dsEnd.decoded)
      return offset; 
    
    offset = this.methodUrl.decode(data, offset); //methodUrl
    if(!methodUrl.decoded)
      return offset; 
    
    offset = this.actionField.decode(data, offset); //actionField
    if(!actionField.decoded)
      return offset; 

    //conditional decoding
    if(!this.extensionChecked)
    {
      // With no bytes left after actionField, this finishes without extensions. extensionChecked
      // stays false, so a later call with more data still looks for them.
      if(offset >= data.length)
        return decodeEnd(data, offset);
      
      detectExtension(data, offset);
    }
    
    if(this.extensions.isPresent())
      offset = this.extensions.decode(data, offset);
    
    return decodeEnd(data, offset);
  }
  
  private void detectExtension(byte[] data, int offset)
  {
    // Only the context-specific tag (0xa0) that encode writes marks extensions as present. Any
    // other tag leaves them absent, but the check is recorded either way.
    short tag = peekTag(data, offset);
    if(tag == 0xa0)
      this.extensions.setPresent(true);
    
    this.extensionChecked = true;
  }
  
  Asn1PlaceholderValue header = new Asn1PlaceholderValue();
  Asn1Field rangeStart        = new Asn1Field();
  Asn1Field rangeEnd          = new Asn1Field();
  Asn1Field acsStart          = new Asn1Field();
  Asn1Field acsEnd            = new Asn1Field();
  Asn1Field dsStart           = new Asn1Field();
  Asn1Field dsEnd             = new Asn1Field();
  Asn1Field methodUrl         = new Asn1Field();
  Asn1Field actionField       = new Asn1Field();
  OptionalExtensions extensions = new OptionalExtensions(); 
  
  //Conditional decoding
  private boolean extensionChecked = false;
}
