/*
 * Carries a log level, message and log type to the log callback; the level starts at 0 and the
 * strings null.
 */
package alvaria;

import java.util.EventObject;

public class ServerLogEvent extends EventObject {
  public int logLevel;
  public String message;
  public String logType;

  ServerLogEvent(Object source) {
    super(source);
    logLevel = 0;
    message = null;
    logType = null;
  }
}
