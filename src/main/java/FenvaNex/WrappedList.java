package FenvaNex;

import java.util.List;

/**
 * ObjectListBase for lists whose elements convert through wrapItem/unwrapItem, which default to
 * wrap/unwrap (identity unless overridden).
 */
public abstract class WrappedList extends ObjectListBase {

  protected WrappedList(List target, boolean readOnly) {
    super(target, readOnly);
  }

  protected Object wrap(Object delegate) { return delegate; }

  protected Object unwrap(Object item) { return item; }

  protected Object wrapItem(Object delegate) { return wrap(delegate); }

  protected Object unwrapItem(Object item) { return unwrap(item); }

  protected Object toPublic(Object internal) { return wrapItem(internal); }

  protected Object toInternal(Object item) { return unwrapItem(item); }
}
