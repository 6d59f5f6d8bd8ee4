package alvaria;

/**
 * This event is fired for every log message.
 */
public class ClientLogEvent extends java.util.EventObject {

  /**
   * Defaults stay zero and null until the firing code sets them.
   */
  public int logLevel = 0;
  public String message = null;
  public String logType = null;
  
  ClientLogEvent(Object source) {
    super(source);
  }
  
}
