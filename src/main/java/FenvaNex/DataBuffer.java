package FenvaNex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer with a read position. Numbers are big-endian (network and SSH order).
 * Writes append at the end, reads advance the position, and put/set overwrite at an index
 * without moving either. Reading past the end throws EngineException.
 */
class DataBuffer {

  private final boolean littleEndian;
  private byte[] data;
  private int count;
  private int position;

  /** An empty buffer to write. */
  DataBuffer() {
    this(false);
  }

  /** A buffer that reads data from its start. */
  DataBuffer(byte[] data) {
    this(data, false);
  }

  protected DataBuffer(boolean littleEndian) {
    this.littleEndian = littleEndian;
    this.data = new byte[64];
  }

  protected DataBuffer(byte[] data, boolean littleEndian) {
    this.littleEndian = littleEndian;
    this.data = data == null ? BaseObject.EMPTY_BYTES : data.clone();
    this.count = this.data.length;
  }

  void writeByte(int b) {
    ensure(1);
    data[count++] = (byte) b;
  }

  void writeUInt8(int v) {
    writeByte(v);
  }

  void writeOctet(int v) {
    writeByte(v);
  }

  void writeShort(int v) {
    writeNumber(v, 2);
  }

  void writeInt24(int v) {
    writeNumber(v, 3);
  }

  void writeInt(int v) {
    writeNumber(v, 4);
  }

  void writeLong(long v) {
    writeNumber(v, 8);
  }

  /** Writes the bytes as they are, with no length; null writes nothing. */
  void writeBytes(byte[] b) {
    if (b != null) {
      writeBytes(b, 0, b.length);
    }
  }

  void writeBytes(byte[] b, int off, int len) {
    ensure(len);
    System.arraycopy(b, off, data, count, len);
    count += len;
  }

  /** Writes an SSH string: its UTF-8 length as a uint32, then the bytes. */
  void writeString(String s) {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    writeInt(b.length);
    writeBytes(b);
  }

  void putInt24(int index, int value) {
    putNumber(index, value, 3);
  }

  void setShort(int index, int value) {
    putNumber(index, value, 2);
  }

  void setInt(int index, int value) {
    putNumber(index, value, 4);
  }

  byte readByte() {
    check(position, 1);
    return data[position++];
  }

  short readShort() {
    return (short) readNumber(2);
  }

  /** An unsigned 24-bit number. */
  int readInt24() {
    return (int) readNumber(3);
  }

  int readInt() {
    return (int) readNumber(4);
  }

  long readLong() {
    return readNumber(8);
  }

  byte[] readBytes(int n) {
    byte[] b = bytesAt(position, n);
    position += n;
    return b;
  }

  byte[] readRemaining() {
    return readBytes(remaining());
  }

  /** Reads an SSH string: a uint32 length, then that many UTF-8 bytes. */
  String readString() {
    return new String(readBytes(readInt()), StandardCharsets.UTF_8);
  }

  /** The byte at index; the position does not move. */
  byte peek(int index) {
    check(index, 1);
    return data[index];
  }

  /** A copy of length bytes from offset; the position does not move. */
  byte[] bytesAt(int offset, int length) {
    check(offset, length);
    return Arrays.copyOfRange(data, offset, offset + length);
  }

  int position() {
    return position;
  }

  int remaining() {
    return count - position;
  }

  int size() {
    return count;
  }

  int length() {
    return count;
  }

  byte[] toByteArray() {
    return Arrays.copyOf(data, count);
  }

  byte[] getData() {
    return toByteArray();
  }

  private void writeNumber(long v, int n) {
    ensure(n);
    count += n;
    putNumber(count - n, v, n);
  }

  private long readNumber(int n) {
    check(position, n);
    long v = 0;
    for (int i = 0; i < n; i++) {
      int at = littleEndian ? position + n - 1 - i : position + i;
      v = (v << 8) | (data[at] & 0xff);
    }
    position += n;
    return v;
  }

  private void putNumber(int index, long v, int n) {
    check(index, n);
    for (int i = 0; i < n; i++) {
      data[littleEndian ? index + i : index + n - 1 - i] = (byte) (v >>> (8 * i));
    }
  }

  private void check(int offset, int length) {
    if (offset < 0 || length < 0 || offset + length > count) {
      throw new EngineException("Buffer underflow: " + length + " bytes at " + offset + " of " + count);
    }
  }

  private void ensure(int n) {
    if (count + n > data.length) {
      data = Arrays.copyOf(data, Math.max(data.length * 2, count + n));
    }
  }
}
