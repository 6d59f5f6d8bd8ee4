package FenvaNex;

import java.util.Vector;

public class XmlSignatureVerifier
{
	/**
	 * Verifies the xmldsig signature of a ThreeDSecure message.
	 * 
	 * @param xmldoc is the xml to be verified, parsed as an XML document.
	 * @param rootCerts is the root/ca certificate(s) the signing certificate must chain to.
	 *  
	 * @param signerCert is ignored: the KeyInfo certificate that verifies the signature is returned; its validity is then checked.
	 * @param ignoreExpiry if set to true, the validity period of the signing certificate is not checked.
	 * @param useChain if set to true, the other KeyInfo CA certificates may be used as intermediate certificates.
	 * 
	 * @param canonicalize setting this flag to true, the PARes element will be canonicalized before its digest is computed. 
	 * @param enableEnveloped is passed to the transformer applying the forced transforms.
	 * @param forceTransform setting this flag to true, the listed transforms and a final C14N transform are applied 
	 *   before the digest is computed.
	 * @throws CertException
	 */
	
	
	public static byte[] verifySignedMessage(
			XmlReader xmldoc, 
			Vector rootCerts, 
			byte[] signerCert,
			boolean ignoreExpiry,
			boolean useChain,
			boolean canonicalize,
			boolean enableEnveloped,
			boolean forceTransform) throws CertException
	{
		// if unsuccessful it will throw a CertException. If success it returns the signing certificate.

		// the certificate whose key verifies the signature.
		CertificateX509 signerCertX509 = null;

		// THE DIGEST VALUE.
		byte[] digestValue = null; // this is the digest, as signed.
		int digestAlgIndex = 0; // 0 is SHA1, 1 is SHA256.
		int signAlgIndex = 0; // 0 is RSA+SHA1, 1 is SHA256+RSA+MGF1, 2 is RSA+SHA256.

		String ns = "";
		byte[] signatureValue;
		try
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignatureValue");
			signatureValue = StringUtil.base64Decode(StringUtil.getBytes(xmldoc.getText()));			
		}
		catch (CertException e)
		{
			throw new CertException(535, "Cannot find signature value.");
		}


