/*
 * Holds one messageExtension as four plain properties. The no-argument constructor starts with
 * empty strings and false, and the four-argument one fills all of them in one call. The setters
 * store whatever they are given, null included.
 */
package FenvaNex;

/** One 3-D Secure 2 messageExtension element: name, id, criticality and its JSON data. */
public class ExtensionData extends BaseObject {

  private String id = "";
  private String name = "";
  private boolean critical;
  private String data = "";

  public ExtensionData() {
  }

  public ExtensionData(String id, String name, boolean critical, String data) {
    this.id = id;
    this.name = name;
    this.critical = critical;
    this.data = data;
  }

  public boolean getCritical() { return critical; }
  public void setCritical(boolean critical) { this.critical = critical; }
  public String getData() { return data; }
  public void setData(String data) { this.data = data; }
  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
}
