package alvaria;

import FenvaNex.CookieData;
import FenvaNex.WrappedList;

import java.util.List;

/**
 * A list of HTTPCookie kept as CookieData.
 */
public final class HTTPCookieList extends WrappedList {

  HTTPCookieList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  public HTTPCookie item(int index) { return (HTTPCookie) get(index); }

  @Override
  protected Object wrap(Object delegate) { return new HTTPCookie((CookieData) delegate); }

  @Override
  protected Object unwrap(Object value) { return ((HTTPCookie) value).getDelegate(); }
}
