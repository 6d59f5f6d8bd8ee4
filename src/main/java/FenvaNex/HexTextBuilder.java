package FenvaNex;

/** A TextBuilder that also takes binary results, rendered as hex text. */
public class HexTextBuilder extends TextBuilder {

  /** Sets the lower-case hex text of data, two digits a byte. */
  public void setData(byte[] data) {
    setValue(ByteUtil.toText(ByteUtil.toHex(data, false)));
  }
}
