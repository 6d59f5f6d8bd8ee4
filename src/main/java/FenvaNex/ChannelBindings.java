package FenvaNex;

import java.io.ByteArrayOutputStream;

/**
 * GSS-API channel bindings (RFC 2744) flattened little-endian: no initiator or acceptor address,
 * then the length and bytes of the application data.
 */
class ChannelBindings {

  byte[] applicationData = new byte[0];

  byte[] encode() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] fields = {0, 0, 0, 0, applicationData.length};
    for (int i = 0; i < fields.length; i++) {
      for (int b = 0; b < 4; b++) {
        out.write(fields[i] >>> (8 * b));
      }
    }
    out.write(applicationData, 0, applicationData.length);
    return out.toByteArray();
  }
}
