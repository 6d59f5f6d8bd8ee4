package FenvaNex;

import java.nio.charset.StandardCharsets;

/** One HTTP/2 header: a name and a value, equal by both. */
class HeaderField {

  private final String name;
  private final String value;

  HeaderField(String name, String value) {
    this.name = name;
    this.value = value;
  }

  String getName() {
    return name;
  }

  String getValue() {
    return value;
  }

  /** The HPACK entry size: the octets of name and value plus 32 (RFC 7541, 4.1). */
  int size() {
    return name.getBytes(StandardCharsets.UTF_8).length + value.getBytes(StandardCharsets.UTF_8).length + 32;
  }

  public boolean equals(Object o) {
    return o instanceof HeaderField && name.equals(((HeaderField) o).name)
        && value.equals(((HeaderField) o).value);
  }

  public int hashCode() {
    return name.hashCode() * 31 + value.hashCode();
  }
}
