package FenvaNex;

import java.nio.charset.StandardCharsets;

/** The NTLM message buffer: little-endian numbers and NUL-terminated ASCII strings. */
class NtlmBuffer extends DataBuffer {

  NtlmBuffer() {
    super(true);
  }

  NtlmBuffer(byte[] data) {
    super(data, true);
  }

  /** Writes the ASCII text and a 0 byte ("NTLMSSP" gives 8 bytes). */
  @Override
  void writeString(String s) {
    writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    writeByte(0);
  }

  /** Reads up to and including a 0 byte, and returns the text before it. */
  @Override
  String readString() {
    StringBuilder s = new StringBuilder();
    for (byte b = readByte(); b != 0; b = readByte()) {
      s.append((char) (b & 0xff));
    }
    return s.toString();
  }
}
