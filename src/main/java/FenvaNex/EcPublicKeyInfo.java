package FenvaNex;

class EcPublicKeyInfo extends Asn1Node
{
	// OID of the named curve
	String curveOid;
	
	// the encoded public point
	byte[] publicKeyBytes;

	public EcPublicKeyInfo()
	{
		tag = 0x30; // sequence
	}

	@Override
	public void encode(DerNode node) throws CertException
	{
		// the algorithm sequence: ec public key OID and curve OID
		DerNode publicKeyAlg = new DerNode();
		publicKeyAlg.beginSequence();
		publicKeyAlg.addOid("1.2.840.10045.2.1"); // ec_public_key
		publicKeyAlg.addOid(curveOid);  // the curve settings
		
		// inside  the sequence.
		DerNode internal = new DerNode();
		internal.beginSequence();
		internal.addEncoded(publicKeyAlg.toByteArray()); // this is the algo sequence
		internal.addBitString(publicKeyBytes, 3); // this is the bit string
		
		// put the whole thing into a <SEQ>
		node.addEncoded(internal.toByteArray());
	}	
}
