/*
 * Exposes AddressData records as AddressInfo wrappers. The Object overloads of toPublic and
 * toInternal cast and delegate to the typed versions, which wrap a record in a new AddressInfo or
 * unwrap its data. addAll stores a clone of each incoming AddressInfo. clone builds a new list
 * from clones of each element's AddressData and keeps the read-only flag.
 */
package alvaria;

import FenvaNex.AddressData;
import FenvaNex.ObjectListBase;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class AddressInfoList extends ObjectListBase implements
		 Cloneable {
	AddressInfoList(List target, boolean readOnly) {
    super(target, readOnly);
  }

  protected AddressInfo toPublic(AddressData data) {
    return new AddressInfo(data);
  }
  
  protected AddressData toInternal(AddressInfo info) {
    return info.getData();
  }

  public AddressInfo item(int index) {
    return (AddressInfo)get(index);
  }

  @Override
  public boolean addAll(Collection c) { return addAll(this.size(),c); }

  @Override
  public boolean addAll(int start, Collection c) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean modified = false;
    Iterator it = c.iterator();
    // modified is true for any non-empty collection, and it is set before any add runs.
    if (it.hasNext()) modified = true;
    while (it.hasNext()) {
      Object item = it.next();
      try {
        // start advances once per item, so the items keep their order; for example, start 2 with
        // three items fills positions 2, 3 and 4.
        add(start++, ((AddressInfo)item).clone());
      }
      catch (CloneNotSupportedException ex) { // Shouldn't be possible if AddressData is made correctly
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
      a.add(toInternal((AddressInfo)get(i)).clone());
    }
    return new AddressInfoList(a, readOnly);
  }

  @Override
  protected Object toInternal(Object item) {
    return toInternal((AddressInfo)item);
  }

  @Override
  protected Object toPublic(Object internal) {
    return toPublic((AddressData)internal);
  }
}
