/*
 * Parses the held XML, finds Message/PARes and the Signature beside it, takes as signer the first
 * KeyInfo certificate whose key validates the signature, then checks the signer's dates and a
 * chain to the given roots. setXml, and setPreserveWhitespace if wanted, must be called before
 * verify, which reads both fields. XML that cannot be parsed fails with code 513; every other
 * failure uses 535, and success returns the signer's certificate as Base64 bytes.
 */
package FenvaNex;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Checks the XML signature of a 3-D Secure message (the PARes) through javax.xml.crypto.dsig: the
 * Reference digest and SignatureValue against the KeyInfo certificates, the signer's validity
 * and its chain to the root certificates.
 */
class SignatureChecker {

  private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
  private String xml = "";
  private boolean preserveWhitespace = true;

  /**
   * Both arguments are ignored; the checker keeps no reference to them.
   */
  SignatureChecker(Object owner, Object lock) {
  }

  /** When clear, whitespace-only text is dropped before the check. */
  void setPreserveWhitespace(boolean preserveWhitespace) {
    this.preserveWhitespace = preserveWhitespace;
  }

  void setXml(String xml) {
    this.xml = xml;
  }

  /**
   * Throws CertException when the signature, the signer's validity or its chain to one of
   * rootCerts (PEM bodies, Base64 or DER) fails; with useChain the other KeyInfo CA certificates
   * may be intermediates. Returns the signer's certificate (Base64 of the DER).
   */
  byte[] verify(Vector rootCerts, byte[] signerCert, boolean useChain, boolean ignoreExpiry) {
    Element signature;
    try {
      // Any parse or lookup failure in this block becomes code 513 below; only a CertException
      // raised here passes through unchanged.
      Document doc = XmlReader.newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      if (!preserveWhitespace) {
        dropWhitespace(doc.getDocumentElement());
      }
      Element message = XmlReader.child(doc.getDocumentElement(), "Message", 1);
      // Signature is looked up as a child of Message, beside PARes, not inside it.
      Element pares = message == null ? null : XmlReader.child(message, "PARes", 1);
      if (pares == null) {
        throw new CertException(535, "Cannot find PARes element.");
      }
      // Marking "id" as an ID attribute lets a Reference URI such as "#x" resolve to PARes during
      // validation.
      pares.setIdAttribute("id", true);
      signature = XmlReader.child(message, "Signature", 1);
    } catch (CertException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CertException(513, "Invalid XML: " + EngineException.describe(ex));
    }
    // A Signature element outside the XML-DSig namespace counts as missing.
    if (signature == null || !DSIG.equals(signature.getNamespaceURI())) {
      throw new CertException(535, "Cannot find signature value.");
    }
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    List<X509Certificate> certs = new ArrayList<>();
    X509Certificate signer = null;
    try {
      // Searches all descendants of Signature, so every X509Certificate in it is collected in
      // document order; the MIME decoder tolerates line breaks in the Base64 text.
      NodeList x509 = signature.getElementsByTagNameNS(DSIG, "X509Certificate");
      for (int i = 0; i < x509.getLength(); i++) {
        certs.add(certificate(Base64.getMimeDecoder().decode(x509.item(i).getTextContent().trim())));
      }
      // A certificate whose key does not validate just returns false and the loop moves on, but
      // any exception, from parsing or unmarshalling, aborts the whole search as an invalid
      // signature.
      for (X509Certificate cert : certs) {
        DOMValidateContext ctx = context(cert.getPublicKey(), signature);
        if (factory.unmarshalXMLSignature(ctx).validate(ctx)) {
          signer = cert;
          break;
        }
      }
    } catch (Exception ex) {
      throw new CertException(535, "Invalid signature.");
    }
    if (signer == null) {
      // The message tells no certificates at all apart from certificates that all failed.
      throw new CertException(535, certs.isEmpty() ? "Cannot find signing certificate." : "Invalid signature.");
    }
    if (!ignoreExpiry) {
      try {
        signer.checkValidity();
      } catch (CertificateExpiredException ex) {
        throw new CertException(535, "The signing certificate has expired.");
      } catch (CertificateNotYetValidException ex) {
        throw new CertException(535, "The signing certificate is not yet valid.");
      }
    }
    List<X509Certificate> roots = new ArrayList<>();
    for (Object root : rootCerts) {
      byte[] data = (byte[]) root;
      if (data != null && data.length > 0) {
        try {
          // A first byte of 0x30 (the DER SEQUENCE tag) means DER; anything else is read as Base64
          // text, such as a PEM body. Null, empty and unparseable entries are skipped silently.
          if (data[0] != 0x30) {
            data = Base64.getMimeDecoder().decode(new String(data, StandardCharsets.ISO_8859_1).trim());
          }
          roots.add(certificate(data));
        } catch (Exception ex) {
          // not a certificate: skipped
        }
      }
    }
    // Reached also when every entry given was skipped.
    if (roots.isEmpty()) {
      throw new CertException(535, "No CA certificate(s) specified (RootCertificate property).");
    }
    List<X509Certificate> intermediates = new ArrayList<>();
    // Intermediates come only from the KeyInfo certificates, and only with useChain; without it
    // the signer must be signed by a root directly.
    for (X509Certificate cert : certs) {
      if (useChain && isIntermediate(cert, ignoreExpiry)) {
        intermediates.add(cert);
      }
    }
    // The depth bound ends recursion through cycles among intermediates; with 3 KeyInfo
    // certificates at most 4 intermediate steps are tried.
    if (!chains(signer, intermediates, roots, certs.size() + 1)) {
      throw new CertException(535, "The signing certificate could not be verified.");
    }
    try {
      // The result is the Base64 text as bytes, not the DER itself.
      return Base64.getEncoder().encode(signer.getEncoded());
    } catch (java.security.cert.CertificateEncodingException ex) {
      throw new CertException(535, "Cannot encode the signing certificate.");
    }
  }

