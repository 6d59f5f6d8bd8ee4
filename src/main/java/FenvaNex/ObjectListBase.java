package FenvaNex;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A live list view over an engine's list: elements are wrapped by toPublic on the way out and
 * unwrapped by toInternal on the way in. A read-only view refuses every change.
 */
public abstract class ObjectListBase extends AbstractList implements RandomAccess {

  private final List target;
  protected boolean readOnly;

  protected ObjectListBase(List target, boolean readOnly) {
    this.target = target;
    this.readOnly = readOnly;
  }

  protected abstract Object toPublic(Object internal);

  protected abstract Object toInternal(Object item);

  private void checkWritable() {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
  }

  private Object publicOf(Object internal) {
    return internal == null ? null : toPublic(internal);
  }

  public int size() { return target.size(); }

  public Object get(int index) { return publicOf(target.get(index)); }

  public Object set(int index, Object item) {
    checkWritable();
    return publicOf(target.set(index, item == null ? null : toInternal(item)));
  }

  public void add(int index, Object item) {
    checkWritable();
    target.add(index, item == null ? null : toInternal(item));
  }

  public Object remove(int index) {
    checkWritable();
    return publicOf(target.remove(index));
  }
}
