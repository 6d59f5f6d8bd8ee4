package alvaria;

import java.util.EventObject;

public class ServerCardRangeEvent extends EventObject {
  public String rangeStart;
  public String rangeEnd;
  public String rangeAction;
  public String ACSStartProtocolVersion;
  public String ACSEndProtocolVersion;
  public String DSStartProtocolVersion;
  public String DSEndProtocolVersion;
  public String threeDSMethodURL;
  public String ACSInformationIndicator;
  public boolean valid;

  /**
   * The constructor is package-private, so only alvaria code creates these. Every string starts
   * null and valid starts false until the sender fills them in.
   */
  ServerCardRangeEvent(Object source) {
    super(source);
    rangeStart = null;
    rangeEnd = null;
    rangeAction = null;
    ACSStartProtocolVersion = null;
    ACSEndProtocolVersion = null;
    DSStartProtocolVersion = null;
    DSEndProtocolVersion = null;
    threeDSMethodURL = null;
    ACSInformationIndicator = null;
    valid = false;
  }
}
