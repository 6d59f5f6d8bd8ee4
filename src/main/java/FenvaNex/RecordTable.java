/*
 * Decodes tableBuffer into a version pair and a list of TableRecord entries, then copies one
 * chosen record into the shared dataBuffer, nameBuffer and valuesBuffer. Call parse after
 * tableBuffer is filled and before selectRecord.
 */
package FenvaNex;

import java.util.Vector;

class RecordTable
{
  public int majorVersion;
  public int minorVersion;
  public Vector records;
  public TextBuffer tableBuffer;
  public TextBuffer dataBuffer;
  public TextBuffer nameBuffer;
  public TextBuffer valuesBuffer;
  
  public RecordTable()
  {
    records = new Vector();
    tableBuffer = new TextBuffer();
    dataBuffer = new TextBuffer();
    nameBuffer = new TextBuffer();
    valuesBuffer = new TextBuffer();
  }
  
  public void parse()
  {
    byte[] data = CertFormatter.decode(this.tableBuffer.getBytes());
    DataBuffer buffer = new DataBuffer(data);
    // Two version bytes come first, then records until no bytes remain. The minor version tells
    // each record whether to read its extra count field.
    this.majorVersion = buffer.readByte();
    this.minorVersion = buffer.readByte();
    while (buffer.remaining() > 0)
    {
      TableRecord record = new TableRecord();
      record.readFrom(this.minorVersion, buffer);
      this.records.add(record);
    }
  }
  
  public boolean selectRecord(int recordId)
  {
    // With an empty table buffer no record is selected, even if records are loaded.
    if (this.tableBuffer.length() > 0) {
      for (int i = 0; i < this.records.size(); i++)
      {
        TableRecord record = (TableRecord)this.records.get(i);
        // With duplicate ids, the first match in load order wins. If no id matches, the result is
        // false and the buffers are left unchanged.
        if (recordId == record.recordId)
        {
          this.dataBuffer.setBytes(record.dataBuffer.getBytes(), record.dataBuffer.length());
          this.nameBuffer.copyFrom(record.nameBuffer);
          this.valuesBuffer.clear();
          // Values are joined with slashes, so "a" and "b" give "a/b".
          for (int j = 0; j < record.fieldCount; j++)
          {
            if (j != 0) {
              this.valuesBuffer.append("/");
            }
            this.valuesBuffer.append(record.valueList.get(j));
          }
          return true;
        }
      }
    }
    return false;
  }
}
