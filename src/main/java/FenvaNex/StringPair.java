package FenvaNex;

public class StringPair extends BaseObject {

  private HexTextBuilder subjectHolder = new HexTextBuilder();
  private HexTextBuilder valueHolder = new HexTextBuilder();

  public StringPair() {
  }

  public StringPair(String new1, String new2) {
    this.valueHolder.setValue(new1);
    subjectHolder.setValue(new2);
  }

  public String getFirst() {
    return this.valueHolder.getValue();
  }

  public String getSecond() {
    return this.subjectHolder.getValue();
  }
}
