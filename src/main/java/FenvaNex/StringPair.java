/*
 * Holds two strings, each kept in its own HexTextBuilder, set together by the two-argument
 * constructor and read back by the getters.
 */
package FenvaNex;

public class StringPair extends BaseObject {

  private HexTextBuilder second = new HexTextBuilder();
  private HexTextBuilder first = new HexTextBuilder();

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
