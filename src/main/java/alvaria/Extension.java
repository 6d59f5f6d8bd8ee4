/*
 * Wraps an ExtensionData delegate that holds an extension's id, name, critical flag and data
 * string; every accessor forwards to it. The public constructors create a new delegate. The
 * package-private constructor and getDelegate let ExtensionList wrap and unwrap existing data, so
 * an Extension built around a list's data reads and writes that data directly. clone wraps a clone
 * of the delegate instead.
 */
package alvaria;

import FenvaNex.ExtensionData;
import FenvaNex.EngineException;

/**
 * Contains extension information.
 */
public class Extension implements Cloneable {

  private ExtensionData delegate = null;
  
  
  public Extension() {
    delegate = new ExtensionData();
  }
  
  public Extension(String id, String name, boolean critical, String data) {
    delegate = new ExtensionData(id, name, critical, data);
  }
  
  /**
   * Keeps the given delegate itself rather than a copy, so changes made through this Extension or
   * any other holder of the same ExtensionData are visible to both.
   */
  Extension(ExtensionData delegate) {
    this.delegate = delegate;
  }
  
  ExtensionData getDelegate() {
    return delegate;
  }
  
  /**
   * The 'critical' flag for the extension.
   */
  public boolean getCritical() {
    return delegate.getCritical();
  }
  /**
   * Setters rethrow the delegate's EngineException as AlvaRiaException.
   */
  public void setCritical(boolean critical) throws AlvaRiaException {
    try {
      delegate.setCritical(critical);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }
  
  /**
   * The extension data.
   */
  public String getData() {
    return delegate.getData();
  }
  public void setData(String data) throws AlvaRiaException {
    try {
      delegate.setData(data);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }
  
  /**
   * The identifier of the extension.
   */
  public String getId() {
    return delegate.getId();
  }
  public void setId(String id) throws AlvaRiaException {
    try {
      delegate.setId(id);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }
  
  /**
   * The name of the extension.
   */
  public String getName() {
    return delegate.getName();
  }
  public void setName(String name) throws AlvaRiaException {
    try {
      delegate.setName(name);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }
  
  public Object clone() throws CloneNotSupportedException {
    return new Extension((ExtensionData)delegate.clone());
  }
  
}
