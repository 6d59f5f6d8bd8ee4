package alvaria;

import FenvaNex.CardRangeData;

/**
 * Read-only view: only getters, no setters.
 */
public class CardRange  implements Cloneable {

  private CardRangeData data = null;

  public CardRange() { data = new CardRangeData(); }

  /**
   * Keeps the passed data as is, without a copy. This is how CardRangeList.toPublic hands out
   * entries.
   */
  CardRange(CardRangeData data_) { data = data_; }

  CardRangeData getData() { return data; }

  /**
  The action of the range.
  */
  public String getAction() { return data.getAction(); }
  
  /**
  Start of the range.
  */
  public String getBegin() { return data.getBegin(); }
  
  /**
  End of the range.
  */
  public String getEnd() { return data.getEnd(); }
  
  /**
   * Returns a deep copy of this object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return new CardRange((CardRangeData)data.clone());
  }

}
