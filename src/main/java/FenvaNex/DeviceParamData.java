package FenvaNex;

/**
 * One device information parameter of the 3-D Secure 2 client: its field name, its value, its
 * category and the value type (DeviceParam.vt*) that tells how the value is written in JSON.
 */
public class DeviceParamData extends BaseObject {

  private String fieldName = "";
  private String value = "";
  private int category;
  private int valueType;

  public DeviceParamData() {
  }

  public DeviceParamData(String fieldName, String value, int category, int valueType) {
    this.fieldName = fieldName;
    this.value = value;
    this.category = category;
    this.valueType = valueType;
  }

  public int getCategory() { return category; }
  public void setCategory(int category) { this.category = category; }
  public String getFieldName() { return fieldName; }
  public void setFieldName(String fieldName) { this.fieldName = fieldName; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public int getValueType() { return valueType; }
  public void setValueType(int valueType) { this.valueType = valueType; }
}
