/*
 * Event pairing an integer error code with a description, which start as 0 and null.
 */
package alvaria;

import java.util.EventObject;

public class MpiErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  MpiErrorEvent(Object source) {
		super(source);
    errorCode =  0;
    description = null;

  }
}
