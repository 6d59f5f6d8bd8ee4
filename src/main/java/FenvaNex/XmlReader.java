package FenvaNex;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads one XML message into a tree and moves a current-element cursor over it with simple paths:
 * "/" is the document element, "/A/B" the first child B of A, "/A/[n]" the n-th child element of
 * A and "/A/B[n]" the n-th child B (1-based); a trailing '/' is ignored and names are local names.
 */
public class XmlReader {

  /** The current element, set by moveTo and setXPath. */
  public XmlElement currentElement;
  protected Document document;
  private String source;
  private boolean buildTree;
  private boolean validate;
  private boolean preserveWhitespace;

  /** An element of the tree; getBytes gives its canonical form (Inclusive C14N 1.0, UTF-8). */
  public class XmlElement {
    final Element node;

    XmlElement(Element node) {
      this.node = node;
    }

    /** The element as it stands in the document, with the namespaces it inherits declared. */
    public byte[] getBytes() {
      String outer = outerXml(node);
      StringBuilder decls = new StringBuilder();
      Set<String> seen = new HashSet<>();
      for (Node n = node; n instanceof Element; n = n.getParentNode()) {
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
          Attr a = (Attr) attrs.item(i);
          if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && seen.add(a.getName())
              && n != node && a.getValue().length() > 0) {
            decls.append(' ').append(a.getName()).append("=\"").append(a.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
          }
        }
      }
      int nameEnd = 1 + node.getTagName().length();
      String xml = outer.substring(0, nameEnd) + decls + outer.substring(nameEnd);
      return XmlTransformer.canonicalize(CanonicalizationMethod.INCLUSIVE, xml.getBytes(StandardCharsets.UTF_8));
    }
  }

  public XmlReader(Object listener, Object lock) {
    reset();
  }

  /** Drops the parsed message and restores the defaults (tree built, XML validated). */
  public void reset() {
    document = null;
    source = null;
    currentElement = null;
    buildTree = true;
    validate = true;
    preserveWhitespace = false;
  }

  /** Without a tree the message is parsed but cannot be navigated. */
  public void setBuildTree(boolean buildTree) {
    this.buildTree = buildTree;
  }

  /** When set, malformed XML is an error; otherwise it leaves the reader empty. */
  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  /** When set, getText returns the text untrimmed. */
  public void setPreserveWhitespace(boolean preserveWhitespace) {
    this.preserveWhitespace = preserveWhitespace;
  }

  public void parse(String xml) {
    document = null;
    currentElement = null;
    source = xml;
    try {
      document = newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception ex) {
      if (validate) {
        throw new EngineException(ex, 513, "Invalid XML: " + EngineException.describe(ex));
      }
    }
  }

  /** A namespace-aware factory that refuses DTDs and external entities. */
  static DocumentBuilderFactory newDocumentBuilderFactory() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    f.setExpandEntityReferences(false);
    return f;
  }

  /** Escapes the buffer's text in place for XML content: &amp; &lt; &gt; &quot; &apos;. */
  public static void escape(TextBuilder text) {
    text.setValue(text.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;"));
  }

  public boolean hasPath(String path) {
    return find(path) != null;
  }

  public boolean hasXPath(String path) {
    return hasPath(path);
  }

  /** Makes the element at path current; throws CertException when no element is there. */
  public void moveTo(String path) {
    Element e = find(path);
    if (e == null) {
      throw new CertException(540, "XPath not found: " + path);
    }
    currentElement = new XmlElement(e);
  }

  public void setXPath(String path) {
    moveTo(path);
  }

  protected Element find(String path) {
    if (document == null || !buildTree || path == null || !path.startsWith("/")) {
      return null;
    }
    Element e = document.getDocumentElement();
    boolean atRoot = true;
    for (String step : path.substring(1).split("/")) {
      if (step.length() == 0) {
        continue;
      }
      String name = step;
      int n = 1;
      int bracket = step.indexOf('[');
      if (bracket >= 0 && step.endsWith("]")) {
        name = step.substring(0, bracket);
        try {
          n = Integer.parseInt(step.substring(bracket + 1, step.length() - 1).trim());
        } catch (NumberFormatException ex) {
          return null;
        }
      }
      if (atRoot) {
        atRoot = false;
        if (n != 1 || (name.length() > 0 && !name.equals(localName(e)))) {
          return null;
        }
      } else if ((e = child(e, name, n)) == null) {
        return null;
      }
    }
    return e;
  }

  /** The n-th (1-based) child element named name, or of any name when name is empty. */
  protected static Element child(Element parent, String name, int n) {
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element && (name.length() == 0 || name.equals(localName(c))) && --n == 0) {
        return (Element) c;
      }
    }
    return null;
  }

  static String localName(Node n) {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  private Element current() {
    if (currentElement == null) {
      throw new CertException(540, "No current element.");
    }
    return currentElement.node;
  }

  /** The text of the current element, entities decoded; trimmed unless whitespace is preserved. */
  public String getText() {
    String text = current().getTextContent();
    return preserveWhitespace ? text : text.trim();
  }

  /** The named attribute of the current element, "" when absent. */
  public String getAttribute(String name) {
    return current().getAttribute(name);
  }

  /** The attributes of the current element, namespace declarations left out. */
  private Attr attribute(int index) {
    NamedNodeMap attrs = current().getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && index-- == 0) {
        return a;
      }
    }
    return null;
  }

  public int getAttributeCount() {
    int count = 0;
    while (attribute(count) != null) {
      count++;
    }
    return count;
  }

  public String getAttributeName(int index) {
    Attr a = attribute(index);
    return a == null ? "" : localName(a);
  }

  public String getAttributeValue(int index) {
    Attr a = attribute(index);
    return a == null ? "" : a.getValue();
  }

  public int getChildCount() {
    int count = 0;
    for (Node c = current().getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) {
        count++;
      }
    }
    return count;
  }

  public String getElementName() {
    return localName(current());
  }

  public String getParentName() {
    Node parent = current().getParentNode();
    return parent instanceof Element ? localName(parent) : "";
  }

  /** The namespace URI of the current element, "" when it has none. */
  public String getNamespace() {
    String ns = current().getNamespaceURI();
    return ns == null ? "" : ns;
  }

  /** The markup of the current element exactly as it stands in the parsed text. */
  public String getOuterXml() {
    return outerXml(current());
  }

  /** Finds the element's start and end tags in the source by counting elements in document order. */
  private String outerXml(Element target) {
    int index = 0;
    for (Node n = document.getDocumentElement(); n != target; ) {
      if (n.getFirstChild() != null) {
        n = n.getFirstChild();
      } else {
        while (n.getNextSibling() == null) {
          n = n.getParentNode();
        }
        n = n.getNextSibling();
      }
      if (n instanceof Element) {
        index++;
      }
    }
    int pos = 0;
    int count = 0;
    int depth = 0;
    int start = -1;
    int startDepth = 0;
    int lt;
    while ((lt = source.indexOf('<', pos)) >= 0) {
      String skip = source.startsWith("<!--", lt) ? "-->" : source.startsWith("<![CDATA[", lt) ? "]]>"
          : source.startsWith("<?", lt) ? "?>" : source.startsWith("<!", lt) ? ">" : null;
      if (skip != null) {
        pos = source.indexOf(skip, lt) + skip.length();
        continue;
      }
      int gt = lt;
      char quote = 0;
      while (++gt < source.length()) {
        char c = source.charAt(gt);
        if (quote != 0) {
          quote = c == quote ? 0 : quote;
        } else if (c == '"' || c == '\'') {
          quote = c;
        } else if (c == '>') {
          break;
        }
      }
      pos = gt + 1;
      if (source.charAt(lt + 1) == '/') {
        depth--;
      } else {
        if (count++ == index) {
          start = lt;
          startDepth = depth;
        }
        if (source.charAt(gt - 1) != '/') {
          depth++;
        }
      }
      if (start >= 0 && depth == startDepth) {
        return source.substring(start, pos);
      }
    }
    throw new CertException(540, "Element not found in the source.");
  }
}