  private static DOMValidateContext context(java.security.Key key, Element signature) {
    DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(key), signature);
    // 3-D Secure 1.0.2 signatures use RSA-SHA1, which secure validation forbids.
    ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
    return ctx;
  }

  private static X509Certificate certificate(byte[] der) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  /** Whether the certificate (DER) may stand between the signer and a root, as below. */
  static boolean isIntermediate(byte[] der, boolean ignoreExpiry) {
    try {
      // A certificate that cannot be parsed is never an intermediate.
      return isIntermediate(certificate(der), ignoreExpiry);
    } catch (Exception ex) {
      return false;
    }
  }

  /** A CA certificate, in its validity period unless expiry is ignored. */
  private static boolean isIntermediate(X509Certificate cert, boolean ignoreExpiry) {
    try {
      if (!ignoreExpiry) {
        cert.checkValidity();
      }
    } catch (CertificateException ex) {
      return false;
    }
    // getBasicConstraints is -1 for a non-CA certificate, so any CA passes whatever its path
    // length limit.
    return cert.getBasicConstraints() >= 0;
  }

  /** Whether cert is signed by a root, directly or through intermediates, within depth steps. */
  private static boolean chains(X509Certificate cert, List<X509Certificate> intermediates, List<X509Certificate> roots, int depth) {
    // Roots are tried first at every level, so a direct root signature ends the search at once.
    for (X509Certificate root : roots) {
      if (signedBy(cert, root)) {
        return true;
      }
    }
    for (X509Certificate ca : intermediates) {
      // At depth 0 only roots are tried; ca != cert stops a certificate from counting as its own
      // issuer.
      if (depth > 0 && ca != cert && signedBy(cert, ca) && chains(ca, intermediates, roots, depth - 1)) {
        return true;
      }
    }
    return false;
  }

  private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
    try {
      // verify throws when the key does not match or the signature is bad; any exception means not
      // signed by issuer.
      cert.verify(issuer.getPublicKey());
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  private static void dropWhitespace(Node node) {
    for (Node c = node.getFirstChild(); c != null; ) {
      // The next sibling is taken before removal, since a removed node no longer has one.
      Node next = c.getNextSibling();
      // Only whitespace-only text nodes are removed, at every depth; other nodes are descended
      // into.
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) {
        node.removeChild(c);
      } else {
        dropWhitespace(c);
      }
      c = next;
    }
  }
}