		try
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/Reference/DigestValue");
			digestValue = StringUtil.base64Decode(StringUtil.getBytes(xmldoc.getText()));
		}
		catch (CertException e)
		{
			throw new CertException(535, "Cannot find message digest.");
		}

		try
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/Reference/DigestMethod");
 
			// this is like http://www.w3.org/2000/09/xmldsig#sha1
			String digestAlgoName = xmldoc.getAttribute("Algorithm").toLowerCase();
			if (digestAlgoName.indexOf("sha1") > 0)
				digestAlgIndex = 0;
			else if (digestAlgoName.indexOf("sha256") > 0)
				digestAlgIndex = 1;
			else
				throw new CertException(535, "Unsupported hash algorithm");
		}
		catch (CertException e)
		{
			throw new CertException(535, "Cannot find message digest.");
		}

		// THE SIGNED XML.
		String signedXml = null;

		try
		{
			xmldoc.setXPath("/ThreeDSecure/Message/PARes");
		}
		catch (CertException e)
		{
			throw new CertException(535, "Cannot find PARes element.");
		}
		signedXml = xmldoc.getOuterXml();

		if (canonicalize)
		{			
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/CanonicalizationMethod");
			String canonAlgoUrl = xmldoc.getAttribute("Algorithm");

			XmlTransformer canonizer = new XmlTransformer(null,  new Object());			
			canonizer.config("TransformOptions=" + canonAlgoUrl);

			signedXml = canonizer.config("Transform=" + signedXml);
		}

		if (forceTransform)
		{			
			// The listed transforms (except enveloped-signature) are applied, followed by a forced "C14N" transform.
			TransformList transforms = new TransformList();
			boolean isTransformSpecified = xmldoc.hasXPath("/ThreeDSecure/Message/Signature/SignedInfo/Reference/Transforms");
			if (isTransformSpecified)
			{
				// collect the algorithm of each listed transform.
				xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/Reference/Transforms");
				int transformCount = xmldoc.getChildCount();					
				TextBuffer path = new TextBuffer();
				for (int i = 0; i < transformCount; i++) 
				{
					path.set("/ThreeDSecure/Message/Signature/SignedInfo/Reference/Transforms/Transform[");
					path.appendInt(i + 1);
					path.append("]");			
					if (xmldoc.hasXPath(path.getText())) 
					{
						xmldoc.setXPath(path.getText());
						String transformAlgorithm = xmldoc.getAttribute("Algorithm");
						// Ignore enveloped-signature
						if (transformAlgorithm != null && transformAlgorithm.length() > 0)
						{
							if (!transformAlgorithm.toLowerCase().contains("enveloped-signature"))
								transforms.add(transformAlgorithm);												
						}						
					}		
				}				
			}

			// ALWAYS force C14N regardless of what the signature contains.
			transforms.add("C14N");
			XmlTransformer transformer = new XmlTransformer(null, new Object());
			transformer.setEnveloped(enableEnveloped);
			for (int i = 0; i < transforms.size(); i++)
			{
				String transUrl = transforms.get(i);
				// set the transform url into option.
				transformer.config("TransformOptions=" + transUrl);
				// apply the transform to the string.
				signedXml = transformer.config("Transform=" + signedXml);				
			}
		}

		byte[] signedBytes = StringUtil.getBytes(signedXml);

		byte[] hash = null;
		try
		{
			// COMPUTE THE ACTUAL HASH VALUE.
			if (digestAlgIndex == 0)
				hash = DigestUtil.sha1(signedBytes);
			else
				hash = DigestUtil.hash("sha256", signedBytes);
		}
		catch (Exception ex2)
		{
			throw new CertException(535, "Cannot compute hash.");
		}

		if (hash.length != digestValue.length)
			throw new CertException(535, "Digest length mismatch.");

		for (int i = 0; i < hash.length; i++)
			if (hash[i] != digestValue[i])
				throw new CertException(535, "Digest value mismatch.");

		// assert that this is the proper namespace.
		ns = "http://www.w3.org/2000/09/xmldsig#";

		// <Signature xmlns=.../>
		try 
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature");
		}
		catch (CertException e) 
		{
			throw new CertException(535, "Cannot find Signature.");
		}

		// <Signature xmlns="http://www.w3.org/2000/09/xmldsig#"/>
		if (xmldoc.getNamespace() == null || xmldoc.getNamespace().length() == 0)
			throw new CertException(535, "Cannot find Signature namespace.");

		if (!xmldoc.getNamespace().equals(ns))
			throw new CertException(535, "Unknown Signature namespace.");

		// <SignedInfo xmlns="http://www.w3.org/2000/09/xmldsig#"/>
		try 
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo");
		}
		catch (CertException e) 
		{
			throw new CertException(535, "Cannot find SignedInfo.");
		}

		// <SignedInfo xmlns=/>
		if (xmldoc.getNamespace() == null || xmldoc.getNamespace().length() == 0)
			throw new CertException(535, "Cannot find SignedInfo namespace.");

		// <SignedInfo xmlns="http://www.w3.org/2000/09/xmldsig#"/>
		if (!xmldoc.getNamespace().equals(ns))
			throw new CertException(535, "Invalid SignedInfo namespace.");

		// the signed data: the SignedInfo element.
		byte[] signedInfo = xmldoc.currentElement.getBytes();	

		// <CanonicalizationMethod Algorithm="http://www.w3.org/TR/2001/REC-xml-c14n-20010315" />
		try 
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/CanonicalizationMethod");
		}
		catch (CertException e) 
		{
			throw new CertException(535, "Cannot find CanonicalizationMethod.");
		}

		// <CanonicalizationMethod xmlns="http://www.w3.org/2000/09/xmldsig#" .../>
		if (!xmldoc.getNamespace().equals(ns))
			throw new CertException(535, "Invalid CanonicalizationMethod namespace.");

		if (1 != xmldoc.getAttributeCount())
			throw new CertException(535, "Invalid CanonicalizationMethod syntax.");

		if (!xmldoc.getAttributeName(0).equals("Algorithm"))
			throw new CertException(535, "Missing CanonicalizationMethod Algorithm.");			

		if (!xmldoc.getAttributeValue(0).equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"))
			throw new CertException(535, "Invalid CanonicalizationMethod Algorithm.");						

		// <SignatureMethod Algorithm="http://www.w3.org/2000/09/xmldsig#rsa-sha1" xmlns="http://www.w3.org/2000/09/xmldsig#"/>
		try 
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/SignatureMethod");
		}
		catch (CertException e) 
		{
			throw new CertException(535, "Cannot find SignatureMethod.");
		}

		// <SignatureMethod xmlns="http://www.w3.org/2000/09/xmldsig#" .../>
		if (!xmldoc.getNamespace().equals(ns))
			throw new CertException(535, "Invalid SignatureMethod namespace.");

		// <SignatureMethod Algorithm=""/>
		if (1 != xmldoc.getAttributeCount())
			throw new CertException(535, "Invalid SignatureMethod syntax.");

		if (!xmldoc.getAttributeName(0).equals("Algorithm"))
			throw new CertException(535, "Missing SignatureMethod Algorithm.");			

		if (xmldoc.getAttributeValue(0).equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1"))
			signAlgIndex = 0;
		else if (xmldoc.getAttributeValue(0).equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"))
			signAlgIndex = 2;
		else if (xmldoc.getAttributeValue(0).equals("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1"))
			signAlgIndex = 1;
		else
			throw new CertException(535, "Invalid SignatureMethod Algorithm.");						

		try 
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/Reference");
		}
		catch (CertException e) 
		{
			throw new CertException(535, "Cannot find SignedInfo Reference.");
		}

		// <Reference URI="" xmlns="http://www.w3.org/2000/09/xmldsig#" />
		if (!xmldoc.getNamespace().equals(ns))
			throw new CertException(535, "Invalid Reference namespace.");

		// <Reference URI="
		if (1 != xmldoc.getAttributeCount())
			throw new CertException(535, "Invalid SignedInfo Reference syntax.");

		if (!xmldoc.getAttributeName(0).equals("URI"))
			throw new CertException(535, "Missing Reference URI.");			

		// <DigestMethod xmlns="http://www.w3.org/2000/09/xmldsig#" .../>
		try 
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/Reference/DigestMethod");
		}
		catch (CertException e) 
		{
			throw new CertException(535, "Cannot find Digest Method.");
		}

		if (!xmldoc.getNamespace().equals(ns))
			throw new CertException(535, "Invalid DigestMethod namespace.");

		if (1 != xmldoc.getAttributeCount())
			throw new CertException(535, "Invalid DigestMethod syntax.");

		if (!xmldoc.getAttributeName(0).equals("Algorithm"))
			throw new CertException(535, "Missing DigestMethod Algorithm.");			

		if (!xmldoc.getAttributeValue(0).equals("http://www.w3.org/2000/09/xmldsig#sha1")
				&& !xmldoc.getAttributeValue(0).equals("http://www.w3.org/2001/04/xmlenc#sha256"))
			throw new CertException(535, "Invalid DigestMethod Algorithm.");			

		// <DigestValue xmlns="http://www.w3.org/2000/09/xmldsig#" .../>
		try 
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/SignedInfo/Reference/DigestValue");
		}
		catch (CertException e) 
		{
			throw new CertException(535, "Cannot find SignedInfo DigestValue.");
		}

		if (!xmldoc.getNamespace().equals(ns))
			throw new CertException(535, "Invalid DigestValue namespace.");			

		if (0 != xmldoc.getAttributeCount())
			throw new CertException(535, "Invalid SignedInfo DigestValue syntax.");

		// <KeyInfo xmlns="http://www.w3.org/2000/09/xmldsig#">
		try 
		{
			xmldoc.setXPath("/ThreeDSecure/Message/Signature/KeyInfo/X509Data");
		}
		catch (CertException e) 
		{
			throw new CertException(535, "Cannot find signing x509 data.");
		}


		Vector chainOfX509 = new Vector();
		boolean signerFound = false;

		int childCount = xmldoc.getChildCount();
		for (int i = 1; i <= childCount; i++)
		{
			try 
			{
				xmldoc.setXPath("/ThreeDSecure/Message/Signature/KeyInfo/X509Data/[" + i + "]");
			}
			catch (CertException e) 
			{
				throw new CertException(535, "Cannot find signing certificate.");
			}

			if (xmldoc.getElementName().equals("X509Certificate"))
			{
				// the base64 content may contain line breaks, so all whitespace is removed.
				byte[] cert = stripWhitespace(StringUtil.toByteArray(xmldoc.getText()));

				CertificateX509 xcert = new CertificateX509();
				try 
				{
					byte[] derBa = StringUtil.base64Decode(cert);
					xcert.decode(StringUtil.toDer(derBa));
				}
				catch (Exception e1)
				{
					throw new CertException(535, "Cannot decode signing certificate.");
				}				

				// the first certificate that verifies the signature is the signer.
				if (!signerFound && verifyWithCertificate(xcert, signatureValue, signedInfo, signAlgIndex == 0 ? 0 : 1, signAlgIndex==1))
				{
					signerFound = true;
					signerCert = cert;
					signerCertX509 = xcert; 
				}
				else
				{
					// if the cert isn't a signer and is self-signed, it could only be a root, so it is left out here.
					// If it's not self-signed, it may stand in the middle of the chain when it is a CA certificate in its validity period (unless expiry is ignored).
					if (!verifyCertChain(xcert, null, xcert) && SignatureChecker.isIntermediate(xcert.encoded, ignoreExpiry))
					{
						// probably an intermediate CA certificate. We want to verify chains starting from roots. 
						chainOfX509.add(xcert);
					}
				}						
			}
		}			

		if (!signerFound || signerCertX509 == null)
			throw new CertException(535, "Invalid signature.");

		checkCertificateValidity(signerCert, ignoreExpiry);
		verifyAgainstRoots(signerCertX509, rootCerts, useChain, chainOfX509);
		return signerCert;
	}
	

	public static void checkCertificateValidity(byte[] signerCert, boolean ignoreExpiry) 
	{
		X509Wrapper wrapper = new X509Wrapper(null, new Object());
		wrapper.setCertificate( new CertificateInfo( StringUtil.toDer( StringUtil.base64Decode(signerCert) )));
		if (!ignoreExpiry)		
		{
			int validity = wrapper.getCertificate().checkValidity();
			if ( validity > 0 )
				throw new CertException(535, "The signing certificate has expired.");
			else if ( validity < 0)
				throw new CertException(535, "The signing certificate is not yet valid.");		
		}
	}
	
	public static void verifyAgainstRoots(CertificateX509 signerCertX509, Vector rootCertificates, boolean useChain, Vector chainOfX509) 
	{
		if (rootCertificates == null || rootCertificates.size() == 0 || rootCertificates.elementAt(0) == null)
			throw new CertException(535, "No CA certificate(s) specified (RootCertificate property).");
		
		// decode the root certificates, stopping at the first empty entry.
		Vector roots = new Vector();
		for (int i = 0; i < rootCertificates.size(); i++)
		{
			byte[] rootCert = (byte[]) rootCertificates.elementAt(i);
			if (rootCert == null || rootCert.length == 0)
				break;

			CertificateX509 xcert = new CertificateX509();				
			try
			{
				xcert.decode(StringUtil.toDer(StringUtil.base64Decode(rootCert)));
				roots.add(xcert);
			}
			catch (Exception e) 
			{
				// cannot construct this certificate.
			}				

		}

		// if the signer cert chains to anything, it's all good.
		boolean chained = false;
		for (int i = 0; i < roots.size(); i++)
		{
			CertificateX509 root = (CertificateX509) roots.elementAt(i);
			if (verifyCertChain(signerCertX509, useChain ? chainOfX509 : null, root))
			{
				chained = true;
				break;
			}
		}

			
		if (!chained)
		{
			throw new CertException(535, "The signing certificate could not be verified.");
		}
	}

	public static boolean verifyCertChain(
			CertificateX509 cert,
			Vector chainOfX509,
			CertificateX509 root) 
	{
		// a missing certificate never verifies.
		if (cert == null)
			return false;

		// first try to verify the certificate with the root.
		try 
		{
			if (verifyCertSignature(cert, root))
				return true;
		} 
		catch (Exception e1) 
		{
			// fall through to the chain.
		}

		// null can be passed in as the chainOfX509, 
		if (chainOfX509 != null)
		{
			// for each certificate in the chain, try to see if it matches.
			for (int i = chainOfX509.size() - 1; i >= 0; i--)
			{
				CertificateX509 intermediate = (CertificateX509) chainOfX509.elementAt(i);
				// if the intermediate verifies with the root, then see if the cert itself verifies with the intermediate
				if (verifyCertChain(intermediate, null, root))
				{
					if (verifyCertChain(cert, chainOfX509, intermediate))
						return true;
				}						

			}
		}

		return false;
	}


	private static boolean verifyCertSignature(CertificateX509 cert, CertificateX509 issuer) 
	{
		if (cert == null || issuer == null)
			return false;

		try 
		{
			String cipher = "";
			String digest = "";

			if (cert.signatureAlgorithm.algorithm.oid.equals("1.2.840.113549.1.1.5"))
			{	cipher = "rsa"; digest = "sha1"; }
			else if (cert.signatureAlgorithm.algorithm.oid.equals("1.2.840.113549.1.1.11"))
			{	cipher = "rsa"; digest = "sha256"; }
			else
				return false;

			RsaPublicKey issuerKey = (RsaPublicKey) issuer.tbsCertificate.subjectPublicKeyInfo.publicKey;

			// it must correspond to RSA at this point.
			if (!cipher.equals("rsa"))
				return false;

			RsaKeyParams key = new RsaKeyParams();
			key.modulus = issuerKey.modulus.content;
			key.exponent = issuerKey.exponent.content;
			CryptoProvider.loadKey(key);				

			// verify the signature over the certificate body with the issuer's key.
			return CryptoProvider.verifySignature(key, cert.signatureValue.content, cert.tbsCertificate.getEncoded(), digest);
		}
		catch (CertException e) 
		{
			return false;
		}
	}


	private static boolean verifyWithCertificate(
			CertificateX509 cert, 
			byte[] signatureValue,
			byte[] signedInfo,
			int digestAlgIndex,
			boolean pss)
	{
		if (cert == null || signatureValue == null || signedInfo == null)
			return false;

		try
		{
			String digestAlgorithm = "SHA1";
			if (digestAlgIndex != 0)
				digestAlgorithm = "SHA256";

			RsaPublicKey publicKey = (RsaPublicKey) cert.tbsCertificate.subjectPublicKeyInfo.publicKey;

			RsaKeyParams key = new RsaKeyParams();
			key.modulus = publicKey.modulus.content;
			key.exponent = publicKey.exponent.content;
			
			// verify the signature value over the signed data. If there is a mismatch then it won't verify.
			SignatureEngine engine = (SignatureEngine) CryptoProvider.createAlgorithm("RSA");
			engine.setPublicKey(key);

			return engine.verify(signedInfo, digestAlgorithm, signatureValue, pss, digestAlgorithm, -1);
		}
		catch (CryptoException e)
		{
			return false;
		}
	}

	// remove spaces, tabs, CR and LF
	public static byte[] stripWhitespace(byte[] data) 
	{
		ByteStream stripped = new ByteStream();
		for (int i = 0; i < data.length; i++)
		{
			if (!(data[i] == 0x20 || data[i] == 0xa || data[i] == 0xd || data[i] == 0x9))
				stripped.write(data[i]);
		}
		return stripped.toByteArray();
	}


}
