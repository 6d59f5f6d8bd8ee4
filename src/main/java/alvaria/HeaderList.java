package alvaria;

import FenvaNex.StringPair;
import FenvaNex.WrappedList;

import java.util.List;

/**
 * A list of Header kept as StringPair.
 */
public final class HeaderList extends WrappedList {

  HeaderList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  public Header item(int index) { return (Header) get(index); }

  @Override
  protected Object wrap(Object delegate) { return new Header((StringPair) delegate); }

  @Override
  protected Object unwrap(Object value) { return ((Header) value).getDelegate(); }
}
