package alvaria;

import java.util.EventListener;

/**
 * The events of Cardvalidator.
 */
public interface CardvalidatorEventListener extends EventListener {
  public abstract void error(CardvalidatorErrorEvent e);
}
