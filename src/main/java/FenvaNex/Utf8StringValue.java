/*
 * Writes its content bytes unchanged under ASN.1 tag 12.
 */
package FenvaNex;

class Utf8StringValue extends Asn1Node
{
	public Utf8StringValue()
	{
		tag = 12;
	}

	@Override
	public void encode(DerNode node) throws CertException
	{
		node.addTagged(content, tag);
	}
}
