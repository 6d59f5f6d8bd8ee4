/*
 * Wraps a CookieData delegate. Only name and value can be set; domain, expiration, path and secure
 * have getters only and reflect whatever filled the delegate.
 */
package alvaria;

import FenvaNex.CookieData;
import FenvaNex.EngineException;

/**
 * Contains cookie information.
 */
public class HTTPCookie implements Cloneable {

  private CookieData delegate = null;
  
  
  public HTTPCookie() {
    delegate = new CookieData();
  }
  
  public HTTPCookie(String name, String value) {
    delegate = new CookieData(name, value);
  }
  
  /**
   * Package-private, so code in this package can wrap cookie data it already holds; the new
   * instance then shares that data.
   */
  HTTPCookie(CookieData delegate) {
    this.delegate = delegate;
  }
  
  CookieData getDelegate() {
    return delegate;
  }
  
  public String getDomain() {
    return delegate.getDomain();
  }
  
  public String getExpiration() {
    return delegate.getExpiration();
  }
  
  public String getName() {
    return delegate.getName();
  }
  /**
   * EngineException from the delegate reaches callers as AlvaRiaException.
   */
  public void setName(String name) throws AlvaRiaException {
    try {
      delegate.setName(name);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }
  
  public String getPath() {
    return delegate.getPath();
  }
  
  public boolean getSecure() {
    return delegate.getSecure();
  }
  
  public String getValue() {
    return delegate.getValue();
  }
  public void setValue(String value) throws AlvaRiaException {
    try {
      delegate.setValue(value);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }
  
  /**
   * Returns a new HTTPCookie around a clone of the delegate, so the copy and the original do not
   * hold the same delegate object.
   */
  public Object clone() throws CloneNotSupportedException {
    return new HTTPCookie((CookieData)delegate.clone());
  }
  
}
