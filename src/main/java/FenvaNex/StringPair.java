package FenvaNex;

public class StringPair extends BaseObject {

  private PathBuilder second = new PathBuilder();
  private PathBuilder first = new PathBuilder();

  public StringPair() {
  }

  public StringPair(String first, String second) {
    this.first.setValue(first);
    this.second.setValue(second);
  }

  public String getFirst() {
    return this.first.getValue();
  }

  public String getSecond() {
    return this.second.getValue();
  }
}
