/*
 * Callback interface with one method per event class in this package; an implementer must define
 * all six, and each method receives its matching event object.
 */
package alvaria;

import java.util.EventListener;

public interface MpiEventListener extends EventListener {
  public abstract void cardRange(MpiCardRangeEvent e);
  public abstract void dataPacketIn(MpiDataPacketInEvent e);
  public abstract void dataPacketOut(MpiDataPacketOutEvent e);
  public abstract void error(MpiErrorEvent e);
  public abstract void SSLServerAuthentication(MpiSSLServerAuthenticationEvent e);
  public abstract void SSLStatus(MpiSSLStatusEvent e);
}
