package FenvaNex;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The compression step of 3-D Secure 1.0.2 messages: deflate in a zlib wrapper (RFC 1950), the
 * format whose Base64 starts "eJ". Decoding also takes raw deflate, which some ACSs send.
 */
class DataCodec {

  /** zlib (RFC 1950). */
  static final int DEFAULT_FORMAT = 0;
  /** Raw deflate (RFC 1951). */
  static final int RAW_FORMAT = 1;

  private int format = DEFAULT_FORMAT;
  private byte[] input = BaseObject.EMPTY_BYTES;
  private byte[] output = BaseObject.EMPTY_BYTES;

  /** The listener and lock follow the engines' constructor form; the codec raises no events. */
  DataCodec(Object listener, Object lock) {
  }

  void setFormat(int format) {
    this.format = format;
  }

  void setInput(byte[] data) {
    input = data == null ? BaseObject.EMPTY_BYTES : data;
  }

  byte[] getOutput() {
    return output;
  }

  void encode() {
    Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, format == RAW_FORMAT);
    deflater.setInput(input);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] block = new byte[4096];
    while (!deflater.finished()) {
      out.write(block, 0, deflater.deflate(block));
    }
    deflater.end();
    output = out.toByteArray();
  }

  /** Inflates the input; corrupt data throws EngineException. */
  void decode() {
    try {
      output = inflate(format == RAW_FORMAT);
    }
    catch (DataFormatException e) {
      if (format == RAW_FORMAT) {
        throw new EngineException(e);
      }
      try {
        output = inflate(true);
      }
      catch (DataFormatException e2) {
        throw new EngineException(e);
      }
    }
  }

  private byte[] inflate(boolean raw) throws DataFormatException {
    Inflater inflater = new Inflater(raw);
    try {
      inflater.setInput(input);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] block = new byte[4096];
      while (!inflater.finished()) {
        int n = inflater.inflate(block);
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new DataFormatException("Truncated deflate data");
        }
        out.write(block, 0, n);
      }
      return out.toByteArray();
    }
    finally {
      inflater.end();
    }
  }
}
