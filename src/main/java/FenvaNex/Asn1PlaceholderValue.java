/*
 * Declares an ASN.1 value type that adds nothing to Asn1Base.
 */
package FenvaNex;

class Asn1PlaceholderValue extends Asn1Base
{
}
