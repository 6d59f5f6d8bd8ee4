package alvaria;

import java.util.EventObject;

/**
 * The Error event of Cardvalidator: errorCode and description.
 */
public class CardvalidatorErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  CardvalidatorErrorEvent(Object source) {
    super(source);
  }
}
