package FenvaNex;

/** A primitive value in a sequence, read and written as one TLV. */
class Asn1Field extends Asn1Base {
}
