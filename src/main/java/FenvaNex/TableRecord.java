package FenvaNex;

class TableRecord
{
  public int recordLength = 0;
  public int fieldCount = 0;
  public int extraCount = 0;
  
  public int flagsA = 0;
  public int flagsB = 0;
  public int flagsC = 0;
  
  public int recordId = 0;
  
  public TextBuffer nameBuffer;
  public TransformList valueList;
  public ByteBlock dataBuffer;
  
  public TableRecord()
  {
    this.nameBuffer = new TextBuffer();
    this.valueList = new TransformList();
    this.dataBuffer = new ByteBlock();
  }
  
  public void readFrom(int version, DataBuffer buffer)
  {
    // recordLength is the byte length of the rest of the record, e.g. 40 with 36 bytes read
    // leaves 4, so flagsC is read.
    this.recordLength = buffer.readInt();
    int start = buffer.position();
    this.fieldCount = buffer.readShort();
    int nameLength = buffer.readShort();
    this.nameBuffer.setBytes(buffer.readBytes(nameLength));
    for (int k = 0; k < this.fieldCount; k++)
    {
      int valueLength = buffer.readShort();
      String value = StringUtil.bytesToString(buffer.readBytes(valueLength));
      // Values accumulate, so reading into the same record twice appends a second set.
      this.valueList.add(value);
    }
    // Version 1 records have no extraCount field.
    if (version != 1) {
      this.extraCount = buffer.readInt();
    }
    this.flagsA = buffer.readInt();
    this.flagsB = buffer.readByte();
    this.recordId = buffer.readShort();
    int dataLength = buffer.readShort();
    this.dataBuffer.setBytes(buffer.readBytes(dataLength), dataLength);
    // read the trailing field only if at least four bytes of the record remain
    if (this.recordLength - buffer.position() + start >= 4) {
      this.flagsC = buffer.readInt();
    }
  }
}
