/*
 * Carries an error code and description to the error callback; the code starts at 0 and the
 * description null.
 */
package alvaria;

import java.util.EventObject;

public class ServerErrorEvent extends EventObject {
  public int errorCode;
  public String description;

  ServerErrorEvent(Object source) {
    super(source);
    errorCode = 0;
    description = null;
  }
}
