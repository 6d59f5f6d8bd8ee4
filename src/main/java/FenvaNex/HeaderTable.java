/*
 * Keeps one HPACK header table with index lookup, insertion and size-bounded eviction. Static
 * entries are rebuilt from a flat array on each get, while dynamic entries live in a list whose
 * head is the newest. size tracks the RFC entry sizes of the dynamic part only, and every add or
 * limit change runs evict.
 */
package FenvaNex;

import java.util.LinkedList;

/**
 * An HPACK header table (RFC 7541, 2.3): indexes 1 to 61 are the static table, 62 and up the
 * dynamic table with the newest entry first. Adding or shrinking evicts the oldest entries until
 * the size fits.
 */
class HeaderTable {

  /**
   * Name and value pairs in static-table order, so entry i is at positions 2i-2 and 2i-1.
   */
  private static final String[] STATIC_TABLE = {
    ":authority", "", ":method", "GET", ":method", "POST", ":path", "/", ":path", "/index.html",
    ":scheme", "http", ":scheme", "https", ":status", "200", ":status", "204", ":status", "206",
    ":status", "304", ":status", "400", ":status", "404", ":status", "500", "accept-charset", "",
    "accept-encoding", "gzip, deflate", "accept-language", "", "accept-ranges", "", "accept", "",
    "access-control-allow-origin", "", "age", "", "allow", "", "authorization", "",
    "cache-control", "", "content-disposition", "", "content-encoding", "", "content-language", "",
    "content-length", "", "content-location", "", "content-range", "", "content-type", "",
    "cookie", "", "date", "", "etag", "", "expect", "", "expires", "", "from", "", "host", "",
    "if-match", "", "if-modified-since", "", "if-none-match", "", "if-range", "",
    "if-unmodified-since", "", "last-modified", "", "link", "", "location", "", "max-forwards", "",
    "proxy-authenticate", "", "proxy-authorization", "", "range", "", "referer", "", "refresh", "",
    "retry-after", "", "server", "", "set-cookie", "", "strict-transport-security", "",
    "transfer-encoding", "", "user-agent", "", "vary", "", "via", "", "www-authenticate", ""
  };

  /**
   * Resolves to 61, the number of pairs.
   */
  static final int STATIC_SIZE = STATIC_TABLE.length / 2;

  private final LinkedList dynamic = new LinkedList();
  private int size = 0;
  private int maxSize = 4096;

  /** The index of an entry equal in name and value, or -1. */
  int indexOf(HeaderField field) {
    // Scans static entries before dynamic ones, so a static match wins; among dynamic entries the
    // newest, which has the lower index, is found first.
    for (int i = 1; i <= STATIC_SIZE + dynamic.size(); i++) {
      if (get(i).equals(field)) {
        return i;
      }
    }
    return -1;
  }

  /** The index of the first entry with this name, or -1. */
  int indexOfName(String name) {
    for (int i = 1; i <= STATIC_SIZE + dynamic.size(); i++) {
      if (get(i).getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  void add(String name, String value) {
    HeaderField field = new HeaderField(name, value);
    // addFirst gives the new entry index 62 and shifts older ones up by one.
    dynamic.addFirst(field);
    size += field.size();
    evict();
  }

  /**
   * A limit of 0 empties the dynamic table at once.
   */
  void setMaxSize(int octets) {
    maxSize = octets;
    evict();
  }

  HeaderField get(int index) {
    if (index >= 1 && index <= STATIC_SIZE) {
      // For example, index 2 reads positions 2 and 3 and gives ":method: GET".
      return new HeaderField(STATIC_TABLE[index * 2 - 2], STATIC_TABLE[index * 2 - 1]);
    }
    if (index > STATIC_SIZE && index <= STATIC_SIZE + dynamic.size()) {
      // Index 62 maps to list position 0, the newest entry.
      return (HeaderField) dynamic.get(index - STATIC_SIZE - 1);
    }
    // Code 9 is the HTTP/2 COMPRESSION_ERROR code; indexes of 0 or past the end land here.
    throw new EngineException(9, "COMPRESSION_ERROR: header table index " + index + " is not valid.");
  }

  private void evict() {
    // Drops the oldest entries first. An entry larger than maxSize is added and then evicted at
    // once, which leaves the table empty.
    while (size > maxSize && !dynamic.isEmpty()) {
      size -= ((HeaderField) dynamic.removeLast()).size();
    }
  }
}
