/*
 * Holds one cookie's name, value, domain, expiration text, path and secure flag. Only name and
 * value can be assigned, through the two-argument constructor or their setters; the other fields
 * have getters only.
 */
package FenvaNex;

/** One HTTP cookie; the expiration is kept as text. */
public class CookieData extends BaseObject {

  /**
   * Text fields start as empty strings, not null, so getters return "" until assigned; the
   * two-argument constructor stores its arguments as given, null included.
   */
  private String name = "";
  private String value = "";
  private String domain = "";
  private String expiration = "";
  private String path = "";
  private boolean secure;

  public CookieData() {
  }

  public CookieData(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getDomain() { return domain; }
  public String getExpiration() { return expiration; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getPath() { return path; }
  public boolean getSecure() { return secure; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
}
