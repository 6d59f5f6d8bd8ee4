/*
 * Exposes CardRangeData records as CardRange wrappers. toPublic and toInternal convert between the
 * two, and their Object overloads only cast and delegate. addAll adds a clone of each CardRange at
 * consecutive positions. clone returns a new list built from cloned CardRangeData that is
 * read-only exactly when this one is.
 */
package alvaria;

import FenvaNex.CardRangeData;
import FenvaNex.ObjectListBase;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CardRangeList extends ObjectListBase implements
		 Cloneable {
	CardRangeList(List target, boolean readOnly) {
    super(target, readOnly);
  }

  protected CardRange toPublic(CardRangeData data) {
    return new CardRange(data);
  }
  
  protected CardRangeData toInternal(CardRange range) {
    return range.getData();
  }

  public CardRange item(int index) {
    return (CardRange)get(index);
  }

  @Override
  public boolean addAll(Collection c) { return addAll(this.size(),c); }

  @Override
  public boolean addAll(int start, Collection c) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean modified = false;
    Iterator it = c.iterator();
    // A non-empty collection makes the result true before any element is added.
    if (it.hasNext()) modified = true;
    while (it.hasNext()) {
      Object item = it.next();
      try {
        // Each insert moves start forward by one; for example, adding two ranges at 0 places them
        // at 0 and 1 in their original order.
        add(start++, ((CardRange)item).clone());
      }
      catch (CloneNotSupportedException ex) { // Shouldn't be possible if CardRangeData is made correctly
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
      a.add(toInternal((CardRange)get(i)).clone());
    }
    return new CardRangeList(a, readOnly);
  }

  @Override
  protected Object toInternal(Object item) {
    return toInternal((CardRange)item);
  }

  @Override
  protected Object toPublic(Object internal) {
    return toPublic((CardRangeData)internal);
  }
}
