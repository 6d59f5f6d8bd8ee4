package FenvaNex;

/** A TextBuffer that holds a record's raw data bytes. */
class ByteBlock extends TextBuffer {
}
