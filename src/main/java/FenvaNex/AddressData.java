/*
 * Holds the seven parts of one billing or shipping address as plain strings behind getters and
 * setters, with no check, trimming or conversion in any of them.
 */
package FenvaNex;

/** A billing or shipping address of the 3-D Secure 2 authentication request; every field starts "". */
public class AddressData extends BaseObject {

  /**
   * Each field starts as "" so an address never set reads as empty strings; a setter given null
   * stores null, and the getter then returns it.
   */
  private String city = "";
  private String country = "";
  private String line1 = "";
  private String line2 = "";
  private String line3 = "";
  private String postalCode = "";
  private String state = "";

  public String getCity() { return city; }
  public void setCity(String city) { this.city = city; }
  public String getCountry() { return country; }
  public void setCountry(String country) { this.country = country; }
  public String getLine1() { return line1; }
  public void setLine1(String line1) { this.line1 = line1; }
  public String getLine2() { return line2; }
  public void setLine2(String line2) { this.line2 = line2; }
  public String getLine3() { return line3; }
  public void setLine3(String line3) { this.line3 = line3; }
  public String getPostalCode() { return postalCode; }
  public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
  public String getState() { return state; }
  public void setState(String state) { this.state = state; }
}
