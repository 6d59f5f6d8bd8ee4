/*
 * Holds one device parameter (field name, string value, category and value type) and forwards
 * every read and write to a DeviceParamData delegate. The public constructors create that
 * delegate. The package-private constructor and getDelegate let DeviceParamList wrap existing data
 * and reach it again, so a DeviceParam built around a list's data reads and writes that data
 * directly. clone wraps the delegate's own clone in a new DeviceParam.
 */
package alvaria;

import FenvaNex.DeviceParamData;
import FenvaNex.EngineException;

/**
 * Contains device parameter information.
 */
public class DeviceParam implements Cloneable {

  /**
   * These are the codes 0 to 6 for the valueType argument of the constructor and setValueType. The
   * value itself is always held and returned as a String, whatever its type code.
   */
  public static final int vtObject = 0;
  public static final int vtArray = 1;
  public static final int vtString = 2;
  public static final int vtNumber = 3;
  public static final int vtBool = 4;
  public static final int vtNull = 5;
  public static final int vtRaw = 6;
  
  private DeviceParamData delegate = null;
  
  
  public DeviceParam() {
    delegate = new DeviceParamData();
  }
  
  public DeviceParam(String fieldName, String value, int category, int valueType) {
    delegate = new DeviceParamData(fieldName, value, category, valueType);
  }
  
  DeviceParam(DeviceParamData delegate) {
    this.delegate = delegate;
  }
  
  DeviceParamData getDelegate() {
    return delegate;
  }
  
  public int getCategory() {
    return delegate.getCategory();
  }
  /**
   * Each setter turns the delegate's EngineException into AlvaRiaException, so callers handle one
   * exception type.
   */
  public void setCategory(int category) throws AlvaRiaException {
    try {
      delegate.setCategory(category);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }
  
  public String getFieldName() {
    return delegate.getFieldName();
  }
  public void setFieldName(String fieldName) throws AlvaRiaException {
    try {
      delegate.setFieldName(fieldName);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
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
  
  public int getValueType() {
    return delegate.getValueType();
  }
  public void setValueType(int valueType) throws AlvaRiaException {
    try {
      delegate.setValueType(valueType);
    } catch (EngineException e) {
      throw new AlvaRiaException(e);
    }
  }
  
  public Object clone() throws CloneNotSupportedException {
    return new DeviceParam((DeviceParamData)delegate.clone());
  }
  
}
