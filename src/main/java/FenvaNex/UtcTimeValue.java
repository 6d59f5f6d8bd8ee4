/*
 * Holds an ASN.1 time as text under tag 23, or under the parsed tag, and encodes that text as its
 * own bytes.
 */
package FenvaNex;

class UtcTimeValue extends Asn1Node
{
	String value = "";

	public UtcTimeValue()
	{
		tag = 23;
		setConstructed(false);
	}

	public UtcTimeValue(String value)
	{
    	tag = 23; // could be 24 for generalized time.
		this.value = value;
		setConstructed(false);
	}

	public String getDateString()
	{
		String dateStr = "";
		// A 13-char UTC time gets a century from its two-digit year, so 491231235959Z becomes
		// 20491231235959 and 500101000000Z becomes 19500101000000.
		if (tag == 23 && value.length() == 13)
		{
			int year = Integer.parseInt( StringUtil.substring(value, 0, 2) );
			if (year < 50)
				dateStr = "20" + value;
			else
				dateStr = "19" + value;
		}
		else if (tag == 24 && value.length() == 15)
			dateStr = value;
		else
			throw new CertException("Could not parse the ASN.1 Date.");

        // remove the trailing Z of UTC time
		if (dateStr.endsWith("Z"))	
			dateStr = StringUtil.trimChars(dateStr, new char[]{'Z'});

		return dateStr;
	}

	@Override
	public void encode(DerNode node) throws CertException
	{
		node.addTagged(StringUtil.getBytes(value), tag);
	}

	@Override
	protected void decode()
	{
    	value = StringUtil.fromBytes(content);
    	// The parsed tag replaces 23, so a decoded tag-24 value takes the 15-char branch.
    	tag = parsedTag;
    }
}
