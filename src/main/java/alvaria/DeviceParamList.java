/*
 * A list of DeviceParam entries built on WrappedList, which holds DeviceParamData delegates and
 * converts them through wrapItem and unwrapItem. addAll inserts copies of the incoming elements,
 * and clone copies every delegate into a new list.
 */
package alvaria;

import FenvaNex.DeviceParamData;
import FenvaNex.WrappedList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A list that stores DeviceParam entries.
 */
public final class DeviceParamList extends WrappedList implements Cloneable {

  DeviceParamList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  protected DeviceParam wrap(DeviceParamData delegate) {
    return new DeviceParam(delegate);
  }
  protected DeviceParamData unwrap(DeviceParam param) {
    return param.getDelegate();
  }

  public DeviceParam item(int index) { return (DeviceParam) get(index); }
  
  public boolean addAll(Collection c) { return addAll(size(), c); }
  /**
   * index moves forward after each insert, so elements keep the order they had in c: inserting [a,
   * b] at 2 puts a at 2 and b at 3.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    // r becomes true only when c has an element, so an empty collection leaves the list unchanged
    // and returns false.
    boolean r = false;
    Iterator ci = c.iterator();
    if (ci.hasNext()) r = true;
    while(ci.hasNext()) {
      Object item = ci.next();
      try {
        add(index++, ((DeviceParam)item).clone()); // add a copy of the element
      } catch (CloneNotSupportedException e) {
        // If cloning fails, the caller's own object is inserted, so that element is shared rather
        // than copied.
        add(index++, item);
      }
    }
  
    return r;
  }
  
  public int size() { return super.size(); }
  
  /**
   * Each delegate is cloned directly and the read-only flag carries over, so a read-only list
   * clones into a read-only list.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector cv = new Vector();
    for(int i = 0; i < size(); i++)
      cv.add(unwrap((DeviceParam)get(i)).clone());
    return new DeviceParamList(cv, this.readOnly);
  }

  @Override
  protected Object unwrapItem(Object o) { return unwrap((DeviceParam)o); }
  @Override
  protected Object wrapItem(Object o) { return wrap((DeviceParamData)o); }

}
