package alvaria;

import FenvaNex.StringPair;

/**
 * An HTTP header: its field name and value.
 */
public class Header implements Cloneable {

  private StringPair delegate = null;

  public Header(String field, String value) { delegate = new StringPair(field, value); }

  Header(StringPair delegate) { this.delegate = delegate; }

  StringPair getDelegate() { return delegate; }

  public String getField() { return delegate.getFirst(); }

  public String getValue() { return delegate.getSecond(); }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return new Header((StringPair)delegate.clone());
  }
}
