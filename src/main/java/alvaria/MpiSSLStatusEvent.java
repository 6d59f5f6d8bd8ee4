/*
 * Event holding one status message string, which is null until its creator sets it.
 */
package alvaria;

import java.util.EventObject;

public class MpiSSLStatusEvent extends EventObject {

  public String message;

  MpiSSLStatusEvent(Object source) {
		super(source);
    message = null;

  }
}
