package FenvaNex;

import org.w3c.dom.Element;

/**
 * Reads the card ranges of a CRRes: for each CR (begin, end, action) it raises the owner's
 * CardRange event (a failing handler ends the parse with its error) and adds a CardRangeData to
 * the owner's card range list.
 */
class CardRangeParser extends XmlReader {

  private ThreeDSecureProcessor owner;
  private boolean extensions;

  CardRangeParser(Object lock) {
    super(null, lock);
  }

  void setOwner(ThreeDSecureProcessor owner) {
    this.owner = owner;
  }

  /** Whether the CRRes holds any Extension element. */
  boolean hasExtensions() {
    return extensions;
  }

  @Override
  public void parse(String xml) {
    super.parse(xml);
    extensions = false;
    Element message = document == null ? null : child(document.getDocumentElement(), "Message", 1);
    Element crres = message == null ? null : child(message, "CRRes", 1);
    Element item;
    for (int i = 1; crres != null && (item = child(crres, "", i)) != null; i++) {
      String name = localName(item);
      if (name.equals("Extension")) {
        extensions = true;
      } else if (name.equals("CR")) {
        String begin = value(item, "begin");
        String end = value(item, "end");
        String action = value(item, "action");
        if (!begin.matches("[0-9]{13,19}")) {
          throw new EngineException(540, "Invalid value for begin card range in CRRes.");
        }
        if (!end.matches("[0-9]{13,19}")) {
          throw new EngineException(540, "Invalid value for end card range in CRRes.");
        }
        if (!action.equals("A") && !action.equals("D")) {
          throw new EngineException(540, "Invalid value for card range action in CRRes.");
        }
        owner.fireCardRangeEvent(begin, end, action);
        owner.checkEventError();
        owner.cardRangeList.add(new CardRangeData(begin, end, action));
      }
    }
  }

  private static String value(Element parent, String name) {
    Element e = child(parent, name, 1);
    if (e == null) {
      throw new EngineException(538, "Missing " + name + " of a card range in CRRes.");
    }
    return e.getTextContent().trim();
  }
}
