/*
 * List of Proxy objects that stores the underlying settings objects, with wrap and unwrap
 * converting stored settings to Proxy and back. addAll inserts clones of the given proxies, and
 * clone copies each stored settings object into a new list that keeps the read-only flag.
 */
package alvaria;

import FenvaNex.ProxySettings;
import FenvaNex.WrappedList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ProxyList extends WrappedList implements Cloneable {
  ProxyList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  protected Proxy toProxy(ProxySettings settings) {
    return new Proxy(settings);
  }

  protected ProxySettings toDelegate(Proxy proxy) {
    return proxy.getDelegate();
  }

  public Proxy item(int index) {
    return (Proxy) get(index);
  }

  @Override
  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Inserts clones at consecutive positions starting at index; for example, index 2 with two
   * proxies puts them at 2 and 3. Returns true whenever c had any element, and a non-Proxy element
   * throws ClassCastException.
   */
  @Override
  public boolean addAll(int index, Collection c) {
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    Iterator iter = c.iterator();
    boolean result = iter.hasNext();

    while (iter.hasNext()) {
      Object item = iter.next();
      try {
        add(index++, ((Proxy) item).clone());
      }
      catch (CloneNotSupportedException e) {
        add(index++, item);
      }
    }

    return result;
  }

  @Override
  public int size() {
    return super.size();
  }

  /**
   * Builds the copy from clones of the stored settings objects, so changes to a settings object in
   * one list don't reach the other.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    Vector l = new Vector();

    for (int i = 0; i < size(); ++i) {
      l.add(toDelegate((Proxy) get(i)).clone());
    }

    return new ProxyList(l, readOnly);
  }

  @Override
  protected Object unwrap(Object value) {
    return toDelegate((Proxy) value);
  }

  @Override
  protected Object wrap(Object delegate) {
    return toProxy((ProxySettings) delegate);
  }

}
