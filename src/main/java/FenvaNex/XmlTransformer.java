package FenvaNex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Applies one XML-DSig transform to a standalone XML text: a canonicalization (inclusive or
 * exclusive, with or without comments, C14N 1.1; "C14N" is inclusive C14N 1.0) or the enveloped
 * signature transform. Settings: "TransformOptions=uri" selects the transform and
 * "Transform=xml" returns the transformed text.
 */
class XmlTransformer {

  private String algorithm = "C14N";
  private boolean enveloped;

  XmlTransformer(Object listener, Object lock) {
  }

  /** When set, every Transform first removes the XML-DSig Signature elements. */
  void setEnveloped(boolean enveloped) {
    this.enveloped = enveloped;
  }

  String config(String setting) {
    int eq = setting.indexOf('=');
    String name = eq < 0 ? setting : setting.substring(0, eq);
    if (name.equalsIgnoreCase("TransformOptions")) {
      if (eq < 0) {
        return algorithm;
      }
      algorithm = setting.substring(eq + 1).trim();
      return "";
    } else if (name.equalsIgnoreCase("Transform") && eq >= 0) {
      return transform(setting.substring(eq + 1));
    }
    throw new EngineException(526, "Unknown setting: " + name);
  }

  private String transform(String xml) {
    boolean removeSignature = enveloped || Transform.ENVELOPED.equals(algorithm);
    if (removeSignature) {
      try {
        Document doc = XmlReader.newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        NodeList sigs = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        while (sigs.getLength() > 0) {
          sigs.item(0).getParentNode().removeChild(sigs.item(0));
        }
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        xml = w.toString();
      } catch (Exception ex) {
        throw new EngineException(ex, 535, "Cannot apply the enveloped signature transform: " + EngineException.describe(ex));
      }
      if (Transform.ENVELOPED.equals(algorithm)) {
        return xml;
      }
    }
    return new String(canonicalize(algorithm, xml.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

  /** Canonicalizes XML octets with the named algorithm ("C14N" is inclusive C14N 1.0). */
  static byte[] canonicalize(String algorithm, byte[] xml) {
    try {
      TransformService ts = TransformService.getInstance("C14N".equals(algorithm) ? CanonicalizationMethod.INCLUSIVE : algorithm, "DOM");
      ts.init(null);
      try (InputStream out = ((OctetStreamData) ts.transform(new OctetStreamData(new ByteArrayInputStream(xml)), null)).getOctetStream()) {
        return out.readAllBytes();
      }
    } catch (Exception ex) {
      throw new EngineException(ex, 535, "Cannot canonicalize with " + algorithm + ": " + EngineException.describe(ex));
    }
  }
}
