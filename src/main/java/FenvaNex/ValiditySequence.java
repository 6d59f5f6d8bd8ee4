/*
 * Pairs two times: encoding writes both into a sub-node wrapped in a sequence tag, and decoding
 * parses them in order.
 */
package FenvaNex;

class ValiditySequence extends Asn1Node
{
	UtcTimeValue notBefore = new UtcTimeValue();
	UtcTimeValue notAfter = new UtcTimeValue();

	public ValiditySequence()
	{
		tag = 48; // sequence
	}

	@Override
	public void encode(DerNode node)
	{
		DerNode sub = new DerNode();
		notBefore.encode(sub);
		notAfter.encode(sub);
		
		// wrap both dates as a sequence, and add to parent.
		sub.wrap(tag);
		node.addEncoded(sub.toByteArray());
	}
	
    @Override
    protected int decodeContent(byte[] buffer, int parentOffset)
    {
    	// If either time is incomplete, parsing returns its offset early; endContent runs only
    	// after both parse.
    	int nextOffset = notBefore.parse(buffer, parentOffset);
    	if (!notBefore.complete)
    		return nextOffset;
    	
    	nextOffset = notAfter.parse(buffer, nextOffset);
    	if (!notAfter.complete)
    		return nextOffset;
    	return endContent(buffer, nextOffset);
    }
}
