/*
 * Exposes CardRangeInfoData records as CardRangeInfo wrappers. The typed toPublic wraps a record
 * and the typed toInternal unwraps it, and the Object overloads cast and delegate to them. addAll
 * inserts clones of the caller's items rather than the items themselves. clone copies every
 * element's CardRangeInfoData into a new list that has the same read-only flag.
 */
package alvaria;

import FenvaNex.CardRangeInfoData;
import FenvaNex.ObjectListBase;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CardRangeInfoList extends ObjectListBase implements
		 Cloneable {
	CardRangeInfoList(List target, boolean readOnly) {
    super(target, readOnly);
  }

  protected CardRangeInfo toPublic(CardRangeInfoData data) {
    return new CardRangeInfo(data);
  }
  
  protected CardRangeInfoData toInternal(CardRangeInfo info) {
    return info.getData();
  }

  public CardRangeInfo item(int index) {
    return (CardRangeInfo)get(index);
  }

  @Override
  public boolean addAll(Collection c) { return addAll(this.size(),c); }

  @Override
  public boolean addAll(int start, Collection c) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean modified = false;
    Iterator it = c.iterator();
    // Any non-empty collection reports a change, and an empty one returns false without touching
    // the list.
    if (it.hasNext()) modified = true;
    while (it.hasNext()) {
      Object item = it.next();
      try {
        add(start++, ((CardRangeInfo)item).clone());
      }
      catch (CloneNotSupportedException ex) { // Shouldn't be possible if CardRangeInfoData is made correctly
        // In this fallback the caller's own object is added, so that element is shared with the
        // source collection.
        add(start++, item);
      }
    }
    return modified;
  }

  @Override
  public int size() {
    return super.size();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Vector a = new Vector();
    for (int i = 0; i < size(); i++) {
      a.add(toInternal((CardRangeInfo)get(i)).clone());
    }
    return new CardRangeInfoList(a, readOnly);
  }

  @Override
  protected Object toInternal(Object item) {
    return toInternal((CardRangeInfo)item);
  }

  @Override
  protected Object toPublic(Object internal) {
    return toPublic((CardRangeInfoData)internal);
  }
}
