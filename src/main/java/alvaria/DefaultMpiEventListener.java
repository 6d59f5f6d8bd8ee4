/*
 * Empty MpiEventListener implementation: the card range, data packet, error and SSL callbacks all
 * ignore their events, so a subclass overrides just what it handles.
 */
package alvaria;

public class DefaultMpiEventListener implements MpiEventListener {

  public DefaultMpiEventListener() {
    
  }

  /* MpiEventListener implementation */
  public void cardRange(MpiCardRangeEvent e) { }
  public void dataPacketIn(MpiDataPacketInEvent e) { }
  public void dataPacketOut(MpiDataPacketOutEvent e) { }
  public void error(MpiErrorEvent e) { }
  public void SSLServerAuthentication(MpiSSLServerAuthenticationEvent e) { }
  public void SSLStatus(MpiSSLStatusEvent e) { }
  
}
