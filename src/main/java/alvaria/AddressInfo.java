package alvaria;

import FenvaNex.AddressData;
import FenvaNex.EngineException;

/**
 * Public wrapper over AddressData. Every property reads or writes that one object directly.
 */
public class AddressInfo implements Cloneable {

  private AddressData data = null;

  public AddressInfo() { data = new AddressData(); }

  /**
   * Keeps the given AddressData without copying it, so this wrapper and whoever passed it work on
   * the same instance.
   */
  AddressInfo(AddressData data_) { data = data_; }

  AddressData getData() { return data; }
  AddressData getDelegate() { return data; }

  
  /**
   The city of the address.
   */
  public String getCity() { return data.getCity(); }
  
  /**
   The city of the address.
   */
  public void setCity(String city) throws AlvaRiaException {
    // Each setter turns the encoder's EngineException into AlvaRiaException, so callers only ever
    // see the public exception type.
    try { data.setCity(city); } 
    catch (EngineException ex) { throw new AlvaRiaException(ex); }
  }

  /**
  The country of the address.
  */
  public String getCountry() { return data.getCountry(); }
  
  /**
  The country of the address.
  */
  public void setCountry(String country) throws AlvaRiaException {
    try { data.setCountry(country); }
    catch (EngineException ex) { throw new AlvaRiaException(ex); }
  }
  
  /**
  The primary address line.
  */
  public String getLine1() { return data.getLine1(); }
  
  /**
  The primary address line.
  */
  public void setLine1(String line1) throws AlvaRiaException {
    try { data.setLine1(line1); }
    catch (EngineException ex) { throw new AlvaRiaException(ex); }
  }

  /**
  The secondary address line.
   */
  public String getLine2() { return data.getLine2(); }
  
  /**
  The secondary address line.
   */
  public void setLine2(String line2) throws AlvaRiaException {
    try { data.setLine2(line2); }
    catch (EngineException ex) { throw new AlvaRiaException(ex); }
  }
  
  /**
  The tertiary address line.
  */
  public String getLine3() { return data.getLine3(); }
  
  /**
  The tertiary address line.
  */
  public void setLine3(String line3) throws AlvaRiaException {
    try { data.setLine3(line3); }
    catch (EngineException ex) { throw new AlvaRiaException(ex); }
  }
  
  /**
  The zip or postal code of the address.
  */
  public String getPostalCode() { return data.getPostalCode(); }
  
  /**
  The zip or postal code of the address.
  */
  public void setPostalCode(String postalCode) throws AlvaRiaException {
    try { data.setPostalCode(postalCode); }
    catch (EngineException ex) { throw new AlvaRiaException(ex); }
  }
  
  /**
  The state of the address.
  */
  public String getState() { return data.getState(); }
  
  /**
  The state of the address.
  */
  public void setState(String state) throws AlvaRiaException {
    try {data.setState(state); }
    catch (EngineException ex) { throw new AlvaRiaException(ex); }
  }

  /**
   * Returns a deep copy of this object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Wraps data.clone() instead of the shared instance, so edits through the copy go to a
    // separate AddressData object.
    return new AddressInfo((AddressData)data.clone());
  }

}
