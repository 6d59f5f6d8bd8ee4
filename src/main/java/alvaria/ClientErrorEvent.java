package alvaria;

/**
 * Information about errors during data delivery.
 */
public class ClientErrorEvent extends java.util.EventObject {

  /**
   * Zero and null are defaults until the firing code fills them in.
   */
  public int errorCode = 0;
  public String description = null;
  
  ClientErrorEvent(Object source) {
    super(source);
  }
  
}
