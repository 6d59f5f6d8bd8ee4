/*
 * Empty ServerEventListener implementation. Every callback, including log and messageExtension,
 * returns without touching its event, so a subclass can override only the ones it handles and
 * leave every event field as the caller set it.
 */
package alvaria;

public class DefaultServerEventListener implements ServerEventListener {

  public DefaultServerEventListener() {
    
  }

  /* ServerEventListener implementation */
  public void cardRange(ServerCardRangeEvent e) { }
  public void dataPacketIn(ServerDataPacketInEvent e) { }
  public void dataPacketOut(ServerDataPacketOutEvent e) { }
  public void error(ServerErrorEvent e) { }
  public void log(ServerLogEvent e) { }
  public void messageExtension(ServerMessageExtensionEvent e) { }
  public void SSLServerAuthentication(ServerSSLServerAuthenticationEvent e) { }
  public void SSLStatus(ServerSSLStatusEvent e) { }
  
}
