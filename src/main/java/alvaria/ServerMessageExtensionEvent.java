/*
 * Carries one message extension's name, id, data and its critical and recognized flags to the
 * messageExtension callback. The strings start null and the flags false.
 */
package alvaria;

import java.util.EventObject;

public class ServerMessageExtensionEvent extends EventObject {
  public String name;
  public String id;
  public String data;
  public boolean critical;
  public boolean recognized;

  ServerMessageExtensionEvent(Object source) {
    super(source);
    name = null;
    id = null;
    data = null;
    critical = false;
    recognized = false;
  }
}
