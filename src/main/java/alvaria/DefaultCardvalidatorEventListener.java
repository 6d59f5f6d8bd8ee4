/*
 * No-op CardvalidatorEventListener: error discards its event, so subclasses override only what
 * they handle.
 */
package alvaria;

public class DefaultCardvalidatorEventListener implements CardvalidatorEventListener {

  public DefaultCardvalidatorEventListener() {
    
  }

  /* CardvalidatorEventListener implementation */
  public void error(CardvalidatorErrorEvent e) { }
  
}
