package FenvaNex;

/** A TextBuilder that measures decoded Base64 values. */
class DecodeBuffer extends TextBuilder {
}
