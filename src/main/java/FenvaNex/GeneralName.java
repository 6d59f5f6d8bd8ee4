/*
 * Converts one X.509 GeneralName between its DER form (a tag octet plus the value octets) and a
 * typed text such as "DNS:host". The constructor derives text from the bytes, typedText adds the
 * kind prefix, and parse goes the other way by picking the kind from the prefix and encoding the
 * value.
 */
package FenvaNex;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import javax.security.auth.x500.X500Principal;

/** One X.509 GeneralName; text is null for the kinds with no text form. */
class GeneralName {
  /**
   * Indexed by the GeneralName tag number, so PREFIXES[2] is "DNS:" for tag 0x82; a null slot
   * marks a kind with no text form.
   */
  private static final String[] PREFIXES =
    {null, "email:", "DNS:", null, "DirName:", null, "URI:", "IP:", "RID:"};

  /** The identifier octet, e.g. 0x82 for a dNSName. */
  final int tag;
  final byte[] value;
  String text;

  GeneralName(int tag, byte[] value) {
    this.tag = tag;
    this.value = value;
    try {
      // The low five bits give the tag number, e.g. 0x82 and 0xA4 give 2 and 4.
      switch (tag & 0x1f) {
        case 1: case 2: case 6:
          text = new String(value, StandardCharsets.US_ASCII);
          break;
        case 4:
          text = new X500Principal(value).getName();
          break;
        case 7:
          text = InetAddress.getByAddress(value).getHostAddress();
          break;
        case 8:
          text = DerEncoder.oidText(value);
          break;
        default:
      }
    }
    catch (Exception ex) {
      // A value that cannot be read leaves text null instead of failing construction, so decoding
      // a whole sequence still succeeds.
      text = null;
    }
  }

  /** The text with its kind, e.g. "DNS:host", or null. */
  String typedText() {
    int kind = tag & 0x1f;
    return text == null || kind >= PREFIXES.length || PREFIXES[kind] == null ? null : PREFIXES[kind] + text;
  }

  /** The inverse of typedText. */
  static GeneralName parse(String typed) {
    typed = typed.trim();
    for (int kind = 0; kind < PREFIXES.length; kind++) {
      String prefix = PREFIXES[kind];
      // The prefix match ignores case, so "dns: host" matches kind 2 and, after trimming, has the
      // text "host".
      if (prefix == null || !typed.regionMatches(true, 0, prefix, 0, prefix.length())) continue;
      String text = typed.substring(prefix.length()).trim();
      try {
        switch (kind) {
          case 4:
            // 0xA4 is the constructed context tag [4], because a directory name wraps a whole
            // encoded Name.
            return new GeneralName(0xA4, new X500Principal(text).getEncoded());
          case 7:
            return new GeneralName(0x87, InetAddress.getByName(text).getAddress());
          case 8:
            return new GeneralName(0x88, DerEncoder.encodeOid(text));
          default:
            // Covers the string kinds: email, DNS and URI become 0x81, 0x82 and 0x86, with ASCII
            // octets as the value.
            return new GeneralName(0x80 | kind, text.getBytes(StandardCharsets.US_ASCII));
        }
      }
      catch (Exception ex) {
        throw new EngineException("Invalid alternative name \"" + typed + "\": " + EngineException.describe(ex));
      }
    }
    throw new EngineException("Unknown alternative name type \"" + typed + "\".");
  }
}
