package FenvaNex;

/** One card range of a 3-D Secure 1.0.2 CRRes: begin and end card number, action A (add) or D (delete). */
public class CardRangeData extends BaseObject {

  private String begin = "";
  private String end = "";
  private String action = "";

  public CardRangeData() {
  }

  public CardRangeData(String begin, String end, String action) {
    this.begin = begin;
    this.end = end;
    this.action = action;
  }

  public String getAction() { return action; }
  public String getBegin() { return begin; }
  public String getEnd() { return end; }
}
