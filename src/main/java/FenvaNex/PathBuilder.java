package FenvaNex;

/** A TextBuilder that also takes binary results, rendered as hex text. */
public class PathBuilder extends TextBuilder {

  /** Sets the lower-case hex text of data, two digits a byte. */
  public void setData(byte[] data) {
    clear();
    for (int i = 0; data != null && i < data.length; i++) {
      append(Character.forDigit((data[i] >> 4) & 0xf, 16));
      append(Character.forDigit(data[i] & 0xf, 16));
    }
  }
}
