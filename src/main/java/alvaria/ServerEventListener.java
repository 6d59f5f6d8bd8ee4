/*
 * Listener for the Server event classes, with one callback per event type taking its own event
 * object. There are no default bodies, so an implementor must provide all eight methods.
 */
package alvaria;

import java.util.EventListener;

public interface ServerEventListener extends EventListener {

// IPWORKS_EVENTS_START
  public void cardRange(ServerCardRangeEvent e);
  public void dataPacketIn(ServerDataPacketInEvent e);
  public void dataPacketOut(ServerDataPacketOutEvent e);
  public void error(ServerErrorEvent e);
  public void log(ServerLogEvent e);
  public void messageExtension(ServerMessageExtensionEvent e);
  public void SSLServerAuthentication(ServerSSLServerAuthenticationEvent e);
  public void SSLStatus(ServerSSLStatusEvent e);
// IPWORKS_EVENTS_END

}
