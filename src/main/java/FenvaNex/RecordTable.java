package FenvaNex;

import java.util.Vector;

class RecordTable
{
  public int majorVersion;
  public int minorVersion;
  public Vector records;
  public TextBuffer headerBuffer;
  public TextBuffer bodyBuffer;
  public TextBuffer footerBuffer;
  public TextBuffer outputBuffer;
  
  public RecordTable()
  {
    records = new Vector();
    headerBuffer = new TextBuffer();
    bodyBuffer = new TextBuffer();
    footerBuffer = new TextBuffer();
    outputBuffer = new TextBuffer();
  }
  
  public void parse()
  {
    // Layout: one major and one minor version byte, then records until no bytes remain; the minor
    // version selects the record layout.
    byte[] data = CertFormatter.decode(this.headerBuffer.getBytes());
    DataBuffer buffer = new DataBuffer(data);
    this.majorVersion = buffer.readByte();
    this.minorVersion = buffer.readByte();
    // Records are appended, so calling parse twice leaves duplicates.
    while (buffer.remaining() > 0)
    {
      TableRecord record = new TableRecord();
      record.readFrom(this.minorVersion, buffer);
      this.records.add(record);
    }
  }
  
  public boolean selectRecord(int recordId)
  {
    // With an empty header buffer no record is selected, even if records are loaded.
    if (this.headerBuffer.length() > 0) {
      for (int i = 0; i < this.records.size(); i++)
      {
        TableRecord record = (TableRecord)this.records.get(i);
        // The first record with a matching id wins.
        if (recordId == record.recordId)
        {
          this.bodyBuffer.setBytes(record.dataBuffer.getBytes(), record.dataBuffer.length());
          this.footerBuffer.copyFrom(record.nameBuffer);
          this.outputBuffer.clear();
          // Values are joined with "/", e.g. "a" and "b" give "a/b"; valueList must hold at least
          // fieldCount entries.
          for (int j = 0; j < record.fieldCount; j++)
          {
            if (j != 0) {
              this.outputBuffer.append("/");
            }
            this.outputBuffer.append(record.valueList.get(j));
          }
          return true;
        }
      }
    }
    return false;
  }
}
