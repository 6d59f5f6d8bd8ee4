package alvaria;

import java.util.EventObject;

public class ServerSSLStatusEvent extends EventObject {
  public String message;

  /**
   * Only alvaria code can create it, and message starts null.
   */
  ServerSSLStatusEvent(Object source) {
    super(source);
    message = null;
  }
}
