package alvaria;

/**
 * Shows the progress of the secure connection.
 */
public class ClientSSLStatusEvent extends java.util.EventObject {

  /**
   * Null until the firing code supplies a message.
   */
  public String message = null;
  
  ClientSSLStatusEvent(Object source) {
    super(source);
  }
  
}
