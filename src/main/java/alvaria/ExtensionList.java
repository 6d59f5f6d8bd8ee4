/*
 * A list of Extension entries on top of WrappedList, which holds ExtensionData delegates and
 * converts them with wrapItem and unwrapItem. Both addAll variants require a writable list, and
 * clone copies every delegate.
 */
package alvaria;

import FenvaNex.ExtensionData;
import FenvaNex.WrappedList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A list that stores Extension entries.
 */
public final class ExtensionList extends WrappedList implements Cloneable {

  ExtensionList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  protected Extension wrap(ExtensionData delegate) {
    return new Extension(delegate);
  }
  protected ExtensionData unwrap(Extension extension) {
    return extension.getDelegate();
  }

  public Extension item(int index) { return (Extension) get(index); }
  
  public boolean addAll(Collection c) { return addAll(size(), c); }
  /**
   * A read-only list throws before anything is read from c. Otherwise each element is cloned and
   * inserted at the next position.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    // The result is true as soon as c has at least one element; an empty c returns false and
    // inserts nothing.
    boolean r = false;
    Iterator ci = c.iterator();
    if (ci.hasNext()) r = true;
    while(ci.hasNext()) {
      Object item = ci.next();
      try {
        add(index++, ((Extension)item).clone()); // add a copy of the element
      } catch (CloneNotSupportedException e) {
        // When clone fails, the original element goes in unchanged and is then shared with the
        // caller.
        add(index++, item);
      }
    }
  
    return r;
  }
  
  public int size() { return super.size(); }
  
  /**
   * The new list is built from cloned delegates and keeps this list's readOnly setting.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector cv = new Vector();
    for(int i = 0; i < size(); i++)
      cv.add(unwrap((Extension)get(i)).clone());
    return new ExtensionList(cv, this.readOnly);
  }

  @Override
  protected Object unwrapItem(Object o) { return unwrap((Extension)o); }
  @Override
  protected Object wrapItem(Object o) { return wrap((ExtensionData)o); }

}
