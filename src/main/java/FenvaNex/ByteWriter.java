package FenvaNex;

/** A ByteStream written one byte at a time (HPACK integers). */
class ByteWriter extends ByteStream {

  void append(byte b) {
    write(b);
  }
}
